/*
 * Holds the shared server connection for metadata requests, along with a flag set by setAutoClose.
 * disconnect only drops the reference and leaves releasing the connection itself to the caller.
 */
package com.velberen.abxadapter;

import com.alphablox.server.data.IMDMetaData;
import com.velberen.ascs.SharedAscsConnection;

/**
 *	Alphablox IMDMetaData implementation for VelbeRen Analytic Server.
 *
 *	It holds the shared connection that metadata requests go through until the data connection lets go of it.
 */
public class AnalyticServerMetaData implements IMDMetaData
{
	/**	The shared connection to the Analytic Server server.	*/
	private SharedAscsConnection mConnection;
	/**	The automatic close flag.	*/
	private boolean mAutoClose = false;

	/**
	 *	Constructor.
	 */
	public AnalyticServerMetaData(SharedAscsConnection conn)
	{
		mConnection = conn;
	}

	/**
	 *	Sets the auto close flag.
	 */
	public void setAutoClose(boolean value)
	{
		mAutoClose = value;
	}

	/**
	 *	Lets go of the shared connection; the adapter releases it.
	 */
	public void disconnect()
	{
		// Setting the field to null leaves the shared connection's use counter unchanged.
		mConnection = null;
	}
}
