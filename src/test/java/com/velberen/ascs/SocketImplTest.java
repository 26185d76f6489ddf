/*
 * Runs SocketImpl against a raw loopback ServerSocket to pin down its frames. Each frame has a
 * header of big-endian ints: a signature, the payload byte count and the attachment count. The
 * UTF-8 payload and then each attachment follow. One test sends a plain string, parses a reply
 * built by hand and expects the SRPM7 message on a bad signature. The other checks that lengths
 * count UTF-8 bytes and that attachment bytes go out unchanged.
 */
package com.velberen.ascs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketImplTest
{
	@Test
	public void framesCarryPayloadAndAttachments() throws Exception
	{
		// Port 0 picks a free port; accept may come after connect because the pending connection
		// waits in the backlog of 1.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketImpl transport = new SocketImpl();
		transport.connect(InetAddress.getLoopbackAddress().getHostAddress(), String.valueOf(server.getLocalPort()));
		Socket peer = server.accept();
		transport.sendSOAP("<a/>");
		DataInputStream in = new DataInputStream(peer.getInputStream());
		// The expected header is the signature, 4 payload bytes for "<a/>" and 0 attachments.
		assertEquals(-1951535091, in.readInt());
		assertEquals(4, in.readInt());
		assertEquals(0, in.readInt());
		byte[] payload = new byte[4];
		in.readFully(payload);
		assertEquals("<a/>", new String(payload, "UTF-8"));

		DataOutputStream out = new DataOutputStream(peer.getOutputStream());
		out.writeInt(-1951535091);
		out.writeInt(3);
		out.writeInt(2);
		out.writeBytes("<b>");
		for( int i = 1; i <= 2; i++ )
		{
			// Incoming attachments carry a third int (99 here) after the length, and it must not
			// appear in the received bytes, which are i zero bytes each.
			out.writeInt(732951021);
			out.writeInt(i);
			out.writeInt(99);
			out.write(new byte[i]);
		}
		// The next frame starts with 12345 instead of the signature, so the second receiveSOAP
		// must throw.
		out.writeInt(12345);
		out.flush();
		CompoundSOAP received = transport.receiveSOAP();
		assertEquals("<b>", new String(received.getSoapBytes(), "UTF-8"));
		assertArrayEquals(new byte[][] { new byte[1], new byte[2] }, received.getAttachments());
		try
		{
			transport.receiveSOAP();
			fail("a bad signature was read");
		}
		catch( Exception e )
		{
			assertEquals(ASCSUtils.lookupMsgs("SRPM7", new Object[0]), e.getMessage());
		}
		transport.close();
		server.close();
	}

	@Test
	public void framesCountAndCarryBytesNotCharacters() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketImpl transport = new SocketImpl();
		transport.connect(InetAddress.getLoopbackAddress().getHostAddress(), String.valueOf(server.getLocalPort()));
		Socket peer = server.accept();
		// Here é takes 2 UTF-8 bytes and € takes 3, so the payload is 12 bytes for 9 characters; a
		// length counted in characters would not match.
		byte[] text = "<a>\u00e9\u20ac</a>".getBytes("UTF-8");
		// Bytes above 0x7f would be altered by any text decoding, so they show that attachments
		// are sent as raw bytes.
		byte[] attachment = { (byte) 0x80, (byte) 0xff, 0x41 };
		transport.sendSOAP("<a>\u00e9\u20ac</a>");
		transport.sendSOAP(new CompoundSOAP(text, new byte[][] { attachment }));
		DataInputStream in = new DataInputStream(peer.getInputStream());
		// Both frames carry the same 12 payload bytes; only the attachment count differs, 0 for
		// the string and 1 for the CompoundSOAP.
		for( int count = 0; count <= 1; count++ )
		{
			assertEquals(-1951535091, in.readInt());
			assertEquals(text.length, in.readInt());
			assertEquals(count, in.readInt());
			byte[] payload = new byte[text.length];
			in.readFully(payload);
			assertArrayEquals(text, payload);
		}
		// The outgoing attachment header is only the signature and the length, without the third
		// int that incoming attachments carry.
		assertEquals(732951021, in.readInt());
		assertEquals(attachment.length, in.readInt());
		byte[] received = new byte[attachment.length];
		in.readFully(received);
		assertArrayEquals(attachment, received);
		transport.close();
		server.close();
	}
}
