package com.lannorio.android.xmpp.listeners;

import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;

public interface IOasisXmppRosterListener {
	/**
	 * Called when the manager has finished loading the roster.
	 */
	public void xmppManagerDidFinishLoadRoster(OasisXmppManager xmppManager, OasisXmppRoster xmppRoster);
}
