/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server.data;

import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotAuthorizedException;
import com.alphablox.util.NotFoundException;

public interface IDataConnection
{
	public IResultSet executeQuery(IQuery query) throws NotAuthorizedException, NotFoundException, DataException, BadConnectionException;
}
