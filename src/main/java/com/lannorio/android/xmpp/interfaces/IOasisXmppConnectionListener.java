/*
 * Callbacks that an OasisXmppManager makes to observers: one before it cleans up a connection and
 * one after it establishes one.
 */
package com.lannorio.android.xmpp.interfaces;

import com.lannorio.android.xmpp.OasisXmppManager;

import org.jivesoftware.smack.XMPPConnection;

public interface IOasisXmppConnectionListener {

  public void xmppManagerWillCleanUpXmppConnnection(OasisXmppManager manager, XMPPConnection conn);
  
  public void xmppManagerDidEstablishXmppConnection(OasisXmppManager manager, XMPPConnection conn);
}
