/*
 * Carries one name string; the field starts empty, but the constructor always overwrites it, even
 * with null.
 */
package com.lannorio.android.events;

/**
 * Event
 *
 */
public class ConversationRemovedEvent {

    String name = "";

    public ConversationRemovedEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
