/*
 * Runs one query while holding the caller's lock and turns the reply into a grid. The results
 * element gives the sizes, and the cells come from the binary attachment when the connection holds
 * one, and from the XML otherwise. A reply without results marks the set as empty and leaves the
 * grid null. The rows can then be ordered by one column, and after that the columns by one row,
 * both through CellComparator. All state is set in the constructor; later calls only read it.
 */
package com.velberen.abxadapter;

import com.alphablox.internal.data.IMDBOptions;
import com.alphablox.server.data.IDataSort;
import com.alphablox.server.data.IQuery;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.utils.ErrorValue;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;
import com.alphablox.util.DataException;
import com.velberen.ascs.ASCSUtils;
import com.velberen.ascs.CellDataParser;
import com.velberen.ascs.SharedAscsConnection;
import com.velberen.ascs.XMLUtils;

import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *	Alphablox IResultSet implementation for VelbeRen Analytic Server.
 *
 *	The query is run on the server when the result set is constructed; the cells it returns are parsed
 *	into a grid of rows, each an array of the row's cells, and ordered by the sorts given.
 */
public class AnalyticServerResultSet implements IResultSet
{
	/**	The metadata of the connection that ran the query.	*/
	private AnalyticServerMetaData mMetaData;
	/**	The options of the connection that ran the query.	*/
	private IMDBOptions mOptions;
	/**	The number of records to use when generating a datatable.	*/
	private int mMaxDTRows;
	/**	The automatic close flag.	*/
	private boolean mAutoClose = false;
	/**	True when the server's reply held no results.	*/
	private boolean mNoResultSetWasReturned = false;
	/**	The parsed cells, one array of cells per row.	*/
	private Object[] mResultData = null;

	/**
	 *	Constructor. Runs the query on the server and parses its cells.
	 *
	 *	@param Object lock held for the whole exchange, as the reply's attachments are connection state.
	 *	@param IDataSort dataSort orders the rows by the cells of one column.
	 *	@param IDataSort dataSort2 orders the columns by the cells of one row.
	 */
	public AnalyticServerResultSet(AnalyticServerConnection conn, Object lock, IQuery query, AnalyticServerMetaData metaData,
								   IMDBOptions options, int maxRows, int maxCols, int maxDTRows, IDataSort dataSort, IDataSort dataSort2)
		throws DataException
	{
		mMetaData = metaData;
		mOptions = options;
		mMaxDTRows = maxDTRows;
		synchronized(lock)
		{
			SharedAscsConnection ascsConn = conn.getSharedAscsConnection();
			Document reply = null;
			try
			{
				Document doc = conn.createSimpleMessage("startQuery");
				// The envelope binds only the ASCS namespace, so the query declares its own.
				Element queryEle = XMLUtils.createElementTextNode(ascsConn.findElementNS(doc, "startQuery"), "query", query.getQueryText());
				queryEle.setAttribute("xmlns", ascsConn.getXQLUri());
				reply = ascsConn.executeSynchronousQuery(doc);
			}
			catch( Exception e )
			{
				// Any failure while building or sending the request reaches the caller as a
				// DataException holding only the message, so a server refusal such as an unknown
				// model arrives as the server's text.
				throw new DataException( e.getMessage() );
			}
			Element results = ascsConn.findElementNS(reply, "results");
			if( results == null )
			{
				// getResultData then returns null, and no sort is applied.
				mNoResultSetWasReturned = true;
				return;
			}
			int dim1 = XMLUtils.getAttributeValueAsInt(results, "dim1");
			int dim2 = XMLUtils.getAttributeValueAsInt(results, "dim2");
			// A missing dim attribute reads as -1 and so never trips this check. Example: maxRows
			// 1 against a reply with dim1 2 and dim2 1 throws a message built from 2, 1, 1 and
			// maxCols.
			if( dim1 > maxRows || dim2 > maxCols )
			{
				throw new DataException( ASCSUtils.lookupMsgs("SRPM3", new Object[] {new Integer(dim1), new Integer(dim2), new Integer(maxRows), new Integer(maxCols)}) );
			}
			// Binary cells, when the reply has any, are read from the first attachment only.
			byte[][] attachments = ascsConn.getAttachments();
			CellDataParser parser = (attachments != null)
				? new CellDataParser(attachments[0], new ErrorValue(), new MissingValue(), new NoAccessValue())
				: new CellDataParser(results, new ErrorValue(), new MissingValue(), new NoAccessValue());
			// dim3 is passed on as read, so it is -1 when the attribute is absent.
			mResultData = parser.getResultData(dim1, dim2, XMLUtils.getAttributeValueAsInt(results, "dim3"));
		}
		// Only a grid of rows of cells has the two axes to sort.
		if( mResultData != null && mResultData[0] instanceof Object[] )
		{
			if( dataSort != null )
			{
				// Arrays.sort on objects is stable, so rows whose cells compare equal keep the
				// server's order.
				final Comparator byCell = new CellComparator(dataSort.isAscending());
				// The position is a column index into every row, so each row must be at least that
				// long.
				final int column = dataSort.getPosition();
				Arrays.sort(mResultData, new Comparator() {
					public int compare(Object row1, Object row2)
					{
						return byCell.compare(((Object[])row1)[column], ((Object[])row2)[column]);
					}
				});
			}
			if( dataSort2 != null )
			{
				// This runs after the row sort, so the key row is chosen by its index in the
				// already reordered grid.
				sortColumns(dataSort2);
			}
		}
	}

	/**
	 *	Orders the cells of every row the way the cells of the sort's row are ordered.
	 */
	private void sortColumns(IDataSort dataSort)
	{
		final Comparator byCell = new CellComparator(dataSort.isAscending());
		final Object[] keyRow = (Object[])mResultData[dataSort.getPosition()];
		// order starts as the identity 0..n-1 and is sorted by the key row's cells, so order[i]
		// names the old column that moves to position i. Every row, the key row included, is then
		// rebuilt with that same permutation.
		Integer[] order = new Integer[keyRow.length];
		for( int i = 0; i < order.length; i++ )
			order[i] = new Integer(i);
		Arrays.sort(order, new Comparator() {
			public int compare(Object col1, Object col2)
			{
				return byCell.compare(keyRow[((Integer)col1).intValue()], keyRow[((Integer)col2).intValue()]);
			}
		});
		for( int r = 0; r < mResultData.length; r++ )
		{
			Object[] row = (Object[])mResultData[r];
			// Each row gets a fresh array, so row is read unchanged while sorted is filled. Rows
			// are assumed to be at least as long as the key row.
			Object[] sorted = new Object[row.length];
			for( int i = 0; i < order.length; i++ )
				sorted[i] = row[order[i].intValue()];
			mResultData[r] = sorted;
		}
	}

	/**
	 *	Number cells compare by value; other cells follow them, keeping their own order.
	 */
	private static class CellComparator implements Comparator
	{
		private boolean mAscending;

		CellComparator(boolean ascending)
		{
			mAscending = ascending;
		}

		public int compare(Object cell1, Object cell2)
		{
			boolean isNumber1 = cell1 instanceof Number;
			boolean isNumber2 = cell2 instanceof Number;
			if( isNumber1 && isNumber2 )
			{
				// Only this numeric result is flipped for a descending sort. Double.compare puts
				// NaN above every number and -0.0 below 0.0.
				int ret = Double.compare(((Number)cell1).doubleValue(), ((Number)cell2).doubleValue());
				return mAscending ? ret : -ret;
			}
			// Numbers come before other cells whatever mAscending is, and two non-numbers compare
			// equal, so a stable sort keeps their order. Example: false against -3 gives 1.
			return (isNumber1 == isNumber2) ? 0 : (isNumber1 ? -1 : 1);
		}
	}

	/**
	 *	Returns true when the server's reply held no results.
	 */
	public boolean getNoResultSetWasReturned()
	{
		return mNoResultSetWasReturned;
	}

	/**
	 *	Returns the parsed, sorted cells: one array of cells per row (see CellDataParser.getResultData).
	 */
	public Object[] getResultData()
	{
		// Null when the reply held no results; otherwise the array the constructor built and
		// sorted.
		return mResultData;
	}

	/**
	 *	Sets the auto close flag.
	 */
	public void setAutoClose(boolean value)
	{
		mAutoClose = value;
	}
}
