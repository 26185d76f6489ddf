/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server;

import com.alphablox.util.VersionInfo;

public class Server
{
	public static VersionInfo getVersion()
	{
		return new VersionInfo();
	}
}
