/*
 * Reference-counts a connection shared under an ID. The counter starts at one on construction,
 * incUseCounter adds a user, and disconnect logs out and closes only when the last user lets go.
 * getConnectionIdentifier builds the lookup key from host, port, user and the current ID.
 */
package com.velberen.ascs;

public class SharedAscsConnection extends AscsConnection {
  String       mID         = null;
  int          mUseCounter = 0;

  public SharedAscsConnection(final String machineName, final String port, final String username,
      final String password, final String language, final String applicationName, final String applicationVersion,
      final String id) throws Exception {
    super(machineName, port, username, password, language, applicationName, applicationVersion);

    mID = id;
    mUseCounter = 1;
  }

  public String getID() {
    return mID;
  }

  public void setID(final String id) {
    mID = id;
  }

  public void incUseCounter() {
    mUseCounter++;
  }

  public int getUseCounter() {
    return mUseCounter;
  }

  public void disconnect() {
    mUseCounter--;
    // do nothing and wait for other references to disconnect. The
    // connection is only closed when the use count drops to zero.
    if (mUseCounter > 0) {
      return;
    }
    // A failure in logout or close is printed and swallowed, so disconnect never throws.
    try {
      logout();
      close();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public String getConnectionIdentifier() {
    return ASCSConnectionFactory.formKey(mMachineName, mPort, mUserId, getID());
  }
}
