/*
 * Keeps a single XMPP connection for the signed-in member, built from the member data in the
 * current session, and turns incoming traffic into local lists plus callbacks to listeners the UI
 * registers. The constructor only configures the connection. connectServer must run first: it
 * connects, logs in, installs packet and roster listeners, then builds the contact and group lists
 * from the roster. After that, the presence setters, startChat, sendComposingMessage and
 * sendMessage send packets. Chat messages, alerts and roster changes arrive on the connection's
 * listener callbacks, update the shared lists and then notify the matching listener if one is set.
 */
package com.lannorio.android.xmppcomponents;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.lannorio.android.OasisSession;
import com.lannorio.android.models.Member;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

public class XMPPManager {
    /**
     * Created on the first getInstance call. Its constructor reads the session's current member,
     * so a member must be signed in before that first call.
     */
    private static XMPPManager instance;
    private XMPPConnection connection;
    /**
     * contacts, groups and groupedContacts are replaced as a whole by refreshRoster and stay null
     * until connectServer has run.
     */
    private List<Contact> contacts;
    private List<String> groups;
    private HashMap<String, List<Contact>> groupedContacts;
    private RosterListener rosterListener;
    private Chat currentChat;
    private ChatListener chatListener;
    /**
     * Alerts and chat messages only grow as packets arrive; nothing in this class clears them.
     */
    private List<AlertPacket> alerts;
    private AlertListener alertListener;
    private List<ChatMessage> chatMessages;
    private InnerIQListener innerIQListener;
    private InnerChatPacketListener innerChatPacketListener;
    private InnerAlertListener innerAlertListener;
    private OasisRosterListener oasisRosterListener;
    /**
     * Limits composing notifications to one per five-second window. sendComposingMessage sets it,
     * and the timer or sendMessage clears it.
     */
    private boolean isSentComposingMessage = false;
    private Timer sendComposingTimer;

    public static XMPPManager getInstance() {
        if (instance == null) {
            instance = new XMPPManager();
        }
        return instance;
    }

    private XMPPManager() {
        try {
            Member currentMember = OasisSession.getCurrentSession(null).getCurrentMember();

            // The member's direct address is used as the server host. Presence is not sent at
            // login, so the user shows as offline until one of the presence setters runs after
            // connectServer.
            AndroidConnectionConfiguration connConfig = new AndroidConnectionConfiguration(currentMember.getDirectAddress());
            connConfig.setReconnectionAllowed(true);
            connConfig.setCompressionEnabled(false);

            connConfig.setSendPresence(false);
            connConfig.setDebuggerEnabled(false);
            connConfig.setSASLAuthenticationEnabled(true);
            connConfig.setRosterLoadedAtLogin(true);
            // Registers PLAIN as a SASL mechanism with preference 0 before the connection is
            // built, so login can authenticate with the member's plain password.
            SASLAuthentication.supportSASLMechanism("PLAIN", 0);
            connection = new XMPPConnection(connConfig);
            alerts = new ArrayList<AlertPacket>();
            chatMessages = new ArrayList<ChatMessage>();

            // These providers make the connection parse archive "chat" IQs and "oasis" extensions
            // into ArchiveIQ and AlertPacket objects. InnerAlertListener depends on that cast.
            ProviderManager.getInstance().addIQProvider("chat", "urn:xmpp:archive", new ArchiveIQProvider());
            ProviderManager.getInstance().addExtensionProvider("oasis", "jabber:client", new AlertPacketProvider());
        } catch (XMPPException xmppException) {
            xmppException.printStackTrace();
            // Wraps the checked exception, so a configuration failure surfaces from getInstance as
            // a runtime error.
            throw new IllegalStateException(xmppException);
        }
    }

    /**
     * Only entries that belong to a roster group are collected. A contact in two groups appears
     * twice in contacts, once under each group, and an ungrouped entry appears nowhere.
     */
    private void refreshRoster() {
        Roster roster = connection.getRoster();
        contacts = new ArrayList<Contact>();
        groups = new ArrayList<String>();
        groupedContacts = new HashMap<String, List<Contact>>();
        Log.d("XMPP", "Roster Count " + String.valueOf(roster.getEntries().size()));
        for (RosterGroup group: roster.getGroups()) {
            groups.add(group.getName());
            List<Contact> gc = new ArrayList<Contact>();
            groupedContacts.put(group.getName(), gc);
            for (RosterEntry entry : group.getEntries()) {
                Presence presenceEntry = roster.getPresence(entry.getUser());
                Contact contact = new Contact();
                contact.setJid(entry.getUser());
                contact.setUserName(entry.getName());
                contact.setRosterEntry(entry);
                contact.setPresence(presenceEntry);
                // The presence status text is copied out here so that presenceChanged can later
                // update it in place on the same Contact objects.
                contact.setPresenceStatus(presenceEntry.getStatus());

                contacts.add(contact);
                gc.add(contact);
            }
        }
    }

    /**
     * Uses the standard flexible offline message disco query to ask the server for headers of
     * stored offline messages. The reply is only logged by InnerIQListener.
     */
    private void retrieveMessageHeader() {
        IQ headerIQ = new IQ() {
            public String getChildElementXML() {
                return "<query xmlns='http://jabber.org/protocol/disco#items' node='http://jabber.org/protocol/offline'/>";
            }
        };

        headerIQ.setType(IQ.Type.GET);
        Log.i("Oasis Packet", headerIQ.toXML());
        connection.sendPacket(headerIQ);
    }

    public void setChatListener(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public void setAlertListener(AlertListener alertListener) {
        this.alertListener = alertListener;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public void connectServer() {
        try {
            Member currentMember = OasisSession.getCurrentSession(null).getCurrentMember();
            // The order matters: connect, then login. Listeners are attached only after login
            // succeeds, and the roster is read last, when it has been loaded at login.
            connection.connect();
            connection.login(currentMember.getJid(), currentMember.getPassword(), currentMember.getResource());

            // Each listener is created and registered only once, so calling connectServer again
            // after a disconnect does not register duplicate handlers.
            if (innerIQListener == null) {
                innerIQListener = new InnerIQListener();
                connection.addPacketListener(innerIQListener, new PacketTypeFilter(IQ.class));
            }
            if (innerChatPacketListener == null) {
                innerChatPacketListener = new InnerChatPacketListener();
                // Chat-type messages without the oasis extension go to the chat listener, and any
                // packet with the extension goes to the alert listener, so an alert sent as a chat
                // message is not also shown as chat.
                AndFilter filter = new AndFilter();
                NotFilter notAlertFilter = new NotFilter(new PacketExtensionFilter("oasis", "jabber:client"));
                filter.addFilter(notAlertFilter);
                filter.addFilter(new MessageTypeFilter(Message.Type.chat));
                connection.addPacketListener(innerChatPacketListener, filter);
            }
            if (innerAlertListener == null) {
                innerAlertListener = new InnerAlertListener();
                connection.addPacketListener(innerAlertListener, new PacketExtensionFilter("oasis", "jabber:client"));
            }
            retrieveMessageHeader();
            if (oasisRosterListener == null) {
                oasisRosterListener = new OasisRosterListener();
                connection.getRoster().addRosterListener(oasisRosterListener);
            }
            refreshRoster();
        } catch (XMPPException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public void disconnectServer() {
        // Sends an unavailable presence as part of disconnecting, so contacts see the user go
        // offline.
        connection.disconnect(new Presence(Presence.Type.unavailable));
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public List<String> getGroups() {
        return groups;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public HashMap<String, List<Contact>> getGroupedContacts() {
        return groupedContacts;
    }

    public List<AlertPacket> getAlerts() {
        return alerts;
    }

    public void setAvailable() {
        Presence presence = new Presence(Presence.Type.available);
        connection.sendPacket(presence);
    }

    public void setAway() {
        // Away and do-not-disturb are both "available" presences with a mode; only the mode
        // differs.
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.away);
        connection.sendPacket(presence);
    }

    public void setNotDisturb() {
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.dnd);
        connection.sendPacket(presence);
    }

    /**
     * Sends three packets in order: an unavailable presence, a request to activate the server
     * privacy list named "invisible", and an available presence with status "invisible" to stay
     * logged in while hidden.
     */
    public void setInvisible() {
        Presence presence = new Presence(Presence.Type.unavailable);
        connection.sendPacket(presence);

        IQ invisibleIQ = new IQ() {
            public String getChildElementXML() {
                return "<query xmlns='jabber:iq:privacy'><active name='invisible'/></query>";
            }
        };

        invisibleIQ.setType(IQ.Type.SET);
        connection.sendPacket(invisibleIQ);

        Presence presence1 = new Presence(Presence.Type.available);
        presence1.setStatus("invisible");
        connection.sendPacket(presence1);
    }

    /**
     * The chat is created with no message listener. Its incoming messages reach chatListener
     * through InnerChatPacketListener instead. The ArchiveIQ request is sent right away for that
     * user.
     */
    public void startChat(String userName, ChatListener chatListener) {
        this.chatListener = chatListener;
        currentChat = connection.getChatManager().createChat(userName, null);
        ArchiveIQ archiveIQ = new ArchiveIQ(userName);
        connection.sendPacket(archiveIQ);
    }

    /**
     * Requires startChat to have set currentChat first.
     */
    public void sendComposingMessage() {
        try {
            if (!isSentComposingMessage) {
                Message statMsg = new Message();
                statMsg.addExtension(new ChatStateExtension(ChatState.composing));
                currentChat.sendMessage(statMsg);
                connection.sendPacket(statMsg);
                isSentComposingMessage = true;
                // Allow another composing notification after five seconds
                final Timer timer = new Timer();
                sendComposingTimer = timer;
                sendComposingTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    isSentComposingMessage = false;
                                                    timer.cancel();
                                                }
                                            },
                        5*1000);
            }

        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(String message) {
        try {
            currentChat.sendMessage(message);
            // Sending a real message ends the composing state, so the next keystroke may notify
            // again at once instead of waiting out the five seconds.
            isSentComposingMessage = false;
            if (sendComposingTimer != null) {
                sendComposingTimer.cancel();
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }
    public void setRosterListener(RosterListener rosterListener) {
        this.rosterListener = rosterListener;
    }

    /**
     * Rebuilds the roster snapshot on every add, update or delete before forwarding the event, so
     * the outer listener always reads fresh lists.
     */
    private class OasisRosterListener implements RosterListener {

        @Override
        public void entriesAdded(Collection<String> strings) {
            Log.i("roster listener -- added", strings.toString());
            refreshRoster();
            if (rosterListener != null) {
                rosterListener.entriesAdded(strings);
            }
        }

        @Override
        public void entriesUpdated(Collection<String> strings) {
            Log.i("roster listener -- updated", strings.toString());
            refreshRoster();
            if (rosterListener != null) {
                rosterListener.entriesUpdated(strings);
            }
        }

        @Override
        public void entriesDeleted(Collection<String> strings) {
            Log.i("roster listener -- deleted", strings.toString());
            refreshRoster();
            if (rosterListener != null) {
                rosterListener.entriesDeleted(strings);
            }
        }

        @Override
        public void presenceChanged(Presence presence) {
            Log.i("roster listener -- presenceChanged", presence.toXML());
            // Strips the resource from the sender, for example "alice@host/phone" becomes
            // "alice@host", then matches it case-insensitively. A contact listed under two groups
            // is updated in both places.
            String from = presence.getFrom().split("/")[0];
            for (Contact c: contacts) {
                if (c.getJid().equalsIgnoreCase(from)) {
                    c.setPresenceStatus(presence.getStatus());
                    c.setPresence(presence);
                }
            }
            if (rosterListener != null) {
                rosterListener.presenceChanged(presence);
            }
        }
    }
    private class InnerIQListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Log.i("Oasis Packet", packet.toXML());
        }
    }

    private class InnerChatPacketListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            Log.i("Oasis message", packet.toXML());
            // A packet with a chat-state extension is treated as a typing notice, whatever state
            // it carries. Any other packet is delivered as message text, which may be null.
            ChatStateExtension ext = (ChatStateExtension) packet.getExtension("http://jabber.org/protocol/chatstates");
            if (ext != null) {
                if (chatListener != null) {
                    chatListener.composingMessage();
                }
            } else {
                // Messages are stored in chatMessages only while a chatListener is set, so those
                // arriving with no listener are dropped.
                if (chatListener != null) {
                    Message msg = (Message) packet;
                    String body = msg.getBody();
                    // The user name is the part before "@", for example "alice@host/phone" gives
                    // "alice".
                    chatListener.receiveMessage(msg.getFrom().split("@")[0], body);
                    ChatMessage cm = new ChatMessage();
                    cm.UserName = msg.getFrom().split("@")[0];
                    cm.Message = body;
                    chatMessages.add(cm);
                }
            }
        }
    }

    private class InnerAlertListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Log.i("Oasis alert", packet.toXML());
            // The AlertPacketProvider registered in the constructor produces this object. It is
            // stamped with the local receipt time before it is stored.
            final AlertPacket alert = (AlertPacket)packet.getExtension("jabber:client");
            alert.setReceivedDate(new Date());
            alerts.add(alert);

            // The thumbnail is downloaded off the main thread. The alert is already in alerts
            // before the download finishes, but alertListener is only called afterwards, on the
            // main thread through onPostExecute.
            new AsyncTask<Void, Void, Void>() {


                // Returns null on any I/O failure. The stream and the HTTP connection are closed
                // in every case, on success or failure.
                private Bitmap getBitmapFromURL(String src) {
                    HttpURLConnection connection = null;
                    InputStream input = null;
                    try {
                        Log.e("src", src);
                        URL url = new URL(src);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        input = connection.getInputStream();
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        return myBitmap;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("Exception",e.getMessage());
                        return null;
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                @Override
                protected Void doInBackground(Void ... voids) {
                    // A failed download leaves the thumbnail null, and the alert is still
                    // reported.
                    alert.setThumbnail(getBitmapFromURL(alert.getThumbnailURL()));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (alertListener != null) {
                        alertListener.receiveAlert();
                    }

                }
            }.execute();
        }
    }
}
