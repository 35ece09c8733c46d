package com.lannorio.android.events.subscription;

/**
 * xmpp module event object, when a new subscription presence received
 * <p/>
 * PLEASE NOTE: no complication, pure data only
 *
 */
public class SubPresenceReceivedEvent {

    private String mJid;

    /**
     * Holds a jid, while the sent-side event holds a username; the two are not interchangeable.
     */
    public SubPresenceReceivedEvent(String jid) {
        mJid = jid;
    }

    public String getJid() {
        return mJid;
    }
}
