/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.util;

public class NotAuthorizedException extends Exception
{
	public NotAuthorizedException(String message)
	{
		super(message);
	}
}
