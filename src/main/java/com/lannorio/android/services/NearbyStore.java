/*
 * Single profile store for nearby members, built on MiniProfileStore paging, that registers on the
 * default event bus and cancels its tagged requests when a logout clean-up event arrives.
 */
package com.lannorio.android.services;

import android.content.Context;

import com.lannorio.android.events.subscription.LogoutCleanUpEvent;
import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;

import de.greenrobot.event.EventBus;

public class NearbyStore extends MiniProfileStore {

    private static NearbyStore sNearbyStore;

    private NearbyStore(Context c) {
        super(c, MiniProfileAdaptor.AdaptorType.NEARBY);

        // register on the event bus with priority 1
        EventBus.getDefault().register(this, 1);
    }

    public static NearbyStore get(Context c) {
        if (sNearbyStore == null) {
            sNearbyStore = new NearbyStore(c);
        }
        return sNearbyStore;
    }

    /**
     * EventBus finds this handler by its onEvent name and its parameter type.
     */
    public void onEvent(LogoutCleanUpEvent event) {
        cancelRequests();
    }
}
