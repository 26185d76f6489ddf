/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.util;

public class DataException extends Exception
{
	public DataException(String message)
	{
		super(message);
	}
}
