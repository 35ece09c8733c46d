package com.lannorio.android.xmpp;

import android.os.Handler;

import com.lannorio.android.events.subscription.AfterLoginSubPresenceFinishLoadingEvent;
import com.lannorio.android.events.subscription.ReceivedSubscriptionBeenRemovedEvent;
import com.lannorio.android.events.subscription.SentSubscriptionAcceptedEvent;
import com.lannorio.android.events.subscription.SentSubscriptionCancelledEvent;
import com.lannorio.android.events.subscription.SentSubscriptionRejectedEvent;
import com.lannorio.android.events.subscription.SubPresenceReceivedEvent;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.services.stores.LikeSentStore;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.FunctionReleaseSwitchManager;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;
import com.lannorio.android.xmpp.extensions.OasisExtension;
import com.lannorio.android.xmpp.extensions.PrivateAccessExtension;
import com.lannorio.android.xmpp.interfaces.IOasisXmppConnectionListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

/**
 * Tracks subscription presences around login and sends subscribe, accept, reject and
 * private-access stanzas over the current connection.
 */
public class OasisSubscriptionHandler implements IOasisXmppConnectionListener {
    private final static String TAG = OasisSubscriptionHandler.class.getSimpleName();

    private Timer mTimer;
    private PresenceTask mPresenceTask;

    private XMPPConnection mXMPPConnection;
    private boolean mIsLoginSubPresenceFullyLoaded;
    private List<String> mReceivedSubJidList;
    private List<String> mReceivedSubUsernameList;

    /**
     * Quiet period after the last login sub presence before loading is treated as finished.
     */
    private static final int TIME_TO_WAIT = 5000; // in ms

    // singleton
    private static OasisSubscriptionHandler sOasisSubscriptionHandler;

    /**
     * Lazy creation with no locking; calls are expected from a single thread.
     */
    public static OasisSubscriptionHandler getInstance() {
        if (sOasisSubscriptionHandler == null) {
            sOasisSubscriptionHandler = new OasisSubscriptionHandler();
        }

        return sOasisSubscriptionHandler;
    }

    private OasisSubscriptionHandler() {
        mTimer = new Timer();
    }

    /**
     * Each new presence pushes completion back by TIME_TO_WAIT, e.g. presences at 0s and 3s finish
     * at 8s. A cancelled TimerTask cannot be scheduled again, so a new one is made each time.
     */
    private void rescheduleTimerTask(){
        if(mPresenceTask != null)
            mPresenceTask.cancel();

        /* A new TimerTask object is required */
        mPresenceTask = new PresenceTask();
        mTimer.schedule(mPresenceTask, TIME_TO_WAIT);
    }

    /**
     * This class is used to determine when login sub presence is fully loaded: it runs once no new presence
     * has been received for 5s.
     */
    private class PresenceTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, not the main thread, so subscribers to this event get it
            // off the UI thread unless EventBus redirects them.
            mIsLoginSubPresenceFullyLoaded = true;

            List<String> jids;
            List<String> usernames;
            synchronized (OasisSubscriptionHandler.this) {
                jids = new ArrayList<>(mReceivedSubJidList);
                usernames = new ArrayList<>(mReceivedSubUsernameList);
            }

            Log.i(TAG, "-------------" + usernames.size() + " sub presence received-------------");
            Log.i(TAG, usernames.toString());

            // Post the jids and usernames of the received sub presences
            EventBus.getDefault().post(new AfterLoginSubPresenceFinishLoadingEvent(jids, usernames));
        }
    }

    @Override
    public void xmppManagerDidEstablishXmppConnection(
            OasisXmppManager xmppManager, XMPPConnection xmppConnection) {
        Log.d(TAG, "xmppManagerDidEstablishXmppConnection called");

        mXMPPConnection = xmppConnection;
        // Fresh lists for every connection, so counts from an earlier session are dropped; before
        // the first connection these stay null and getReceivedSubscriptionCount throws.
        mReceivedSubJidList = new ArrayList<>();
        mReceivedSubUsernameList = new ArrayList<>();
        mIsLoginSubPresenceFullyLoaded = false;
        rescheduleTimerTask();
    }

    @Override
    public void xmppManagerWillCleanUpXmppConnnection(
            OasisXmppManager xmppManager, XMPPConnection xmppConnection) {
    }

    /**
     * Process subscribe presence received after a successful login.
     *
     * @param presence - The presence received after login
     */
    public void processAfterLoginSubscribePresence(Presence presence) {
        String jid = presence.getFrom();
        XmppLinkStatus status = OasisXmppRoster.getInstance().xmppLinkStatusForJid(jid);

        // A contact who had deleted you and asks again is approved at once instead of being queued
        // as a received request.
        switch (status) {
            case DELETED_YOU:
                sendSubscribedPresenceForReverseSubscribe(jid);
                break;
            default:
                synchronized (this) {
                    /* Add jid to the List of received sub presence after login. */
                    mReceivedSubJidList.add(jid);
                    // The username is the part before '@'; a jid without '@' makes substring throw.
                    mReceivedSubUsernameList.add(jid.substring(0, jid.indexOf("@")));
                }
                break;
        }

        rescheduleTimerTask();
    }

    /**
     * Process subscribe presence received while user is logged in & online.
     *
     * @param presence - The presence received when user is logged in & online.
     */
    public void processLiveSubscribePresence(Presence presence) {
        OasisExtension oasisRecommendationExtension = (OasisExtension) presence.getExtension("oasis", "http://lannorio.com/xmpp");
        String token = null;
        if(oasisRecommendationExtension != null){
            token = oasisRecommendationExtension.getAttribute("token");
        }
        String jid = presence.getFrom();

        // A token-bearing request is only announced through the event; the roster status is not
        // consulted.
        if(token != null && !token.isEmpty()){
            // subscription carrying a token
            EventBus.getDefault().post(new SubPresenceReceivedEvent(jid));
        }
        else{
            XmppLinkStatus status = OasisXmppRoster.getInstance().xmppLinkStatusForJid(jid);
            // A request from someone you already asked, or who had deleted you, is auto-approved
            // so the link becomes mutual.
            if (status == XmppLinkStatus.SENT || status == XmppLinkStatus.DELETED_YOU) {
                sendSubscribedPresenceForReverseSubscribe(jid);
            }
        }
    }

    /**
     * Send a presence stanza to informs the contact that their subscription request was approved.
     *
     * @param jid -  jid of user we want to follow.
     */
    private void sendSubscribedPresenceForReverseSubscribe(String jid) {
            Presence response = new Presence(Presence.Type.subscribed);
            response.setTo(jid);
            try {
                // Send failures are only printed; the caller is not told the approval was not
                // sent.
                mXMPPConnection.sendStanza(response);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
    }

    /**
     * Process subscribed presence received.
     *
     * @param presence - The subscribed presence received after a subscribe presence was sent by the user.
     */
    public void processSubscribedPresence(Presence presence) {
        String jid = presence.getFrom();
        final XmppLinkStatus status = OasisXmppRoster.getInstance().xmppLinkStatusForJid(jid);
        if (status == XmppLinkStatus.SENT || status == XmppLinkStatus.DELETED_YOU) {// sub accept
            Log.e(TAG, ">>>>>>>>>>>sent like been accepted by : " + jid);

            String username = jid.substring(0, jid.indexOf('@'));
            EventBus.getDefault().post(new SentSubscriptionAcceptedEvent(username));
        }
    }

    /**
     * Process unsubscribed presence received.
     *
     * @param presence - The unsubscribed presence received after a subsribe presence was sent by the user
     */
    public void processUnsubscribedPresence(Presence presence) {
        String jid = presence.getFrom();
        String username = jid.substring(0, jid.indexOf('@'));
        XmppLinkStatus status = OasisXmppRoster.getInstance().xmppLinkStatusForJid(jid);
        // A rejection counts when a request is pending, or when the roster shows NONE but the like
        // store still lists the username as sent.
        if (status == XmppLinkStatus.SENT || (status == XmppLinkStatus.NONE && LikeSentStore.getInstance().getUsernames().contains(username))) { // sub reject
            Log.e(TAG, ">>>>>>>>>>>sent like been rejected by : " + jid);
            EventBus.getDefault().post(new SentSubscriptionRejectedEvent(username));
        }

    }

    /**
     * Subscribe to user by sending a presence stanza to informs the contact that you want to subscribe to them.
     *
     * @param jid -  jid of user we want to follow.
     */
    public void subscribeToUser(String jid, String contactNickName, String recommendationToken) throws IllegalStateException {
        CrashlyticsUtils.crashLog("subscribeToUser", mXMPPConnection);

        OasisXmppRoster roster = OasisXmppRoster.getInstance();

        // Remove jid from roster first
        if (roster.getRoster().contains(jid)) {
            RosterEntry rosterEntry = roster.getRoster().getEntry(jid);
            if (rosterEntry.getType() != RosterPacket.ItemType.none) {
                roster.removeRosterItemForUser(jid);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        roster.addRosterItemForUser(jid, contactNickName, "Others");

        // Send subscribe presence
        Presence response = new Presence(Presence.Type.subscribe);
        response.setTo(jid);

        OasisExtension oasisExtension = new OasisExtension();
        oasisExtension.setAttribute("token", recommendationToken);
        response.addExtension(oasisExtension);

        try {
            mXMPPConnection.sendStanza(response);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            return;
        }

        // Status is set to SENT only once the stanza has been sent.
        roster.overrideXmppLinkStatusForJid(jid, XmppLinkStatus.SENT);
    }

    public void cancelSubscriptionToUser(String jid) {
        CrashlyticsUtils.crashLog("cancelSubscriptionToUser", mXMPPConnection);

        OasisXmppRoster roster = OasisXmppRoster.getInstance();
        roster.removeRosterItemForUser(jid);

        // The event carries the username part only; the jid must contain '@'.
        EventBus.getDefault().post(new SentSubscriptionCancelledEvent(jid.substring(0, jid.indexOf('@'))));

        roster.overrideXmppLinkStatusForJid(jid, XmppLinkStatus.NONE);
    }

    /**
     * Accept a subscription request. After processing this stanza, the contact is added to the roster and the user
     * will receive a subscribed presence in return.
     *
     * @param jid - The user's jid that requested a subscription.
     */
    public void acceptSubscriptionFromUser(final String jid, String nickname) throws IllegalStateException, SmackException.NotConnectedException {
        CrashlyticsUtils.crashLog("acceptSubscriptionFromUser", mXMPPConnection);

        // Send subscribed presence
        Presence subscribedPresence = new Presence(Presence.Type.subscribed);
        subscribedPresence.setTo(jid);
        // Unlike the other senders, connection failures propagate here and stop the rest of the
        // method.
        mXMPPConnection.sendStanza(subscribedPresence);

        // Approve the contact
        OasisXmppRoster roster = OasisXmppRoster.getInstance();
        roster.addRosterItemForUser(jid, nickname, "Others");

        // Send subscribe presence
        Presence subscribePresence = new Presence(Presence.Type.subscribe);
        subscribePresence.setTo(jid);
        // Subscribing back makes the subscription two-way.
        mXMPPConnection.sendStanza(subscribePresence);

        // Notify that the received subscription was handled
        EventBus.getDefault().post(new ReceivedSubscriptionBeenRemovedEvent("ACTION_ACCEPTED", jid));
        LikeReceiveStore.getInstance().removeJid(jid);

        // Change link status
        roster.overrideXmppLinkStatusForJid(jid, XmppLinkStatus.CONTACT);

        if(!FunctionReleaseSwitchManager.FAKE_CONVERSATION_OBJECT_ENABLED){
            // Sent notification after a 2s delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OasisXmppChat.getInstance().sendNotification("contact-added", jid);
                }
            }, 2000);
        }
    }

    /**
     * Reject a subscription request. User will receive an unsubscribed presence.
     *
     * @param jid - The user's jid that requested a subscription.
     */
    public void rejectSubscriptionFromUser(final String jid) throws IllegalStateException {
        CrashlyticsUtils.crashLog("rejectSubscriptionFromUser", mXMPPConnection);

        // Send unsubscribed presence
        Presence presence = new Presence(Presence.Type.unsubscribed);
        presence.setTo(jid);
        try {
            mXMPPConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        EventBus.getDefault().post(new ReceivedSubscriptionBeenRemovedEvent("ACTION_REJECTED", jid));
        LikeReceiveStore.getInstance().removeJid(jid);
        OasisXmppRoster.getInstance().overrideXmppLinkStatusForJid(jid, XmppLinkStatus.NONE);
    }

    /**
     * Unsubscribe to a user by sending an unsubscribe packet
     *
     * @param jid - The jid of the person we want to unsubscribe to
     */
    public void unsubscribeToUser(final String jid) throws IllegalStateException {
        CrashlyticsUtils.crashLog("unsubscribeToUser", mXMPPConnection);

        XmppLinkStatus status = OasisXmppRoster.getInstance().xmppLinkStatusForJid(jid);

        // if jid is a contact, just send an unsubscribe presence
        if (status == XmppLinkStatus.CONTACT) {
            Presence response = new Presence(Presence.Type.unsubscribe);
            response.setTo(jid);

            try {
                mXMPPConnection.sendStanza(response);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                return;
            }

            OasisXmppRoster.getInstance().overrideXmppLinkStatusForJid(jid, XmppLinkStatus.DELETED_BY_YOU);
            return;
        }

        // if jid is contact_pending or deleted you, simply remove jid from the roster
        if (status == XmppLinkStatus.CONTACT_PENDING || status == XmppLinkStatus.DELETED_YOU) {
            OasisXmppRoster roster = OasisXmppRoster.getInstance();
            roster.removeRosterItemForUser(jid);
            roster.overrideXmppLinkStatusForJid(jid, XmppLinkStatus.NONE);
            return;
        }

        // if jid is a receive, put jid in the none status, reject the subscription
        if (status == XmppLinkStatus.RECEIVED) {
            rejectSubscriptionFromUser(jid);
            return;
        }

        // if jid is a sent, cancel the subscription
        if (status == XmppLinkStatus.SENT) {
            cancelSubscriptionToUser(jid);
            return;
        }
    }

    /**
     * Grant access to your private profile by sending a presence to jid.
     *
     * @param jid - The jid of the person we want to grant access to.
     */
    public void grantPrivateAccessTo(String jid) throws IllegalStateException {
        CrashlyticsUtils.crashLog("grantPrivateAccessTo", mXMPPConnection);

        // An available presence carries the access change; the extension's action string decides
        // grant or revoke.
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(jid);
        PrivateAccessExtension extension = new PrivateAccessExtension("give");
        presence.addExtension(extension);

        try {
            mXMPPConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Revoke access to your private profile by sending a presence to jid.
     *
     * @param jid - The jid of the person we want to revoke access to.
     */
    public void revokePrivateAccessTo(String jid) throws IllegalStateException {
        CrashlyticsUtils.crashLog("revokePrivateAccessTo", mXMPPConnection);

        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(jid);
        PrivateAccessExtension extension = new PrivateAccessExtension("remove");
        presence.addExtension(extension);
        try {
            mXMPPConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public XMPPConnection getXMPPConnection(){
        return mXMPPConnection;
    }


    public int getReceivedSubscriptionCount() {
        return mReceivedSubUsernameList.size();
    }

    public boolean isLoginSubPresenceFullyLoaded() {
        return mIsLoginSubPresenceFullyLoaded;
    }

    public void setLoginSubPresenceFullyLoaded(boolean isComplete) {
        mIsLoginSubPresenceFullyLoaded = isComplete;
    }

    public boolean hasReceivedSubscriptionFromJid(String jid){
        String username = jid.substring(0, jid.indexOf("@"));
        // The store is checked by lowercase username first; the session jid list is null-guarded
        // since it exists only after a connection.
        if(LikeReceiveStore.getInstance().getLowerCaseUsernames(true).contains(username)){
            return true;
        }
        else{
            return mReceivedSubJidList != null && mReceivedSubJidList.contains(jid);
        }
    }
}
