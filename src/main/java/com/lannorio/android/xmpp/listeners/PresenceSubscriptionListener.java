/*
 * Reacts to incoming presence stanzas according to their subscription type and ignores any other
 * stanza. A subscribe request records the sender's JID in LikeReceiveStore and is passed to
 * OasisSubscriptionHandler. Whether the live or the after-login path is used depends on whether
 * the login-time subscription presences have fully loaded. Subscribed and unsubscribed presences
 * go straight to the handler, while an unsubscribe marks the matching roster contact and posts a
 * RosterPresenceUpdateEvent. Once the type is handled, the sender's link status is cleared in
 * OasisXmppRoster.
 */
package com.lannorio.android.xmpp.listeners;

import com.lannorio.android.events.RosterPresenceUpdateEvent;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class PresenceSubscriptionListener implements StanzaListener {

    private static final String TAG = "PresenceSubscriptionListener";

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {

        if (packet instanceof Presence) {

            Log.d(TAG, "received: " + packet.toXML());

            OasisSubscriptionHandler subHandler = OasisSubscriptionHandler.getInstance();
            Presence presence = (Presence) packet;

            switch (presence.getType()) {
                case subscribe:
                    String likeReceivedJid = presence.getFrom();

                    // The flag passed to addJid follows the same test as the handler choice: true
                    // goes with live processing and false with after-login processing. This lets
                    // requests that arrive while login presences are still loading be told apart
                    // from ones received during the session.
                    if (subHandler.isLoginSubPresenceFullyLoaded()) {
                        LikeReceiveStore.getInstance().addJid(likeReceivedJid, true);
                        subHandler.processLiveSubscribePresence(presence);
                    } else {
                        LikeReceiveStore.getInstance().addJid(likeReceivedJid, false);
                        subHandler.processAfterLoginSubscribePresence(presence);
                    }
                    break;
                case subscribed:
                    subHandler.processSubscribedPresence(presence);
                    break;
                case unsubscribe:

                    // The contacts map is keyed by full name, so the sender's JID is converted
                    // first. A sender that is not in the map is ignored, and no event is posted
                    // for it.
                    String fName = OasisXmppRoster.getFullNameFromJidOrNickName(presence.getFrom());
                    if (OasisXmppRoster.getInstance().getContactsMap().containsKey(fName)) {
                        Contact contact = OasisXmppRoster.getInstance().getContactsMap().get(fName);
                        contact.setUnsubscribe(true);
                        EventBus.getDefault().post(new RosterPresenceUpdateEvent(fName));
                    }

                    break;
                case unsubscribed:
                    subHandler.processUnsubscribedPresence(presence);
                    break;
                default:
                    break;
            }

            // This runs after the switch for every presence, including types that fall into the
            // default branch.
            OasisXmppRoster.getInstance().clearXmppLinkStatusForJid(presence.getFrom());
        }
    }
}
