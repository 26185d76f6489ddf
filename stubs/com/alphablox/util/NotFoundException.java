/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.util;

public class NotFoundException extends Exception
{
	public NotFoundException(String message)
	{
		super(message);
	}
}
