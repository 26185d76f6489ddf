/*
 *	Stand-in for the VelbeRen Analytic Server, which cannot be had here. It speaks the framed SOAP
 *	protocol on a loopback port (shared/PROTOCOL.md): sessions for the users it is started with,
 *	openModel/closeModel, closeSession, and startQuery evaluated against model files Model.txt in
 *	its models folder, answered in binary cells to sessions on the newest URI and in XML to older
 *	ones. Every error is answered with a SOAP fault.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AnalyticServerStandIn implements Runnable
{
	public static final String[] ASCS_URIS = { "http://analytics.example/ascs/1.1", "http://analytics.example/ascs/1.2",
											   "http://analytics.example/ascs/1.2.1", "http://analytics.example/ascs/1.3" };
	public static final String[] XQL_URIS = { "http://analytics.example/xql/1.1", "http://analytics.example/xql/1.2",
											  "http://analytics.example/xql/1.2", "http://analytics.example/xql/1.3" };
	private static final String SOAP_URI = "http://www.w3.org/2003/05/soap-envelope";
	private static final int SIGNATURE = -1951535091;
	private static final int ATTACHMENT_SIGNATURE = 732951021;
	private static final Pattern QUERY = Pattern.compile(
		"\\s*SELECT\\s+(.*?)\\s+ON\\s+(ROWS|COLUMNS)\\s*,\\s*(.*?)\\s+ON\\s+(ROWS|COLUMNS)\\s+FROM\\s+(\\w+)\\s*", Pattern.CASE_INSENSITIVE);
	private static final String[] VALUE_TYPES = { "", "integer", "date", "float", "string", "boolean", "binary", "floatarray" };
	private static final String[] NO_VALUE_TYPES = { "", "null", "rulemissing", "ruleconflict", "matherror", "invalidreference",
													 "userdefinederror", "noaccess", "datatypemismatch", "membernotinlevel",
													 "multiplevalues", "invalidparameter" };

	private ServerSocket mServerSocket;
	private File mModels;
	private Hashtable mPasswords = new Hashtable();
	/**	How many of ASCS_URIS, oldest first, are served.	*/
	private int mVersions;
	/**	Session id to Session.	*/
	private Hashtable mSessions = new Hashtable();

	private static class Session
	{
		int mVersion;
		HashSet mOpenModels = new HashSet();
	}

	private static class Fault extends Exception
	{
		Fault(String message)
		{
			super(message);
		}
	}

	/**
	 *	Listens on the loopback port (0 takes a free one) for the users given as user:password.
	 */
	public AnalyticServerStandIn(int port, File models, String[] users, int versions) throws IOException
	{
		mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		mModels = models;
		mVersions = versions;
		for( int i = 0; i < users.length; i++ )
		{
			int colon = users[i].indexOf(':');
			mPasswords.put(users[i].substring(0, colon), users[i].substring(colon + 1));
		}
	}

	public int getPort()
	{
		return mServerSocket.getLocalPort();
	}

	public void start()
	{
		Thread thread = new Thread(this, "analytic server stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException
	{
		mServerSocket.close();
	}

	/**
	 *	Accepts clients, each served on its own thread, until closed.
	 */
	public void run()
	{
		try
		{
			while( true )
			{
				final Socket socket = mServerSocket.accept();
				Thread thread = new Thread(new Runnable() {
					public void run()
					{
						serve(socket);
					}
				});
				thread.setDaemon(true);
				thread.start();
			}
		}
		catch( IOException e )
		{
			// closed
		}
	}

	private void serve(Socket socket)
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while( true )
			{
				if( in.readInt() != SIGNATURE )
					throw new IOException("bad frame signature");
				byte[] payload = new byte[in.readInt()];
				int count = in.readInt();
				in.readFully(payload);
				for( int i = 0; i < count; i++ )
				{
					in.readInt();
					in.readFully(new byte[in.readInt()]);
				}
				List attachments = new ArrayList();
				String reply = answer(new String(payload, StandardCharsets.UTF_8), attachments);
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				out.writeInt(SIGNATURE);
				out.writeInt(bytes.length);
				out.writeInt(attachments.size());
				out.write(bytes);
				for( int i = 0; i < attachments.size(); i++ )
				{
					byte[] attachment = (byte[]) attachments.get(i);
					out.writeInt(ATTACHMENT_SIGNATURE);
					out.writeInt(attachment.length);
					out.writeInt(0);
					out.write(attachment);
				}
				out.flush();
			}
		}
		catch( EOFException e )
		{
			// the client closed the connection
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch( IOException e )
			{
			}
		}
	}

	/**
	 *	Returns the reply envelope to one request, a fault for any error.
	 */
	private String answer(String request, List attachments) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request)));
		Element body = child(doc.getDocumentElement(), SOAP_URI, "Body");
		Element op = child(body, null, null);
		String uri = op.getNamespaceURI();
		try
		{
			int version = -1;
			for( int i = 0; i < mVersions; i++ )
			{
				if( ASCS_URIS[i].equals(uri) )
					version = i;
			}
			if( version < 0 )
				throw new Fault("Namespace " + uri + " is not supported");
			String name = op.getLocalName();
			if( name.equals("openSession") )
				return envelope(uri, openSession(op, version));
			Element header = child(doc.getDocumentElement(), SOAP_URI, "Header");
			String sessionId = header == null ? null : text(child(header, uri, "SessionID"));
			Session session = sessionId == null ? null : (Session) mSessions.get(sessionId);
			if( session == null )
				throw new Fault("Unknown session " + sessionId);
			StringBuffer reply = new StringBuffer();
			for( Node node = op; node != null; node = node.getNextSibling() )
			{
				if( node.getNodeType() != Node.ELEMENT_NODE )
					continue;
				name = node.getLocalName();
				String model = ((Element) node).getAttribute("modelName");
				if( name.equals("closeSession") )
					mSessions.remove(sessionId);
				else if( name.equals("openModel") )
				{
					if( !modelFile(model).isFile() )
						throw new Fault("Model " + model + " does not exist");
					session.mOpenModels.add(model);
				}
				else if( name.equals("closeModel") )
				{
					if( !session.mOpenModels.remove(model) )
						throw new Fault("Model " + model + " is not open");
				}
				else if( name.equals("startQuery") )
				{
					Element query = child((Element) node, XQL_URIS[session.mVersion], "query");
					if( query == null )
						throw new Fault("startQuery holds no query in " + XQL_URIS[session.mVersion]);
					reply.append(startQuery(text(query), session.mVersion == ASCS_URIS.length - 1, attachments));
					continue;
				}
				else
					throw new Fault("Unknown request " + name);
				reply.append("<m:" + name + "Response/>");
			}
			return envelope(uri, reply.toString());
		}
		catch( Fault f )
		{
			return envelope(uri, "<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code><env:Reason><env:Text xml:lang=\"en\">"
							+ escape(f.getMessage()) + "</env:Text></env:Reason></env:Fault>");
		}
	}

	private String openSession(Element op, int version) throws Fault
	{
		String user = text(child(op, null, "UserName"));
		String password = text(child(op, null, "Password"));
		if( user == null || !String.valueOf(password).equals(mPasswords.get(user)) )
			throw new Fault("Wrong user name or password for " + user);
		String sessionId = UUID.randomUUID().toString();
		Session session = new Session();
		session.mVersion = version;
		mSessions.put(sessionId, session);
		return "<m:openSessionResponse><m:SessionID>" + sessionId + "</m:SessionID><m:AnalyticServerVersion>Stand-in "
			+ ASCS_URIS[version].substring(ASCS_URIS[version].lastIndexOf('/') + 1) + "</m:AnalyticServerVersion></m:openSessionResponse>";
	}

	private File modelFile(String model)
	{
		return new File(mModels, model + ".txt");
	}

	/**
	 *	Evaluates the query; the cells go out row-fastest, in binary as attachment 0 or as XML.
	 */
	private String startQuery(String text, boolean binary, List attachments) throws Exception
	{
		Matcher m = QUERY.matcher(text);
		if( !m.matches() || m.group(2).equalsIgnoreCase(m.group(4)) )
			throw new Fault("Cannot parse the query " + text);
		File file = modelFile(m.group(5));
		if( !file.isFile() )
			throw new Fault("Model " + m.group(5) + " does not exist");
		List lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		String[] columnMembers = ((String) lines.get(0)).split("\t", -1);
		boolean rowsFirst = m.group(2).equalsIgnoreCase("ROWS");
		String[] wantedRows = m.group(rowsFirst ? 1 : 3).split(",");
		String[] wantedColumns = m.group(rowsFirst ? 3 : 1).split(",");
		String[][] modelRows = new String[lines.size() - 1][];
		for( int l = 1; l < lines.size(); l++ )
			modelRows[l - 1] = ((String) lines.get(l)).split("\t", -1);
		List rows = new ArrayList();
		for( int r = 0; r < wantedRows.length; r++ )
		{
			for( int l = 0; l < modelRows.length; l++ )
			{
				if( modelRows[l][0].equals(wantedRows[r].trim()) )
					rows.add(modelRows[l]);
			}
		}
		List columns = new ArrayList();
		for( int c = 0; c < wantedColumns.length; c++ )
		{
			for( int i = 1; i < columnMembers.length; i++ )
			{
				if( columnMembers[i].equals(wantedColumns[c].trim()) )
					columns.add(new Integer(i));
			}
		}
		if( rows.isEmpty() || columns.isEmpty() )
			return "<m:startQueryResponse/>";
		int dim1 = rows.size();
		int total = dim1 * columns.size();
		String[] cells = new String[total];
		for( int i = 0; i < total; i++ )
		{
			String[] row = (String[]) rows.get(i % dim1);
			int column = ((Integer) columns.get(i / dim1)).intValue();
			cells[i] = column < row.length ? row[column] : "";
		}
		StringBuffer xml = new StringBuffer();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int next = 0;
		for( int i = 0; i < total; i++ )
		{
			if( cells[i].length() == 0 )
				continue;
			int repeat = 1;
			while( i + repeat < total && cells[i + repeat].equals(cells[i]) )
				repeat++;
			if( binary )
				writeCell(out, cells[i], i != next ? i : -1, repeat);
			else
				xml.append(xmlCell(cells[i], i != next ? i : -1, repeat));
			i += repeat - 1;
			next = i + 1;
		}
		if( binary )
			attachments.add(bytes.toByteArray());
		return "<m:startQueryResponse><m:results dim1=\"" + dim1 + "\" dim2=\"" + columns.size() + "\" dim3=\"1\">"
			+ xml + "</m:results></m:startQueryResponse>";
	}

	/**
	 *	Splits a model cell VALUE|FLAGS|FORMAT into its three parts.
	 */
	private static String[] parts(String cell)
	{
		String[] given = cell.split("\\|", 3);
		String[] parts = { given[0], "", "" };
		System.arraycopy(given, 0, parts, 0, given.length);
		return parts;
	}

	/**
	 *	The protocol's value type of a model value.
	 */
	private static String type(String value)
	{
		if( value.length() == 0 )
			return "null";
		if( value.matches("-?\\d{1,9}") )
			return "integer";
		if( value.matches("-?\\d*\\.\\d+") )
			return "float";
		if( value.matches("\\d{4}-\\d{2}-\\d{2}") )
			return "date";
		if( value.equals("true") || value.equals("false") )
			return "boolean";
		if( value.equals("#error") || value.startsWith("#error:") )
			return "userdefinederror";
		if( value.startsWith("#binary:") )
			return "binary";
		if( value.startsWith("#floats:") )
			return "floatarray";
		for( int i = 2; i < NO_VALUE_TYPES.length; i++ )
		{
			if( value.equals("#" + NO_VALUE_TYPES[i]) )
				return NO_VALUE_TYPES[i];
		}
		return "string";
	}

	private static String xmlCell(String cell, int index, int repeat)
	{
		String[] p = parts(cell);
		String type = type(p[0]);
		StringBuffer xml = new StringBuffer("<m:cell");
		if( index >= 0 )
			xml.append(" index=\"" + index + "\"");
		if( repeat > 1 )
			xml.append(" repeatCount=\"" + repeat + "\"");
		xml.append(" isUEV=\"" + (p[1].indexOf('u') >= 0) + "\" canWriteBack=\"" + (p[1].indexOf('w') >= 0)
				   + "\" canEditUEV=\"" + (p[1].indexOf('e') >= 0) + "\" formattingInfo=\"" + escape(p[2]) + "\">");
		// The text of a user-defined error, binary and float array cells follows the first colon.
		int colon = p[0].indexOf(':');
		String value = !p[0].startsWith("#") ? p[0] : (colon >= 0 ? p[0].substring(colon + 1) : "");
		xml.append("<m:value valueType=\"" + type + "\"");
		if( p[0].startsWith("#error:") )
			xml.append(" hasErrorString=\"true\"");
		return xml + ">" + escape(value) + "</m:value></m:cell>";
	}

	private static void writeCell(DataOutputStream out, String cell, int index, int repeat) throws IOException
	{
		String[] p = parts(cell);
		String type = type(p[0]);
		int code = Arrays.asList(VALUE_TYPES).indexOf(type);
		boolean hasValue = code > 0;
		if( !hasValue )
			code = Arrays.asList(NO_VALUE_TYPES).indexOf(type);
		int flags = (index >= 0 ? 1 : 0) | (repeat > 1 ? 4 : 0) | (hasValue ? 16 : 0) | (p[1].indexOf('u') >= 0 ? 32 : 0)
			| (p[1].indexOf('w') >= 0 ? 64 : 0) | (p[1].indexOf('e') >= 0 ? 128 : 0);
		out.writeByte(flags);
		out.writeByte(code | (p[2].length() > 0 ? 32 : 0) | (p[0].equals("true") ? 128 : 0));
		if( index >= 0 )
			out.writeInt(index);
		if( repeat > 1 )
			out.writeInt(repeat);
		String value = p[0];
		if( type.equals("integer") )
			out.writeInt(Integer.parseInt(value));
		else if( type.equals("float") )
			out.writeDouble(Double.parseDouble(value));
		else if( type.equals("date") )
			out.writeInt((int) (LocalDate.parse(value).toEpochDay() + 2440588));
		else if( type.equals("string") )
			writeString(out, value);
		else if( type.equals("binary") )
		{
			String[] mimeAndText = value.substring(8).split(":", 2);
			writeString(out, mimeAndText[0]);
			writeString(out, mimeAndText[1]);
		}
		else if( type.equals("floatarray") )
		{
			String[] items = value.substring(8).split(";");
			out.writeInt(items.length);
			for( int i = 0; i < items.length; i++ )
				out.writeDouble(Double.parseDouble(items[i]));
		}
		else if( type.equals("userdefinederror") )
		{
			if( value.length() > 6 )
				writeString(out, value.substring(7));
			else
				out.writeInt(-1);
		}
		if( p[2].length() > 0 )
			writeString(out, p[2]);
	}

	private static void writeString(DataOutputStream out, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String envelope(String uri, String body)
	{
		return "<env:Envelope xmlns:env=\"" + SOAP_URI + "\" xmlns:m=\"" + uri + "\"><env:Body>" + body + "</env:Body></env:Envelope>";
	}

	/**
	 *	The first child element with this namespace and local name; a null name matches any.
	 */
	private static Element child(Element parent, String uri, String name)
	{
		for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if( node.getNodeType() == Node.ELEMENT_NODE && (name == null || (name.equals(node.getLocalName())
				&& (uri == null ? node.getNamespaceURI() == null : uri.equals(node.getNamespaceURI())))) )
				return (Element) node;
		}
		return null;
	}

	private static String text(Element ele)
	{
		return ele == null ? null : ele.getTextContent();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 *	AnalyticServerStandIn PORT MODELS_FOLDER USER:PASSWORD... [--versions N]
	 *	--versions N serves only the N oldest protocol versions.
	 */
	public static void main(String[] args) throws Exception
	{
		int versions = ASCS_URIS.length;
		List users = new ArrayList();
		for( int i = 2; i < args.length; i++ )
		{
			if( args[i].equals("--versions") )
				versions = Integer.parseInt(args[++i]);
			else
				users.add(args[i]);
		}
		AnalyticServerStandIn server = new AnalyticServerStandIn(Integer.parseInt(args[0]), new File(args[1]),
																	 (String[]) users.toArray(new String[0]), versions);
		System.out.println("Analytic server stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
