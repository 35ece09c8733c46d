/*
 * Robolectric tests that drive the chat screen while Bob's raw XMPP connection sends stanzas and
 * inspects what arrives. Each test calls annAndBob to create two contacts, disconnects Ann's raw
 * client and logs her into the app through Peers.login. The UI is then worked by clicks, and
 * waitFor polls for results that arrive asynchronously. Peers keeps the connections and the
 * received messages and is closed after every test. Server-side effects are checked through
 * TestSupport.backend.
 */
package com.lannorio.android.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lannorio.android.R;
import com.lannorio.android.TestSupport;
import com.lannorio.android.activities.ChatGalleryActivity;
import com.lannorio.android.fragments.chat.ChatFragment;
import com.lannorio.android.fragments.chat.ChatPhotoSendFragment;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.utilities.ConversationManager;
import com.lannorio.android.utilities.DBHelper.ChatItemDaoHelper;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.NotificationUtils;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.extensions.OasisImageExtension;
import com.lannorio.android.xmppcomponents.ChatItem;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import backend.Member;

import static com.lannorio.android.TestSupport.backend;
import static com.lannorio.android.TestSupport.waitFor;
import static com.lannorio.android.chat.Peers.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Peers peers = new Peers();
    private Member ann, bob;
    /**
     * Raw connections for Ann and Bob. Tests disconnect a before the app logs in as Ann, so b is
     * the only raw peer still driven.
     */
    private XMPPTCPConnection a, b;

    @After
    public void close() {
        peers.close();
    }

    /** Ann (the app's member, here still a plain client) and Bob are contacts. */
    private void annAndBob() throws Exception {
        ann = TestSupport.newMember("ann", 1, 2, 30);
        bob = TestSupport.newMember("bob", 2, 1, 31);
        // Both connections must exist before befriend, which takes them along with the members.
        a = peers.connect(ann, "test");
        b = peers.connect(bob, "test");
        peers.befriend(a, ann, b, bob);
    }

    @Test
    public void membersChatBothWays() throws Exception {
        annAndBob();
        a.disconnect();
        // openChat works on the MatchesActivity returned by login and hands back the ChatFragment
        // that is already showing Bob.
        ChatFragment chat = Peers.openChat(Peers.login(ann, bob), bob);
        EditText field = (EditText) chat.getView().findViewById(R.id.message_field);
        View send = chat.getView().findViewById(R.id.send_button);
        ListView list = (ListView) chat.getView().findViewById(R.id.chat_listview);
        // Focus is given, then the main looper is idled, so focus handling has run before any text
        // is typed.
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // A whitespace-only send. The count at the end of this test filters out blank bodies, so
        // it counts "hello bob" only.
        field.setText("   ");
        send.performClick();
        field.setText("hello bob");
        // Typing alone must reach Bob as a "composing" extension in the chatstatus namespace,
        // before send is pressed.
        waitFor("composing notice", () -> peers.received(b).stream()
                .anyMatch(m -> m.getExtension("composing", "http://jabber.org/protocol/chatstatus") != null));
        send.performClick();
        // awaitBody yields the delivered message. DeliveryReceiptRequest.from is non-null only if
        // that message asks for a receipt.
        assertNotNull(DeliveryReceiptRequest.from(peers.awaitBody(b, "hello bob")));
        // Bob's client acknowledges the message: Ann's line gets its tick
        waitFor("receipt", () -> line(list, "hello bob").findViewById(R.id.iv_chat_received).getVisibility() == View.VISIBLE);

        // Bob hand-builds the same composing notice; the app should show it as a line whose text
        // is ".".
        Message typing = new Message(ann.jid(), Message.Type.chat);
        typing.addExtension(new DefaultExtensionElement("composing", "http://jabber.org/protocol/chatstatus"));
        b.sendStanza(typing);
        waitFor("typing dots", () -> line(list, ".") != null);
        Peers.send(b, ann, "hi ann");
        // Bob's real message must replace the typing dots, so the "." line has to be gone once "hi
        // ann" shows.
        waitFor("bob's line", () -> line(list, "hi ann") != null && line(list, ".") == null);
        // Exactly one non-blank body reached Bob, so the composing notices carried no body and
        // "hello bob" was not sent twice.
        assertEquals(1, peers.received(b).stream().filter(m -> m.getBody() != null && !m.getBody().trim().isEmpty()).count());
    }

    @Test
    public void historyComesFromTheArchiveAndCanBeCleared() throws Exception {
        annAndBob();
        // History is exchanged by the raw clients before the app logs in, so the chat can only get
        // it from the server archive.
        Peers.send(a, bob, "earlier");
        peers.awaitBody(b, "earlier");
        Peers.send(b, ann, "answer");
        peers.awaitBody(a, "answer");
        a.disconnect();
        ChatFragment chat = Peers.openChat(Peers.login(ann, bob), bob);
        ListView list = (ListView) chat.getView().findViewById(R.id.chat_listview);
        waitFor("history", () -> line(list, "earlier") != null && line(list, "answer") != null);
        // Only lines sent by Ann carry the received tick view, so its presence marks "earlier" as
        // hers.
        assertNotNull(line(list, "earlier").findViewById(R.id.iv_chat_received));   // Ann's own line

        // A stored line for another member, used to check that clearing touches only Bob's
        // conversation.
        ChatItem elsewhere = new ChatItem();
        elsewhere.setMemberId("another member");
        elsewhere.message = "kept";
        elsewhere.localDateTime = new Date();
        ChatItemDaoHelper.getInstance().add(elsewhere);
        // Clear-chat menu, then confirm; the looper is idled so the clearing runs before the
        // adapter count is read.
        shadowOf(chat.getActivity()).clickMenuItem(R.id.icon_clearchat);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        // another conversation's stored lines stay
        assertEquals(1, ChatItemDaoHelper.getInstance().getChats("another member").size());
        // opened again, the chat finds nothing stored and nothing left on the server
        ListView again = (ListView) Peers.openChat(chat.getActivity(), bob).getView().findViewById(R.id.chat_listview);
        // A non-null adapter means the reopened chat got its archive answer. Only then can a count
        // of 0 show that nothing came back.
        waitFor("archive answer", () -> again.getAdapter() != null);
        assertEquals(0, again.getAdapter().getCount());
    }

    @Test
    public void theChatKeepsItsLinesOnRotationAndOpensForANameOutsideTheRoster() throws Exception {
        annAndBob();
        Peers.send(b, ann, "before turning");
        peers.awaitBody(a, "before turning");
        a.disconnect();
        MatchesActivity matches = Peers.login(ann, bob);
        // NavigationHelper starts ChatActivity from matches. nextStarted fetches that intent, and
        // the controller builds the activity from it.
        NavigationHelper.openChat(matches, bob.username);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                TestSupport.nextStarted(matches, ChatActivity.class)).setup();
        // Fragment tags are built from the lowercased username, so lookups must use the same
        // casing.
        String tag = ChatFragment.getFragmentTag(bob.username.toLowerCase());
        waitFor("history", () -> chatLine(controller.get(), tag, "before turning") != null);
        // recreate() rebuilds the activity as on rotation; controller.get() then returns the new
        // instance, whose fragment must show the line again.
        controller.recreate();
        waitFor("history after rotation", () -> chatLine(controller.get(), tag, "before turning") != null);

        // "nobody" is not in Ann's roster.
        NavigationHelper.openChat(matches, "nobody");
        ChatActivity nobody = Robolectric.buildActivity(ChatActivity.class,
                TestSupport.nextStarted(matches, ChatActivity.class)).setup().get();
        // Advances the main looper six seconds so delayed work runs; the fragment for the unknown
        // name must still get a view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(nobody.getSupportFragmentManager().findFragmentByTag(ChatFragment.getFragmentTag("nobody")).getView());
    }

    /**
     * Returns null while the fragment is not yet added or has no view, so waitFor keeps polling
     * instead of failing on a null.
     */
    private static View chatLine(ChatActivity activity, String tag, String text) {
        Fragment chat = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return chat == null || chat.getView() == null ? null : line((ListView) chat.getView().findViewById(R.id.chat_listview), text);
    }

    @Test
    public void offlineMessagesAreFetchedAndRemoved() throws Exception {
        annAndBob();
        a.disconnect();
        // Bob writes while Ann has no connection, so the server holds the message as offline.
        Peers.send(b, ann, "while you were out");
        MatchesActivity matches = Peers.login(ann, bob);
        // The offline header map is keyed by the lowercased username.
        waitFor("offline header", () -> OasisXmppChat.getInstance().getOfflineMessageHeaderMap().containsKey(bob.username.toLowerCase()));
        ListView list = (ListView) Peers.openChat(matches, bob).getView().findViewById(R.id.chat_listview);
        waitFor("offline message", () -> line(list, "while you were out") != null);
        // Opening the chat fetches the offline message and empties the header map.
        assertTrue(OasisXmppChat.getInstance().getOfflineMessageHeaderMap().isEmpty());
        // the server let it go: the next login finds no offline message
        Peers.login(ann, bob);
        // Bob seeing Ann available marks the second login as done before the map is checked again.
        waitFor("presence", () -> Roster.getInstanceFor(b).getPresence(ann.jid()).isAvailable());
        assertTrue(OasisXmppChat.getInstance().getOfflineMessageHeaderMap().isEmpty());
    }

    @Test
    public void photosAreUploadedSentUnblurredAndViewed() throws Exception {
        annAndBob();
        a.disconnect();
        ChatFragment chat = Peers.openChat(Peers.login(ann, bob), bob);
        // A real 40×60 JPEG is written to a temp file so the send page gets a decodable image.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.gotoSendPhotoPage(photo.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        // The photo send page replaces the chat in R.id.layout_fragment.
        Fragment sendPage = chat.getActivity().getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        assertTrue(sendPage instanceof ChatPhotoSendFragment);
        sendPage.getView().findViewById(R.id.btnSend).performClick();
        // The sent photo travels as an "image" extension in the lannorio namespace. Its URL must
        // be a server path starting with "/chat/".
        waitFor("image at bob", () -> peers.received(b).stream().anyMatch(m -> m.getExtension("image", "http://lannorio.com/image") != null));
        Message sent = peers.received(b).stream().filter(m -> m.getExtension("image", "http://lannorio.com/image") != null).findFirst().get();
        String url = ((OasisImageExtension) sent.getExtension("image", "http://lannorio.com/image")).getImageUrl();
        assertTrue(url, url.startsWith("/chat/"));

        // Bob sends one back: it shows blurred until Ann unblurs
        Message image = new Message(ann.jid(), Message.Type.chat);
        // Bob reuses the uploaded path with a query added, so his photo is a second, distinct
        // item.
        image.addExtension(new OasisImageExtension(url + "?from=bob"));
        b.sendStanza(image);
        ListView list = (ListView) chat.getView().findViewById(R.id.chat_listview);
        waitFor("two photos", () -> list.getAdapter().getCount() == 2);
        // Position 1 is Bob's photo; incoming photos start with the blur overlay visible.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.iv_blur_overlay).getVisibility());
        shadowOf(chat.getActivity()).clickMenuItem(R.id.icon_unblur);
        waitFor("unblurred", () -> list.getAdapter().getView(1, null, list).findViewById(R.id.iv_blur_overlay).getVisibility() == View.GONE);
        // Unblurring is stored on the backend as a flag on Ann's link to Bob, not only in the
        // view.
        assertTrue(backend().member(ann.username).link(backend().member(bob.username)).unblur);

        // Tapping Bob's photo opens the gallery at its position (1) with both photos as the item
        // list.
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_chat_image).performClick();
        Intent gallery = TestSupport.nextStarted(chat.getActivity(), ChatGalleryActivity.class);
        assertEquals(1, gallery.getIntExtra(ChatGalleryActivity.EXTRA_SELECTED_ITEM, -1));
        assertEquals(2, ((List<?>) gallery.getSerializableExtra(ChatGalleryActivity.EXTRA_CHAT_ITEMS)).size());
    }

    @Test
    public void reportAndBlockFromTheChat() throws Exception {
        annAndBob();
        a.disconnect();
        ChatFragment chat = Peers.openChat(Peers.login(ann, bob), bob);
        shadowOf(chat.getActivity()).clickMenuItem(R.id.icon_report);
        shadowOf(Looper.getMainLooper()).idle();
        View report = chat.getActivity().getSupportFragmentManager().findFragmentById(R.id.layout_fragment).getView();
        // With no reason picked, confirm opens the reason dialog instead of reporting. Item 0 is
        // then picked and confirm pressed again.
        report.findViewById(R.id.confirm).performClick();   // no reason yet: the reasons open instead
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fillme);
        reasons.performItemClick(null, 0, 0);
        report.findViewById(R.id.confirm).performClick();
        // The newest backend report must name Bob's member id.
        waitFor("report", () -> !backend().reports.isEmpty()
                && backend().reports.get(backend().reports.size() - 1).get("reportedMemberId").getAsInt() == bob.id);

        shadowOf(chat.getActivity()).clickMenuItem(R.id.icon_block);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Blocking is confirmed in a dialog. The backend must record the block, and Bob's roster
        // entry for Ann must change to type "to".
        waitFor("blocked", () -> backend().member(ann.username).blocks(backend().member(bob.username)));
        waitFor("bob no longer sees ann's presence", () -> Roster.getInstanceFor(b).getEntry(ann.jid()).getType()
                == RosterPacket.ItemType.to);
    }

    @Test
    public void aMessageWhileItsChatIsClosedIsNotifiedAtMostThreeTimesAnHour() throws Exception {
        // Clears NotificationUtils' static singleton and counter through reflection, so no earlier
        // test in the same JVM leaves a count behind.
        ReflectionHelpers.setStaticField(NotificationUtils.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(NotificationUtils.class, "NOTIFICATION_COUNT", 0);
        annAndBob();
        a.disconnect();
        Peers.login(ann, bob);
        // The messages must reach the app's own connection, so the test waits until Bob sees Ann
        // online.
        waitFor("ann online", () -> Roster.getInstanceFor(b).getPresence(ann.jid()).isAvailable());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Peers.send(b, ann, "ping 1");
        waitFor("notification", () -> shadowOf(nm).size() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Content text is the sender's username, " :", then the body; the notification opens
        // ConversationActivity.
        assertEquals(bob.username + " :ping 1", String.valueOf(shadowOf(n).getContentText()));
        assertEquals(ConversationActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Four more pings make five messages in all. All five must reach ConversationManager, yet
        // only three notifications may exist.
        for (int i = 2; i <= 5; i++) Peers.send(b, ann, "ping " + i);
        waitFor("all arrived", () -> ConversationManager.getInstance().getConversations().stream()
                .anyMatch(c -> "ping 5".equals(c.getContent())));
        waitFor("three notifications", () -> shadowOf(nm).size() == 3);
        // A real-time pause plus an idle lets any late notification post before the count is
        // checked again.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadowOf(nm).size());
    }
}
