/*
 * Carries one public int count, which receivers read directly and may also reassign.
 */
package com.lannorio.android.events;

/**
 * Event
 *
 */
public class NearbyCountUpdateEvent {

    public int count = 0;

    public NearbyCountUpdateEvent(int count) {
        this.count = count;
    }
}
