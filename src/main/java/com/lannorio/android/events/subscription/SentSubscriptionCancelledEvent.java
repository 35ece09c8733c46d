package com.lannorio.android.events.subscription;

/**
 * Xmpp module event object, outgoing match request has been cancelled
 *
 */
public class SentSubscriptionCancelledEvent {

    private String mUsername;

    /**
     * Stores the username of the cancelled request as given, without any null check.
     */
    public SentSubscriptionCancelledEvent(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }
}
