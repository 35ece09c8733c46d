/*
 * A roster contact holding identity fields, display data, and flags for unsubscribe, offline
 * messages and new messages. Presence status and sort order are read live from OasisXmppRoster's
 * roster on each call, so those methods need the roster to be available. Two contacts are equal by
 * JID when both have one and by user name otherwise. EMPTY_CONTACT is a shared placeholder whose
 * name, JID and member ID are empty strings.
 */
package com.lannorio.android.xmppcomponents;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.xmpp.OasisXmppRoster;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class Contact implements Serializable, Comparable<Contact> {
    /**
     * This one instance is public, static and non-final, so every user shares it and any of them
     * can change or replace it. The static block fills its fields after construction.
     */
    public static Contact EMPTY_CONTACT = new Contact();

    static {
        EMPTY_CONTACT.setUserName("");
        EMPTY_CONTACT.setJid("");
        EMPTY_CONTACT.setMemberId("");
    }

    private String userName = "";
    private String moodMessage;
    private String jid;
    private String thumbnailURL;
    /**
     * Because the field is transient, the bitmap is not serialized, and a deserialized contact has
     * a null thumbnail.
     */
    private transient Bitmap thumbnail;
    private String memberId;
    private boolean isUnsubscribe;
    private boolean hasOfflineMessage;
    private List<String> node;
    private boolean hasNewMessage;
    public boolean isTalking;
    private boolean unblurPhoto;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMoodMessage() {
        // A mood is shown only when it begins with '*', and every '*' is then removed; for
        // example, "*busy*" becomes "busy". A mood without the leading '*' gives null.
        if (moodMessage != null && moodMessage.startsWith("*")) {
            return moodMessage.replace("*", "");
        } else
            return null;
    }

    public void setMoodMessage(String moodMessage) {
        this.moodMessage = moodMessage;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * Maps the roster presence mode to a display string: away and xa both map to the away text,
     * chat maps to the chat action text, and available or any other mode maps to available. If
     * there is no mode, an available type reads as available and anything else as offline. It
     * returns null when the roster has no presence for this JID.
     */
    public String getPresenceStatus() {
        Presence presence = OasisXmppRoster.getInstance().getRoster().getPresence(this.jid);
        if (presence != null) {
            if (presence.getMode() != null) {
                switch (presence.getMode()) {
                    case available:
                        return OasisApplication.getAppContext().getString(R.string.presence_available);
                    case away:
                    case xa:
                        return OasisApplication.getAppContext().getString(R.string.presence_away);
                    case dnd:
                        return OasisApplication.getAppContext().getString(R.string.presence_dnd);
                    case chat:
                        return OasisApplication.getAppContext().getString(R.string.profile_action_chat);
                    default:
                        return OasisApplication.getAppContext().getString(R.string.presence_available);
                }
            }
            else {
                return presence.getType() == Presence.Type.available ? OasisApplication.getAppContext().getString(R.string.presence_available)
                        : OasisApplication.getAppContext().getString(R.string.presence_offline);
            }
        } else
            return null;
    }

    public String getThumbnailURL() {
        if (thumbnailURL == null) thumbnailURL = "";
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public boolean hasOfflineMessage() {
        return hasOfflineMessage;
    }

    public void setHasOfflineMessage(boolean hasOfflineMessage, List<String> node) {
        // Passing false together with a non-null node list throws InvalidParameterException.
        // Passing true with a null list is allowed, and getNode then returns an empty list.
        if (!hasOfflineMessage && node != null)
            throw new InvalidParameterException("No offline message shall not have a node value");

        this.hasOfflineMessage = hasOfflineMessage;
        this.node = node;
    }

    public List<String> getNode() {
        // A null list is replaced with a new empty list that is stored, so callers always get a
        // list and their changes to it are kept.
        if (node == null)
            node = new ArrayList<>();
        return node;
    }

    public void setNode(List<String> node) {
        this.node = node;
    }

    public boolean hasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public void setUnsubscribe(boolean unsubscribe) {
        isUnsubscribe = unsubscribe;
    }

    public boolean isUnsubscribe() {
        return isUnsubscribe;
    }

    public boolean isUnblurPhoto() {
        return unblurPhoto;
    }

    public void setUnblurPhoto(boolean unblurPhoto) {
        this.unblurPhoto = unblurPhoto;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof Contact))
            return false;

        if(o == this) return true;

        Contact other = (Contact) o;

        // The JIDs are compared only when both contacts have one; otherwise the user names decide,
        // which relies on userName not being null.
        if(getJid() != null && other.getJid() != null) return other.getJid().equals(getJid());


        return getUserName().equals(other.getUserName());

    }

    @Override
    public int hashCode() {
        // A null JID falls back to the user name, matching how equals decides between contacts
        // without JIDs.
        if(getJid() == null) return getUserName().hashCode();

        return getJid().hashCode();
    }

    @Override
    public int compareTo(@NonNull Contact o) {
        // Unsubscribed contacts sort after subscribed ones, and among themselves they are ordered
        // by user name, ignoring case, without consulting presence.
        if (isUnsubscribe() != o.isUnsubscribe()) {
            return isUnsubscribe() ? 1 : -1;
        }
        else if (isUnsubscribe()) {
            return getUserName().compareToIgnoreCase(o.getUserName());
        }

        // For subscribed contacts, available ones come first, then the order of the presence mode
        // enum applies, and equal modes fall back to the user name ignoring case. A presence is
        // needed for both JIDs.
        Presence presence = OasisXmppRoster.getInstance().getRoster().getPresence(getJid());
        Presence oPresence = OasisXmppRoster.getInstance().getRoster().getPresence(o.getJid());
        int available = (presence.getType() == Presence.Type.available ? 1 : 0);
        int oAvailable = (oPresence.getType() == Presence.Type.available ? 1 : 0);
        if (available != oAvailable) {
            return available > oAvailable ? -1 : 1;
        }
        if (presence.getMode().equals(oPresence.getMode())) {
            return getUserName().compareToIgnoreCase(o.getUserName());
        }
        return presence.getMode().compareTo(oPresence.getMode());
    }


}
