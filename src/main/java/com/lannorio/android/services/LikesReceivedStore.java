/*
 * Keeps the list of people whose incoming subscriptions count as likes received, and pages their
 * mini profiles through the inherited store. Event-bus handlers keep the JID list and the matching
 * username list in step: the finish-loading event supplies both lists, new presences are put at
 * the front, and removals purge the name-to-id entry, the id and the shown profile. Logout clears
 * everything and resets the loaded flag. Loading is allowed only once the login presence pass has
 * finished and at least one username is known.
 */
package com.lannorio.android.services;

import android.content.Context;

import com.lannorio.android.events.subscription.AfterLoginSubPresenceFinishLoadingEvent;
import com.lannorio.android.events.subscription.LogoutCleanUpEvent;
import com.lannorio.android.events.subscription.ReceivedSubscriptionBeenRemovedEvent;
import com.lannorio.android.events.subscription.RefreshLikesEvent;
import com.lannorio.android.events.subscription.SubPresenceReceivedEvent;
import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;

public class LikesReceivedStore extends LikesStore {
    private static final String TAG = LikesReceivedStore.class.getSimpleName();
    private static LikesReceivedStore sLikesReceivedStore;

    /**
     * Parallel to mUsernameList, in the same order. It stays null until an
     * AfterLoginSubPresenceFinishLoadingEvent arrives.
     */
    private List<String> mJidList;

    public static LikesReceivedStore getInstance(Context context){
        if (sLikesReceivedStore == null) {
            // Stores the application context, so later callers share one instance no matter which
            // context they pass.
            sLikesReceivedStore = new LikesReceivedStore(context.getApplicationContext());
        }
        return sLikesReceivedStore;
    }

    protected LikesReceivedStore(Context appContext) {
        super(appContext, MiniProfileAdaptor.AdaptorType.LIKEME);
        // Subscribes the onEvent methods below with priority 1.
        EventBus.getDefault().register(this, 1);
    }


    public void onEvent(LogoutCleanUpEvent event) {
        // Make sure that clean the indicator that login post sub pending request has fully finished
        OasisSubscriptionHandler.getInstance(mContext).setLoginSubPresenceFullyLoaded(false);

        // mJidList and mUsernameList stay null until the first finish-loading event, so a logout
        // before then has nothing in them to clear.
        if (mJidList != null) {
            mJidList.clear();
        }
        if (mUsernameList != null) {
            mUsernameList.clear();
        }

        mNameIdMap.clear();
        mIdList.clear();
        mMiniProfileList.clear();
    }

    /**
     * Adopts the event's lists as the store's own, so later adds and removes act on those lists.
     * Clears the name-to-id map because ids are fetched again for the new username set.
     */
    public void onEvent(AfterLoginSubPresenceFinishLoadingEvent event) {
        mJidList = event.getReceivedJidList();
        mUsernameList = event.getReceivedUsernameList();
        mNameIdMap.clear();
    }

    /**
     * Requires a prior finish-loading event, since the lists would otherwise be null. The JID must
     * contain '@', or substring gets -1 and throws. Example: "alice@host" gives "alice", and both
     * values go to index 0.
     */
    public void onEvent(SubPresenceReceivedEvent event) {
        String jid = event.getJid();
        String username = jid.substring(0, jid.indexOf('@'));
        mJidList.add(0, jid);
        mUsernameList.add(0, username);
    }

    /**
     * Removes the first equal entry from each list. The username is derived the same way as in the
     * presence handler.
     */
    public void onEvent(ReceivedSubscriptionBeenRemovedEvent event) {
        String jid = event.getJid();
        String username = jid.substring(0, jid.indexOf('@'));
        mJidList.remove(jid);
        mUsernameList.remove(username);

        // Purge the mMiniProfileList and remove the username from the map

        String id = mNameIdMap.remove(username);
        if (id != null) {
            mIdList.remove(id);
        }
        Iterator iterator = mMiniProfileList.iterator();
        while (iterator.hasNext()) {
            MiniProfile miniProfile = (MiniProfile) iterator.next();
            if (miniProfile.getJid().equals(jid)) {
                // The break right after this keeps the iterator from advancing over the modified
                // list, which would throw ConcurrentModificationException on standard lists.
                mMiniProfileList.remove(miniProfile);
                // Moves the paging start back by one for the removed entry.
                offsetStartIndexBy(-1);
                // Need to publish this in case the user in remove is included in the current visible list
                EventBus.getDefault().post(new RefreshLikesEvent());
                break;
            }
        }
    }

    @Override
    public boolean shouldLoad() {
        // Adds the received-likes conditions to whatever the parent store requires.
        return super.shouldLoad() && shouldLoadReceivedLikes();
    }

    private boolean shouldLoadReceivedLikes() {
        return isAfterLoginSubPresenceFullyLoaded()
                && mUsernameList != null
                && mUsernameList.size() > 0;
    }

    /**
     * Reads the flag held by OasisSubscriptionHandler, which the logout handler resets to false.
     */
    public boolean isAfterLoginSubPresenceFullyLoaded() {
        return OasisSubscriptionHandler.getInstance(mContext).isLoginSubPresenceFullyLoaded();
    }
}
