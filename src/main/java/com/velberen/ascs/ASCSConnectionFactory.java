/*
 * Keeps one SharedAscsConnection for each key formed from machine, port, user id and id, in a
 * table guarded by the instance's lock. getSharedConnection hands the held connection out again
 * while the password matches. disconnect drops it once its use counter falls to zero.
 */
package com.velberen.ascs;

import java.util.Hashtable;

/**
 * Hands out one shared, logged in connection per machine, port, user and id, counting its users.
 */
public class ASCSConnectionFactory {
  /**
   * Created with the class, so every caller shares the one table.
   */
  private static ASCSConnectionFactory mInstance = new ASCSConnectionFactory();

  /** The live shared connections, by formKey. */
  private Hashtable mConnections = new Hashtable();

  public static ASCSConnectionFactory getInstance() {
    return mInstance;
  }

  public static String formKey(final String machine, final String port, final String userId, final String id) {
    // Example: machine h, port 9, user u and id 1 give h:9:u:1.
    return machine + ":" + port + ":" + userId + ":" + id;
  }

  /**
   * Returns the held connection for this key when its password matches, with one more user;
   * otherwise logs in a new one and holds it.
   */
  public synchronized SharedAscsConnection getSharedConnection(final String machine, final String port,
      final String userId, final String password, final String language, final String appName,
      final String appVersion, final String id) throws Exception {
    final String key = formKey(machine, port, userId, id);
    SharedAscsConnection conn = (SharedAscsConnection) mConnections.get(key);
    // A null or different password never reuses the held connection. A new login replaces the
    // table entry, and the old connection stays with its current users.
    if (conn != null && password != null && password.equals(conn.getPassword())) {
      conn.incUseCounter();
      return conn;
    }
    conn = new SharedAscsConnection(machine, port, userId, password, language, appName, appVersion, id);
    mConnections.put(key, conn);
    return conn;
  }

  /**
   * One user lets go of the connection; once none is left it is logged out and no longer held.
   */
  public synchronized void disconnect(final SharedAscsConnection conn) {
    // logout clears the user id that the key is formed from
    final String key = conn.getConnectionIdentifier();
    conn.disconnect();
    // The identity check stops a connection that was replaced under the same key from removing its
    // replacement.
    if (conn.getUseCounter() <= 0 && mConnections.get(key) == conn) {
      mConnections.remove(key);
    }
  }

  public synchronized SharedAscsConnection[] getSharedAscsConnections() {
    return (SharedAscsConnection[]) mConnections.values().toArray(new SharedAscsConnection[0]);
  }
}
