/*
 * Wraps the DOM and JAXP calls that parse replies, build requests, serialize them and look up
 * elements and attributes. Those lookups work both on parsed documents and on documents built in
 * code. Parsing is namespace aware, so the local-name and namespace lookups work on replies.
 * nameOf lets the name-based lookups also match elements that were built without a namespace.
 */
package com.velberen.ascs;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * Static helpers for reading, building and writing the DOM documents exchanged with the server.
 */
public class XMLUtils
{
	/**
	 * A new factory and builder are made on every call because a DocumentBuilder is not
	 * thread-safe. Namespace awareness is off by default in JAXP and is needed for getLocalName
	 * and the NS lookups.
	 */
	private static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	public static Document parseXMLString(String xml) throws Exception
	{
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static Document loadDocument(String file) throws Exception
	{
		return newBuilder().parse(new File(file));
	}

	/**
	 * Writes the document as it stands, with no XML declaration and no namespace fix-up, so that
	 * a rewritten xmlns attribute on the envelope is what the server sees.
	 */
	public static String documentToXML(Document doc)
	{
		LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
		serializer.getDomConfig().setParameter("namespaces", Boolean.FALSE);
		serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
		return serializer.writeToString(doc);
	}

	/**
	 * Appends a plain element, in no namespace, holding the text.
	 */
	public static Element createElementTextNode(Element parent, String name, String text)
	{
		Document doc = parent.getOwnerDocument();
		Element ele = doc.createElement(name);
		ele.appendChild(doc.createTextNode(text));
		parent.appendChild(ele);
		return ele;
	}

	public static Attr createAttribute(Element ele, String uri, String prefix, String name, String value)
	{
		// An empty prefix gives an unprefixed name. The attribute is then read back by namespace
		// and local name.
		String qualifiedName = prefix.length() > 0 ? prefix + ":" + name : name;
		ele.setAttributeNS(uri, qualifiedName, value);
		return ele.getAttributeNodeNS(uri, name);
	}

	// The local name of a parsed node, or the name of one built without a namespace.
	private static String nameOf(Node node)
	{
		// getLocalName is null for nodes made with createElement, such as those from
		// createElementTextNode.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * Returns the first element below root, at any depth, whose local name matches, or null.
	 */
	public static Element findElement(Element root, String name)
	{
		// Depth first: each child is tested before its own descendants, and those before its later
		// siblings. root itself is never tested.
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (nameOf(node).equals(name))
				return (Element) node;
			Element found = findElement((Element) node, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Returns the first element below root, at any depth, with this namespace and local name, or
	 * null.
	 */
	public static Element findElementNS(Element root, String uri, String name)
	{
		// getElementsByTagNameNS walks the descendants in document order, excluding root; item(0)
		// is null when nothing matches.
		return (Element) root.getElementsByTagNameNS(uri, name).item(0);
	}

	/**
	 * Returns the first child element of parent with this name, or null.
	 */
	public static Element getElementChild(Element parent, String name)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Only direct children are checked, unlike findElement.
			if (node.getNodeType() == Node.ELEMENT_NODE && nameOf(node).equals(name))
				return (Element) node;
		}
		return null;
	}

	public static String getElementString(Element ele)
	{
		return ele.getTextContent();
	}

	/**
	 * Returns the attribute's value, or "" when the node has no such attribute.
	 */
	public static String getAttributeValue(Node node, String name)
	{
		NamedNodeMap attributes = node.getAttributes();
		// getAttributes is null for nodes other than elements, so such a node reads as having no
		// attribute.
		Node attr = attributes != null ? attributes.getNamedItem(name) : null;
		return attr != null ? attr.getNodeValue() : "";
	}

	/**
	 * Returns the attribute's value as an int, or -1 when the node has no such attribute.
	 */
	public static int getAttributeValueAsInt(Node node, String name)
	{
		String value = getAttributeValue(node, name);
		// Example: "12" gives 12 and a missing attribute gives -1. An empty value also gives -1,
		// and a non-numeric one throws NumberFormatException.
		return value.length() > 0 ? Integer.parseInt(value) : -1;
	}
}
