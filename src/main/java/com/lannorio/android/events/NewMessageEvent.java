/*
 * Bundles one message's user name, image url, text, jid, time, type, buzz flag and receipt id into
 * public fields that receivers read directly. The one-argument constructor sets only needBuzz,
 * leaving every reference null and type zero.
 */
package com.lannorio.android.events;

import java.util.Date;

/**
 * message received event
 *
 */
public class NewMessageEvent {
    public String userName;
    public String imageUrl;
    public String message;
    public String jid;
    public Date time;
    public int type;
    public boolean needBuzz;
    public String receiptId;

    public NewMessageEvent(boolean needBuzz) {
        this.needBuzz = needBuzz;
    }

    /**
     * In this argument list needBuzz comes before type, unlike the field order.
     */
    public NewMessageEvent(String userName, String imageUrl, String message, String jid, Date time, boolean needBuzz, int type, String receiptId) {
        this.userName = userName;
        this.imageUrl = imageUrl;
        this.message = message;
        this.jid = jid;
        this.time = time;
        this.type = type;
        this.needBuzz = needBuzz;
        this.receiptId = receiptId;
    }
}
