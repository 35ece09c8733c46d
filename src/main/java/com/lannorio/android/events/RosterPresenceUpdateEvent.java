/*
 * Carries a single public string, from, assigned by the constructor.
 */
package com.lannorio.android.events;

public class RosterPresenceUpdateEvent {

    public String from;

    public RosterPresenceUpdateEvent(String from) {
        this.from = from;
    }
}
