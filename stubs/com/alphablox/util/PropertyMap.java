/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.util;

import java.util.Hashtable;

public class PropertyMap
{
	private Hashtable mValues = new Hashtable();

	public String getProperty(String name)
	{
		return (String) mValues.get(name);
	}

	public String get(String name)
	{
		return getProperty(name);
	}

	public void put(String name, String value)
	{
		mValues.put(name, value);
	}
}
