/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server.data;

import com.alphablox.internal.data.IMDBOptions;

public class MDBOptions implements IMDBOptions
{
	public MDBOptions(boolean value)
	{
	}
}
