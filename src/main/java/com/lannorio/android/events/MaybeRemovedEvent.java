/*
 * Carries one member id, stored from the constructor's jid argument and returned by getMemberId.
 */
package com.lannorio.android.events;

/**
 * Event
 *
 */
public class MaybeRemovedEvent {

    private String mMemberId;

    public MaybeRemovedEvent(String jid) {
        this.mMemberId = jid;
    }

    public String getMemberId() {
        return mMemberId;
    }
}
