/*
 * Exercises the app's background work under Robolectric: the XMPP service, the profile prefetch
 * and edit services, the network-lost dialog, the payment broadcast and the device-data service.
 * Robolectric only records a service start, so each test builds the service itself with
 * Robolectric.buildService and calls startCommand. It then uses waitFor until the asynchronous
 * result shows up in a singleton (OasisXmppManager, FullProfileCache, MwShared, OasisSession) or
 * in the members and posts that backend() holds. Most tests first create and log in a member
 * through TestSupport.
 */
package com.lannorio.android;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.services.EditProfileIntentService;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.systemservices.OasisServiceUtils;
import com.lannorio.android.systemservices.OasisXmppService;
import com.lannorio.android.systemservices.PaymentStatusReceiver;
import com.lannorio.android.systemservices.PrefetchFullProfilesIntentService;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.NetworkLostDialogHelper;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.mw.ads.MobilewallaService;
import com.mw.io.MwShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;

import backend.Member;

import static com.lannorio.android.TestSupport.backend;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Taken from the current Robolectric environment; JUnit makes a new instance of this class for
     * each test, so the field is read again per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void xmppServiceDisconnectsAndConnectsAgain() {
        Member me = TestSupport.newMember("xena", 1, 2, 30);
        TestSupport.login(me);
        OasisXmppManager xmpp = OasisXmppManager.getInstance();
        // Sends the disconnect action the way the app does, but under Robolectric this only
        // records the start; the service runs when the controller below calls startCommand.
        OasisServiceUtils.startXmppServiceWithIntent(app, OasisXmppService.ACTION_DISCONNECT);
        ServiceController<OasisXmppService> service = Robolectric.buildService(OasisXmppService.class,
                PushTest.startedService(OasisXmppService.class)).create().startCommand(0, 1);
        waitFor("disconnected", () -> xmpp.getConnectionStatus() == OasisXmppManager.STATE_DISCONNECTED);
        assertFalse(xmpp.isXmppConnected());

        OasisServiceUtils.startXmppServiceWithIntent(app, OasisXmppService.ACTION_CONNECT);
        service.withIntent(PushTest.startedService(OasisXmppService.class)).startCommand(0, 2);
        // After reconnecting, the connection's user is the lower-cased username followed by "@",
        // e.g. one starting with "xena@".
        waitFor("connected", xmpp::isConnected);
        assertTrue(xmpp.getXMPPConnection().getUser().startsWith(me.username.toLowerCase() + "@"));
    }

    @Test
    public void prefetchCachesTheProfilesNotCachedYet() {
        Member me = TestSupport.newMember("pria", 1, 2, 30);
        // women seeking women: not among her matches, so not cached at login
        Member a = TestSupport.newMember("ada", 1, 1, 31), b = TestSupport.newMember("bea", 1, 1, 32);
        TestSupport.login(me);
        String[] ids = {String.valueOf(a.id), String.valueOf(b.id)};
        // Precondition: the profile must be absent before the prefetch, or the wait below would
        // pass without the service doing anything.
        assertFalse(FullProfileCache.getInstance().contains(ids[0]));
        Intent prefetch = new Intent(app, PrefetchFullProfilesIntentService.class)
                .putStringArrayListExtra(PrefetchFullProfilesIntentService.EXTRA_IDS, new ArrayList<>(Arrays.asList(ids)));
        Robolectric.buildService(PrefetchFullProfilesIntentService.class, prefetch).create().startCommand(0, 1);
        // Both ids must be cached; checking only the first could pass while the second is still
        // being fetched.
        waitFor("profiles cached", () -> FullProfileCache.getInstance().contains(ids[0]) && FullProfileCache.getInstance().contains(ids[1]));
        assertEquals(b.username, FullProfileCache.getInstance().get(ids[1]).getUsername());
    }

    @Test
    public void editProfileServiceSavesOneFieldAndLeavesRejectedOnesUnsaved() {
        Member me = TestSupport.newMember("erin", 1, 2, 30);
        TestSupport.login(me);
        // The age minimum 12 and the about-me text go through separate service runs, one key and
        // value each.
        edit("ageMin", "12");
        edit("aboutMeText", "Walks by the sea");
        waitFor("about me saved", () -> "Walks by the sea".equals(backend().member(me.username).aboutMeText));
        // ageMin still reads 18, so the value 12 sent above was refused and not stored.
        assertEquals(18, backend().member(me.username).ageMin);
    }

    @Test
    public void networkLostShowsTheDialogAndNetworkBackLogsInAgain() {
        Member me = TestSupport.newMember("nora", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        // the XMPP connection dropped with the network: the app logs out automatically
        NavigationHelper.logout(matches, false, true);
        // Logout starts the launcher; building it from that started intent runs the rest of the
        // test on the screen the app itself opened.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.nextStarted(matches, HomeActivity.class)).setup().get();
        // Waits for the XMPP link to be down, so the later connected state must come from a new
        // login.
        waitFor("disconnected", () -> !OasisXmppManager.getInstance().isXmppConnected());

        network(false);
        assertTrue(NetworkLostDialogHelper.isShown());
        // Network back: the dialog goes away, the launcher goes on to MatchesActivity, and the
        // session and XMPP belong to this member again.
        network(true);
        assertFalse(NetworkLostDialogHelper.isShown());
        TestSupport.nextStarted(home, MatchesActivity.class);
        assertEquals(String.valueOf(me.id), OasisSession.getCurrentSession().getMemberId());
        assertTrue(OasisXmppManager.getInstance().isConnected());
    }

    @Test
    public void paymentStatusBroadcastReachesItsReceiver() {
        Intent status = new Intent("mp.info.PAYMENT_STATUS_CHANGED").putExtra("billing_status", 2);
        // Checks registration first, so the test fails here if no PaymentStatusReceiver listens
        // for this action.
        assertTrue(shadowOf(app).getReceiversForIntent(status).stream().anyMatch(r -> r instanceof PaymentStatusReceiver));
        app.sendBroadcast(status, "com.lannorio.PAYMENT_BROADCAST_PERMISSION");
        // Idling the main looper delivers the broadcast to the receiver; the test passes as long
        // as that run throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void matchesStartsTheDataServiceWhichPostsDeviceAndUserData() {
        Member me = TestSupport.newMember("max", 2, 1, 30);
        me.specifics.put("ethnicityTypeId", 3);
        TestSupport.login(me);
        // Waits until login has stored his gender in MwShared as "M" before the service is
        // started.
        waitFor("his profile shared", () -> "M".equals(MwShared.getInstance().getUserGender()));
        // The post count before the start makes get(before) the first post made after it; e.g.
        // with 2 earlier posts the new one is at index 2.
        int before = backend().mwPosts().size();
        Robolectric.buildService(MobilewallaService.class, PushTest.startedService(MobilewallaService.class)).create().startCommand(0, 1);
        waitFor("data posted", () -> backend().mwPosts().size() > before);
        // The post body is a JSON array whose first element is the device object, holding "os" and
        // a nested "user" object.
        JsonObject device = new JsonParser().parse(backend().mwPosts().get(before)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Android", device.get("os").getAsString());
        JsonObject user = device.getAsJsonObject("user");
        assertEquals("AU", user.get("country").getAsString());
        assertEquals("oasis", user.getAsJsonObject("ext").get("name").getAsString());
        // The ethnicityTypeId 3 set above is expected in the post as the string "400003" under
        // ext.data.Ethnicity.
        assertEquals("400003", user.getAsJsonObject("ext").getAsJsonObject("data").get("Ethnicity").getAsString());
    }

    /**
     * Each call builds a fresh service instance with start id 1, so successive edits share no
     * controller.
     */
    private void edit(String key, String value) {
        Intent i = new Intent(app, EditProfileIntentService.class)
                .putExtra(EditProfileIntentService.EXTRA_PARAM_KEY, key).putExtra(EditProfileIntentService.EXTRA_PARAM_VALUE, value);
        Robolectric.buildService(EditProfileIntentService.class, i).create().startCommand(0, 1);
    }

    /** The device's network goes down or comes back, and the system says so. */
    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with an available Wi-Fi NetworkInfo, subtype 0, whose
        // detailed state and state are both CONNECTED or both DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Changing the shadow alone notifies no one, so the connectivity broadcast is sent for the
        // app's receivers to read the new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers that broadcast before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
