package com.velberen.ascs;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPUtils {

  public static final String cSoapSchemaURI = "http://www.w3.org/2003/05/soap-envelope";
  private static final String cSoapEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
  private static final String cSoapEnv_Prefix = "env";
  private static final String cXmlnsString = "xmlns";

  /********************************************************************
   * Finds the Soap element of the specified local name underneath
   * the given element.
   * @param elt -- the root node for the lookup
   * @param el_name -- the local name of the element to find.
   * @returns the Element found, or null if the element is not found.
   *
   ********************************************************************/
  public static Element findSoapElement(Element elt, String el_name) {
    return XMLUtils.findElementNS(elt, cSoapSchemaURI, el_name);
  }

  /********************************************************************
   * 
   * Creates the SOAP header given the SOAP document, or returns the
   * existing one.  This document should already contain the SOAP 
   * envelope.
   * 
   * Precondition:The SOAP envelope is already inserted into this document.
   * Postcondition: The SOAP header is added to the document.
   * @param doc -- the document containing the SOAP envelope against which
   *   we want to insert a SOAP header.
   * @returns the Element for the header.
   *
   ********************************************************************/
  public static Element createHeader(Document doc) throws Exception {
    Element envElement = doc.getDocumentElement();
    // Only the local name is checked, so an Envelope in any namespace passes.
    if ( (envElement == null) || (!(envElement.getLocalName().equals("Envelope")))) {
			throw new Exception("SOAPUtils.createHeader: no envelope");
    }
    // An existing header is returned as is, so repeated calls add only one header.
    Element headerElement = XMLUtils.findElementNS(envElement, cSoapSchemaURI, "Header");
    if (headerElement != null) {
      return headerElement;
    }
		// The header is created but not yet inserted, so a missing body throws without changing
		// the document.
		headerElement = doc.createElementNS(cSoapSchemaURI, "Header");
    headerElement.setPrefix(cSoapEnv_Prefix);
    Element bodyElement = XMLUtils.findElementNS(envElement, cSoapSchemaURI, "Body");
		if (bodyElement == null) {
			throw new Exception("SOAPUtils.createHeader: no body");
		}
    // The header goes directly before the body.
    envElement.insertBefore(headerElement, bodyElement);
    return headerElement;
  }
  

  /********************************************************************
   * 
   * Used to add an attribute in the SOAP envelope namespace to a
   * given element.
   *
   ********************************************************************/
  public static Attr createAttribute(Element ele, String attrName, String attrVal) {
     return XMLUtils.createAttribute(ele,cSoapSchemaURI, "", attrName, attrVal);
  }

  /********************************************************************
   * 
   * Returns the xmlns string constant.
   *
   ********************************************************************/
  public static String getXmlnsString() {
    return cXmlnsString;

  }

  /********************************************************************
   * 
   * Creates the SOAP envelope given the SOAP document and declares an
   * additional namespace on it.  The SOAP document should be an empty
   * document.
   * 
   * Precondition: The document passed in should not already have a root node.
   * Postcondition: The Envelope element is created as the document
   *  root element.
   *
   * @param doc -- the newly created (empty) document onto which we should 
   *    put our root node.
   * @param defaultURI -- the namespace URI to declare on the envelope
   * @param operationName -- the prefix bound to defaultURI.
   * @returns the Element for the newly created body.
   *
   ********************************************************************/
  public static Element createEnvelope(Document doc, String defaultURI, String operationName) {
     // Must run first, because it creates the root element that the extra namespace declaration is
     // attached to.
     Element bodyElement = createEnvelope(doc);
     Element rootElement = doc.getDocumentElement();
     // A plain, non-namespaced attribute; for example, operationName "op" gives
     // xmlns:op="defaultURI" on the envelope.
     Attr attrNode = doc.createAttribute(getXmlnsString()+":"+operationName);
     attrNode.setValue(defaultURI);
     rootElement.setAttributeNode(attrNode);
     return bodyElement;
  }
  

  /********************************************************************
   * 
   * Creates the SOAP envelope given the SOAP document.  The SOAP document 
   * should be an empty document.
   * 
   * Precondition: The document passed in should not already have a root node.
   * Postcondition: The Envelope element is created as the document
   *  root element.
   *
   * @param doc -- the newly created (empty) document onto which we should 
   *    put our root node.
   * @returns the Element for the newly created body.
   *
   ********************************************************************/
  public static Element createEnvelope(Document doc) {
    Element envElement = doc.createElementNS(cSoapSchemaURI, "Envelope");
    envElement.setPrefix(cSoapEnv_Prefix);
    // appendChild makes the envelope the document root; DOM rejects a second root element if the
    // document already has one.
    doc.appendChild(envElement);
    // Now, add the namespace info in there (nice to have this
    // in case we want to include headers that are namespace
    // qualified within the header.
    Attr attrNode = doc.createAttribute(cXmlnsString+":"+cSoapEnv_Prefix);
    attrNode.setValue(cSoapSchemaURI);
    envElement.setAttributeNode(attrNode);
    // create the encoding style.
    Attr attrNode2 = doc.createAttributeNS(cSoapSchemaURI, "encodingStyle");
    attrNode2.setPrefix(cSoapEnv_Prefix);
    attrNode2.setValue(cSoapEncodingURI);
    envElement.setAttributeNode(attrNode2);
    // Should now actually add the body element.
    Element bodyElement = doc.createElementNS(cSoapSchemaURI, "Body");
    bodyElement.setPrefix(cSoapEnv_Prefix);
    // The body is the envelope's only child at this point; createHeader later inserts the header
    // in front of it.
    envElement.appendChild(bodyElement);
    return bodyElement;
  }

  /********************************************************************
   *
   * Returns the SOAP body element of the given document.
   *
   ********************************************************************/
  public static Element getBodyElement(Document docContent) {
    // Looks under the root element for the Body in the SOAP envelope namespace.
    return XMLUtils.findElementNS(docContent.getDocumentElement(), cSoapSchemaURI, "Body");

  }
}
