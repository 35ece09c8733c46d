/*
 * Event object carrying one JID string, set once in the constructor and read only through getJid.
 */
package com.lannorio.android.events.subscription;

public class ReceivedSubscriptionBeenAcceptedEvent {

	private String mJid;
	
	public ReceivedSubscriptionBeenAcceptedEvent(String jid) {
		super();
		this.mJid = jid;
	}


	public String getJid() {
		return mJid;
	}
	
}
