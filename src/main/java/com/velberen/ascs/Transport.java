/*
 * Defines what a transport supplies: connect to a host and port, send SOAP as bytes or text,
 * receive a reply, and close.
 */
package com.velberen.ascs;

abstract class Transport { 
  public abstract void connect(String machineName, String portNr) throws Exception;
  public abstract void sendSOAP(CompoundSOAP data) throws Exception;
  public abstract void sendSOAP(String str) throws Exception;
  public abstract CompoundSOAP receiveSOAP() throws Exception;
  public abstract void close() throws Exception;
}
