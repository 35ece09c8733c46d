/*
 * Holds received jid and username lists exactly as passed in; the getters return those same list
 * objects, so later changes to them show through.
 */
package com.lannorio.android.events.subscription;

import java.util.List;

/**
 * subscription presences received after login, pure data only
 */
public class AfterLoginSubPresenceFinishLoadingEvent {

    private List<String> mReceivedJidList;
    private List<String> mReceivedUsernameList;

    public AfterLoginSubPresenceFinishLoadingEvent(List<String> receivedJiDList, List<String> receivedUsernameList) {
        mReceivedJidList = receivedJiDList;
        mReceivedUsernameList = receivedUsernameList;
    }

    public List<String> getReceivedJidList() {
        return mReceivedJidList;
    }

    public List<String> getReceivedUsernameList() {
        return mReceivedUsernameList;
    }

    /**
     * Counts the usernames list only, ignoring the jid list; throws NullPointerException if the
     * usernames list is null.
     */
    public int getReceivedSubscriptionCount() {
        return mReceivedUsernameList.size();
    }

}
