package com.lannorio.android.events.subscription;

/**
 * xmpp module event object, a subscription presence has been sent
 *
 */
public class SubPresenceSentEvent {

    private String mUsername;

    /**
     * Holds a username rather than a jid, unlike SubPresenceReceivedEvent.
     */
    public SubPresenceSentEvent(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }
}
