/*
 * Carries one member id string, stored from the constructor and returned by getMemberId.
 */
package com.lannorio.android.events.subscription;

/**
 * Event
 *
 */
public class RemoveReceivedLikeEvent {
    private String memberId;

    public RemoveReceivedLikeEvent(String member) {
        this.memberId = member;
    }

    public String getMemberId() {
        return memberId;
    }
}
