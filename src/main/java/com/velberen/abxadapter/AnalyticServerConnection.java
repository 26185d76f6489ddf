package com.velberen.abxadapter;

import com.alphablox.internal.data.IDBOptions;
import com.alphablox.internal.data.IMDBOptions;
import com.alphablox.server.data.AbstractDataConnection;
import com.alphablox.server.data.IDataSort;
import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IQuery;
import com.alphablox.server.data.IRDBMetaData;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.IUserDetails;
import com.alphablox.server.data.MDBOptions;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotAuthorizedException;
import com.alphablox.util.NotFoundException;
import com.velberen.ascs.SharedAscsConnection;

import java.util.Vector;

import org.w3c.dom.Document;

/**
 *	Alphablox IDataConnection implementation for VelbeRen Analytic Server.
 *
 *	As with all IDataConnection interface implementations, this one is a wrapper to the connection to the 
 *	Analytic Server server.
 */
public class AnalyticServerConnection extends AbstractDataConnection {
	/**	Used for assigning a unique ID to each connection.	*/
    private static int mIDCounter = 0;
    /**	The unique ID of this connection.	*/
    private int mID;
    /**	The userID that was used to establish the Analytic Server connection.	*/
    private String mUserID;
    /**	The shared connection to the Analytic Server server.	*/
    private SharedAscsConnection mConnection;
    /**	The AnalyticServerAdapter object that constructed this connection.	*/
    private AnalyticServerAdapter mAdapter;
    /**	The AnalyticServerMetaData object that will access multi-dimensional metadata.	*/
    private AnalyticServerMetaData mMetaData = null;
    /**	The MDBOptions, these are just canned values for Analytic Server	*/
    private IMDBOptions mdbOptions = new MDBOptions(true);
    /**	This vector will contain the AnalyticServerResultSet objects.	*/
    private Vector resultSets = new Vector();
    /**	The maximum number of rows.	*/
    private int maxRows = 0;
    /**	The maximum number of cols.	*/
    private int maxCols = 0;
    /**	The number of records to use when generating a datatable.	*/
    private int maxDTRows = 10000;
    /**	Used for making sure only one thread talks to a given connection at a time.	*/
    private Object connectionLock = new Object();
    /**	The automatic close flag.	*/
    private boolean mAutoClose = false;

	/**
	 *	Constructor
	 */
	public AnalyticServerConnection(IUserDetails details, AnalyticServerAdapter adapter, SharedAscsConnection conn) throws NotAuthorizedException,
																									   NotFoundException,
																									   BadConnectionException,
																									   DataException
	{
		mUserID = details.getUserID();
		// mIDCounter is static, so IDs are shared by every connection of this class. The first
		// connection gets 0, and after Integer.MAX_VALUE the next ID wraps to a negative number.
		synchronized (AnalyticServerConnection.class)
		{
			mID = mIDCounter++;
		}
		mAdapter = adapter;
		mConnection = conn;
		// Field initialisers have already run, so the metadata always starts with auto close
		// false.
		mMetaData = new AnalyticServerMetaData( mConnection );
		mMetaData.setAutoClose(mAutoClose);
		// The limits are copied once and stay fixed for the life of this connection.
		maxRows = mAdapter.getMaxRows();
		maxCols = mAdapter.getMaxCols();
	}
	
	/**
	 *	Disconnects from the server.
	 *
	 *	This call is used by the server to disconnect the session. This call will close off the meta data.
	 *	This shared connection will be handled by the AnalyticServerAdapter.
	 */
    public void disconnect() {
		// Only the metadata is closed here. The shared connection is released by
		// AnalyticServerAdapter.disconnect, which reads it before calling this. Afterwards
		// getDBVersion and createSimpleMessage meet a null mConnection and throw
		// NullPointerException.
		mMetaData.disconnect();
		mConnection = null;
    }
	
	/**
	 *	Returns a unique ID.
	 *	Not required but useful.
	 */
	public int getID()
	{
		return mID;
	}

	/**
	 *	Returns a hashcode.
	 *
	 *	This is part of the initial implementation of an IDataConnection, not sure if it will be used, 
	 *	leaving it in in case it is necessary.
	 */
    public int hashCode() {
		// Equal IDs give equal hashes, which keeps this consistent with equals. IDs 5 and 37 both
		// hash to 5, and a negative ID after wrap-around gives a negative hash.
		return mID % 32;
    }
	
	/**
	 *	This is part of the initial implementation, also not sure if needed.
	 *	This will check to make sure the connection ID is correct.
	 */
    public boolean equals(Object obj) {
		boolean ret = false;
		if(obj instanceof AnalyticServerConnection ) {
			AnalyticServerConnection conn = (AnalyticServerConnection) obj;
			// Equality rests on the ID alone, not on the user or the shared connection.
			ret = ( mID == conn.mID );
		}
		return ret;
    }
	
	
	/**
	 *	Returns the database product name.
	 *	This can be used to get the database product name in question (given the database 
	 *	connection is a jdbc connection). For example, for DB2 it returns "DB2/NT", for SQL Server
	 *	it returns "Microsoft SQL Server"
	 *
	 *	@return String String database product name.
	 */
    public String getDatabaseProductName() {
		return "VelbeRen AnalyticServer";
    }

	/**
	 *	Returns the multi dimensional databaseoptions. Implemented for IMDBConnection, returns canned values.
	 *
	 * 	@return getMDatabaseOptions Return the multidimensional DB Options
	 */
    public IMDBOptions getMDBOptions() {
		return mdbOptions;
    }

	/**
	 *	Returns the DB options object for this database connection, returns canned values.
	 *
	 *	@return IDBOptions Return the relational DB Options
	 */
    public IDBOptions getDBOptions() {
		// The same MDBOptions instance backs both the multidimensional and the relational options.
		return mdbOptions;
    }

	/**
	 *	Returns the DB version, pulls the ASCS version.
	 *
	 *	@return String version of the remote database.
	 */
    public String getDBVersion() {
		return mConnection.getASCSVersion();
    }

	/**
	 *	Returns max allowed query axes, returns canned value.
	 *
	 * @return int maximum number of axis dimensions allowed in a query (see MDQuery)
	 */
    public int getMaxQueryAxes() {
		// Queries may use from zero up to two axes.
		return 2;
    }

	/**
	 *	Returns min allowed query axes, returns canned value.
	 *
	 * @return int minimum number of axis dimensions allowed in a query (see MDQuery)
	 */
    public int getMinQueryAxes() {
		return 0;
    }

	/**
	 *	Returns the metadata (we do provide).
	 *
	 *	@return IMDMetaData multidimensional metadata (null if it doesn't support this)
	 */
    public IMDMetaData getMultiDimensionalMetaData() {
		return mMetaData;
    }

	/**
	 *	Returns the metadata (we do not provide).
	 *
	 *	@return IRDBMetaData relational database metadata (null if it doesn't support this)
	 */
    public IRDBMetaData getRelationalMetaData() {
		return null;
    }

	/**
	 *	Returns the server name, just what it was in the XML.
	 *
	 *	@return String database server name
	 */
    public String getServerName() {
		return mAdapter.getName();
    }

	/**
	 *	Returns the user name.
	 *
	 *	@return String name of user who logged into the database
	 */
    public String getUserName() {
		return mUserID;
    }


	/**
	 *	Executes the query on the remote server.
	 *
	 * 	<br>
	 *	@param IQuery query to be executed on the remote server
	 * 	@return IResultSet resultset returned for the query, this object can be interpreted based on the query used to run
	 * 	@exception DataException general data exception
	 * 	@exception BadConnectionException throw when the connecton to the server is no longer valid
	 * 	@exception NotFoundException
	 * 	@exception NotAuthorizedException
	 */
    public IResultSet executeQuery(IQuery query) throws NotAuthorizedException, NotFoundException, DataException, BadConnectionException {
		return executeQuery(query, null, null);
    }

	/**
	 *	Executes the query on the remote server.
	 *
	 *	This form of execute query will take the extra parameters of a sort expression.
	 * 	@param IQuery query to be executed  on the remote server
	 * 	@param IDataSort dataSort sort parameters for the first axis
	 * 	@param IDataSort dataSort2 sort parameters for the second axis
	 * 	@return IResultSet resultset returned for the query, this object can be interpreted based on the query used to run
	 *
	 * 	@exception DataException general data exception
	 * 	@exception BadConnectionException throw when the connecton to the server is no longer valid
	 * 	@exception NotFoundException
	 * 	@exception NotAuthorizedException
	 */
    public IResultSet executeQuery(IQuery query, IDataSort dataSort, IDataSort dataSort2)
			throws NotAuthorizedException, NotFoundException, DataException, BadConnectionException
	{
		// Every result set of this connection gets the same connectionLock, so all of them use one
		// lock for server access. The row, column and data table limits travel with it; the last
		// is always 10000 rows.
		AnalyticServerResultSet rset = new AnalyticServerResultSet( this, connectionLock, query, mMetaData, mdbOptions, maxRows, maxCols, maxDTRows, dataSort, dataSort2 );
		if( rset.getNoResultSetWasReturned() )
		{
			// A query that yields no result set returns null and is not tracked.
			rset = null;
		}
		else
		{
			// The result set stays in the list until discardResultSet removes it; setAutoClose and
			// getResultSet both read this list.
			resultSets.addElement(rset);
		}
		return( rset );
    }

	/**
	 *	Returns the result set from an execute query.
     *	This can also be used to create resultset derived objects that can span various resultsets.
	 *
	 * 	@return IResultSet resultset returned for the query, this object can be interpreted based on the query used to run
	 */
    public IResultSet getResultSet() {
		// Returns the newest tracked result set. With none tracked, Vector.lastElement throws
		// NoSuchElementException.
		return( (AnalyticServerResultSet) resultSets.lastElement() );
    }

	/**
	 *	Releases a result set. Remove the reference to it.
	 */
    public void discardResultSet(IResultSet resultSet) {
		// A null is skipped. removeElement drops only the first equal entry, and a result set that
		// was never tracked is ignored.
		if( resultSet != null )
			resultSets.removeElement(resultSet);
    }

	/**
	 *	Method to get at the shared server connection, used by result sets.
	 *
	 * 	@return SharedAscsConnection the shared connection to the Analytic Server server.
	 */
	public SharedAscsConnection getSharedAscsConnection()
	{
		return mConnection;
	}
	
	/**
	 *	Send a simple script message to the AS server.
	 *	@param String simple script the simple script to send to the AS server.
	 *	@return Document XML document containing the results of the execute request.
	 */
    public Document createSimpleMessage(String simpleScript) throws Exception {
		return mConnection.createSimpleMessage( simpleScript );
    }
	
	/**
	 *	Check if this connection is a high performance connection.
	 *
	 *	Not in current implementation.
	 */
    public boolean isDisconnectAfterExecuteQuery() {
		// Always false; the matching setter ignores its value.
		return false;
    }
	
	/**
	 *	Set if this connection is a high performance connection.
	 *
	 *	Not in current implementation.
	 */
    public void setDisconnectAfterExecuteQuery(boolean value) {
    }

	/**
	 *	Sets the auto close flag, this makes sure the meta data and all the result sets have the 
	 *	same auto close flag.
	 *
	 *	@param boolean value true if auto-closing the output.
	 */
    public void setAutoClose(boolean value) {
		// Only the metadata and the result sets tracked at this moment are updated here.
		mAutoClose = value;
		if (mMetaData != null) {
			mMetaData.setAutoClose(mAutoClose);
		}
		if (resultSets != null) {
			for (int i=resultSets.size()-1; i>=0; i--) {
				AnalyticServerResultSet resultSet = (AnalyticServerResultSet)resultSets.elementAt(i);
				if (resultSet != null) {
					resultSet.setAutoClose(mAutoClose);
				}
			}
		}
    }
    
    /**
     * Returns the auto close flag.
     */
    public boolean getAutoClose() {
    	return mAutoClose;
    }


}
