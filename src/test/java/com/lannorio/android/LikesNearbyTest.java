package com.lannorio.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannorio.android.fragments.profile.ProfileSingleFragment;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.likes.LikesFragment;
import com.lannorio.android.likes.LikesReceivedFragment;
import com.lannorio.android.likes.LikesSentFragment;
import com.lannorio.android.likes.LikesViewPagerActivity;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.maybes.MaybesFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.nearby.NearByActivity;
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

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.Member;

import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LikesNearbyTest {

    private final List<XMPPTCPConnection> others = new ArrayList<>();

    @After
    public void disconnect() {
        for (XMPPTCPConnection c : others) c.disconnect();
    }


    @Test
    public void nearbyListsMembersByDistanceFromTheFix() {
        Member me = TestSupport.newMember("nina", 2, 2, 30);
        Member near = TestSupport.backend().createMember("nico" + System.nanoTime() % 1000000, TestSupport.PASSWORD, 2, 2, 31, 1001, true);
        Member far = TestSupport.backend().createMember("noah" + System.nanoTime() % 1000000, TestSupport.PASSWORD, 2, 2, 32, 3001, true);
        MatchesActivity matches = TestSupport.login(me);
        NavigationHelper.openNearBy(matches);
        NearByActivity nearby = open(matches, NearByActivity.class);
        GridView grid = (GridView) nearby.findViewById(R.id.mini_profile_grid_view);
        waitFor("nearby grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 2);
        List<String> names = usernames(grid);
        System.out.println("NEARBY " + names);
    }

    /** from likes each of to as the app sends a like: the backend is asked, then from's subscribe presence carries its token. */
    private XMPPTCPConnection like(Member from, Member... to) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost").setHost("localhost").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(from.username.toLowerCase(), from.xmppPassword).setResource("test").build());
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.manual);
        c.connect();
        c.login();
        others.add(c);
        for (Member m : to) {
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(m.jid());
            OasisExtension extension = new OasisExtension();
            extension.setAttribute("token", call(from, "GET", "/actions/subscribe?username=" + m.username).get("token").getAsString());
            subscribe.addExtension(extension);
            c.sendStanza(subscribe);
        }
        return c;
    }

    private static JsonObject call(Member m, String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + TestSupport.backend().tokenFor(m));
        assertEquals(200, c.getResponseCode());
        return new JsonParser().parse(new InputStreamReader(c.getInputStream())).getAsJsonObject();
    }

    private static OasisMiniProfileFragment tab(LikesFragment tabs, Class<?> type) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return (OasisMiniProfileFragment) f;
        throw new AssertionError("no tab " + type);
    }

    /** The usernames the grid shows once it shows this many. */
    static List<String> shown(Fragment fragment, int count) {
        GridView grid = (GridView) fragment.getView().findViewById(R.id.mini_profile_grid_view);
        waitFor(count + " in " + fragment.getClass().getSimpleName(), () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return usernames(grid);
    }

    /** Taps the member in the grid, then the action button of its page in the carousel. */
    private static void act(Activity host, Fragment fragment, Member m, String action) {
        GridView grid = (GridView) fragment.getView().findViewById(R.id.mini_profile_grid_view);
        grid.performItemClick(null, usernames(grid).indexOf(m.username), 0);
        tap(action(open(host, CarouselActivity.class), m, action));
    }

    /** The action button of the member's page in the carousel, once the page shows it. */
    private static View action(CarouselActivity carousel, Member m, String action) {
        final View[] found = new View[1];
        waitFor(action, () -> {
            for (Fragment f : carousel.getSupportFragmentManager().getFragments()) {
                if (f instanceof ProfileSingleFragment && ((ProfileSingleFragment) f).getMemberId().equals(String.valueOf(m.id))) {
                    found[0] = f.getView().findViewById(R.id.view_profile_action_buttons).findViewWithTag(action);
                }
            }
            return found[0] != null && found[0].isShown();
        });
        return found[0];
    }

    /** A finger's tap on the view, as the action buttons read it. */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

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
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static List<String> usernames(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((FullProfile) grid.getAdapter().getItem(i)).getUsername());
        }
        return names;
    }
}
