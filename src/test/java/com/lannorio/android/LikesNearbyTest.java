/*
 * Exercises the likes, maybes and nearby screens under Robolectric against a local backend and a
 * local XMPP server. Members are created through TestSupport. Likes come from extra XMPP logins
 * opened by like(), and maybes are sent through authenticated HTTP requests in call(). The app
 * then logs in, and each test reaches a screen through the drawer or NavigationHelper. Screens
 * load asynchronously, so helpers such as shown(), emptyText() and action() poll with waitFor
 * until a grid, an empty overlay or a carousel button reaches the expected state. Every connection
 * like() opens is kept in others so it can be closed after the test.
 */
package com.lannorio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannorio.android.fragments.profile.ProfileCarouselFragment;
import com.lannorio.android.fragments.profile.ProfileSingleFragment;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.likes.LikesFragment;
import com.lannorio.android.likes.LikesReceivedFragment;
import com.lannorio.android.likes.LikesSentFragment;
import com.lannorio.android.likes.LikesViewPagerActivity;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.maybes.MaybesActivity;
import com.lannorio.android.maybes.MaybesFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.nearby.NearByActivity;
import com.lannorio.android.nearby.NearbyFragment;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;
import com.lannorio.android.xmpp.extensions.OasisExtension;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Member;

import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LikesNearbyTest {

    /**
     * Connections opened by like() for the other members. They stay logged in during a test so
     * their own rosters can be read to see what the app did, and disconnect() closes each one.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();

    /**
     * JUnit runs this after every test, including failed ones, so no member's login carries into
     * the next test.
     */
    @After
    public void disconnect() {
        for (XMPPTCPConnection c : others) c.disconnect();
    }

    @Test
    public void likesTabsListReceivedSentAndMaybesAndFollowAcceptRejectCancel() throws Exception {
        Member me = TestSupport.newMember("lara", 1, 2, 30);
        Member b1 = TestSupport.newMember("bob", 2, 1, 31), b2 = TestSupport.newMember("ben", 2, 1, 32);
        Member b3 = TestSupport.newMember("bill", 2, 1, 33);
        Member c1 = TestSupport.newMember("carl", 2, 1, 34), c2 = TestSupport.newMember("cid", 2, 1, 35);
        like(me, c1, c2);
        XMPPTCPConnection bob = like(b1, me), ben = like(b2, me);
        call(me, "POST", "/actions/sendmaybe/" + b1.username);
        call(me, "POST", "/actions/sendmaybe/" + c2.username);
        MatchesActivity matches = TestSupport.login(me);
        ListView drawer = (ListView) matches.findViewById(R.id.navigation_menu_list);
        // Drawer row 2 is the row clicked to reach the likes screen. Its right-hand counter must
        // read the two received likes before the test goes on.
        waitFor("the likes badge", () -> "2".equals(((TextView) drawer.getAdapter().getView(2, null, drawer)
                .findViewById(R.id.right_textview)).getText().toString()));

        drawer.performItemClick(null, 2, 0);
        LikesViewPagerActivity likes = open(matches, LikesViewPagerActivity.class);
        LikesFragment tabs = (LikesFragment) likes.getSupportFragmentManager().findFragmentByTag(LikesFragment.FRAGMENT_TAG);
        // The pager adds its three tab fragments asynchronously, and tab() throws an
        // AssertionError if a tab is looked up before it exists.
        waitFor("three tabs", () -> tabs.getChildFragmentManager().getFragments().size() == 3);
        OasisMiniProfileFragment received = tab(tabs, LikesReceivedFragment.class), sent = tab(tabs, LikesSentFragment.class);
        // Received likes are compared in order, with ben's later like ahead of bob's earlier one.
        // Sent likes and maybes are compared as sets, so their order is not checked.
        assertEquals(Arrays.asList(b2.username, b1.username), shown(received, 2));
        assertEquals(names(c1, c2), names(shown(sent, 2)));
        assertEquals(names(b1, c2), names(shown(tab(tabs, MaybesFragment.class), 2)));

        // The test waits until the subscription handler reports the login subscriptions loaded,
        // then bill likes me while the app runs. Bill must then head the received list, making
        // three.
        waitFor("the likes sent before login", () -> OasisSubscriptionHandler.getInstance().isLoginSubPresenceFullyLoaded());
        like(b3, me);
        assertEquals(Arrays.asList(b3.username, b2.username, b1.username), shown(received, 3));

        back(likes, act(likes, received, b1, "ACTION_ACCEPT"),
                () -> Roster.getInstanceFor(bob).getEntry(me.jid()).getType() == RosterPacket.ItemType.to);
        back(likes, act(likes, received, b2, "ACTION_REJECT"), () -> Roster.getInstanceFor(ben).getEntry(me.jid()).getStatus() == null);
        // Cancelling a sent like must remove c1 from the app's own roster.
        back(likes, act(likes, sent, c1, "ACTION_CANCEL_LIKE"), () -> OasisXmppRoster.getInstance().getRoster().getEntry(c1.jid()) == null);
        // Each action's result has taken the member out of its grid, leaving bill in the received
        // tab and cid in the sent tab.
        assertEquals(Collections.singletonList(b3.username), shown(received, 1));
        assertEquals(Collections.singletonList(c2.username), shown(sent, 1));

        ((SwipeRefreshLayout.OnRefreshListener) received).onRefresh();
        ((SwipeRefreshLayout.OnRefreshListener) sent).onRefresh();
        // Refreshing both tabs must give the same single member in each, so a reload does not
        // bring back the members acted on.
        assertEquals(Collections.singletonList(b3.username), shown(received, 1));
        assertEquals(Collections.singletonList(c2.username), shown(sent, 1));
    }

    @Test
    public void myMaybesListTheMembersMaybeSent() throws Exception {
        Member me = TestSupport.newMember("mia", 1, 2, 30);
        Member near = TestSupport.newMember("max", 2, 1, 31);
        // This member is built directly through the backend with its own extra arguments. The
        // nanoTime suffix keeps the username unique across runs.
        Member far = TestSupport.backend().createMember("mel" + System.nanoTime() % 100000000, TestSupport.PASSWORD, 2, 1, 32, 1003, true);
        // This member gets no maybe, so the list must hold exactly the two members sent one.
        TestSupport.newMember("moe", 2, 1, 33);
        // Far gets its maybe before near, yet the list must show near first, so the order shown is
        // not the order of sending.
        call(me, "POST", "/actions/sendmaybe/" + far.username);
        call(me, "POST", "/actions/sendmaybe/" + near.username);
        MatchesActivity matches = TestSupport.login(me);
        // A bare NavItem with only its text resource set is enough for gotoActivity to open the My
        // Maybes screen.
        NavigationHelper.NavItem myMaybes = new NavigationHelper.NavItem();
        myMaybes.itemTextRes = R.string.likes_my_maybes;
        NavigationHelper.getInstance().gotoActivity(myMaybes, matches);
        MaybesActivity maybes = open(matches, MaybesActivity.class);
        assertEquals(Arrays.asList(near.username, far.username),
                shown(maybes.getSupportFragmentManager().findFragmentByTag(MaybesFragment.FRAGMENT_TAG), 2));
    }

    @Test
    public void nearbyListsMembersByDistanceFromTheLocationFix() {
        Member me = TestSupport.newMember("nina", 1, 1, 30);
        Member newcastle = TestSupport.backend().createMember("nell" + System.nanoTime() % 100000000, TestSupport.PASSWORD, 1, 1, 31, 1002, true);
        Member melbourne = TestSupport.backend().createMember("nora" + System.nanoTime() % 100000000, TestSupport.PASSWORD, 1, 1, 32, 1003, true);
        MatchesActivity matches = TestSupport.login(me);
        // Clearing the app's cached location leaves the last known GPS fix set below as the
        // location nearby can use.
        OasisApplication.currLocation = null;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-37.81);
        fix.setLongitude(144.96);
        shadowOf((LocationManager) matches.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        NavigationHelper.openNearBy(matches);
        NearByActivity nearby = open(matches, NearByActivity.class);
        assertEquals(Arrays.asList(melbourne.username, newcastle.username),
                shown(nearby.getSupportFragmentManager().findFragmentByTag(NearbyFragment.FRAGMENT_TAG), 2));
        assertEquals(2, (int) OasisSession.getCurrentSession().getCurrentMember().getNearbyCounter());
    }

    @Test
    public void emptyListsShowTheirEmptyText() {
        // A fresh member with no likes or maybes, whose likes tabs and nearby list should all show
        // their empty text.
        MatchesActivity matches = TestSupport.login(TestSupport.newMember("ed", 2, 2, 30));
        NavigationHelper.openLikes(matches);
        LikesFragment tabs = (LikesFragment) open(matches, LikesViewPagerActivity.class).getSupportFragmentManager()
                .findFragmentByTag(LikesFragment.FRAGMENT_TAG);
        waitFor("three tabs", () -> tabs.getChildFragmentManager().getFragments().size() == 3);
        assertEquals(matches.getString(R.string.likes_who_likes_me_none), emptyText(tab(tabs, LikesReceivedFragment.class)));
        assertEquals(matches.getString(R.string.likes_who_i_like_none), emptyText(tab(tabs, LikesSentFragment.class)));
        assertEquals(matches.getString(R.string.likes_my_maybes_none), emptyText(tab(tabs, MaybesFragment.class)));
        NavigationHelper.openNearBy(matches);
        NearByActivity nearby = open(matches, NearByActivity.class);
        assertEquals(matches.getString(R.string.nearby_empty), emptyText(nearby.getSupportFragmentManager().findFragmentByTag(NearbyFragment.FRAGMENT_TAG)));

        // With both the GPS and network providers switched off, opening nearby again must show a
        // toast asking to enable location.
        shadowOf((LocationManager) matches.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((LocationManager) matches.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NavigationHelper.openNearBy(matches);
        open(matches, NearByActivity.class);
        assertEquals(matches.getString(R.string.nearby_enable_message), ShadowToast.getTextOfLatestToast());
    }

    /** The text the list shows in place of its grid, once it shows it. */
    private static String emptyText(Fragment list) {
        // The test waits both for the overlay to be shown and for the grid to be GONE, so a list
        // that is still loading does not pass early.
        View empty = list.getView().findViewById(R.id.generic_overlay_text_view);
        waitFor("the empty " + list.getClass().getSimpleName(), () -> empty.isShown()
                && list.getView().findViewById(R.id.mini_profile_grid_view).getVisibility() == View.GONE);
        return ((TextView) empty).getText().toString();
    }

    /** from likes each of to as the app sends a like: the backend is asked, then from's subscribe presence carries its token. */
    private XMPPTCPConnection like(Member from, Member... to) throws Exception {
        // Each like comes from its own login as from, lowercased for XMPP, over a TLS-required
        // connection to localhost on port 5222 with resource "test".
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost").setHost("localhost").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(from.username.toLowerCase(), from.xmppPassword).setResource("test").build());
        // Manual mode, set before connecting, keeps Smack from answering subscription requests on
        // its own, so only explicit actions change this member's roster.
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.manual);
        c.connect();
        c.login();
        // The connection is registered before any stanza is sent, so it is closed even if a later
        // request fails the test.
        others.add(c);
        for (Member m : to) {
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(m.jid());
            OasisExtension extension = new OasisExtension();
            // The backend's subscribe endpoint returns a token for the pair, and that token rides
            // in the extension of the subscribe presence.
            extension.setAttribute("token", call(from, "GET", "/actions/subscribe?username=" + m.username).get("token").getAsString());
            subscribe.addExtension(extension);
            c.sendStanza(subscribe);
        }
        return c;
    }

    /**
     * Sends a request with no body to the local backend as m, using m's bearer token, and parses
     * the response body as one JSON object. Any status other than 200 fails the test before the
     * body is read.
     */
    private static JsonObject call(Member m, String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackendServer.DEFAULT_PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + TestSupport.backend().tokenFor(m));
        assertEquals(200, c.getResponseCode());
        return new JsonParser().parse(new InputStreamReader(c.getInputStream())).getAsJsonObject();
    }

    private static OasisMiniProfileFragment tab(LikesFragment tabs, Class<?> type) {
        // Returns the first child fragment of the requested class. Callers wait for all three tabs
        // to exist before calling this.
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return (OasisMiniProfileFragment) f;
        throw new AssertionError("no tab " + type);
    }

    /** The usernames the grid shows once it shows this many. */
    static List<String> shown(Fragment fragment, int count) {
        GridView grid = (GridView) fragment.getView().findViewById(R.id.mini_profile_grid_view);
        // Waits for an exact count, so a grid holding more or fewer items keeps the wait going
        // rather than passing.
        waitFor(count + " in " + fragment.getClass().getSimpleName(), () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return usernames(grid);
    }

    /** Taps the member in the grid, then the action button of its page in the carousel. */
    private static CarouselActivity act(Activity host, Fragment fragment, Member m, String action) {
        GridView grid = (GridView) fragment.getView().findViewById(R.id.mini_profile_grid_view);
        // The position comes from the adapter's own usernames, so the click reaches m whatever
        // order the grid holds.
        grid.performItemClick(null, usernames(grid).indexOf(m.username), 0);
        CarouselActivity carousel = open(host, CarouselActivity.class);
        // The carousel is returned so back() can pass its result to host.
        tap(action(carousel, m, action));
        return carousel;
    }

    /** Once the action is done, leaves the carousel: its result goes back to the screen that opened it. */
    private static void back(Activity host, CarouselActivity carousel, BooleanSupplier done) {
        waitFor("the action", done);
        carousel.finish();
        // Robolectric does not deliver an activity result on its own. receiveResult hands the
        // carousel's result code and intent to host as the result of the carousel's launch.
        shadowOf(host).receiveResult(carousel.getIntent(), shadowOf(carousel).getResultCode(), shadowOf(carousel).getResultIntent());
    }

    /** The action button of the member's page in the carousel, once the page shows it. */
    private static View action(CarouselActivity carousel, Member m, String action) {
        Fragment pages = carousel.getSupportFragmentManager().findFragmentByTag(ProfileCarouselFragment.FRAGMENT_TAG);
        // A one-element array lets the polling lambda keep the view it finds.
        final View[] found = new View[1];
        waitFor(action, () -> {
            List<Fragment> shown = pages.getChildFragmentManager().getFragments();
            // getFragments() may return null before any child page is added, so null is read as an
            // empty list.
            for (Fragment f : shown == null ? Collections.<Fragment>emptyList() : shown) {
                // The carousel can hold several pages, so the page is picked by member id,
                // compared as a string.
                if (f instanceof ProfileSingleFragment && ((ProfileSingleFragment) f).getMemberId().equals(String.valueOf(m.id))) {
                    found[0] = f.getView().findViewById(R.id.view_profile_action_buttons).findViewWithTag(action);
                }
            }
            // The wait ends only when the button has been found by its tag and is also visible on
            // screen.
            return found[0] != null && found[0].isShown();
        });
        return found[0];
    }

    /** A finger's tap on the view, as the action buttons read it. */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The touch point is the view's centre in window coordinates. For example, a 100 by 40
        // view at (10, 20) is touched at (60, 40).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // A DOWN and then an UP at the same point, both with zero times, are dispatched rather
        // than calling performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A set is used so the comparison ignores order, and duplicate usernames collapse into one.
     */
    static Set<String> names(Member... members) {
        Set<String> names = new HashSet<>();
        for (Member m : members) names.add(m.username);
        return names;
    }

    static Set<String> names(List<String> usernames) {
        return new HashSet<>(usernames);
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = TestSupport.nextStarted(from, type);
        // The intent is the one from started for type. setup() runs the lifecycle up to a resumed,
        // visible activity, so its views exist when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static List<String> usernames(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every adapter item is cast to FullProfile, and the list keeps the adapter's order.
            names.add(((FullProfile) grid.getAdapter().getItem(i)).getUsername());
        }
        return names;
    }
}
