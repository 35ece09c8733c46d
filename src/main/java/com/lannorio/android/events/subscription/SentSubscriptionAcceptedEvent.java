package com.lannorio.android.events.subscription;

/**
 * Xmpp module event object, outgoing match request has been accepted
 *
 */
public class SentSubscriptionAcceptedEvent {

    private String mUsername;

    /**
     * Stores the username of the accepted request as given, without any null check.
     */
    public SentSubscriptionAcceptedEvent(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }
}
