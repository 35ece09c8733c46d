/*
 * One shared mini-profile store with the default adaptor type, subscribed to the event bus only so
 * that logout can reset its ids, profiles, position and load time and cancel its pending requests.
 */
package com.lannorio.android.services;

import android.content.Context;

import com.lannorio.android.events.subscription.LogoutCleanUpEvent;
import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;

import de.greenrobot.event.EventBus;

public class MatchesStore extends MiniProfileStore {
    private static MatchesStore sMatchesStore;

    public static MatchesStore get(Context context) {
        if (sMatchesStore == null) {
            sMatchesStore = new MatchesStore(context);
        }
        return sMatchesStore;
    }

    private MatchesStore(Context appContext) {
        super(appContext, MiniProfileAdaptor.AdaptorType.DEFAULT);
        EventBus.getDefault().register(this, 1);
    }

    /**
     * 600 × 1000 ms = 600,000 ms, which is ten minutes.
     */
    private static long TEN_MINUTES = 600 * 1000;

    /**
     * Clearing the load time along with position and lists means the next session starts loading
     * from scratch.
     */
    public void onEvent(LogoutCleanUpEvent event) {
        mIdList.clear();
        mMiniProfileList.clear();
        mCurrentPosition = 0;
        mLastLoadTime = null;
        cancelRequests();
    }
}
