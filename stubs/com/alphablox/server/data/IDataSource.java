/*	Stand-in for the Alphablox host type of this name (the host cannot be had here). */
package com.alphablox.server.data;

import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotAuthorizedException;
import com.alphablox.util.NotFoundException;

public interface IDataSource
{
	public IDataConnection connect(String param1, String param2, IUserDetails user, String param4, String locale)
		throws NotAuthorizedException, NotFoundException, BadConnectionException, DataException;

	public void disconnect(IDataConnection conn) throws DataException;
}
