/*
 * Drives one process-wide Smack XMPP TCP connection through creation, login, automatic and manual
 * reconnects and teardown, and sends the user's presence. Connection state changes are posted
 * through xmppRequestStateChange to a handler thread, where changeState runs cleanupConnection
 * with initConnection, or stopConnection. initConnection builds the connection from the current
 * session's member, wires a ReconnectionManager and a ConnectionListener, and logs in.
 * Authentication triggers onConnectionEstablished, which installs stanza listeners, extension
 * providers and receipt handling, then notifies the registered IOasisXmppConnectionListener
 * objects. Errors route either to reconnect, which fetches a fresh session password before
 * requesting a connection, or to logout.
 */
package com.lannorio.android.xmpp;

import android.content.Context;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.events.NetworkBackEvent;
import com.lannorio.android.models.Member;
import com.lannorio.android.models.member.Session;
import com.lannorio.android.models.member.SessionRequest;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.NetworkConnectionHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.xmpp.enums.OnlineStatus;
import com.lannorio.android.xmpp.extensions.OasisExtensionProvider;
import com.lannorio.android.xmpp.extensions.OasisImageExtension;
import com.lannorio.android.xmpp.extensions.OasisNotificationExtension;
import com.lannorio.android.xmpp.interfaces.IOasisXmppConnectionListener;
import com.lannorio.android.xmpp.listeners.ConversationListProvider;
import com.lannorio.android.xmpp.listeners.IQStanzaListener;
import com.lannorio.android.xmpp.listeners.OasisReadReceiptListener;
import com.lannorio.android.xmpp.listeners.OfflineNodesProvider;
import com.lannorio.android.xmpp.listeners.PresenceSubscriptionListener;
import com.lannorio.android.xmppcomponents.ActiveIQ;
import com.lannorio.android.xmppcomponents.AlertPacketProvider;
import com.lannorio.android.xmppcomponents.InactiveIQ;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/*** Manages the XMPP connections creation and shutdown. Also manages automatic reconnects and status changes.
 *
 *<p> A typical XMPP connection management workflow is as follows:
 *
 * <i>login to oasis</i> -> <i>create connection</i> -> {@link #onConnectionEstablished()} -> <i>connected to oasis</i> -> <i>logout from oasis</i> -> {@link #stopConnection()}
 *
 * <p> According to some specified events, the connection can be closed and reconnected with new login credentials
 * which will be retrieved from {@link MemberService}
 *
 *<p> It will use a {@link XMPPHandlerThread} instance to maintain thread-safe status change requests
 */
public class OasisXmppManager {
    private static final String TAG = "OasisXmppManager";

    /**
     * Codes held in mStatus and turned into log text by statusAsString; updateStatus is the only
     * method that writes mStatus.
     */
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTING = 4;

    /**
     * These three states are reached only through changeState, which tears down the current
     * connection before recording the waiting states.
     */
    public static final int STATE_WAITING_TO_CONNECT = 5;
    public static final int STATE_WAITING_FOR_NETWORK = 6;
    public static final int STATE_RECONNECTING = 7;

    /**
     * Static, so all callers share one connection; it is set to null by cleanupConnection after a
     * disconnect and again by stopConnection.
     */
    private static XMPPTCPConnection XMPP_CONNECTION;

    private int mStatus = STATE_DISCONNECTED;

    /**
     * Kept so cleanupConnection can detach the listener from the connection before disconnecting
     * it.
     */
    private ConnectionListener mConnectionListener;
    /**
     * Told when a connection is established and before it is cleaned up; the constructor registers
     * the roster, subscription handler and chat singletons first, in that order.
     */
    private List<IOasisXmppConnectionListener> mOasisConnectionListeners;
    private IQStanzaListener mIQStanzaListener;

    private Context mContext;

    private XMPPHandlerThread mHandlerThread;
    private OasisXmppRoster mXmppRoster;
    private OasisXmppChat mXmppChat;

    /**
     * Kept so each establishment removes the previous receipt listener instead of stacking a
     * second one.
     */
    private OasisReadReceiptListener readReceiptListener;
    private OasisSubscriptionHandler mSubscriptionHandler;
    private PresenceSubscriptionListener mPresenceSubscriptionListener;

    private static OasisXmppManager sXMPPManager = null;

    /**
     * The last presence chosen, starting as Online; sendPresenceWithActiveIQ reads it before
     * changeOnlineStatus overwrites it, so there it still holds the previous state.
     */
    private OnlineStatus userState;
    /**
     * Null until the first connection is established, so pingXmppServer does nothing before then.
     */
    private PingManager mPingManager;

    /**
     * Runs after reconnect has stored a fresh password; it posts STATE_CONNECTED, so the rebuild
     * happens on the handler thread rather than on the web service callback's thread.
     */
    private final Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "attempting reconnect by issuing intent action connect");
            OasisXmppManager.getInstance().xmppRequestStateChange(STATE_CONNECTED);
        }
    };

    /**
     * The handler thread starts inside its own constructor, so requests can be posted as soon as
     * this constructor returns.
     */
    private OasisXmppManager() {
        userState = OnlineStatus.Online;
        mContext = OasisApplication.getAppContext();
        this.mOasisConnectionListeners = new ArrayList<>();
        // Registers the SASL PLAIN mechanism that createNewConnection later selects by
        // blacklisting DIGEST-MD5.
        SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());
        mXmppRoster = OasisXmppRoster.getInstance();
        registerOasisXmppConnectionListener(mXmppRoster);

        mSubscriptionHandler = OasisSubscriptionHandler.getInstance();
        registerOasisXmppConnectionListener(mSubscriptionHandler);

        mXmppChat = OasisXmppChat.getInstance();
        registerOasisXmppConnectionListener(mXmppChat);

        mHandlerThread = new XMPPHandlerThread();
    }

    public static OasisXmppManager getInstance() {
        if (sXMPPManager == null) {
            sXMPPManager = new OasisXmppManager();

            // Registration lets onEventAsync receive NetworkBackEvent; the isRegistered check
            // avoids registering the same subscriber twice.
            if (!EventBus.getDefault().isRegistered(sXMPPManager)) {
                EventBus.getDefault().register(sXMPPManager);
            }
        }
        return sXMPPManager;
    }

    /**
     * True once the manager exists and a connection object is held, even if that connection is not
     * yet connected or authenticated.
     */
    public static boolean isReady() {
        return sXMPPManager != null && XMPP_CONNECTION != null;
    }

    /**
     * Runs on the handler thread through changeState; it reuses a live connection, otherwise
     * builds and wires a new one, and in both cases attempts a login.
     */
    private void initConnection() {
        updateStatus(STATE_CONNECTING);
        // logout unregisters this instance, so a later connect must register it again to keep
        // receiving NetworkBackEvent.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // An existing connection that is still connected is reused as is, keeping its listener and
        // reconnection settings.
        if (XMPP_CONNECTION == null || !XMPP_CONNECTION.isConnected()) {
            try {
                XMPP_CONNECTION = createNewConnection();
            } catch (XMPPException e) {
                e.printStackTrace();
                // createNewConnection fails when there is no session or member; the status then
                // stays STATE_CONNECTING and no login is attempted.
                return;
            }

            // With FIXED_DELAY Smack waits the same 5 seconds between automatic attempts instead
            // of backing off; the per-default flag also applies to connections created later.
            ReconnectionManager.setEnabledPerDefault(true);
            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(XMPP_CONNECTION);
            reconnectionManager.enableAutomaticReconnection();
            reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
            reconnectionManager.setFixedDelay(5);

            // isReconnecting and reconnectTimes live in this listener instance, so each newly
            // built connection starts counting failures from zero.
            this.mConnectionListener = new ConnectionListener() {
                boolean isReconnecting = false;
                int reconnectTimes = 0;

                @Override
                public void connected(XMPPConnection connection) {
                    // A connection that is not yet authenticated is set up later by the
                    // authenticated callback instead.
                    if (connection.isAuthenticated()) {
                        onConnectionEstablished();
                    }
                }

                @Override
                public void authenticated(XMPPConnection connection, boolean resumed) {
                    // This can fire again on the same connection after an automatic reconnect,
                    // which is why onConnectionEstablished removes the listeners it added before.
                    onConnectionEstablished();
                }

                @Override
                public void connectionClosed() {
                    Log.d(TAG, "ConnectionListener -> connectionClosed() called - connection was shutdown by foreign host or by us");
                    // cleanupConnection detaches this listener before disconnecting, so a teardown
                    // requested through changeState does not reach this logout.
                    logout();
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    Log.e(TAG, "ConnectionListener -> connectionClosedOnError() xmpp disconnected due to error: " + e);
                    if (e instanceof XMPPException.StreamErrorException) {
                        StreamError streamError = ((XMPPException.StreamErrorException) e).getStreamError();
                        // A conflict stream error logs the user out; any other stream error, or
                        // one with no StreamError attached, goes to reconnect.
                        if (streamError != null && streamError.getCondition() == StreamError.Condition.conflict) {
                            // the user signed in on another device. Logout from current device
                            logout();
                        } else {
                            reconnect();
                        }
                    } else if (e instanceof SocketException) {
                        String message = e.getMessage();
                        // Only a socket error whose message contains "Connection reset by peer"
                        // logs out; other socket errors and exceptions of any other type
                        // reconnect.
                        if (null != message && message.contains("Connection reset by peer")) {
                            logout();
                        } else {
                            reconnect();
                        }
                    } else {
                        reconnect();
                    }
                }

                @Override
                public void reconnectingIn(int seconds) {
                    Log.e(TAG, "reconnecting...");
                    isReconnecting = true;
                }

                @Override
                public void reconnectionSuccessful() {
                    isReconnecting = false;
                    Log.e(TAG, "reconnection is successful");
                }

                // Counts failed retries: the first failure requests a connection through the
                // handler thread, and the second logs out and resets the counter to 0.
                @Override
                public void reconnectionFailed(Exception e) {
                    Log.e(TAG, "reconnection is failed:" + e.getLocalizedMessage());
                    if (reconnectTimes == 1) {
                        reconnectTimes = 0;
                        logout();// try twice
                    } else {
                        reconnectTimes++;
                        // changeState rebuilds the connection only if it is not connected at that
                        // moment; otherwise the request has no effect.
                        xmppRequestStateChange(STATE_CONNECTED);
                    }
                }
            };

            // Attached only to a newly built connection, matching the reconnection settings
            // applied just above.
            XMPP_CONNECTION.addConnectionListener(mConnectionListener);
        }
        loginXmpp();
    }

    private void loginXmpp() {
        try {
            // Any failure in connect or login logs the whole app session out; there is no retry at
            // this point.
            XMPP_CONNECTION.connect().login();
        } catch (SmackException | IOException | XMPPException e) {
            e.printStackTrace();
            logout();
        }
    }

    /**
     * Both guards throw the same not_authorized error so that initConnection stops before any
     * connection exists; initFriendList runs before the connection is built.
     */
    private XMPPTCPConnection createNewConnection() throws XMPPException {

        if (OasisSession.getCurrentSession() == null) {
            throw new XMPPException.XMPPErrorException(
                    new XMPPError(XMPPError.Condition.not_authorized, null, "user not logged in",
                            XMPPError.Type.AUTH, null, null));
        }

        Member currentMember = OasisSession.getCurrentSession().getCurrentMember();
        if (currentMember == null) {
            throw new XMPPException.XMPPErrorException(
                    new XMPPError(XMPPError.Condition.not_authorized, null, "user not logged in",
                            XMPPError.Type.AUTH, null, null));
        }
        OasisXmppRoster.getInstance().initFriendList();
        // TLS is required, the service name comes from the member's direct address, and no
        // presence is sent on login, so the first presence comes from changeOnlineStatus.
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setServiceName(currentMember.getDirectAddress())
                .setDebuggerEnabled(false)
                .setSendPresence(false);

        // The member is read again from the same session, so the null check mirrors the one above.
        Member member = OasisSession.getCurrentSession().getCurrentMember();
        if (member != null) {
            // Allowing PLAIN and blocking DIGEST-MD5 makes SASL use PLAIN over the required TLS.
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");

            builder.setResource(member.getResource())
                    .setUsernameAndPassword(XmppStringUtils.parseLocalpart(member.getJid()), member.getPassword());
        }

        return new XMPPTCPConnection(builder.build());
    }

    /**
     * Unregisters this instance from the EventBus, so it stops getting NetworkBackEvent until
     * initConnection registers it again.
     */
    protected void logout(){
        //Unregister the EventBus as we've logged out
        EventBus.getDefault().unregister(this);
        // Unregistering before navigating means a NetworkBackEvent arriving during logout no
        // longer starts a reconnect.
        NavigationHelper.logout(mContext, false, true);
    }

    /**
     * Called from the connection listener callbacks, so it can run several times for one
     * connection; every listener it adds is first removed if it was added before.
     */
    private void onConnectionEstablished() {
        // Remove previously added listeners before adding new ones
        if (mIQStanzaListener != null) {
            XMPP_CONNECTION.removeSyncStanzaListener(mIQStanzaListener);
        }
        if (mPresenceSubscriptionListener != null) {
            XMPP_CONNECTION.removeSyncStanzaListener(mPresenceSubscriptionListener);
        }
        mIQStanzaListener = new IQStanzaListener();
        mPresenceSubscriptionListener = new PresenceSubscriptionListener();

        // Every IQ stanza reaches IQStanzaListener synchronously, before other stanza processing
        // continues.
        XMPP_CONNECTION.addSyncStanzaListener(mIQStanzaListener, StanzaTypeFilter.IQ);

        //We'll implement manual subscription reception mechanism
        XMPP_CONNECTION.addSyncStanzaListener(mPresenceSubscriptionListener, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                if (stanza instanceof Presence) {
                    Presence presence = (Presence) stanza;
                    // Only subscription traffic matches; ordinary available or unavailable
                    // presences are not passed to this listener.
                    return (presence.getType() == Presence.Type.subscribe
                            || presence.getType() == Presence.Type.subscribed
                            || presence.getType() == Presence.Type.unsubscribe
                            || presence.getType() == Presence.Type.unsubscribed);
                }
                return false;
            }
        });

        // With FromMode.USER outgoing stanzas carry the user's own JID as their from address.
        XMPP_CONNECTION.setFromMode(XMPPConnection.FromMode.USER);

        // register several oasis related extensions
        ProviderManager.addExtensionProvider("oasis", "jabber:client", new AlertPacketProvider());
        ProviderManager.addExtensionProvider("oasis", "http://lannorio.com/xmpp", new OasisExtensionProvider());
        ProviderManager.addExtensionProvider("image", "http://lannorio.com/image", new OasisImageExtension.OasisImageExtensionProvider());
        ProviderManager.addExtensionProvider("notification", "http://lannorio.com/notification", new OasisNotificationExtension.OasisNotificationProvider());
        ProviderManager.addExtensionProvider("privateaccess", "http://lannorio.com/privateaccess", new com.lannorio.android.xmpp.extensions.PrivateAccessExtension.PrivateAccessProvider());
        ProviderManager.addIQProvider("list", "urn:xmpp:archive", new ConversationListProvider());
        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#items", new OfflineNodesProvider());

        // Automatic receipts are off, so no receipt is sent just because a message arrived;
        // incoming receipts still reach readReceiptListener.
        DeliveryReceiptManager.getInstanceFor(XMPP_CONNECTION).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
        //Remove any previously added receipt listener
        if (null != readReceiptListener) {
            DeliveryReceiptManager.getInstanceFor(XMPP_CONNECTION).removeReceiptReceivedListener(readReceiptListener);
        }
        readReceiptListener = new OasisReadReceiptListener();
        DeliveryReceiptManager.getInstanceFor(XMPP_CONNECTION).addReceiptReceivedListener(readReceiptListener);

        mPingManager = PingManager.getInstanceFor(XMPP_CONNECTION);

        // Listeners run before STATE_CONNECTED is set, so on a first connect isConnected still
        // returns false while they run.
        notifyConnectionListeners(XMPP_CONNECTION);

        Log.i(TAG, "connection established...");
        updateStatus(STATE_CONNECTED);
    }

    /*Event Bus Subscription*/
    public void onEventAsync(NetworkBackEvent event) {
        reconnect();
    }

    /**
     * Asks the server for a fresh session password, stores it on the member and then requests a
     * connection. An empty password or an error logs out, and no network or token does nothing.
     */
    private void reconnect() {
        if (NetworkConnectionHelper.isNetworkAvailable()) {
            String token = OasisSession.getCurrentSession().getOasisToken();
            if (token != null) {
                // getParams(true) builds the request for a new session; on success the returned
                // password replaces the member's before the connection is rebuilt.
                MemberService.get().postSession(
                        null,
                        SessionRequest.getParams(true),
                        new OasisSuccessResponseCallback<Session>() {
                            @Override
                            public void onSuccessResponse(Session response) {
                                if (!response.getPassword().isEmpty()) {
                                    Member member = OasisSession.getCurrentSession().getCurrentMember();
                                    if (member != null) {
                                        member.setPassword(response.getPassword());
                                    }
                                    // createNewConnection reads the member's password, so the
                                    // rebuilt connection logs in with the refreshed one.
                                    mReconnectRunnable.run();
                                } else {
                                    logout();
                                }
                            }
                        },
                        new OasisErrorResponseCallback() {
                            @Override
                            public void onErrorResponse(OasisErrorResponse error) {
                                logout();
                            }

                            @Override
                            public boolean hasMyOwnPopUp() {
                                return true;
                            }
                        });
            }
        }
    }

    public OnlineStatus getOnlineStatus() {
        return userState;
    }

    /**
     * This method should be called after prefs initiliazed.
     */
    public void recoverOrSetOnlineStatus() {
        OasisApplication.setChatMsg(OasisApplication.getLastChatStatus(OasisSession.getCurrentSession().getCurrentMember().getJid()));
        // recover the last status
        userState = OasisApplication.getLastOnlineStatus(OasisSession.getCurrentSession().getCurrentMember().getJid());
        changeOnlineStatus(userState);
    }

    /**
     * After Invisible the presence is sent only when the ActiveIQ gets a response, so the server
     * sees the IQ first; without a response the presence is never sent.
     */
    private void sendPresenceWithActiveIQ(final Presence presence) {
        try {
            if (userState == OnlineStatus.Invisible) {
                XMPP_CONNECTION.sendIqWithResponseCallback(new ActiveIQ(), new StanzaListener() {
                    @Override
                    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                        XMPP_CONNECTION.sendStanza(presence);
                    }
                });
            } else {
                XMPP_CONNECTION.sendStanza(presence);
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public void changeOnlineStatus(OnlineStatus status) {
        changeOnlineStatus(status, true);
    }

    /**
     * Returns early when not connected, leaving userState unchanged. For Away it sends an
     * available presence with mode xa, the current chat message and priority 5.
     */
    public void changeOnlineStatus(OnlineStatus status, boolean shouldInformServer) {

        if (!isXmppConnected()) {
            return;
        }

        String status_msg = null;
        // All visible modes use this same priority.
        int status_prio = 5;
        Presence presence = null;
        switch (status) {
            case Online:
                status_msg = OasisApplication.getChatMsg(true);
                presence = new Presence(Presence.Type.available, status_msg, status_prio, Presence.Mode.available);
                sendPresenceWithActiveIQ(presence);
                userState = OnlineStatus.Online;
                break;
            case Away:
                status_msg = OasisApplication.getChatMsg(true);
                presence = new Presence(Presence.Type.available, status_msg, status_prio, Presence.Mode.xa);
                sendPresenceWithActiveIQ(presence);
                userState = OnlineStatus.Away;
                break;
            case DND:
                status_msg = OasisApplication.getChatMsg(true);
                presence = new Presence(Presence.Type.available, status_msg, status_prio, Presence.Mode.dnd);
                sendPresenceWithActiveIQ(presence);
                userState = OnlineStatus.DND;
                break;
            case Invisible:
                try {
                    // Invisible sends an unavailable presence followed by an InactiveIQ; userState
                    // becomes Invisible even if either send fails.
                    presence = new Presence(Presence.Type.unavailable);
                    XMPP_CONNECTION.sendStanza(presence);

                    InactiveIQ iq = new InactiveIQ();
                    XMPP_CONNECTION.sendStanza(iq);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
                userState = OnlineStatus.Invisible;
                break;
        }
        if (shouldInformServer) {
            // Passes the JID and the resulting userState to saveOnlineStatus, which
            // recoverOrSetOnlineStatus later reads back through getLastOnlineStatus.
            OasisApplication.saveOnlineStatus(OasisSession.getCurrentSession().getCurrentMember().getJid(), userState);
        }
    }

    public void pingXmppServer() {
        if (mPingManager != null) {
            try {
                // The ping's boolean result is not used.
                mPingManager.pingMyServer();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Correctly closes the connection and cleanup everything.
     */
    private synchronized void cleanupConnection() {

        if (XMPP_CONNECTION != null) {
            if (null != readReceiptListener) {
                DeliveryReceiptManager.getInstanceFor(XMPP_CONNECTION).removeReceiptReceivedListener(readReceiptListener);
                readReceiptListener = null;
            }

            if (this.mConnectionListener != null) {
                XMPP_CONNECTION.removeConnectionListener(this.mConnectionListener);
            }

            if (mOasisConnectionListeners != null) {
                for (IOasisXmppConnectionListener listener : mOasisConnectionListeners) {
                    listener.xmppManagerWillCleanUpXmppConnnection(this, XMPP_CONNECTION);
                }
            }

            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(XMPP_CONNECTION);
            // A connection that is neither connected nor set to reconnect automatically stays
            // referenced; initConnection then replaces it because it is not connected.
            if (XMPP_CONNECTION.isConnected() || reconnectionManager.isAutomaticReconnectEnabled()) {
                reconnectionManager.disableAutomaticReconnection();
                XMPP_CONNECTION.disconnect();
                XMPP_CONNECTION.removeSyncStanzaListener(mIQStanzaListener);
                XMPP_CONNECTION.removeSyncStanzaListener(mPresenceSubscriptionListener);
                XMPP_CONNECTION = null;
                mIQStanzaListener = null;
                mPresenceSubscriptionListener = null;
            }
        }
        mConnectionListener = null;
    }

    /**
     * Brackets the cleanup with DISCONNECTING and DISCONNECTED, and the final null drops the
     * connection even when cleanupConnection kept it.
     */
    private void stopConnection() {

        updateStatus(STATE_DISCONNECTING);

        cleanupConnection();

        updateStatus(STATE_DISCONNECTED);

        XMPP_CONNECTION = null;
    }

    private void notifyConnectionListeners(XMPPConnection connection) {
        // Runs in registration order: roster, subscription handler and chat first.
        for (IOasisXmppConnectionListener listener : mOasisConnectionListeners) {
            listener.xmppManagerDidEstablishXmppConnection(this, connection);
        }
    }

    private void updateStatus(int newStatus) {
        Log.i(TAG, "update status to " + statusAsString(newStatus));
        this.mStatus = newStatus;
    }

    public void registerOasisXmppConnectionListener(IOasisXmppConnectionListener listener) {
        // Duplicates are detected with equals, so adding the same listener again has no effect.
        if (!mOasisConnectionListeners.contains(listener)) {
            this.mOasisConnectionListeners.add(listener);
        }
    }

    public int getConnectionStatus() {
        return this.mStatus;
    }

    public boolean isConnected() {
        // Requires both a live socket and STATE_CONNECTED, so it stays false between connecting
        // and onConnectionEstablished.
        return isXmppConnected() && mStatus == STATE_CONNECTED;
    }

    public XMPPConnection getXMPPConnection() {
        return XMPP_CONNECTION;
    }

    public boolean isXmppConnected() {
        return XMPP_CONNECTION != null && XMPP_CONNECTION.isConnected();
    }

    public void connect() {
        xmppRequestStateChange(STATE_CONNECTED);
    }

    /**
     * Returns at once; the single handler thread runs the posted changes one at a time, in the
     * order they were posted.
     */
    public void xmppRequestStateChange(final int newStatus) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                changeState(newStatus);
            }
        };

        mHandlerThread.getHandler().post(runnable);
    }

    private void changeState(int newStatus) {
        int currentState = getConnectionStatus();
        Log.i(TAG, "xmppRequestStateChange " + statusAsString(currentState) + " => " + statusAsString(newStatus));

        switch (newStatus) {
            case STATE_CONNECTED:
                // A request while connected does nothing, so repeated connect calls are cheap.
                if (!isXmppConnected()) {
                    // Cleanup first detaches listeners from a dropped connection before
                    // initConnection builds the new one.
                    cleanupConnection();
                    initConnection();
                }
                break;
            case STATE_WAITING_TO_CONNECT:
                cleanupConnection();
                updateStatus(newStatus);
                break;
            case STATE_WAITING_FOR_NETWORK:
                cleanupConnection();
                updateStatus(newStatus);
                break;
            case STATE_RECONNECTING:
                // Sets STATE_RECONNECTING; reconnect refreshes the session password and then
                // requests the connection.
                if (!isXmppConnected()) {
                    reconnect();
                }
                updateStatus(newStatus);
                break;
            case STATE_DISCONNECTED:
                stopConnection();
                // Only this one provider is removed; the others registered in
                // onConnectionEstablished remain.
                ProviderManager.removeExtensionProvider("oasis", "jabber:client");
                break;
            // STATE_CONNECTING and STATE_DISCONNECTING also land here, since they are only set
            // internally.
            default:
                Log.w(TAG, "change xmpp connection to invalid status");
        }
    }

    public void tryToConnectManually(Context context) {
        // A connected but unauthenticated connection passes this check, yet changeState then skips
        // it because isXmppConnected is true.
        if (this.mStatus == STATE_DISCONNECTED || XMPP_CONNECTION == null || !XMPP_CONNECTION.isAuthenticated()) {
            OasisXmppManager.getInstance().xmppRequestStateChange(OasisXmppManager.STATE_CONNECTED);
        }
    }

    public static String statusAsString(int xmppStatus) {
        // Unknown codes such as 0 or 8 fall through and log as "??".
        String status = "??";

        switch (xmppStatus) {
            case STATE_CONNECTED:
                status = "Connected";
                break;
            case STATE_CONNECTING:
                status = "Connecting";
                break;
            case STATE_DISCONNECTING:
                status = "Disconnecting";
                break;
            case STATE_DISCONNECTED:
                status = "Disconnected";
                break;
            case STATE_RECONNECTING:
                status = "Reconnecting";
                break;
            case STATE_WAITING_FOR_NETWORK:
                status = "Waiting for network";
                break;
            case STATE_WAITING_TO_CONNECT:
                status = "Waiting to connect";
                break;
        }

        return status;
    }

}
