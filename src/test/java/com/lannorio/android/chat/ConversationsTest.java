/*
 * Robolectric tests for ConversationActivity's two tabs: recent conversations and contacts grouped
 * in the roster. conversations() creates Ann with contacts Bob and Carl. Ann writes to Bob, then
 * to Carl, from her raw client, then logs into the app and waits until Carl's roster entry has a
 * member id before opening the screen. The helpers read list contents by rendering each row
 * through its adapter. drop builds a DragEvent through reflection so a drag onto a group header
 * can be replayed.
 */
package com.lannorio.android.chat;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.TestSupport;
import com.lannorio.android.fragments.ContactFragment;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.xmpp.OasisXmppRoster;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import backend.Member;

import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    private final Peers peers = new Peers();
    private Member ann, bob, carl;
    private XMPPTCPConnection a, b, c;

    @After
    public void close() {
        peers.close();
    }

    /** Ann is contact of Bob and Carl; she wrote to Bob, then to Carl, before logging in to the app. */
    private ConversationActivity conversations() throws Exception {
        ann = TestSupport.newMember("ann", 1, 2, 30);
        bob = TestSupport.newMember("bob", 2, 1, 31);
        carl = TestSupport.newMember("carl", 2, 1, 32);
        a = peers.connect(ann, "test");
        b = peers.connect(bob, "test");
        c = peers.connect(carl, "test");
        peers.befriend(a, ann, b, bob);
        peers.befriend(a, ann, c, carl);
        Peers.send(a, bob, "to bob");
        peers.awaitBody(b, "to bob");
        Peers.send(a, carl, "to carl");
        peers.awaitBody(c, "to carl");
        a.disconnect();
        MatchesActivity matches = Peers.login(ann, bob);
        // Contacts whose member id is still null are not yet resolved, so the screen opens only
        // after Carl's is set.
        waitFor("carl", () -> OasisXmppRoster.getInstance().getContactsMap().get(carl.username.toLowerCase()).getMemberId() != null);
        NavigationHelper.openConversation(matches);
        return Peers.open(matches, ConversationActivity.class);
    }

    @Test
    public void recentConversationsNewestFirstWithUnreadMarks() throws Exception {
        ConversationActivity activity = conversations();
        ListView list = (ListView) activity.findViewById(R.id.lst_conversations);
        waitFor("two conversations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Newest first: Carl was written to last, so his row is on top ("carl bob").
        assertEquals(carl.username + " " + bob.username, names(list));
        // Row 1 is Bob; Ann's own outgoing message leaves no unread mark.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_new_chat_indicator).getVisibility());

        // An incoming message moves Bob's conversation to the top, shows its text and sets the
        // new-chat indicator.
        Peers.send(b, ann, "news from bob");
        waitFor("bob on top", () -> names(list).startsWith(bob.username)
                && ((TextView) row(list, 0).findViewById(R.id.tv_content)).getText().toString().equals("news from bob"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_new_chat_indicator).getVisibility());
        // Clicking a row starts ChatActivity with that contact's username as an extra.
        list.performItemClick(row(list, 0), 0, 0);
        Intent chat = TestSupport.nextStarted(activity, ChatActivity.class);
        assertEquals(bob.username, chat.getStringExtra(ChatActivity.EXTRA_USERNAME));
    }

    @Test
    public void contactsByGroupMovedAddedRemovedAndSearched() throws Exception {
        ConversationActivity activity = conversations();
        ((ViewPager) activity.findViewById(R.id.likes_view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView contacts = (ExpandableListView) activity.findViewById(R.id.contact_listview);
        // Group 1, "Others", holds both contacts at first.
        waitFor("contacts", () -> contacts.getExpandableListAdapter() != null && names(contacts, 1).size() == 2);
        assertEquals("Others", group(contacts, 1));

        // A blank group name leaves the group count at 2.
        addGroup(activity, "  ");   // a blank name adds nothing
        assertEquals(2, contacts.getExpandableListAdapter().getGroupCount());
        // "Friends" lands at index 1, which pushes "Others" to index 2; the drag and swipe below
        // use index 2.
        addGroup(activity, "Friends");
        assertEquals("Friends", group(contacts, 1));

        // drag Bob from Others onto the Friends header
        ContactFragment fragment = (ContactFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactFragment).findFirst().get();
        View friends = contacts.getExpandableListAdapter().getGroupView(1, true, null, contacts);
        // The clip label "2" is the group the contact is dragged from, and the clip text is Bob's
        // jid.
        fragment.onDrag(friends, drop("2", bob.jid()));
        waitFor("bob among friends", () -> names(contacts, 1).contains(bob.username));
        // The move must also rewrite Bob's roster group, not only the list.
        assertEquals("Friends", OasisXmppRoster.getInstance().getRoster().getEntry(bob.jid()).getGroups().get(0).getName());

        // swipe Carl's row to the left, remove, confirm
        int at = names(contacts, 2).indexOf(carl.username);
        View row = contacts.getExpandableListAdapter().getChildView(2, at, false, null, contacts);
        // Touch down at x=300 and up at x=100 is a 200px swipe to the left, which exposes the
        // row's delete button.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 10, 0));
        row.findViewById(R.id.delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fb_btn_skip).performClick();
        // Removing Carl changes Carl's roster entry for Ann to type "to" and drops Carl from
        // "Others".
        waitFor("carl no longer sees ann", () -> Roster.getInstanceFor(c).getEntry(ann.jid()).getType() == RosterPacket.ItemType.to);
        waitFor("carl gone", () -> !names(contacts, 2).contains(carl.username));

        shadowOf(activity).clickMenuItem(R.id.menu_search_contacts);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is invalidated and the looper idled after the search click, so the toolbar
        // offers the action_search item.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        // The query is the username's first five characters, so the username must be at least five
        // long or substring throws.
        search.setQuery(bob.username.substring(0, 5), false);
        ExpandableListView results = (ExpandableListView) activity.findViewById(R.id.lv_contacts);
        waitFor("search result", () -> results.getExpandableListAdapter() != null && results.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(bob.username, names(results, 0).get(0));
    }

    /**
     * Opens the add-group dialog, types the name and saves. The latest dialog is looked up again
     * for the save button.
     */
    private static void addGroup(ConversationActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.menu_add_group);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
    }

    /** A drop of the dragged contact (label: its group, text: its jid), as the drag leaves it. */
    private static DragEvent drop(String fromGroup, String jid) throws Exception {
        ClipData data = new ClipData(fromGroup, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(jid));
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            if (!m.getName().equals("obtain") || m.getParameterCount() < 8) continue;
            Object[] args = new Object[m.getParameterCount()];
            boolean action = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                args[i] = t == int.class ? (action ? DragEvent.ACTION_DROP : 0) : t == float.class ? 0f : t == boolean.class ? true
                        : t == ClipDescription.class ? data.getDescription() : t == ClipData.class ? data : null;
                // Clearing the flag after the first int makes only that first int the action.
                if (t == int.class) action = false;
            }
            m.setAccessible(true);
            return (DragEvent) m.invoke(null, args);
        }
        throw new AssertionError("no DragEvent.obtain");
    }

    /**
     * Passing a null convertView renders a fresh row each call, so it reflects the adapter's
     * current data.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Joins the rows' names with single spaces, e.g. rows "x" and "y" give "x y"; no rows give "".
     */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : " ").append(((TextView) row(list, i).findViewById(R.id.tv_name)).getText());
        }
        return sb.toString();
    }

    private static String group(ExpandableListView list, int g) {
        View header = list.getExpandableListAdapter().getGroupView(g, true, null, list);
        return ((TextView) header.findViewById(R.id.header_textview)).getText().toString();
    }

    /**
     * Collects the usernames of group g. When g is past the last group, the guard returns an empty
     * list. Only children whose noads view is visible are counted.
     */
    private static List<String> names(ExpandableListView list, int g) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; g < adapter.getGroupCount() && i < adapter.getChildrenCount(g); i++) {
            View v = adapter.getChildView(g, i, false, null, list);
            if (v.findViewById(R.id.noads).getVisibility() == View.VISIBLE) {
                names.add(((TextView) v.findViewById(R.id.username_textview)).getText().toString());
            }
        }
        return names;
    }
}
