/*
 * Carries SOAP messages over a TCP socket in length-prefixed frames. connect must run first to
 * open the socket and its buffered data streams. sendSOAP then writes a header of signature, byte
 * length and attachment count, then the payload, then one frame per attachment. receiveSOAP reads
 * a header and the attachment frames back, checking each signature and length, and wraps the
 * payload and attachments in a CompoundSOAP.
 */
package com.velberen.ascs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

class SocketImpl extends Transport {
  // SOAP constants
  private final int  mSignature           = -1951535091;
  /**
   * receiveSOAP rejects any frame or attachment whose leading int does not match these values.
   */
  private final int  mAttachmentSignature = 732951021;

  private Socket     mSocket;
  private DataInputStream  mIn;
  private DataOutputStream mOut;

  public void connect(String host, String port) throws Exception
  {
    try {
      // The port string is parsed as an integer, so a non-numeric port fails here and is logged
      // before it is rethrown.
      mSocket = new Socket(host, new Integer(port).intValue());
    } catch (Exception e) {
      DebugUtils.printError(e, 
			                 ASCSUtils.lookupMsgs("SRPM6", new Object[] {host, port}));
      throw(e);
    }

    mIn = null;
    try {
      // Both streams are buffered at 20 KB, so output reaches the socket only on flush.
      mIn = new DataInputStream(new BufferedInputStream(mSocket.getInputStream(), 20 * 1024));
    } catch (UnknownHostException e) {
      System.err.println("Don't know about socket: " + toString());
      throw(e);
    } catch (IOException e) {
      System.err.println("Couldn't get I/O for socket: " + toString());
      throw(e);
    }

    mOut = null;
    try {
      mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream(), 20 * 1024));
    } catch (UnknownHostException e) {
      System.err.println("Don't know about socket: " + toString());
      throw(e);
    } catch (IOException e) {
      System.err.println("Couldn't get I/O for socket: " + toString());
      throw(e);
    }
  }
 
  public void sendSOAP(CompoundSOAP data) throws Exception {
      int count = 0;
      if (data.getAttachments() != null) {
		    count = data.getAttachments().length;
      }
      
      byte[] dataBytes = data.getSoapBytes();

      // Frame header: signature, payload length in bytes and attachment count, each a 4-byte
      // big-endian int, followed by the payload bytes.
      mOut.writeInt(mSignature);
      mOut.writeInt(dataBytes.length);
      mOut.writeInt(count);
      mOut.write(dataBytes);
      // Flushing here sends the main frame before any attachment is written.
      mOut.flush();
     
      // write object attachments
      for (int i = 0; i < count; i++) {
		    // Each attachment frame is its signature, its byte length, then its bytes.
		    mOut.writeInt(mAttachmentSignature);
		    mOut.writeInt(data.getAttachments()[i].length);
		    mOut.write(data.getAttachments()[i]);
		    mOut.flush();	
      }
  } 

  public void sendSOAP(String str) throws Exception {
    // The text goes as UTF-8, and the length counts its bytes.
    byte[] bytes = str.getBytes("UTF-8");
    mOut.writeInt(mSignature);
    mOut.writeInt(bytes.length);
    // No attachments are declared, so the receiver reads no attachment frames.
    mOut.writeInt(0);
    mOut.write(bytes);
    mOut.flush();
  } 

  public CompoundSOAP receiveSOAP() throws Exception {
      int signature = mIn.readInt();
      if (signature != mSignature)   
		    throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));

      int size = mIn.readInt();
      int count = mIn.readInt();
      // A count of zero or below skips the attachment loop.
      if (size < 0)
		    throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));

      // TODO: what if the string contain multibyte characters?
      byte[] data = readBytes(size);

      List attachments = new ArrayList();

      // read in attachment data
      for (int i = 0; i < count; i++) {
		    signature = mIn.readInt();
		    if (signature != mAttachmentSignature)
		        throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));
	
		    size = mIn.readInt();
		    if (size < 0)
		        throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));

        // skip the extra int that precedes the attachment bytes
        mIn.readInt();

		    byte[] attachment = readBytes(size);
		    attachments.add(attachment);
	     }

      // Without attachments the CompoundSOAP gets null rather than an empty array.
      byte[][] bytes = null;
      if (count > 0)
		    bytes = (byte[][]) attachments.toArray(new byte[attachments.size()][]);
      
      return new CompoundSOAP(data, bytes);
  }

  private byte[] readBytes(int size) throws IOException {
    // Reads exactly size bytes in pieces of at most 20 KB, so memory grows with the data that
    // actually arrives, not with the declared size. For example, size 50000 reads 20480, 20480,
    // then 9040 bytes. Size 0 returns an empty array, and readFully throws EOFException if the
    // stream ends early.
    byte[] chunk = new byte[Math.min(size, 20 * 1024)];
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
    int remaining = size;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      mIn.readFully(chunk, 0, n);
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }

  public void close() throws Exception {
    // Closing the socket also closes its input and output streams.
    mSocket.close();
  }
  
}
