/*
 * Pairs an action string with a jid, both set once by the constructor and read back through
 * getters.
 */
package com.lannorio.android.events.subscription;

/**
 * xmpp module event object, a received subscription has been removed
 *
 */
public class ReceivedSubscriptionBeenRemovedEvent {

    /**
     * The constructor does not check its action against these three constants; any string,
     * including null, is stored as given.
     */
    public static final String ACTION_CANCELLED = "ACTION_CANCELLED";
    public static final String ACTION_REJECTED = "ACTION_REJECTED";
    public static final String ACTION_ACCEPTED = "ACTION_ACCEPTED";

    private String mAction;
    private String mJid;

    public ReceivedSubscriptionBeenRemovedEvent(String action, String jid) {
        mAction = action;
        mJid = jid;
    }

    public String getAction() {
        return mAction;
    }

    public String getJid() {
        return mJid;
    }
}
