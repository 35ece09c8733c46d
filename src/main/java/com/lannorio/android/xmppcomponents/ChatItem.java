/*
 * Represents one line of a chat, whose type is one of the ChatTypes codes. A MESSAGE item whose
 * message is null stands for a typing indicator, as produced by generateComposing. Equality and
 * hashing use the time, the sent flag and the message text, and ordering is by time and then by
 * text. Receipt and image getters replace null with an empty string, so callers get a string.
 */
package com.lannorio.android.xmppcomponents;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

public class ChatItem implements Comparable<ChatItem>, Serializable {
    public interface  ChatTypes {
        int MESSAGE = 0;
        int IMAGE = 1;
        int SYSTEM = 2;
    }
    private String jid;
    public String message;
    public Date localDateTime;
    public int type;
    public boolean isOffline;
    private String mMemberId;
    public boolean IsSent;
    private long id;
    private String mReceiptId;
    private boolean mReceivedMessage;
    private String mImageUrl;
    private boolean unblurPhoto;
    private boolean isReceptSent;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setMemberId( String memberId) {
        this.mMemberId = memberId;
    }

    public String getMemberId() {
        return mMemberId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public boolean isSent() {
        return IsSent;
    }

    public void setSent(boolean isSent) {
        this.IsSent = isSent;
    }

    public void setReceiptId(String id) {
        mReceiptId = id;
    }

    public String getReceiptId() {
        // A null receipt ID is replaced by the empty string and kept, so later calls return the
        // same value.
        if (mReceiptId == null) mReceiptId = "";
        return mReceiptId;
    }

    public boolean isReceived() {
        return mReceivedMessage;
    }

    public void setReceived(boolean isReceived) {
        this.mReceivedMessage = isReceived;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getImageUrl() {
        if (mImageUrl == null) mImageUrl = "";
        return mImageUrl;
    }

    public boolean isMessage() {
        // isMessage and isComposing divide the MESSAGE type by whether message is null; IMAGE and
        // SYSTEM items satisfy neither.
        return type == ChatTypes.MESSAGE && message != null;
    }

    public boolean isImage() {
        return type == ChatTypes.IMAGE;
    }

    public boolean isUnblurPhoto() {
        return unblurPhoto;
    }

    public void setUnblurPhoto(boolean unblurPhoto) {
        this.unblurPhoto = unblurPhoto;
    }

    public boolean isComposing() {
        return type == ChatTypes.MESSAGE && message == null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
        {
            return false;
        }

        if (!(o instanceof ChatItem))
        {
            return false;
        }

        if (o == this)
            return true;
        ChatItem other = (ChatItem) o;

        // Any two items with null messages are equal whatever their other fields are, so every
        // composing placeholder equals every other.
        if (other.message == null && message == null)
            return true;

        // Otherwise the times must match (two null times count as equal), along with the sent flag
        // and the message text. The type, jid, id and member ID are not compared.
        return (
            (localDateTime == null ? other.localDateTime == null : localDateTime.equals(other.localDateTime)) &&
            other.IsSent == IsSent &&
            other.message != null &&
            other.message.equals(message));

    }

    @Override
    public int compareTo(ChatItem other) {
        // Both items need a non-null localDateTime, and on a tie both need a non-null message,
        // because these are dereferenced directly.
        int ret = localDateTime.compareTo(other.localDateTime);

        return ret != 0 ? ret : message.compareTo(other.message);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, weighted 13, 17 and 23. It
        // dereferences localDateTime and message, so both must be set.
        return 13 * localDateTime.hashCode() + 17 * (IsSent ? 1 : 0) + 23 * message.hashCode();
    }

    public static ChatItem generateComposing() {
        ChatItem c = new ChatItem();
        c.message = null;
        // Type 0 is ChatTypes.MESSAGE; with a null message, isComposing returns true.
        c.type = 0;
        return c;
    }

    /**
     * Accepts only digit-only strings equal to 0, 1 or 2. For example, "1" gives true, "3" gives
     * false and "-1" gives false because '-' is not a digit. null gives false, and a digit string
     * too large for an int makes parseInt throw.
     */
    public static boolean isValidType(String type) {
        if (type != null && TextUtils.isDigitsOnly(type)) {
            int iType = Integer.parseInt(type);
            return iType == ChatTypes.MESSAGE || iType == ChatTypes.SYSTEM || iType == ChatTypes.IMAGE;
        }

        return false;
    }

    public boolean isReceptSent() {
        return isReceptSent;
    }

    public void setReceptSent(boolean receptSent) {
        isReceptSent = receptSent;
    }
}
