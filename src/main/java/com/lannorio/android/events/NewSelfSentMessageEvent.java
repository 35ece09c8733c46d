/*
 * Bundles a sent message's user name, image url, text, jid, time and type into public fields read
 * directly by receivers. Its single constructor fills them all, with no buzz flag or receipt id.
 */
package com.lannorio.android.events;

import java.util.Date;

/**
 * message sent event
 *
 */
public class NewSelfSentMessageEvent {
    public String userName;
    public String imageUrl;
    public String message;
    public String jid;
    public Date time;
    public int type;

    public NewSelfSentMessageEvent(String userName, String imageUrl, String message, String jid, Date time, int type) {
        this.userName = userName;
        this.imageUrl = imageUrl;
        this.message = message;
        this.jid = jid;
        this.time = time;
        this.type = type;
    }
}
