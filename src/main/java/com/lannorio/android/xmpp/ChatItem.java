package com.lannorio.android.xmpp;

import java.util.Date;

/**
 * Ordered by localDateTime, so compareTo throws if either timestamp is null.
 */
public class ChatItem  implements Comparable<ChatItem>{
    public String message;
    public Date localDateTime;
    public boolean isOffline;
    public boolean IsSent;

    @Override
    public boolean equals(Object o) {

        boolean isEqual = false;

        if (o != null && o instanceof ChatItem) {

            if (o == this) {
                isEqual = true;
            } else {

                ChatItem temp = (ChatItem)o;

                // not a strict equals: same message if the timestamp, direction and content match
                if (temp.message == null && this.message == null) {
                    isEqual = true;
                } else if ((localDateTime == null ? temp.localDateTime == null : localDateTime.equals(temp.localDateTime)) && temp.IsSent == this.IsSent && temp.message.equals(this.message)) {
                    isEqual = true;
                }
            }
        }

        return isEqual;
    }

    @Override
    public int compareTo(ChatItem another) {
        return localDateTime.compareTo(another.localDateTime);
    }

    @Override
    public int hashCode() {
        // Uses both localDateTime and message, so a null in either throws even though equals
        // accepts two null messages.
        int hashIt = this.localDateTime.hashCode() * 13;
        hashIt += (IsSent == true ? 1 : 0) * 17;
        hashIt += this.message.hashCode() * 23;
        return hashIt;
    }
}
