package com.lannorio.android.events;

import java.util.List;

/**
 * xmpp module event object, presented the situation after login successfully and roster list is initialized
 *
 */
public class XmppRosterDidFinishLoadingEvent {

    private List<String> mSentSubscriptionUsernameList;

    /**
     * The list reference is kept, not copied, so later changes by the publisher show through.
     */
    public XmppRosterDidFinishLoadingEvent(List<String> sentSubscriptionUsernameList) {
        mSentSubscriptionUsernameList = sentSubscriptionUsernameList;
    }

    /**
     * Returns the stored list itself; callers modifying it change what other subscribers see.
     */
    public List<String> getSentSubscriptionUsernameList() {
        return mSentSubscriptionUsernameList;
    }
}
