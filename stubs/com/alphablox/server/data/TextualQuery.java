/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server.data;

public class TextualQuery implements IQuery
{
	private String mText;

	public TextualQuery(String text)
	{
		mText = text;
	}

	public String getQueryText()
	{
		return mText;
	}
}
