package com.lannorio.android.xmpp.listeners;

import com.lannorio.android.xmpp.OasisXmppManager;

import org.jivesoftware.smack.XMPPConnection;

public interface IOasisXmppConnectionListener {
	/**
	 * Called once the manager holds an established XMPP connection.
	 */
	public void xmppManagerDidEstablishXmppConnection(OasisXmppManager xmppManager, XMPPConnection xmppConnection);
}
