/*
 * Carries one member id string, set by the constructor and read back through getMemberId.
 */
package com.lannorio.android.events.subscription;

/**
 * Event
 *
 */
public class RemoveSentLikeEvent {
    private String memberId;

    public RemoveSentLikeEvent(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }
}
