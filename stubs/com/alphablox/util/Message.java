/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.util;

/**
 *	A line for the host's log; this stand-in writes it to stderr.
 */
public class Message
{
	private String mLine;

	public Message(int level, String source, String text)
	{
		mLine = level + " " + source + ": " + text;
	}

	public void send()
	{
		System.err.println(mLine);
	}
}
