package com.lannorio.android.xmpp.listeners;

import android.util.Log;

import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppRoster;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class OasisSubscriptionPresenceListener implements PacketListener {
    private final static String TAG = OasisSubscriptionPresenceListener.class.getSimpleName();

    private OasisSubscriptionHandler mSubscriptionHandler;

    public OasisSubscriptionPresenceListener(OasisSubscriptionHandler subscriptionHandler) {
    	mSubscriptionHandler = subscriptionHandler;
    }

    @Override
    public void processPacket(Packet packet) {
		if (packet instanceof Presence) {
			Log.d(TAG, "received: " + packet.toXML());
	        Presence presence = (Presence)packet;
	        
	        // Presence types other than these three are not dispatched, but the link status below
	        // is still cleared.
	        switch (presence.getType()) {
	            case subscribed:
	                mSubscriptionHandler.processSubscribedPresence(presence);
	                break;
	            case subscribe:

                    // Subscribe requests are split by whether the login-time subscription
                    // presences have fully loaded: live handling once loaded, after-login handling
                    // before that.
                    if(mSubscriptionHandler.isLoginSubPresenceFullyLoaded()) {
                        mSubscriptionHandler.processLiveSubscribePresence(presence);
                    } else {
                        mSubscriptionHandler.processAfterLoginSubscribePresence(presence);
                    }
	                break;
	            case unsubscribed:
	                mSubscriptionHandler.processUnsubscribedPresence(presence);
	                break;
	        }

		    // Clear the roster's link status for the sender
            OasisXmppRoster.getInstance(mSubscriptionHandler.getContext()).clearXmppLinkStatusForJid(presence.getFrom());
		}
    }
}
