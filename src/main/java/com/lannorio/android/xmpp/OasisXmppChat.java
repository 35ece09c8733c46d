/*
 * Handles the chat side of one XMPP connection as a process-wide singleton. When a new connection
 * is reported, it clears the previous session's state, registers the offline-message info provider
 * and a synchronous chat-message listener, and it removes them again on cleanup. Offline messages
 * follow a fixed path: sendOfflineMessageDiscoPacket asks for the offline node list, the reply
 * listener hands the nodes to onOfflineMessageNodesReceived, and later requests view or remove
 * those nodes by id. Unread senders and already-messaged JIDs are tracked in shared sets. Most
 * send methods return quietly when the connection is not authenticated and only print a
 * NotConnectedException.
 */
package com.lannorio.android.xmpp;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.events.NewMessageEvent;
import com.lannorio.android.utilities.FunctionReleaseSwitchManager;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.XMPPHelper;
import com.lannorio.android.xmpp.extensions.OasisImageExtension;
import com.lannorio.android.xmpp.extensions.OasisNotificationExtension;
import com.lannorio.android.xmpp.interfaces.IOasisXmppConnectionListener;
import com.lannorio.android.xmpp.listeners.OasisChatMessagePacketListener;
import com.lannorio.android.xmpp.listeners.OasisOfflineMessageDiscoIQResultListener;
import com.lannorio.android.xmpp.listeners.OfflineNodesProvider;
import com.lannorio.android.xmppcomponents.ArchiveIQ;
import com.lannorio.android.xmppcomponents.Contact;
import com.lannorio.android.xmppcomponents.RecentChatIQ;
import com.lannorio.android.xmppcomponents.RemoveChatHistoryIQ;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.offline.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class OasisXmppChat implements IOasisXmppConnectionListener {
    private final static String TAG = OasisSubscriptionHandler.class.getSimpleName();

    private XMPPConnection mXMPPConnection;

    public static final String OFFLINE_NAMESPACE = "http://jabber.org/protocol/offline";
    public static final String OFFLINE_ELEMENT = "offline";

    /**
     * Created lazily by getInstance on its first call and kept for the life of the process.
     */
    private static OasisXmppChat sOasisXmppChat;

    /**
     * Non-null only between getOasisChatMessagePacketListener and cleanUpSession, so
     * cleanUpSession can use it to know whether something must be unregistered.
     */
    private OasisChatMessagePacketListener mOasisChatMessagePacketListener;
    private OasisOfflineMessageDiscoIQResultListener mOasisOfflineMessageDiscoIQResultListener;

    /**
     * Maps the user key of a sender to that sender's offline node ids, in the order the server
     * listed them. It is a plain HashMap, unlike the two synchronized sets below, and
     * getOfflineMessageHeaderMap hands it out live.
     */
    private Map<String, List<String>> mOfflineMessageHeaderMap = new HashMap<>();

    /**
     * Usernames with unread messages, filled from both offline nodes and live messages. Callers
     * iterating the set returned by getUnreadMessageUsernameSet must synchronize on it, as
     * Collections.synchronizedSet requires.
     */
    private Set<String> mUnreadMessageUsernameSet = Collections
            .synchronizedSet(new HashSet<String>());
    /**
     * JIDs already messaged on the current connection, so the init_chat action is tracked once per
     * contact per connection.
     */
    private Set<String> mChatSessionSet = Collections
            .synchronizedSet(new HashSet<String>());

    /**
     * Matches only the reply to the latest offline disco request by its stanza id; it is replaced
     * on every sendOfflineMessageDiscoPacket call.
     */
    private StanzaIdFilter mOfflineMsgDiscoIDFilter;

    public static OasisXmppChat getInstance() {
        if (sOasisXmppChat == null) {
            sOasisXmppChat = new OasisXmppChat();
        }

        return sOasisXmppChat;
    }

    private OasisXmppChat() {
    }

    // IOasisXmppConnectionListener implementation
    @Override
    public void xmppManagerDidEstablishXmppConnection(OasisXmppManager xmppManager,
                                                      XMPPConnection connection) {
        Log.d(TAG, "xmppManagerDidEstablishXmppConnection called");

        // Must run before mXMPPConnection is reassigned, so listeners are removed from the old
        // connection they were added to. On the very first connection both listener fields are
        // still null, so the null mXMPPConnection is never dereferenced.
        cleanUpSession();

        mXMPPConnection = connection;

        // Registers the parser for the offline info element so offline message stanzas arriving on
        // this connection carry it as an extension.
        ProviderManager.addExtensionProvider(OFFLINE_ELEMENT, OFFLINE_NAMESPACE,
                new OfflineMessageInfo.Provider());

        mXMPPConnection.addSyncStanzaListener(getOasisChatMessagePacketListener(),
                MessageTypeFilter.CHAT);
    }

    @Override
    public void xmppManagerWillCleanUpXmppConnnection(OasisXmppManager xmppManager,
                                                      XMPPConnection connection) {
        cleanUpSession();
    }

    private void cleanUpSession() {
        // Removes the provider before the listener checks, so it is dropped even if no listener
        // was registered.
        ProviderManager.removeExtensionProvider(OFFLINE_ELEMENT, OFFLINE_NAMESPACE);

        if (mOasisChatMessagePacketListener != null) {
            mXMPPConnection
                    .removeSyncStanzaListener(mOasisChatMessagePacketListener);
            mOasisChatMessagePacketListener = null;
        }

        if (mOasisOfflineMessageDiscoIQResultListener != null) {
            mXMPPConnection
                    .removeAsyncStanzaListener(mOasisOfflineMessageDiscoIQResultListener);
            mOasisOfflineMessageDiscoIQResultListener = null;
        }

        // All three collections are reset, so offline nodes and unread flags never carry over from
        // one connection to the next.
        mOfflineMessageHeaderMap.clear();
        mUnreadMessageUsernameSet.clear();
        mChatSessionSet.clear();
    }

    public boolean isConnectionAuthenticated() {
        // The null check comes first, so this is false and safe to call before any connection has
        // been established.
        return ((mXMPPConnection != null) && mXMPPConnection.isConnected() && mXMPPConnection
                .isAuthenticated());
    }

    public void onOfflineMessageNodesReceived(
            List<OfflineNodesProvider.OfflineNode> offlineNodes) {

        // Each node is kept only if its type is not "3" and its full name is in the roster; every
        // other node is deleted on the server right away through sendRemoveOfflineMessageFromNode.
        for (OfflineNodesProvider.OfflineNode offlineNode : offlineNodes) {
            String offlineJID = XMPPHelper.userOfJid(offlineNode.name);
            if (!offlineNode.type.equals("3")
                    && OasisXmppRoster.getInstance().getRoster().contains(offlineNode.name)) {
                // Nodes are grouped under the value XMPPHelper.userOfJid gives for the node name,
                // so every list created here holds at least one node.
                List<String> offlineMessageNodes = mOfflineMessageHeaderMap.get(offlineJID);

                if (offlineMessageNodes == null) {
                    offlineMessageNodes = new ArrayList<>();
                    mOfflineMessageHeaderMap.put(offlineJID, offlineMessageNodes);
                }
                offlineMessageNodes.add(offlineNode.node);

                mUnreadMessageUsernameSet.add(offlineJID);
            } else {
                sendRemoveOfflineMessageFromNode(offlineNode.node);
            }
        }
    }

    /**
     * Only username and contact are used; message and notificationId are ignored here.
     */
    public void receivedUnreadMessageFromContact(String username, Message message, Contact contact,
                                                 int notificationId){
        mUnreadMessageUsernameSet.add(username);
        contact.setHasNewMessage(true);
    }

    public void viewedUnreadMessageFromContact(Contact contact) {
        // The lowercased username must match the keys used in the map and the unread set, or
        // nothing is removed.
        String key = contact.getUserName().toLowerCase();
        // Computed before the removals below. It is true only when the key exists and its node
        // list is empty; a missing key or a non-empty list gives false.
        boolean lastConversationWithHasOfflineMessages = mOfflineMessageHeaderMap.containsKey(key) && mOfflineMessageHeaderMap.get(key).isEmpty();
        mUnreadMessageUsernameSet.remove(key);
        mOfflineMessageHeaderMap.remove(key);
        contact.setHasNewMessage(false);
        contact.setHasOfflineMessage(false, null);

        if(lastConversationWithHasOfflineMessages) {
            //then also post an event to notify the update in the contact list
            EventBus.getDefault().post(new NewMessageEvent(false));
        }
    }

    public void sendOfflineMessageDiscoPacket() {
        if (!isConnectionAuthenticated()) {
            return;
        }

        // Builds a disco#items get on the offline namespace node, which asks the server to list
        // the stored offline messages.
        DiscoverItems discoverItems = new DiscoverItems();
        discoverItems.setType(IQ.Type.get);
        discoverItems.setNode(OFFLINE_NAMESPACE);

        // The filter is set before the listener is registered because the listener is added with
        // this filter, tying it to this request's stanza id.
        setOfflineMsgDiscoIDFilter(new StanzaIdFilter(discoverItems.getStanzaId()));

        // The same lazily created listener instance is registered on each call; cleanUpSession
        // removes it.
        mXMPPConnection.addAsyncStanzaListener(getOasisOfflineMessageDiscoIQResultListener(),
                getOfflineMsgDiscoIDFilter());
        try {
            mXMPPConnection.sendStanza(discoverItems);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a receipt for messageId back to toJid. There is no authentication check here, unlike
     * the other send methods.
     */
    public void sendReceipt(String messageId, String toJid) {
        Message msg = new Message(toJid);
        msg.addExtension(new DeliveryReceipt(messageId));
        try {
            mXMPPConnection.sendStanza(msg);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public void sendRetrieveOfflineMessagePacket(String jid) {
        if (!isConnectionAuthenticated() || jid == null) {
            return;
        }

        // The key is the text before '@', e.g. "bob@host" gives "bob"; a jid without '@' makes
        // indexOf return -1 and substring throw.
        String key = jid.substring(0, jid.indexOf('@'));
        List<String> offlineMessageNodes = mOfflineMessageHeaderMap.get(key);

        if (offlineMessageNodes == null) {
            return;
        }

        // Asks to view every stored node for this contact in one request. The map entry is kept,
        // so a later remove can reuse the same nodes.
        OfflineMessageRequest request = new OfflineMessageRequest();
        for (String offlineMessageNode : offlineMessageNodes) {
            OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(offlineMessageNode);
            item.setAction("view");
            request.addItem(item);
        }

        try {
            mXMPPConnection.sendStanza(request);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public Set<String> sendRetrieveLatestOfflineMessages() {

        Set<String> contactsWithOfflineMessages = new HashSet<>();

        if (!isConnectionAuthenticated()) {
            return contactsWithOfflineMessages;
        }

        OfflineMessageRequest request = new OfflineMessageRequest();
        // For each sender, only the last node in the list is requested, so each contact with
        // offline messages gets just its newest message fetched.
        for (String key : mOfflineMessageHeaderMap.keySet()) {
            List<String> offlineMessageNodes = mOfflineMessageHeaderMap.get(key);
            if (offlineMessageNodes == null) {
                continue;
            }

            OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(
                    offlineMessageNodes.get(offlineMessageNodes.size() - 1));
            item.setAction("view");
            request.addItem(item);
            contactsWithOfflineMessages.add(key);
        }

        try {
            mXMPPConnection.sendStanza(request);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        // Keys are returned even if sending failed, because the exception is only printed.
        return contactsWithOfflineMessages;
    }

    /**
     * Deletes a single node on the server; it does not touch mOfflineMessageHeaderMap.
     */
    public void sendRemoveOfflineMessageFromNode(String node) {
        if (!isConnectionAuthenticated()) {
            return;
        }

        OfflineMessageRequest request = new OfflineMessageRequest();
        OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(node);
        item.setAction("remove");
        request.addItem(item);

        try {
            mXMPPConnection.sendStanza(request);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public void sendRemoveOfflineMessageFromJid(String jid) {
        if (!isConnectionAuthenticated() || jid == null) {
            return;
        }

        // Same "before '@'" key rule as sendRetrieveOfflineMessagePacket, with the same exception
        // for a jid without '@'.
        String key = jid.substring(0, jid.indexOf('@'));
        List<String> offlineMessageNodes = mOfflineMessageHeaderMap.get(key);

        if (offlineMessageNodes == null) {
            return;
        }

        // Removes every stored node of this contact in one request. Clearing the local map entry
        // is left to viewedUnreadMessageFromContact.
        OfflineMessageRequest request = new OfflineMessageRequest();
        for (String offlineMessageNode : offlineMessageNodes) {
            OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(offlineMessageNode);
            item.setAction("remove");
            request.addItem(item);
        }

        try {
            mXMPPConnection.sendStanza(request);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other senders, this overload passes NotConnectedException on to the caller, even
     * if part of the batches has already been sent.
     */
    public void sendRemoveOfflineMessageWithNode(List<String> nodes) throws SmackException.NotConnectedException {
        if (!isConnectionAuthenticated() || nodes == null) {
            return;
        }

        OfflineMessageRequest request = new OfflineMessageRequest();
        for (int i = 0; i < nodes.size(); i++) {
            String node = nodes.get(i);

            OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(node);
            item.setAction("remove");
            request.addItem(item);

            // A flush happens at i = 11, 21, 31, and so on, so the first batch holds 12 items and
            // later ones 10. For 25 nodes, batches of 12, 10 and then 3 are sent by the final
            // check below.
            if (i>1 && (i-1)%10 == 0){    //send the request in batches, when item number == 12, 22, ...
                mXMPPConnection.sendStanza(request);
                request = new OfflineMessageRequest();
            }
        }
        // Skips an empty request, so an empty list sends nothing and a list whose length ends
        // exactly on a batch boundary sends no empty trailing request.
        if (!request.getItems().isEmpty()) {
            mXMPPConnection.sendStanza(request);
        }
    }

    public void sendRemoveOfflineMessageWithNode(String node) {
        if (!isConnectionAuthenticated() || node == null) {
            return;
        }

        OfflineMessageRequest request = new OfflineMessageRequest();
        OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(node);
        item.setAction("remove");
        request.addItem(item);

        try {
            mXMPPConnection.sendStanza(request);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public void fetchRecentChatMessages() {
        if (!isConnectionAuthenticated()) {
            return;
        }

        RecentChatIQ recentChatIQ = new RecentChatIQ();
        try {
            mXMPPConnection.sendStanza(recentChatIQ);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public void fetchArchivedMessagesWithJid(String jid) {
        if (!isConnectionAuthenticated() || jid == null) {
            return;
        }

        ArchiveIQ archiveIQ = new ArchiveIQ(jid);
        try {
            mXMPPConnection.sendStanza(archiveIQ);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public void clearChatHistory(String jid) {
        if (!isConnectionAuthenticated()) {
            return;
        }

        RemoveChatHistoryIQ removeChatHistoryIQ = new RemoveChatHistoryIQ(jid);
        try {
            mXMPPConnection.sendStanza(removeChatHistoryIQ);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stanza id of the sent message, or "" when not authenticated. The id is returned
     * even if sending failed, since the exception is only printed.
     */
    public String sendChatMessage(String body, String toJid) {
        String messageId = "";
        if (isConnectionAuthenticated()) {
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setBody(body);

            // With a null toJid the message has no recipient, and null is then recorded in
            // mChatSessionSet.
            if (toJid != null) {
                message.setTo(toJid);
            }

            // The receipt request is added only when the release switch is on, so callers cannot
            // count on receipts for the returned id.
            if(FunctionReleaseSwitchManager.SENDING_RECEIPTS_ENABLED) {
                DeliveryReceiptRequest.addTo(message);
            }

            try {
                mXMPPConnection.sendStanza(message);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

            // The id is read after building the message and is the same one the receipt request
            // refers to.
            messageId = message.getStanzaId();

            //If it's first time we talk with this contact, track the action
            if(!mChatSessionSet.contains(toJid)) {
                OasisApplication.trackAction("Chat",
                        "init_chat",
                        "start chatting");
                mChatSessionSet.add(toJid);
            }
        }
        return messageId;
    }

    public void sendComposingNotice(String toJid) {
        if (isConnectionAuthenticated()) {
            Message message = new Message();
            message.setType(Message.Type.chat);

            if (toJid != null) {
                message.setTo(toJid);
            }

            // An anonymous extension whose toXML returns a fixed string; its element name and
            // namespace must stay the same as in that string.
            ExtensionElement composingExtension = new ExtensionElement() {
                @Override
                public String getElementName() {
                    return "composing";
                }

                @Override
                public String getNamespace() {
                    return "http://jabber.org/protocol/chatstatus";
                }

                @Override
                public String toXML() {
                    return "<composing xmlns=\'http://jabber.org/protocol/chatstatus\'/>";
                }
            };
            message.addExtension(composingExtension);
            try {
                mXMPPConnection.sendStanza(message);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like sendChatMessage but carries the URL in an OasisImageExtension with no body, and it does
     * not record the chat session.
     */
    public String sendImage(String imageURL, String toJid) {
        String messageId = "";
        if (isConnectionAuthenticated()) {
            Message message = new Message();
            message.setType(Message.Type.chat);

            if (toJid != null) {
                message.setTo(toJid);
            }
            message.addExtension(new OasisImageExtension(imageURL));

            if(FunctionReleaseSwitchManager.SENDING_RECEIPTS_ENABLED) {
                DeliveryReceiptRequest.addTo(message);
            }

            try {
                mXMPPConnection.sendStanza(message);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

            messageId = message.getStanzaId();
        }

        return messageId;
    }

    /**
     * Sends the text in an OasisNotificationExtension with no delivery receipt request and no
     * returned id.
     */
    public void sendNotification(String text, String toJid) {
        if (isConnectionAuthenticated()) {
            Message message = new Message();
            message.setType(Message.Type.chat);

            if (toJid != null) {
                message.setTo(toJid);
            }
            message.addExtension(new OasisNotificationExtension(text));

            try {
                mXMPPConnection.sendStanza(message);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

        }
    }


    //*** Getters / Setters ***//

    private OasisOfflineMessageDiscoIQResultListener getOasisOfflineMessageDiscoIQResultListener() {
        // Passes this instance into the listener so the disco reply can be handed back here; it is
        // recreated after cleanUpSession clears it.
        if (mOasisOfflineMessageDiscoIQResultListener == null) {
            mOasisOfflineMessageDiscoIQResultListener = new OasisOfflineMessageDiscoIQResultListener(
                    this);
        }
        return mOasisOfflineMessageDiscoIQResultListener;
    }

    private OasisChatMessagePacketListener getOasisChatMessagePacketListener() {
        // Lazily created here and cleared in cleanUpSession, so each new connection gets a new
        // listener.
        if (mOasisChatMessagePacketListener == null) {
            mOasisChatMessagePacketListener = new OasisChatMessagePacketListener();
        }
        return mOasisChatMessagePacketListener;
    }

    /**
     * Returns the live map, not a copy; changes made by callers change what the retrieve and
     * remove methods send.
     */
    public Map<String, List<String>> getOfflineMessageHeaderMap() {
        return mOfflineMessageHeaderMap;
    }

    public Set<String> getUnreadMessageUsernameSet() {
        return mUnreadMessageUsernameSet;
    }

    /**
     * Null until the first sendOfflineMessageDiscoPacket call.
     */
    public StanzaIdFilter getOfflineMsgDiscoIDFilter() {
        return mOfflineMsgDiscoIDFilter;
    }

    private void setOfflineMsgDiscoIDFilter(StanzaIdFilter mOfflineMsgDiscoIDFilter) {
        this.mOfflineMsgDiscoIDFilter = mOfflineMsgDiscoIDFilter;
    }
}
