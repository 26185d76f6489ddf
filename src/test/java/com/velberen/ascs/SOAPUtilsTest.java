/*
 * Checks that createHeader, once createEnvelope has made the Body, places an env:Header directly
 * before that Body, and returns the same Header on a second call instead of adding another. It
 * also checks that createHeader fails with a fixed message when the envelope has no Body.
 */
package com.velberen.ascs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPUtilsTest
{
	@Test
	public void createHeaderGoesBeforeTheBodyOnce() throws Exception
	{
		Document doc = new DocumentImpl();
		Element body = SOAPUtils.createEnvelope(doc);
		Element header = SOAPUtils.createHeader(doc);
		assertSame(header, body.getPreviousSibling());
		assertSame(header, SOAPUtils.createHeader(doc));
		assertEquals("<env:Envelope env:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
					 + "xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Header/><env:Body/></env:Envelope>",
					 XMLUtils.documentToXML(doc));

		// Emptying the envelope leaves createHeader nothing to place the Header before.
		doc.getDocumentElement().removeChild(body);
		doc.getDocumentElement().removeChild(header);
		try
		{
			SOAPUtils.createHeader(doc);
			fail("a header was made without a body");
		}
		catch( Exception e )
		{
			assertEquals("SOAPUtils.createHeader: no body", e.getMessage());
		}
	}
}
