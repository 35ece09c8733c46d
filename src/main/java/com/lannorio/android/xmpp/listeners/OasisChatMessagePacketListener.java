/*
 * Turns each incoming chat message into a Conversation for the conversation list. The sender's
 * local part finds the contact, and the body, an image extension or a notification extension sets
 * the type and the content. If the contact is not in an open chat, the message is marked new,
 * passed to OasisXmppChat and posted as a NewMessageEvent. Conversations that carry a name then go
 * to ConversationManager. If that contact already has stored chats, the message is also saved as a
 * ChatItem.
 */
package com.lannorio.android.xmpp.listeners;

import android.text.TextUtils;
import android.util.Log;

import com.lannorio.android.events.NewMessageEvent;
import com.lannorio.android.models.messenger.Conversation;
import com.lannorio.android.utilities.ConversationManager;
import com.lannorio.android.utilities.DBHelper.ChatItemDaoHelper;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.extensions.OasisImageExtension;
import com.lannorio.android.xmpp.extensions.OasisNotificationExtension;
import com.lannorio.android.xmppcomponents.ChatItem;
import com.lannorio.android.xmppcomponents.Contact;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;

public class OasisChatMessagePacketListener implements StanzaListener {

    private static final String TAG = OasisChatMessagePacketListener.class.getSimpleName();

    public OasisChatMessagePacketListener() {

    }
    @Override
    public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
        // This listener must receive message stanzas only, because any other stanza fails this
        // cast.
        Message msg = (Message) stanza;

        OfflineMessageInfo offlineMessageInfo = (OfflineMessageInfo) msg.getExtension("offline",
                "http://jabber.org/protocol/offline");

        // These casts rely on the extension providers being registered for these element names and
        // namespaces.
        OasisImageExtension image = (OasisImageExtension) msg.getExtension(
                OasisImageExtension.ELEMENT_NAME, OasisImageExtension.NAME_SPACE);
        OasisNotificationExtension notification = (OasisNotificationExtension) msg.getExtension(
                OasisNotificationExtension.ELEMENT_NAME, OasisNotificationExtension.NAME_SPACE);

        String from = msg.getFrom();
        // The sender's part before "@" keys the contacts map; a sender without "@" uses the whole address.
        int at = from.indexOf("@");
        String id = at < 0 ? from : from.substring(0, at);
        Contact contact = OasisXmppRoster.getInstance().getContactsMap().get(id);

        // Message type: 0 text, 1 image, 2 notification; an empty message without extension is dropped.
        int type = 0;
        if (TextUtils.isEmpty(msg.getBody())) {
            // When the body is empty, an image takes priority over a notification. When there is a
            // body, the type stays 0.
            if (image != null) {
                type = 1;
            } else if (notification != null) {
                type = 2;
            }else {
                return;
            }
        }
        Conversation c = new Conversation();
        c.setType(type);
        if (contact  != null) {
            c.setThumbnailUrl(contact.getThumbnailURL());
            c.setMode(OasisXmppRoster.getInstance().getRoster().getPresence(contact.getJid()));
            c.setWith(contact.getUserName());
        }
        c.updateDate();
        Log.e(TAG,"Got message at the time in million seconds :" + c.getStartDate().getTime() + " with the user " + c.getWith());
        // The content follows the extension, not the type. A message with both a body and an image
        // is type 0 but shows the image URL as its content.
        String str = msg.getBody();
        if (image != null) {
            str = image.getImageUrl();
        } else if (notification != null) {
            str = notification.getNotification();
        }
        setupContent(c, type, str);
        // broadcast msg received event
        if (contact != null && !contact.isTalking) {
            // isTalking holds back the unread state and the event for a contact whose chat is
            // open. The event carries the raw body, not the content resolved above.
            c.setHasNewMsg(true);
            OasisXmppChat.getInstance().receivedUnreadMessageFromContact(id, msg, contact, type);
            EventBus.getDefault().post(new NewMessageEvent(contact.getUserName(), contact.getThumbnailURL(),msg.getBody(), contact.getJid(),  new Date(), true, type, stanza.getStanzaId()));
        }
        // A sender not in the contacts map has no name and is neither listed nor cached.
        if (c.getWith() == null) {
            return;
        }
        // The stanza id becomes the receipt id, so a later read receipt can find the stored item
        // through updateReceipt.
        ConversationManager.getInstance().addConversation(c);
        cacheContactIfAvailable(c, stanza.getStanzaId());
    }

    /**
     * Stores the message only when the contact already has stored chats and is not in an open
     * chat. A contact with no history gets nothing stored here.
     */
    private void cacheContactIfAvailable(Conversation c, String receiptId) {
        // Looked up by the lowercased name; processPacket calls this only with a name.
        Contact contact = OasisXmppRoster.getInstance().getContactsMap().get(c.getWith().toLowerCase());
        // The lookup finds a contact only if the lowercased user name equals a key of the map,
        // which processPacket keys by the sender's local part.
        if (contact == null) {
            return;
        }
        List<ChatItem> messages = ChatItemDaoHelper.getInstance().getChats(contact.getMemberId());
        if (!messages.isEmpty()) {
            ChatItem chatItem = new ChatItem();
            chatItem.setReceiptId(receiptId);
            chatItem.type = c.getType();
            chatItem.message = c.getContent();
            chatItem.localDateTime = c.getStartDate();
            chatItem.setImageUrl(c.getThumbnailUrl());
            chatItem.IsSent = false;
            chatItem.localDateTime = new Date();
            chatItem.setJid(contact.getJid());
            chatItem.setMemberId(contact.getMemberId());
            if (!contact.isTalking) {
                ChatItemDaoHelper.getInstance().add(chatItem);
            }
        }
    }

    /**
     * For type 2, the content is a template key looked up under TemplateNotification, and
     * [Username] in the template is replaced by the sender's name. Other types store the content
     * unchanged.
     */
    private static void setupContent(Conversation c, int type, String content) {
        if (type == 2) {
            content = LookupHelper.getInstance().getValue("TemplateNotification", content);
            c.setContent(content.contains("[Username]") ? content.replace("[Username]", c.getWith()) : content);
        } else {
            c.setContent(content);
        }
    }

}
