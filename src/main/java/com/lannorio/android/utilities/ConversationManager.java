/*
 * Keeps the in-memory list of messenger conversations in a singleton that listens on the default
 * greenrobot EventBus. Conversations are keyed by their "with" name, compared ignoring case. A
 * NewContactEvent turns the new contact into a conversation through the XMPP roster, and a
 * ConversationRemovedEvent drops the matching entry. clear() empties the list, unregisters the
 * instance and drops it, so the next getInstance call registers a fresh one.
 */
package com.lannorio.android.utilities;

import com.lannorio.android.events.ConversationRemovedEvent;
import com.lannorio.android.events.NewContactEvent;
import com.lannorio.android.models.messenger.Conversation;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ConversationManager {
    private static final String TAG = ConversationManager.class.getSimpleName();
    private List<Conversation> mConversations = new ArrayList<>();
    private static ConversationManager INSTANCE = null;

    private ConversationManager() {
        // Registration happens in the constructor, so events start arriving as soon as getInstance
        // first creates the instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public static ConversationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConversationManager();
        }
        return INSTANCE;
    }

    public void updateAllConversations(List<Conversation> conversations) {
        // Replaces the contents of the same list object, so a list obtained earlier from
        // getConversations reflects the update.
        mConversations.clear();
        mConversations.addAll(conversations);
    }

    public synchronized void addConversation(Conversation conversation) {
        // At most one existing entry with the same name is removed. The break ends the loop right
        // after remove, because continuing to iterate a modified ArrayList would throw
        // ConcurrentModificationException.
        for (Conversation c : mConversations) {
            if (c.getWith().equalsIgnoreCase(conversation.getWith())) {
                mConversations.remove(c);
                break;
            }
        }
        // The new or updated conversation moves to the front of the list.
        mConversations.add(0,conversation);
    }

    public void onEventMainThread(NewContactEvent newContactEvent) {
        // New-contact events are ignored until a conversation list has been loaded.
        if (mConversations.isEmpty()) {
            return;
        }
        updateJid(newContactEvent.getJid(), true);
    }

    public void onEventMainThread(ConversationRemovedEvent event)
    {
        for (Conversation c : mConversations) {
            if (c.getWith().equalsIgnoreCase(event.getName())) {
                mConversations.remove(c);
                break;
            }
        }
    }

    public List<Conversation> getConversations() {
        return mConversations;
    }

    public static void clear() {
        if (INSTANCE != null) {
            INSTANCE.mConversations.clear();
            if (EventBus.getDefault().isRegistered(INSTANCE)) {
                EventBus.getDefault().unregister(INSTANCE);
            }
            INSTANCE = null;
        }
    }

    public synchronized void updateJid(String from, boolean hasNewMsg) {
        // user name is the part of the jid before '@'
        String jid = "";
        // A from value without '@' leaves jid as an empty string; for example, "name@host/res"
        // gives "name".
        if (from.contains("@")) {
            jid = from.substring(0, from.indexOf('@'));
        }
        if (OasisXmppRoster.getInstance().getContactsMap().containsKey(jid)) {
            final Contact contact = (Contact) OasisXmppRoster.getInstance().getContactsMap().get(jid);
            // A new conversation is built from the roster contact each time, so the content and
            // flags of an existing entry are not carried over.
            final Conversation conversation = getConversationByContact(contact);
            if (hasNewMsg) {
                // The content comes from the "contact-added" notification template, with
                // [Username] replaced by the contact's user name when the template contains it.
                String convCont = LookupHelper.getInstance().getValue("TemplateNotification", "contact-added");
                convCont = convCont.contains("[Username]") ?  convCont.replace("[Username]", contact.getUserName()): convCont;
                conversation.setContent(convCont);
                conversation.setHasNewMsg(true);
                contact.setHasNewMessage(true);
            }

            for (Conversation c : mConversations) {
                if (c.getWith().equalsIgnoreCase(jid)) {
                    mConversations.remove(c);
                    break;
                }
            }
            // Unlike addConversation, which puts the entry first, this appends it to the end of
            // the list.
            mConversations.add(conversation);
        }
    }

    /**
     * Returns true when an entry matched the name ignoring case and was removed, and false
     * otherwise.
     */
    public boolean removeConversation(String jid) {
        for (Conversation c : mConversations) {
            if (c.getWith().equalsIgnoreCase(jid)) {
                mConversations.remove(c);
                return true;
            }
        }
        return false;
    }

    public static Conversation getConversationByContact(Contact contact) {
        Conversation conversation = new Conversation();
        conversation.setContent("");
        conversation.setType(0);
        // The presence mode is read from the roster for the contact's jid, while "with" is set to
        // the contact's user name.
        conversation.setMode(OasisXmppRoster.getInstance().getRoster()
                .getPresence(contact.getJid()));
        conversation.setHasNewMsg(false);
        conversation.setWith(contact.getUserName());
        conversation.setThumbnailUrl(contact.getThumbnailURL());
        return conversation;
    }

    /**
     * Clears the new-message flag on the first entry whose name matches ignoring case; other
     * entries are left unchanged.
     */
    public void removeNewMessageByFullName(String fullname){
        for(Conversation c : mConversations){
            if(c.getWith().equalsIgnoreCase(fullname)){
                c.setHasNewMsg(false);
                break;
            }
        }
    }
}
