package com.velberen.abxadapter;

import com.alphablox.server.Server;
import com.alphablox.server.data.DataManager;
import com.alphablox.server.data.IDataConnection;
import com.alphablox.server.data.IDataSource;
import com.alphablox.server.data.IUserDetails;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotAuthorizedException;
import com.alphablox.util.NotFoundException;
import com.alphablox.util.PropertyMap;
import com.alphablox.util.VersionInfo;
import com.velberen.ascs.ASCSConnectionFactory;
import com.velberen.ascs.ASCSUtils;
import com.velberen.ascs.DebugUtils;
import com.velberen.ascs.SharedAscsConnection;

import java.util.Hashtable;
import java.util.Iterator;

/**
 *	Alphablox IDataSource implementation for VelbeRen Analytic Server.
 *
 *	This is the adapter implementation that allows Alphablox to connect to VelbeRen Analytic Server.
 *	There's nothing much that the adapter does, any real work being done by the AnalyticServerConnection object.
 */
public class AnalyticServerAdapter implements IDataSource
{	
	/**
	 *	The configfile property is the name of the file that contains the velberen.config file.
	 */
	public static final String PROP_CONFIGFILE = "configfile";
	/**
	 *	The default value for the port number to the Analytic Server.
	 */
	public static final String DEFAULT_PORT_NUMBER_STRING = "12345";

	/**	List of data connections.	*/
	private Hashtable mDataConnections = new Hashtable();
	/**	The name of this adapter, typically the name specified in the xml file.	*/
	private String mName;
	/**	The name of the machine on which the Analytic Server server is installed.	*/
	private String mMachineName;
	/**	The port number that the Analytic Server server is listening to.	*/
	private String mPortNumber;
	/**	Maximum number of rows.	*/
	private int mMaxRows = 1000;
	/**	Maximum number of columns.	*/
	private int mMaxCols = 1000;
	
	
	/**
	 *	Constructor.
	 */
	public AnalyticServerAdapter(String name, PropertyMap properties )
	{
		mName = name;
		
		// Either value is null when its property is absent. No default port is applied here; that
		// happens only in setSpecificProperties.
		mMachineName = properties.getProperty( "server" );
		mPortNumber = properties.getProperty( "port" );
		
		Integer lValue = null;
		// A missing value keeps the default of 1000. A value that is not a decimal integer, an
		// empty string included, makes new Integer throw NumberFormatException out of the
		// constructor.
		String lPropVal = properties.getProperty("MaxRows");
		if( lPropVal != null )
		{
			mMaxRows = new Integer(lPropVal).intValue();
		}
		lPropVal = properties.getProperty("MaxCols");
		if( lPropVal != null )
		{
			mMaxCols = new Integer(lPropVal).intValue();
		}
		lPropVal = properties.getProperty( AnalyticServerAdapter.PROP_CONFIGFILE );
		// An empty configfile is treated like an absent one. When one is set, test output is also
		// turned on; both calls go to DebugUtils, not to this adapter.
		if( (lPropVal != null) && (!lPropVal.equals("")) )
		{
			DebugUtils.setConfigFileName( lPropVal );
			DebugUtils.setDoTestOutput( true );
		}
	}
	
	/**
	 *	Returns the maximum rows setting.
	 */
	public int getMaxRows()
	{
		return mMaxRows;
	}
	
	/**
	 *	Returns the maximum cols setting.
	 */
	public int getMaxCols()
	{
		return mMaxCols;
	}
	
	/**
	 *	This must be implemented and the string must match exactly with the intended connection type.
	 */
	public String getAdapterType()
	{
		return "VelbeRen AnalyticServer";
	}

	/**
	 *	This method returns an array of query types that this adapter can support.
	 *	For example if a datasource is capable of both MDQueries and TextQueries, return an array with two strings:
	 *	"com.alphablox.server.data.MDQuery" and "com.alphablox.server.data.TextualQuery"
	 */
	public String[] getCompatibleQueryTypes()
	{
		// A new array is built on each call, so callers may change it freely.
		String[] stypes = new String[2];
		stypes[0] = "com.alphablox.server.data.MDQuery";
		stypes[1] = "com.alphablox.server.data.TextualQuery";
		return stypes;
	}

	/**
	 *	Returns the shared ASCS connections held by the connection factory.
	 */
	public SharedAscsConnection[] getSharedAscsConnections()
	{
		return ASCSConnectionFactory.getInstance().getSharedAscsConnections();
	}

	/**
	 *	Get the name of the adapter, as set in the xml.
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 *	This method returns the DBCatalogs. Since AS is not an RDBMS, this method is not implemented.
	 *	@param IUserDetails user the current user's details.
	 *	@return String[] An array of strings containing the database catalog names.
	 */
	public String[] getDBCatalogs(IUserDetails user) throws NotAuthorizedException, NotFoundException, BadConnectionException
	{
		// Always a single placeholder entry, never an empty array.
		String[] ret = new String[1];
		ret[0] = "catalog";
		return ret;		
	}

	/**
	 *	This method returns the DBSchemas. Since AS is not an RDBMS, this method is not implemented.
	 *	@param IUserDetails user the current user's details.
	 *	@param String catalog the DBCatalog selected in the previous step.
	 *	@return String[] An array of strings containing the database schema names.
	 */
	public String[] getDBSchemas(IUserDetails user, String catalog) throws NotAuthorizedException, NotFoundException, BadConnectionException
	{
		String[] ret = new String[1];
		ret[0] = "schema";
		return ret;	
	}

	/**
	 *	Creates the AnalyticServerConnection object.
	 *	This call creates the shared connection to the Analytic Server application server.
	 */
	public IDataConnection connect(String param1,
								   String param2,
								   IUserDetails user,
								   String param4,
								   String locale)
		throws NotAuthorizedException, NotFoundException, BadConnectionException, DataException
	{
		VersionInfo vi = Server.getVersion();
		// For an adapter named "Sales" this gives "Alphablox/AS Adapter - Sales". The version
		// reads as the server version, a slash, then the VERSION message.
		String appName = new StringBuffer()
			.append("Alphablox/AS Adapter - ")
			.append(mName)
			.toString();
		String appVersion = new StringBuffer()
			.append(vi.getVersionNumber())
			.append("/")
			.append(ASCSUtils.lookupMsgs("VERSION", new Object[0]))
			.toString();
		SharedAscsConnection ascsConn = null;
		try
		{
			// The language is always "en-US"; the caller's locale is passed separately. Any
			// failure from the factory becomes a BadConnectionException that carries only the
			// message.
			ascsConn = ASCSConnectionFactory.getInstance().getSharedConnection( mMachineName, mPortNumber, user.getUserID(), user.getPassword(), "en-US", appName, appVersion, locale );
		}
		catch( Exception e )
		{
			throw new BadConnectionException( e.getMessage() );
		}
		AnalyticServerConnection conn = null;
		// Creating and registering under one lock means connections made through this adapter take
		// IDs from the shared counter one at a time.
		synchronized(mDataConnections)
		{
			conn = new AnalyticServerConnection( user, this, ascsConn );
			// The key is the Integer form of the connection ID, and disconnect looks it up the
			// same way.
			mDataConnections.put( new Integer(conn.getID()), conn );
		}
		return( conn );
	}
	
	/**
	 *	Disconnects from the Analytic Server application server.
	 */
	public void disconnect(IDataConnection conn) throws DataException
	{
		// A connection of any other type makes this cast throw ClassCastException.
		AnalyticServerConnection myConn = (AnalyticServerConnection) conn;
		
		Object result = null;
		Integer connectionID = new Integer( myConn.getID() );
		// This must be read before myConn.disconnect(), which sets the connection's reference to
		// null.
		SharedAscsConnection sharedConn = myConn.getSharedAscsConnection();
		synchronized(mDataConnections)
		{
			result = mDataConnections.get(connectionID);
			// An unknown ID, such as that of a connection already disconnected, throws SRPM1
			// before anything is closed or released.
			if( result == null )
			{
				throw new DataException( ASCSUtils.lookupMsgs("SRPM1", new Object[] {connectionID}) );
			}
			myConn.disconnect();
			mDataConnections.remove( connectionID );
		}
		try
		{
			// The release happens outside the lock. The connection is already out of the table by
			// now, so after a failure here (SRPM2 with the shared connection's ID), calling
			// disconnect again for it throws SRPM1.
			ASCSConnectionFactory.getInstance().disconnect(sharedConn);
		}
		catch( Exception e)
		{				 
			throw new DataException( ASCSUtils.lookupMsgs("SRPM2", new Object[] {sharedConn.getID()}) );
		}
	}

	/**
	 *	Returns the name of the Analytic Server machine.
	 */
	public String getMachineName() {
		return mMachineName;
	}

	/**
	 *	Returns the Analytic Server port number.
	 */
	public String getPortNumber() {
		return mPortNumber;
	}
	
	/**
	 *	Returns the HTML Server edit string provided by the DataManager.
	 */
	public static String getHTMLString()
	{
		return DataManager.getSymphonyHTML();
	}

	/**
	 *	Copies the port property to the target, using the default port when it is not set.
	 */
	public static void setSpecificProperties(PropertyMap datasource, PropertyMap targetp)
	{
		// Only the port is copied. A missing port becomes DEFAULT_PORT_NUMBER_STRING, "12345".
		String lPropVal = datasource.get( "port" );
		if( lPropVal == null )
		{
			 lPropVal = AnalyticServerAdapter.DEFAULT_PORT_NUMBER_STRING;
		}
		targetp.put( "port", lPropVal );
	}

	/**
	 *	Returns an array of AnalyticServerConnection objects.
	 */
	public IDataConnection[] getConnections() {
		AnalyticServerConnection myDataConnections[] = null;
		synchronized(mDataConnections)
		{
			// The array is sized and filled under the same lock, so its length matches the
			// entries. It is a snapshot that later connect or disconnect calls do not change.
			myDataConnections = new AnalyticServerConnection[mDataConnections.size()];
			Iterator values = mDataConnections.values().iterator();
			int i = 0;
			while( values.hasNext() )
			{
				myDataConnections[i++] = (AnalyticServerConnection) values.next();
			}
		}
		return myDataConnections;
	}
	
}
