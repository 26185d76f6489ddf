/*
 * Times nested operations as a stack of entries: msg opens an entry and stamps its start time, and
 * send closes the newest one. A closed inner entry's completion text is folded into its parent's
 * sub-message, so only the outermost entry is sent as a Message, carrying all nested timings.
 * flush closes every open entry the same way, innermost first.
 */
package com.velberen.ascs;

import com.alphablox.util.Message;

import java.util.ArrayList;
import java.util.List;

public class LogCompletion {
  private List entries = null;

  public LogCompletion() {
    entries = new ArrayList();
  }

  public void reset() {  entries.clear(); }

  public void msg(String msg) {
    LogEntry le = new LogEntry(msg);
    entries.add(le);
  }

  public void send() {
    // Calling send with no open entry does nothing.
    if (entries.isEmpty()) return;

    LogEntry le 
      = (LogEntry)entries.remove(entries.size()-1);

    if (entries.isEmpty())
      (new Message(2, "rpmadapter", le.toString())).send();
    else {
      String msg = le.toString();

      ((LogEntry)entries.get(entries.size()-1)).appendSubmsg(msg); 
    }
  }

  public void logMsg(String msg) {
    (new Message(2, "rpmadapter", msg!=null?msg:"???")).send();
  }

  public void flush() {
    while (!entries.isEmpty()) {
      LogEntry le 
	= (LogEntry)entries.remove(entries.size()-1);

      if (entries.isEmpty())
	(new Message(2, "rpmadapter", le.toString())).send();
      else {
	String msg = le.toString();

	((LogEntry)entries.get(entries.size()-1)).appendSubmsg(msg); 
      }
    }
  }

  private class LogEntry {
    private long start = 0L;
    private String msg = "";
    private String subMsg = "";

    public LogEntry(String msg) {
      start = System.currentTimeMillis();
      this.msg = msg;
    }

    public String toString() {
      // The duration is measured when the text is built, so it runs up to the send or flush that
      // closes the entry.
      long dur = System.currentTimeMillis()-start;
      long seconds = dur/1000L;
      long minutes = seconds/60L;
      // For 125430 ms: seconds 125, minutes 2, millis 430, secs 5, giving "2mn 5s 430ms".
      long millis = dur-seconds*1000L;
      long secs = seconds%60L;

      String str = msg+": completed in "
	+minutes+"mn "
	+secs+"s "
	+millis+"ms";

      if (subMsg.length() > 0)
	str += " ("+subMsg+")";

      return str;
    }
 
    /**
     * Several children closed under one parent are joined with commas, in the order they were
     * closed.
     */
    public void appendSubmsg(String add) {
      if (subMsg.length() == 0)
	subMsg = add;
      else
	subMsg += (", "+add); 
    }
  } /* end of class LogEntry */  
}
