/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server.data;

/**
 *	Orders one axis of a result by the cells at one position of the other axis.
 */
public interface IDataSort
{
	public int getPosition();

	public boolean isAscending();
}
