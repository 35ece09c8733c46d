package com.lannorio.android.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.TestSupport;
import com.lannorio.android.fragments.chat.ChatFragment;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Member;
import de.greenrobot.event.EventBus;

import static com.lannorio.android.TestSupport.waitFor;

/**
 * The other members of a chat test as plain Smack clients, and what the tests do the way a user
 * does it: becoming contacts, logging in and opening a chat.
 */
final class Peers {

    private final List<XMPPTCPConnection> connections = new ArrayList<>();
    private final Map<XMPPTCPConnection, List<Message>> received = new ConcurrentHashMap<>();

    XMPPTCPConnection connect(Member m, String resource) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost").setHost("localhost")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(m.username.toLowerCase(), m.xmppPassword).setResource(resource).build());
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        List<Message> messages = new CopyOnWriteArrayList<>();
        received.put(c, messages);
        c.addAsyncStanzaListener(s -> messages.add((Message) s), s -> s instanceof Message);
        c.connect();
        c.login();
        connections.add(c);
        return c;
    }

    /** Each asks for the other's presence and the other accepts, filed under Others as the app files contacts. */
    void befriend(XMPPTCPConnection ca, Member a, XMPPTCPConnection cb, Member b) throws Exception {
        Roster.getInstanceFor(ca).createEntry(b.jid(), b.username, new String[]{"Others"});
        Roster.getInstanceFor(cb).createEntry(a.jid(), a.username, new String[]{"Others"});
        waitFor("contacts", () -> Roster.getInstanceFor(ca).getEntry(b.jid()) != null
                && Roster.getInstanceFor(ca).getEntry(b.jid()).getType() == RosterPacket.ItemType.both);
    }

    static void send(XMPPTCPConnection from, Member to, String body) throws Exception {
        Message m = new Message(to.jid(), Message.Type.chat);
        m.setBody(body);
        from.sendStanza(m);
    }

    /** The message with this body that the client got, once it came. */
    Message awaitBody(XMPPTCPConnection c, String body) {
        Message[] found = new Message[1];
        waitFor(body, () -> {
            for (Message m : received.get(c)) if (body.equals(m.getBody())) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    List<Message> received(XMPPTCPConnection c) {
        return received.get(c);
    }

    void close() {
        for (XMPPTCPConnection c : connections) c.disconnect();
    }

    /** Logs the member in and waits until the app has loaded the contact's member details. */
    static MatchesActivity login(Member me, Member contact) {
        // EventBus's main-thread poster stays marked active when an earlier test ended with its
        // message still queued on the main looper (Robolectric drops it): it would post no more.
        ReflectionHelpers.setField(ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster"), "handlerActive", false);
        // Screens of earlier tests were never paused: they would still take the events.
        Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        for (Object s : new ArrayList<>(subscribers.keySet())) {
            if (s instanceof BaseActivity) EventBus.getDefault().unregister(s);
        }
        MatchesActivity matches = TestSupport.login(me);
        waitFor("contact " + contact.username, () -> {
            Contact c = OasisXmppRoster.getInstance().getContactsMap().get(contact.username.toLowerCase());
            return c != null && c.getMemberId() != null;
        });
        return matches;
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = TestSupport.nextStarted(from, type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the chat as the profile's Chat button does, and returns its fragment once shown. */
    static ChatFragment openChat(Activity from, Member with) {
        NavigationHelper.openChat(from, with.username);
        ChatActivity chat = open(from, ChatActivity.class);
        ChatFragment[] f = new ChatFragment[1];
        waitFor("chat with " + with.username, () -> (f[0] = (ChatFragment) chat.getSupportFragmentManager()
                .findFragmentByTag(ChatFragment.getFragmentTag(with.username.toLowerCase()))) != null && f[0].getView() != null);
        return f[0];
    }

    /** The chat line showing this text, or null. */
    static View line(ListView list, String text) {
        if (list.getAdapter() == null) return null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView tv = (TextView) row.findViewById(R.id.message_textview);
            if (tv.getVisibility() == View.VISIBLE && text.equals(tv.getText().toString())) return row;
        }
        return null;
    }
}
