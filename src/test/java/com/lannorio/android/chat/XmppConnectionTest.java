/*
 * Checks the app's XMPP connection against a server on localhost: presence picked in the drawer's
 * status list, reconnection once the network is back, and logout when another client logs in as
 * the same member. Peers supplies plain Smack clients that watch or message the app's member from
 * outside, and the @After method disconnects them. Each test logs in through TestSupport and then
 * polls with waitFor until the app's connection work shows.
 */
package com.lannorio.android.chat;

import android.widget.Spinner;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.TestSupport;
import com.lannorio.android.events.NetworkBackEvent;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Member;
import de.greenrobot.event.EventBus;

import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XmppConnectionTest {

    private final Peers peers = new Peers();

    @After
    public void close() {
        // Runs after every test, passed or failed, so the clients a test opened through peers are
        // disconnected.
        peers.close();
    }

    @Test
    public void presenceChosenInTheDrawerHeaderIncludingInvisible() throws Exception {
        Member ann = TestSupport.newMember("ann", 1, 2, 30), bob = TestSupport.newMember("bob", 2, 1, 31);
        XMPPTCPConnection a = peers.connect(ann, "test"), b = peers.connect(bob, "test");
        peers.befriend(a, ann, b, bob);
        // ann's own client is only used to become bob's contact, so dropping it means any presence
        // bob sees next comes from the app's login.
        a.disconnect();
        MatchesActivity matches = Peers.login(ann, bob);
        Roster roster = Roster.getInstanceFor(b);
        // Both checks are needed, because Smack reports the mode available for an unavailable
        // presence too.
        waitFor("ann online", () -> roster.getPresence(ann.jid()).getMode() == Presence.Mode.available && roster.getPresence(ann.jid()).isAvailable());
        Spinner status = (Spinner) matches.findViewById(R.id.statusList);
        waitFor("the status list laid out", () -> status.getChildCount() > 0);
        // The waits below fix the spinner positions: 0 online, 1 busy (dnd), 2 away (xa), 3
        // invisible.
        status.setSelection(2);
        waitFor("away", () -> roster.getPresence(ann.jid()).getMode() == Presence.Mode.xa);
        status.setSelection(1);
        waitFor("busy", () -> roster.getPresence(ann.jid()).getMode() == Presence.Mode.dnd);

        status.setSelection(3);
        waitFor("invisible", () -> !roster.getPresence(ann.jid()).isAvailable());
        // the privacy list hides the presence the app then sends, which lets messages in
        waitFor("available behind the list", () -> "online".equals(OasisXmppRoster.getInstance().getRoster().getPresence(ann.jid()).getStatus()));
        // While ann looks offline to bob, his message must still reach the app, which files it as
        // unread under his lowercased username.
        Peers.send(b, ann, "are you there?");
        waitFor("ann still gets messages", () -> OasisXmppChat.getInstance().getUnreadMessageUsernameSet().contains(bob.username.toLowerCase()));
        // Receiving the message left ann invisible.
        assertFalse(roster.getPresence(ann.jid()).isAvailable());
        status.setSelection(0);
        waitFor("online again", () -> roster.getPresence(ann.jid()).isAvailable() && roster.getPresence(ann.jid()).getMode() == Presence.Mode.available);
    }

    @Test
    public void reconnectsWhenTheNetworkIsBack() {
        Member ann = TestSupport.newMember("ann", 1, 2, 30);
        TestSupport.login(ann);
        XMPPConnection lost = OasisXmppManager.getInstance().getXMPPConnection();
        ((XMPPTCPConnection) lost).instantShutdown();
        // instantShutdown drops the link without a clean logout, and the NetworkBackEvent on the
        // default EventBus is what must bring the app back.
        EventBus.getDefault().post(new NetworkBackEvent());
        // The new connection must be a different object, so the dropped one does not satisfy the
        // wait.
        waitFor("connected again", () -> OasisXmppManager.getInstance().isConnected()
                && OasisXmppManager.getInstance().getXMPPConnection() != lost);
        assertTrue(OasisXmppManager.getInstance().getXMPPConnection().isAuthenticated());
    }

    @Test
    public void aLoginElsewhereWithTheSameResourceLogsOut() throws Exception {
        Member ann = TestSupport.newMember("ann", 1, 2, 30);
        TestSupport.login(ann);
        // ann logging in elsewhere with the resource "android" must end the app's session: the
        // token is cleared and XMPP stays down.
        peers.connect(ann, "android");
        waitFor("logged out", () -> OasisSession.getCurrentSession().getOasisToken() == null);
        waitFor("disconnected", () -> !OasisXmppManager.getInstance().isXmppConnected());
    }
}
