/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server.data;

public interface IQuery
{
	/**	The query's text, as the data source's language writes it.	*/
	public String getQueryText();
}
