/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server.data;

public interface IDataConnection
{
}
