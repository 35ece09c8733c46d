package com.lannorio.android.events.subscription;

/**
 * Xmpp module event object, outgoing match request has been rejected
 *
 */
public class SentSubscriptionRejectedEvent {

    private String mUsername;

    /**
     * Stores the username of the rejected request as given, without any null check.
     */
    public SentSubscriptionRejectedEvent(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }
}
