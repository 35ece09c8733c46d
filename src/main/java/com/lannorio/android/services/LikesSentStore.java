/*
 * Keeps the usernames this member has sent subscriptions to, and pages their mini profiles through
 * the inherited store. The roster finish-loading event supplies the list, and each newly sent
 * subscription is put at its front. A cancelled, accepted or rejected subscription all go through
 * one removal path, which drops the username, its id and any shown profile, then posts a refresh.
 * Loading waits for the roster to finish and for at least one username.
 */
package com.lannorio.android.services;

import android.content.Context;

import com.lannorio.android.events.XmppRosterDidFinishLoadingEvent;
import com.lannorio.android.events.subscription.LogoutCleanUpEvent;
import com.lannorio.android.events.subscription.RefreshLikesEvent;
import com.lannorio.android.events.subscription.SentSubscriptionAcceptedEvent;
import com.lannorio.android.events.subscription.SentSubscriptionCancelledEvent;
import com.lannorio.android.events.subscription.SentSubscriptionRejectedEvent;
import com.lannorio.android.events.subscription.SubPresenceSentEvent;
import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.xmpp.OasisXmppRoster;

import de.greenrobot.event.EventBus;

import java.util.Iterator;

public class LikesSentStore extends LikesStore {
    private static final String TAG = LikesSentStore.class.getSimpleName();
    private static LikesSentStore sLikesSentStore;

    public static LikesSentStore getInstance(Context context) {
        if (sLikesSentStore == null) {
            sLikesSentStore = new LikesSentStore(context.getApplicationContext());
        }
        return sLikesSentStore;
    }

    protected LikesSentStore(Context appContext) {
        super(appContext, MiniProfileAdaptor.AdaptorType.LIKEYOU);
        EventBus.getDefault().register(this, 1);
    }

    /**
     * Resetting the roster flag keeps shouldLoad false until the roster reports it has loaded
     * again.
     */
    public void onEvent(LogoutCleanUpEvent event) {
        OasisXmppRoster.getInstance(mContext).setXmppRosterFinishedLoading(false);
        if (mUsernameList != null) {
            mUsernameList.clear();
        }
        mNameIdMap.clear();
        mIdList.clear();
        mMiniProfileList.clear();
    }

    public void onEvent(XmppRosterDidFinishLoadingEvent event) {
        // Takes the event's list as the store's own. The map is cleared so ids are looked up
        // again.
        mUsernameList = event.getSentSubscriptionUsernameList();
        mNameIdMap.clear();
    }

    public void onEvent(SubPresenceSentEvent event) {
        // Assumes the roster event has already set the list, since otherwise this dereferences
        // null.
        mUsernameList.add(0, event.getUsername());
    }

    public void onEvent(SentSubscriptionCancelledEvent event) {
        removeSentSubUsername(event.getUsername());
    }

    public void onEvent(SentSubscriptionAcceptedEvent event) {
        removeSentSubUsername(event.getUsername());
    }

    public void onEvent(SentSubscriptionRejectedEvent event) {
        removeSentSubUsername(event.getUsername());
    }

    /**
     * Shared by the three outcome handlers, because each one ends the pending sent like.
     */
    private void removeSentSubUsername(String username) {
        mUsernameList.remove(username);
        Object removedId = mNameIdMap.remove(username);
        if (removedId != null) {
            mIdList.remove(removedId);
        }
        Iterator iterator = mMiniProfileList.iterator();
        while (iterator.hasNext()) {
            MiniProfile miniProfile = (MiniProfile) iterator.next();
            // Only the profile's username is lowercased, so a match needs the passed username in
            // lowercase. Example: profile "Bob" matches "bob" but not "Bob".
            if (miniProfile.getUsername().toLowerCase().equals(username)) {
                // The break after this removal keeps the iterator from advancing over the changed
                // list.
                mMiniProfileList.remove(miniProfile);
                offsetStartIndexBy(-1);
                // Need to publish this in case the user in remove is included in the current visible list
                EventBus.getDefault().post(new RefreshLikesEvent());
                break;
            }
        }
    }

    @Override
    public boolean shouldLoad() {
        return super.shouldLoad() && shouldLoadSentLikes();
    }

    /**
     * Mirrors the received store: both the roster flag and a non-empty list are required.
     */
    private boolean shouldLoadSentLikes() {
        return isXmppRosterFullyLoaded()
                && mUsernameList != null
                && mUsernameList.size() > 0;
    }

    public boolean isXmppRosterFullyLoaded() {
        return OasisXmppRoster.getInstance(mContext).isXmppRosterFinishedLoading();
    }
}
