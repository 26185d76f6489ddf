/*
 *	Does the Alphablox host's part, which cannot be had here, and no more: it builds the adapter from
 *	properties, connects a user, runs one query, prints the grid and disconnects.
 */
package standin;

import com.alphablox.server.data.IDataSource;
import com.alphablox.server.data.IUserDetails;
import com.alphablox.server.data.TextualQuery;
import com.alphablox.server.data.utils.ErrorValue;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;
import com.alphablox.util.PropertyMap;
import com.velberen.abxadapter.AnalyticServerAdapter;
import com.velberen.abxadapter.AnalyticServerConnection;
import com.velberen.abxadapter.AnalyticServerResultSet;
import com.velberen.ascs.ISymphonyCell;

public class HostExample
{
	/**
	 *	One line per row, the cells tab-separated, each as TEXT|FLAGS|FORMAT (u user-entered value,
	 *	w can write back, e can edit the UEV), as the stand-in's model files write them.
	 */
	public static String format(Object[] grid)
	{
		StringBuffer text = new StringBuffer();
		for( int r = 0; r < grid.length; r++ )
		{
			Object[] row = grid[r] instanceof Object[] ? (Object[]) grid[r] : new Object[] { grid[r] };
			for( int c = 0; c < row.length; c++ )
			{
				ISymphonyCell cell = (ISymphonyCell) row[c];
				String value = cell instanceof MissingValue ? "" : cell instanceof ErrorValue ? "#error"
					: cell instanceof NoAccessValue ? "#noaccess" : cell.toString();
				text.append(c > 0 ? "\t" : "").append(value).append('|').append(cell.getIsUEV() ? "u" : "")
					.append(cell.getCanWriteBack() ? "w" : "").append(cell.canEditUEV() ? "e" : "").append('|')
					.append(cell.getFormatString());
			}
			text.append('\n');
		}
		return text.toString();
	}

	/**
	 *	HostExample USER PASSWORD QUERY [server=HOST port=PORT MaxRows=N MaxCols=N configfile=FILE]
	 */
	public static void main(final String[] args) throws Exception
	{
		PropertyMap properties = new PropertyMap();
		for( int i = 3; i < args.length; i++ )
		{
			int equals = args[i].indexOf('=');
			properties.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		IDataSource adapter = new AnalyticServerAdapter("Example", properties);
		IUserDetails user = new IUserDetails() {
			public String getUserID()
			{
				return args[0];
			}

			public String getPassword()
			{
				return args[1];
			}
		};
		int status = 0;
		AnalyticServerConnection conn = null;
		try
		{
			conn = (AnalyticServerConnection) adapter.connect(null, null, user, null, "en-US");
			AnalyticServerResultSet result = (AnalyticServerResultSet) conn.executeQuery(new TextualQuery(args[2]));
			System.out.print(result == null ? "The query returned no result set.\n" : format(result.getResultData()));
		}
		catch( Exception e )
		{
			System.out.println(e.getMessage());
			status = 1;
		}
		if( conn != null )
			adapter.disconnect(conn);
		System.exit(status);
	}
}
