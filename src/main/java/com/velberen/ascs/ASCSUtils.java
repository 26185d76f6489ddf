/*
 * Qualifies every element and attribute built for a request with one namespace and prefix pair,
 * and finds reply elements by that namespace. The query language namespace is only stored here for
 * callers. Error texts come from one resource bundle shared by all instances.
 */
package com.velberen.ascs;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds and reads the messages of one session in its ASCS namespace, bound to one prefix, and
 * holds the query language namespace that goes with it.
 */
public class ASCSUtils
{
	/**
	 * Loaded once when the class initialises. ResourceBundle.getBundle throws
	 * MissingResourceException when the bundle cannot be found, which fails that initialisation.
	 */
	private static final ResourceBundle mMessages = ResourceBundle.getBundle("com.velberen.ascs.ASCSMessages");

	String mAscsPrefix;
	private String mAscsUri;
	private String mXQLUri;

	public ASCSUtils(String ascsUri, String prefix)
	{
		mAscsUri = ascsUri;
		mAscsPrefix = prefix;
	}

	public String getAscsUri()
	{
		return mAscsUri;
	}

	public void setAscsUri(String ascsUri)
	{
		mAscsUri = ascsUri;
	}

	public String getXQLUri()
	{
		return mXQLUri;
	}

	public void setXQLUri(String xqlUri)
	{
		mXQLUri = xqlUri;
	}

	/**
	 * Creates the SOAP envelope with the ASCS namespace bound to the prefix, and returns the body.
	 */
	public Element createEnvelope(Document doc)
	{
		return SOAPUtils.createEnvelope(doc, mAscsUri, mAscsPrefix);
	}

	public Element createElement(Element parent, String name)
	{
		// The prefix is written into every qualified name, so it has to match the one
		// createEnvelope binds on the envelope. The new element goes after any existing children.
		Element ele = parent.getOwnerDocument().createElementNS(mAscsUri, mAscsPrefix + ":" + name);
		parent.appendChild(ele);
		return ele;
	}

	public Element createElementTextNodeNS(Element parent, String name, String text)
	{
		Element ele = createElement(parent, name);
		ele.appendChild(parent.getOwnerDocument().createTextNode(text));
		return ele;
	}

	public void setAttributeNS(Element ele, String name, String value)
	{
		ele.setAttributeNS(mAscsUri, mAscsPrefix + ":" + name, value);
	}

	public Element findElementNS(Document doc, String name)
	{
		// Searches the whole document below its root element, so changing the namespace through
		// setAscsUri also changes what is found.
		return XMLUtils.findElementNS(doc.getDocumentElement(), mAscsUri, name);
	}

	/**
	 * Appends one more request element to the body of the message.
	 */
	public Element appendSOAPMsg(Document doc, String name)
	{
		return createElement(SOAPUtils.getBodyElement(doc), name);
	}

	/**
	 * Throws an Exception with the fault's text when the body holds a SOAP fault.
	 */
	public void handleFault(Document doc) throws Exception
	{
		Element fault = SOAPUtils.findSoapElement(doc.getDocumentElement(), "Fault");
		if (fault != null)
		{
			Element text = SOAPUtils.findSoapElement(fault, "Text");
			// Only the first Text found under the fault gives the message; without one, the text
			// of the whole fault is used.
			throw new Exception(XMLUtils.getElementString(text != null ? text : fault));
		}
	}

	public static void createElementAttribute(Element ele, String name, String value)
	{
		ele.setAttribute(name, value);
	}

	/**
	 * Returns the message under key, formatted with args.
	 */
	public static String lookupMsgs(String key, Object[] args)
	{
		// key must exist in the bundle, or getString throws MissingResourceException. args fill
		// the placeholders {0}, {1} and so on in order.
		return MessageFormat.format(mMessages.getString(key), args);
	}
}
