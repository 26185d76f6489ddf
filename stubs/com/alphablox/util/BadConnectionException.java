/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.util;

public class BadConnectionException extends Exception
{
	public BadConnectionException(String message)
	{
		super(message);
	}
}
