/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server.data.utils;

import java.io.Serializable;

public class NoAccessValue implements Serializable
{
	public Object getValue()
	{
		return null;
	}
}
