/*
 * Runs the adapter end to end against three AnalyticServerStandIn servers on free ports, which
 * differ only in their last constructor argument, and one raw socket that faults every request.
 * All tests share the static servers and the table in ASCSConnectionFactory, so each test
 * disconnects what it connected. A connection left open would be handed on to a later login with
 * the same user and password. The tests cover session sharing and logout, login on each server,
 * both cell formats, sorting, size limits, error replies, result set order and model counting.
 */
package com.velberen.abxadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alphablox.server.data.IDataSort;
import com.alphablox.server.data.IUserDetails;
import com.alphablox.server.data.TextualQuery;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.PropertyMap;
import com.velberen.ascs.ASCSConnectionFactory;
import com.velberen.ascs.DebugUtils;
import com.velberen.ascs.SharedAscsConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AnalyticServerStandIn;
import standin.HostExample;

public class AnalyticServerAdapterTest
{
	private static AnalyticServerStandIn sNewest;
	private static AnalyticServerStandIn sOlder;
	private static AnalyticServerStandIn sOldest;

	@BeforeClass
	public static void startServers() throws Exception
	{
		// Both model files are copies of Sales.txt, so Sales and Budget hold the same data.
		Path models = Files.createTempDirectory("models");
		models.toFile().deleteOnExit();
		for( String model : new String[] { "Sales", "Budget" } )
			Files.copy(new File("stubs/models/Sales.txt").toPath(), models.resolve(model + ".txt")).toFile().deleteOnExit();
		String[] users = { "alice:secret" };
		// Port 0 lets the system pick a free port, which getPort reads back.
		sNewest = new AnalyticServerStandIn(0, models.toFile(), users, 4);
		sOlder = new AnalyticServerStandIn(0, models.toFile(), users, 3);
		sOldest = new AnalyticServerStandIn(0, models.toFile(), users, 1);
		sNewest.start();
		sOlder.start();
		sOldest.start();
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		sNewest.close();
		sOlder.close();
		sOldest.close();
	}

	static AnalyticServerAdapter adapter(AnalyticServerStandIn server, String maxRows)
	{
		PropertyMap properties = new PropertyMap();
		properties.put("server", "localhost");
		properties.put("port", String.valueOf(server.getPort()));
		// Without MaxRows the adapter keeps its own limits; the MaxRows test message shows the
		// column limit as 1000.
		if( maxRows != null )
			properties.put("MaxRows", maxRows);
		return new AnalyticServerAdapter("Test", properties);
	}

	static AnalyticServerConnection connect(AnalyticServerAdapter adapter, final String password) throws Exception
	{
		// The user is always alice; only the password differs between calls.
		return (AnalyticServerConnection) adapter.connect(null, null, new IUserDetails() {
			public String getUserID()
			{
				return "alice";
			}

			public String getPassword()
			{
				return password;
			}
		}, null, "en-US");
	}

	private static IDataSort sort(final int position, final boolean ascending)
	{
		return new IDataSort() {
			public int getPosition()
			{
				return position;
			}

			public boolean isAscending()
			{
				return ascending;
			}
		};
	}

	private static String query(AnalyticServerConnection conn, String text, IDataSort rows, IDataSort columns) throws Exception
	{
		// The grid of the AnalyticServerResultSet returned by executeQuery is formatted into one
		// string that the tests compare.
		return HostExample.format(((AnalyticServerResultSet) conn.executeQuery(new TextualQuery(text), rows, columns)).getResultData());
	}

	@Test
	public void connectSharesOneSessionPerUserAndRefusesAWrongPassword() throws Exception
	{
		AnalyticServerAdapter adapter = adapter(sNewest, null);
		AnalyticServerConnection first = connect(adapter, "secret");
		AnalyticServerConnection second = connect(adapter, "secret");
		// Two logins with the same user and password share one connection and raise its use
		// counter to 2.
		assertSame(first.getSharedAscsConnection(), second.getSharedAscsConnection());
		assertEquals(2, first.getSharedAscsConnection().getUseCounter());
		assertEquals("Stand-in 1.3", first.getDBVersion());
		adapter.disconnect(first);
		adapter.disconnect(second);
		try
		{
			// A wrong password is never matched to a held connection, so a fresh login is tried
			// and refused with the server's text.
			connect(adapter, "wrong");
			fail("a wrong password was let in");
		}
		catch( BadConnectionException e )
		{
			assertEquals("Wrong user name or password for alice", e.getMessage());
		}
	}

	@Test
	public void aLoginRefusedAtEveryVersionClosesItsSocket() throws Exception
	{
		// A backlog of 1 on the loopback address, since the adapter is the only client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final boolean[] closed = new boolean[1];
		Thread peer = new Thread() {
			public void run()
			{
				try
				{
					Socket socket = server.accept();
					socket.setSoTimeout(5000);
					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					byte[] fault = ("<e:Envelope xmlns:e='http://www.w3.org/2003/05/soap-envelope'><e:Body><e:Fault><e:Reason>"
									+ "<e:Text>refused</e:Text></e:Reason></e:Fault></e:Body></e:Envelope>").getBytes("UTF-8");
					// Each request is read as three ints, the second being the body length,
					// followed by the body. Every answer has the same shape around the fault
					// document, so every login the client tries is refused.
					while( true )
					{
						in.readInt();
						byte[] request = new byte[in.readInt()];
						in.readInt();
						in.readFully(request);
						out.writeInt(-1951535091);
						out.writeInt(fault.length);
						out.writeInt(0);
						out.write(fault);
					}
				}
				catch( EOFException e )
				{
					// EOF means the client closed the socket, which is what the test checks.
					closed[0] = true;
				}
				catch( IOException e )
				{
					// timed out with the socket still open
				}
			}
		};
		peer.start();
		PropertyMap properties = new PropertyMap();
		properties.put("server", "localhost");
		properties.put("port", String.valueOf(server.getLocalPort()));
		try
		{
			connect(new AnalyticServerAdapter("Test", properties), "secret");
			fail("a refused login connected");
		}
		catch( BadConnectionException e )
		{
			assertEquals("refused", e.getMessage());
		}
		// Joined so that closed[0] is read only after the peer thread has ended.
		peer.join();
		server.close();
		assertTrue(closed[0]);
	}

	@Test
	public void loginStepsDownToTheVersionsTheServerServes() throws Exception
	{
		AnalyticServerAdapter adapter = adapter(sOlder, null);
		AnalyticServerConnection conn = connect(adapter, "secret");
		// Against sOlder the login ends on a namespace other than the first one, with the version
		// string that goes with it.
		assertEquals("http://analytics.example/ascs/1.2.1", conn.getSharedAscsConnection().getAscsUri());
		assertEquals("Stand-in 1.2.1", conn.getDBVersion());
		assertFalse(conn.getSharedAscsConnection().usingFirstAscsUri());
		adapter.disconnect(conn);

		adapter = adapter(sOldest, null);
		conn = connect(adapter, "secret");
		// Against sOldest the first namespace is kept, and the query namespace is the one asserted
		// here.
		assertEquals("http://analytics.example/xql/1.1", conn.getSharedAscsConnection().getXQLUri());
		assertTrue(conn.getSharedAscsConnection().usingFirstAscsUri());
		adapter.disconnect(conn);
	}

	@Test
	public void binaryAndXmlCellsGiveTheSameGrid() throws Exception
	{
		// Six rows by five columns cover numbers, errors, no access, text, dates, booleans, flags,
		// formats and empty cells.
		String text = "SELECT East, West, North, South, Central, Total ON ROWS, Jan, Feb, Mar, Q1, Notes ON COLUMNS FROM Sales";
		String grid = "42||\t42|uwe|#,##0\t||\t4.5|w|\ttrue||\n"
			+ "42||\t-3||\t||\t12.25||\tfalse|u|\n"
			+ "#noaccess||\t#User defined error||\tBudget not approved||\t#Rule missing||\t2024-01-31||\n"
			+ "#Rule conflict||\t#Math error||\t#Invalid reference||\t#Data type mismatch||\t#Member not in level||\n"
			+ "#Multiple values||\t#Invalid parameter||\tBinary Value||\tData Array||\tsee notes|e|@\n"
			+ "||\t||\t|u|\t||\t||\n";
		AnalyticServerAdapter adapter = adapter(sNewest, null);
		AnalyticServerConnection conn = connect(adapter, "secret");
		assertEquals(grid, query(conn, text, null, null));
		// sNewest sends the cells as an attachment and sOlder sends them as XML. Both must give
		// the same grid, and the attachment checks show that each path ran.
		assertNotNull(conn.getSharedAscsConnection().getAttachments());
		adapter.disconnect(conn);

		adapter = adapter(sOlder, null);
		conn = connect(adapter, "secret");
		assertEquals(grid, query(conn, text, null, null));
		assertNull(conn.getSharedAscsConnection().getAttachments());
		adapter.disconnect(conn);
	}

	@Test
	public void sortsOrderRowsByAColumnAndColumnsByARow() throws Exception
	{
		AnalyticServerAdapter adapter = adapter(sNewest, null);
		// Feb is position 3 in the column list. After the row sort, West is row 0, and its cells
		// Notes false, Jan 42, Mar empty, Feb -3 and Q1 12.25 become 42, 12.25, -3, false, empty.
		AnalyticServerConnection conn = connect(adapter, "secret");
		// Rows by Feb (East 42, West -3) ascending, then columns by West's cells descending: the
		// numbers first, the others after them in their own order.
		assertEquals("42||\t12.25||\t-3||\tfalse|u|\t||\n"
					 + "42||\t4.5|w|\t42|uwe|#,##0\ttrue||\t||\n",
					 query(conn, "SELECT East, West ON ROWS, Notes, Jan, Mar, Feb, Q1 ON COLUMNS FROM Sales", sort(3, true), sort(0, false)));
		adapter.disconnect(conn);
	}

	@Test
	public void queriesPastMaxRowsSelectingNothingOrFailingAreReported() throws Exception
	{
		AnalyticServerAdapter adapter = adapter(sNewest, "1");
		AnalyticServerConnection conn = connect(adapter, "secret");
		try
		{
			// MaxRows 1 against a two-row result; the column limit in the message is the adapter's
			// default.
			conn.executeQuery(new TextualQuery("SELECT East, West ON ROWS, Jan ON COLUMNS FROM Sales"));
			fail("the query went past MaxRows");
		}
		catch( DataException e )
		{
			assertEquals("The query result of 2 rows and 1 columns is larger than the limit of 1 rows and 1000 columns.", e.getMessage());
		}
		// A query that selects no members gets a reply without results, and executeQuery then
		// returns null.
		assertNull(conn.executeQuery(new TextualQuery("SELECT Nowhere ON ROWS, Jan ON COLUMNS FROM Sales")));
		try
		{
			// An unknown model is refused by the server, and its fault text reaches the caller
			// unchanged.
			conn.executeQuery(new TextualQuery("SELECT East ON ROWS, Jan ON COLUMNS FROM Nope"));
			fail("a query of an unknown model was answered");
		}
		catch( DataException e )
		{
			assertEquals("Model Nope does not exist", e.getMessage());
		}
		adapter.disconnect(conn);
	}

	@Test
	public void getResultSetReturnsTheNewestNotDiscarded() throws Exception
	{
		AnalyticServerAdapter adapter = adapter(sNewest, null);
		AnalyticServerConnection conn = connect(adapter, "secret");
		TextualQuery query = new TextualQuery("SELECT East ON ROWS, Jan ON COLUMNS FROM Sales");
		AnalyticServerResultSet first = (AnalyticServerResultSet) conn.executeQuery(query);
		AnalyticServerResultSet second = (AnalyticServerResultSet) conn.executeQuery(query);
		// Discarding the newest result set exposes the one before it; with none left, getResultSet
		// throws NoSuchElementException.
		assertSame(second, conn.getResultSet());
		conn.discardResultSet(second);
		assertSame(first, conn.getResultSet());
		conn.discardResultSet(first);
		try
		{
			conn.getResultSet();
			fail("a discarded result set was returned");
		}
		catch( NoSuchElementException e )
		{
		}
		adapter.disconnect(conn);
	}

	@Test
	public void modelsAreCountedAndLogoutClosesThemInOneRequest() throws Exception
	{
		AnalyticServerAdapter adapter = adapter(sNewest, null);
		AnalyticServerConnection conn = connect(adapter, "secret");
		SharedAscsConnection ascs = conn.getSharedAscsConnection();
		// Sent messages are captured as a string so they can be counted by their <sent> markers.
		DebugUtils.setDoTestOutput(true);
		DebugUtils.setPrintToString();
		ascs.openModel("Sales");
		ascs.openModel("Sales");
		ascs.closeModel("Sales");
		ascs.openModel("Budget");
		// Four calls send only two messages, because the repeated open and the single close of
		// Sales are only counted.
		assertEquals(2, DebugUtils.getString().split("<sent>").length - 1);
		try
		{
			ascs.openModel("Nope");
			fail("an unknown model was opened");
		}
		catch( Exception e )
		{
			assertEquals("Model Nope does not exist", e.getMessage());
		}
		// The capture starts over here, as the counts below assume.
		DebugUtils.setPrintToString();
		// The refused openModel's timing is closed, so logout's timings reach the host's log.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		System.setErr(new PrintStream(err, true));
		try
		{
			adapter.disconnect(conn);
		}
		finally
		{
			System.setErr(saved);
		}
		// Logout writes its timing lines to System.err, captured here, and the first one is for
		// closeModel.
		assertTrue(err.toString(), err.toString().startsWith("2 rpmadapter: ASCS closeModel: completed in "));
		String[] sent = DebugUtils.getString().split("<sent>");
		// Logout sends two messages, and the first closes both open models in one request, in
		// either order.
		assertEquals(3, sent.length);
		assertTrue(sent[1], sent[1].contains("<m:closeModel modelName=\"Budget\"/><m:closeModel modelName=\"Sales\"/>")
				   || sent[1].contains("<m:closeModel modelName=\"Sales\"/><m:closeModel modelName=\"Budget\"/>"));
		assertFalse(DebugUtils.getString().contains("Fault"));
	}

	@Test
	public void disconnectLogsOutTheLastUserOnce() throws Exception
	{
		AnalyticServerAdapter adapter = adapter(sNewest, null);
		AnalyticServerConnection first = connect(adapter, "secret");
		AnalyticServerConnection second = connect(adapter, "secret");
		SharedAscsConnection ascs = first.getSharedAscsConnection();
		adapter.disconnect(first);
		// The first disconnect only lowers the use counter, so the session survives for the second
		// user.
		assertNotNull(ascs.getSessionId());
		adapter.disconnect(second);
		assertNull(ascs.getSessionId());
		// The last disconnect logs out, clears the session id and removes the connection from the
		// factory's table.
		assertFalse(Arrays.asList(ASCSConnectionFactory.getInstance().getSharedAscsConnections()).contains(ascs));
		try
		{
			// Any message on the closed socket must throw.
			ascs.sendSimpleMsg("closeSession");
			fail("the socket is still open");
		}
		catch( Exception e )
		{
		}
		try
		{
			// A second disconnect of the same data connection is rejected, with its id in the
			// message.
			adapter.disconnect(second);
			fail("a connection was disconnected twice");
		}
		catch( DataException e )
		{
			assertEquals("Unknown data connection " + second.getID() + ": it is not connected or was disconnected already.", e.getMessage());
		}
	}
}
