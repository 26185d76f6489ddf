package com.velberen.ascs;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps one socket session with the analytics server: login negotiates the protocol version, and
 * requests and responses are exchanged one pair at a time.
 */
public class AscsConnection
	{
	private Transport 			mTransport;
	private String	  			mSessionID;

	private boolean			mLoggedIn = false;
	private ASCSUtils			mAscsUtils;

	private String 			mAscsVersion = "unknown";

	
	/*
	 * Logger for the request-response cycles of this connection.
	 */
	private LogCompletion 		mLogger = null;

	private byte[][]				mAttachments = null;

	/**
	 * Maps a model name to an Integer open count. It is also the lock that keeps one send/receive
	 * pair from interleaving with another.
	 */
	private HashMap 			mOpenModels;	
	
	/*
	 * The last ASCS URI defined below is tried first; the
	 * other defined ASCS URIs provide backward compatibility for down level servers.
	 * N.B. When adding URIs, add them so that the most recent is last.
	 */
	private String			mAscsUris[] = { "http://analytics.example/ascs/1.1",
												 							 "http://analytics.example/ascs/1.2",
												 							 "http://analytics.example/ascs/1.2.1",
												 							 "http://analytics.example/ascs/1.3",
												 		};

	/*
	 * There may be earlier version of the query language than what the
	 * sever says it supports, so these initialized to "safe" value so it 
	 * is possible to support downlevel servers.
	 *
	 * Also a table of the XQL URIs corresponding to each ASCS URI in the same position
	 * in mXQLUris as in mAscsUris above.
	 */

	private String 		mXQLUris[] = { "http://analytics.example/xql/1.1",
											   				     "http://analytics.example/xql/1.2",
											   				     "http://analytics.example/xql/1.2",
											   				     "http://analytics.example/xql/1.3",
											   				   };

	String					mMachineName;
	String					mPort;
	String					mUserId;
	String					mPassword;		

	/*------------------------------------------------------------------------+
	  Static initializer... registers the debug output substitutions
	--------------------------------------------------------------------------*/
	static {
		
		/*
		 * The next five static initializations add substitution text for tags that
		 * will vary with every message exchange.  The original text in these tags must
		 * NOT contain the tag * delimiters or the match may not work
		 */
		DebugUtils.addTagSubstitution("Created",			"Created_DT");
		DebugUtils.addTagSubstitution("LastModified",	"LastModified_DT");
		DebugUtils.addTagSubstitution("LastModifier",	"LastModifier");
		DebugUtils.addTagSubstitution("Owner" ,			"Owner");
		DebugUtils.addTagSubstitution("Password",																		"******");
		}	
	/*------------------------------------------------------------------------+

	  Public methods

	+------------------------------------------------------------------------*/

	/*------------------------------------------------------------------------+
	  constructor
	--------------------------------------------------------------------------*/
	public AscsConnection(String machineName, String port,
			String userId, String password,
			String language, String applicationName,
			String applicationVersion) throws Exception
		{
		// Starts with the newest ASCS and XQL URIs; login steps down from here if the server
		// faults.
		this.mAscsUtils = new ASCSUtils(mAscsUris[mAscsUris.length-1], "m");
		this.mAscsUtils.setXQLUri(mXQLUris[mXQLUris.length -1]);
		mTransport = new SocketImpl();
		
		// An empty session ID marks "not yet logged in"; login refuses to run once it is
		// non-empty.
		mSessionID = "";
		mOpenModels = new HashMap();
		mLogger = new LogCompletion();
		// The socket must be connected before login sends openSession.
		mTransport.connect(machineName, port);
		
		this.mMachineName = machineName;
		this.mPort = port;
		
		// A failed login closes the socket, as the caller never receives this connection.
		try
			{
			login(userId, password, language,
					applicationName, applicationVersion);	
			}
		catch (Exception e)
			{
			mTransport.close();
			throw e;
			}
		}

	public LogCompletion getLogger()
		{
		return mLogger;
		}

	public Element appendSOAPMsg(Document doc, String eleName)
		{
		return mAscsUtils.appendSOAPMsg(doc, eleName);
		}

	public Element findElementNS(Document doc, String eleName)
		{
	 	return mAscsUtils.findElementNS(doc, eleName);
	 	}

	public Document createSimpleMessage(String eleName)
					throws Exception
		{
		
		Document doc = new DocumentImpl();
		Element body = mAscsUtils.createEnvelope(doc);
		mAscsUtils.createElement(body, eleName);
		
		addSessionID (SOAPUtils.createHeader (doc));

		return doc;
		}

	private void addSessionID (Element header)
		{
		//add SessionID header
		Element ele;
		ele = mAscsUtils.createElementTextNodeNS(header,
					"SessionID",mSessionID);

		SOAPUtils.createAttribute(
				ele,
				"role",
				"http://www.w3.org/2000/06/soap-envelope/role/next");
		SOAPUtils.createAttribute(
				ele,
				"mustUnderstand",
				"true");
	}


	/**
	 * Writes each byte as a signed decimal followed by a space, so {-1, 16} gives "-1 16 ".
	 */
	private String bytesToDecimals(byte [] bytes)
		{
		String decimalStr="";

		for (int i = 0; i < bytes.length; i++)
			{
		  decimalStr = decimalStr + bytes[i] + " ";
			}

		return decimalStr;
		}

	private void printAttachments(byte[][] attachments)
		{
		if (attachments != null)
			{			
			DebugUtils.println("<attachments>");
			for (int i = 0; i < attachments.length; i++)
				{
				DebugUtils.println("<attachment>" + bytesToDecimals(attachments [i]) + "</attachment>");
				}
			DebugUtils.println("</attachments>");
			}
		}

	private Document receiveDocument(boolean printData) throws Exception
		{
		// receive data
		CompoundSOAP compoundSOAP = mTransport.receiveSOAP();

		if (printData)
			{			
			DebugUtils.substituteAndPrint("recv", new String (compoundSOAP.getSoapBytes(), "UTF-8"));						
			printAttachments(compoundSOAP.getAttachments());
			}

		Document doc;
		
		doc = XMLUtils.parseXMLString(new String (compoundSOAP.getSoapBytes(), "UTF-8"));

		// Any fault throws here, before mAttachments is replaced, so the attachments from the last
		// good response are kept.
		mAscsUtils.handleFault(doc);

		mAttachments = compoundSOAP.getAttachments();


		return doc;
		}

	private void sendSOAP (String sendStr, boolean printData) throws Exception
		{
		
		mTransport.sendSOAP(sendStr);
		if (printData)
			{
			DebugUtils.substituteAndPrint("sent", sendStr);
			}

		}

	public Document sendDocument(Document doc, String desc)
					throws Exception
	{
		/*
		 * It is critical that the various methods below
		 * are called in the order shown, because they use the results
		 * of the preceding calls
		 */
		if (desc.length() == 0) {
			 System.err.println("\nsendDocument: Empty request string");
			 new Exception().printStackTrace();
			}
		Document ret;
		// Because Java monitors are reentrant, openModel and closeModel can call this while
		// already holding the same lock.
		synchronized(mOpenModels) {
			mLogger.msg("ASCS " + desc);
			/*
			 * Request and response are only printed while test output is enabled.
			 */
			boolean printData = DebugUtils.getDoTestOutput();

			String s = XMLUtils.documentToXML(doc);	
						
			// The timing entry is closed also when the exchange throws, as login does.
			try
				{
				sendSOAP(s, printData);
	
				ret = receiveDocument(printData);
				}
			finally
				{
				mLogger.send();
				}
			}

		return ret;
		}
	
	public void login(String userId, String password, String locale,					   
					   String applicationName, String applicationVersion)
			throws Exception
		{
	
		mUserId = userId;
		mPassword = password;

		// Throws if this connection already holds a session.
		if (mSessionID.length() != 0)
			{
			throw new Exception(ASCSUtils.lookupMsgs("SRPM0", new Object[] {userId}));
			}

		/* In case the selected language doesn't exist, default it to "en-US" */

		if (locale == null || locale.equals(""))
			locale = "en-US";
		/* Create the SOAP document */
		
		Document doc = new DocumentImpl();
		Element body = mAscsUtils.createEnvelope(doc);

		Element openSessionEle = mAscsUtils.createElement(body,"openSession");

		/* The session language is the locale, "en-US" when none is given */
		mAscsUtils.setAttributeNS(openSessionEle, "language",				    locale);
		mAscsUtils.setAttributeNS(openSessionEle, "applicationName",	applicationName);
		mAscsUtils.setAttributeNS(openSessionEle, "applicationVersion", applicationVersion);

		XMLUtils.createElementTextNode(openSessionEle, "UserName", userId);

		// This is the namespace declaration node on the envelope. Changing its value below
		// rewrites the ASCS namespace of the same document for the next attempt.
		Attr ascsUriAttr = doc.getDocumentElement().getAttributeNode(SOAPUtils.getXmlnsString() +
																	":" + mAscsUtils.mAscsPrefix);

		XMLUtils.createElementTextNode(openSessionEle, "Password", password);

		int j;
		String outMsg = null;
		String inMsg = null;
		Document responseDoc = null;
		/*
		 * This is a little tricky.  What we are attempting to do here is find the highest number level ASCS
		 * that the particular gateway supports.  We know the order of the ASCS URIs in the table, so we start
		 * with the newest first, and work backward through the table.  This requires coding extreme care because
		 * some gateways return a soap fault for one reason or another, and some return an error that says
		 * the "namespace is not supported".  Both cases start the loop again with the old namespace, but the
		 * grief happens when the SOAP fault begins to be the error message returned.
		 */

		for (j = mAscsUris.length -1; j >= 0; j--)
			{
			boolean tryAnother = false;
			outMsg = XMLUtils.documentToXML(doc);	
			mLogger.msg("ASCS openSession");
			
			sendSOAP(outMsg, false);			
			// The login exchange is always printed, whatever the test-output setting; the Password
			// tag is masked by the static substitutions.
			DebugUtils.substituteAndPrint("sent", outMsg);
			
			CompoundSOAP compoundSOAP = mTransport.receiveSOAP();
			// A login response with attachments stops the loop at once, with no fallback to an
			// older URI.
			if (compoundSOAP.getAttachments() != null)
				{
				// throw exception with little xml
				throw new Exception("login does not expect attachments");
				}
						
			inMsg = new String(compoundSOAP.getSoapBytes(), "UTF-8");
			responseDoc = XMLUtils.parseXMLString(inMsg);
			mLogger.send();
			
			try
				{
				mAscsUtils.handleFault(responseDoc);
				}
			catch (Exception e)
				{
				tryAnother = true;
				mLogger.reset();
				// When the oldest URI also faults, only the fault message is kept in the exception
				// that is thrown.
				if (j == 0)		/* This is the last loop! */					
					throw new Exception(e.getMessage());
									
				/*	Set the ASCS URI to one lower in the table.... */ 
				mAscsUtils.setAscsUri(mAscsUris[j-1]);
				mAscsUtils.setXQLUri(mXQLUris[j-1]);

				ascsUriAttr.setNodeValue(mAscsUtils.getAscsUri());
				}

			if (!tryAnother)
				break;
			}

		// responseDoc is the response from the last attempt, the one that did not fault.
		Element sessionIDEle = mAscsUtils.findElementNS(responseDoc, "SessionID");
		if (sessionIDEle != null)
			{
			mSessionID = XMLUtils.getElementString(sessionIDEle);
		
			// Registered before printing, so the session ID shows as SESSIONID in this and later
			// debug output.
			DebugUtils.addSubstitution(mSessionID, "SESSIONID");
			
			DebugUtils.substituteAndPrint("recv", inMsg);
			}
		else
			throw new Exception(ASCSUtils.lookupMsgs("SRPM24", new Object[] {}));

		mLoggedIn = true;
		Element element = XMLUtils.findElement(responseDoc.getDocumentElement(),
				"AnalyticServerVersion");
		if (element != null)
			mAscsVersion = XMLUtils.getElementString(element);
		}

	public void logout() throws Exception
		{
		
		// Models are closed before closeSession, while the session ID is still valid.
		closeOpenModels();		
		sendDocument(createSimpleMessage("closeSession"),
				"closeSession");
		mLoggedIn = false;
		mUserId = null;
		mPassword = null;		
		}

	/**
	 * Returns null when not logged in, even if a session ID string is held.
	 */
	public String getSessionId()
		{
		if (mLoggedIn)
			return mSessionID;
		else
			return null;
		}

	public String getUserId()
		{
		return mUserId;
		}

	public String getPassword()
		{
		return mPassword;
		}

	public String getMachineName()
		{
		return mMachineName;
		}

	public String getPortNumber()
		{
		return mPort;
		}

	
	public void close() throws Exception
		{		
		if (mLoggedIn)
			logout();
		mTransport.close();
		}

	public void sendSimpleMsg(String eleName)
					throws Exception
		{
		sendDocument(createSimpleMessage(eleName), eleName);
		}

	public void sendSimpleMsgOneParam(String eleName, String attrName, String attrValue)
				throws Exception
		{
		Document doc = createSimpleMessage(eleName);
		Element ele = mAscsUtils.findElementNS(doc, eleName);

		ASCSUtils.createElementAttribute(ele, attrName, attrValue);

		sendDocument(doc, eleName);
		}

	public void openModel(String modelName)
					throws Exception
		{
		// Reference counted: only the first open sends openModel. If that send throws, the map
		// stays unchanged.
		Integer i = null;
		synchronized(mOpenModels) {
			if (mOpenModels.containsKey(modelName))	// Already open
				{
				i = (Integer)mOpenModels.get(modelName);
				mOpenModels.put(modelName, new Integer(1+i.intValue()));
				}
			else
				{
				i = new Integer(1);
				sendSimpleMsgOneParam("openModel",
						"modelName", modelName);
				mOpenModels.put(modelName, i);
				}
			}
		}

	public void closeModel(String modelName)
					throws Exception
		{
		synchronized(mOpenModels) {
			if (mOpenModels.containsKey(modelName))
				{
				Integer i = (Integer)mOpenModels.get(modelName);
				
				// closeModel is sent only when the count drops to zero. A count of 3 becomes 2
				// with no message.
				int current = i.intValue() - 1;
				if (current <= 0)
					{
					sendSimpleMsgOneParam("closeModel",
							"modelName", modelName);
					mOpenModels.remove(modelName);
					}
				else
					mOpenModels.put(modelName, new Integer(current));
				return;
				}
			}
		/*
		 * if control falls through to here, the model was not open,
		 * and we attempt to close anyway:
		 */
		sendSimpleMsgOneParam("closeModel",
				"modelName", modelName);

		
		}

	private void closeOpenModels()
		{	
		synchronized(mOpenModels) {
			if (mOpenModels.isEmpty()) 
				return;
			
			try
				{
				Document doc = null;
				Element ele  = null;
				Iterator it = mOpenModels.keySet().iterator();
							
				while (it.hasNext())
					{
					String modelName = (String)it.next();
					Integer i = (Integer)mOpenModels.get(modelName);
					
					if (i == null)
						continue;
					
					// Every open model goes into one request: the first through
					// createSimpleMessage, the rest appended to the same body.
					if (doc == null)
						{
						doc = createSimpleMessage("closeModel");
						ele = mAscsUtils.findElementNS(doc, "closeModel");
						
						ASCSUtils.createElementAttribute(ele, "modelName",
																			 modelName);	
						}
					else
						{
						ele = mAscsUtils.appendSOAPMsg(doc,"closeModel");
						ASCSUtils.createElementAttribute(ele, "modelName",
																			 modelName);
						}												
					}					
				if (doc != null)
					sendDocument(doc, "closeModel");	
				}
			catch(Exception e)	
				{
				// Send failures are swallowed, and the map is cleared anyway.
				e.printStackTrace();	/* It's too late to do anything now! */				
				}
			mOpenModels.clear();
			
			}
		}

	public Document executeSynchronousQuery(Document queryMsg)
					throws Exception
		{
		return sendDocument(queryMsg, "startQuery");
		}

	public byte[][] getAttachments()
		{
		return mAttachments;
		}

	public String getASCSVersion()
		{
		return mAscsVersion;
		}
	
	public String getAscsUri()
		{
		return mAscsUtils.getAscsUri();
		}

	public String getXQLUri()
		{
		return mAscsUtils.getXQLUri();
		}

	public boolean usingFirstAscsUri()
		{
		// True when login settled on the oldest URI.
		return mAscsUtils.getAscsUri().equals(mAscsUris[0]);
		}
	}
