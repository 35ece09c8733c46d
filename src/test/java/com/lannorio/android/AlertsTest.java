/*
 * Robolectric tests of the alerts popup, driven end to end. Other members' requests to the backend
 * server, or alerts the backend sends directly, produce alerts for the logged-in member. The tests
 * then check the count on the toolbar's alerts button, the list AlertUtils holds, the rows of the
 * popup's ListView and the activity each tap starts. codes() reads the current alert list as
 * codes, openAlerts taps the button and finds the popup's list, and call() makes an authorized
 * request as another member. Each test logs in through TestSupport and polls with waitFor, because
 * alerts arrive asynchronously.
 */
package com.lannorio.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.chat.ChatActivity;
import com.lannorio.android.likes.LikesViewPagerActivity;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.singleprofile.SingleProfileActivity;
import com.lannorio.android.updateprofile.UpdateProfileActivity;
import com.lannorio.android.utilities.AlertUtils;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.DBHelper.Alert;
import com.lannorio.android.utilities.DBHelper.AlertDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import backend.Member;

import static com.lannorio.android.TestSupport.backend;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Test
    public void pushedAlertsAreCountedListedNewestFirstAndOpenTheProfile() throws Exception {
        Member me = TestSupport.newMember("alma", 1, 2, 30), bob = TestSupport.newMember("bob", 2, 1, 32);
        MatchesActivity matches = TestSupport.login(me);
        // The count label is the second child of the alerts button, the same shape alertsButton
        // searches for.
        TextView count = (TextView) alertsButton(matches).getChildAt(1);
        // A profile view by bob gives one alert, and his subscribe call adds a like, which makes
        // the count 2.
        call(bob, "/member/" + me.id + "/profile/view");
        waitFor("a new alert", () -> "1".equals(count.getText().toString()));
        call(bob, "/actions/subscribe?username=" + me.username);
        waitFor("two new alerts", () -> "2".equals(count.getText().toString()));

        ListView list = openAlerts(matches);
        // Newest first: the like came second, so it is at index 0 and the view is at index 1.
        assertEquals(Arrays.asList("profile-like", "profile-view"), codes());
        // Opening the popup clears the count label to an empty string.
        assertEquals("", count.getText().toString());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_textview))
                .getText().toString().contains(bob.username + " likes you"));

        // Row 1 is the older profile-view alert; tapping it must start SingleProfileActivity for
        // bob and mark the stored alert read and no longer new.
        list.performItemClick(null, 1, 0);
        assertEquals(String.valueOf(bob.id), TestSupport.nextStarted(matches, SingleProfileActivity.class).getStringExtra("EXTRA_MEMBER_ID"));
        // get(1) lines up with row 1 because this query also orders newest first, and with only
        // two alerts no ad row is in the list.
        Alert stored = AlertDBHelper.getInstance().getTheMostRecentAlertsOrderByTime(100).get(1);
        assertTrue(stored.getIsRead());
        assertFalse(stored.getIsNew());
    }

    @Test
    public void alertsMissedWhileAwayComeWithCatchupWithAnAdRowAndOpenTheirScreens() throws Exception {
        Member me = TestSupport.newMember("cleo", 1, 2, 30), bob = TestSupport.newMember("bob", 2, 1, 32);
        backend().sendAlert(me, bob, "offline-message", "[user]" + bob.username + "[enduser] sent you a message");
        backend().sendAlert(me, bob, "multi-offline-profile-like", "3 members like you");
        backend().sendAlert(me, bob, "images-approved", "Your photo was approved");
        // Each pass makes a new member, so the two views come from two different members; with the
        // three backend alerts that makes five alerts, plus one ad row, hence a size of 6.
        for (int i = 0; i < 2; i++) call(TestSupport.newMember("vic", 2, 1, 33), "/member/" + me.id + "/profile/view");
        MatchesActivity matches = TestSupport.login(me);
        waitFor("five alerts", () -> codes().size() == 6);

        ListView list = openAlerts(matches);
        // Index 4 is the ad row, placed before the fifth alert.
        assertEquals("an ad row before the fifth alert", "ad", codes().get(4));
        // Each tap looks up the row index of its code, so the order the catchup delivers these
        // alerts in does not affect the test.
        list.performItemClick(null, codes().indexOf("images-approved"), 0);
        assertEquals(UpdateProfileActivity.class.getName(), next(matches).getComponent().getClassName());
        list.performItemClick(null, codes().indexOf("multi-offline-profile-like"), 0);
        assertEquals(LikesViewPagerActivity.class.getName(), next(matches).getComponent().getClassName());
        list.performItemClick(null, codes().indexOf("offline-message"), 0);
        assertEquals(bob.username, next(matches).getStringExtra(ChatActivity.EXTRA_USERNAME));

        // no ad rows once the member is ad-free
        OasisSession.getCurrentSession().activateAdFree();
        // After activateAdFree, reloadAlerts must rebuild the list without any ad row.
        AlertUtils.reloadAlerts();
        assertFalse(codes().contains("ad"));
    }

    @Test
    public void anAlertSeenLiveIsNotListedAgainAfterTheNextLogin() throws Exception {
        Member me = TestSupport.newMember("zoe", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        call(TestSupport.newMember("bob", 2, 1, 32), "/member/" + me.id + "/profile/view");
        waitFor("the alert", () -> codes().size() == 1);
        // The second login's catchup must not bring back the alert already received live, so once
        // carl's alert arrives the list holds two, not three.
        NavigationHelper.logout(matches, false, false);
        TestSupport.login(me);
        // an alert after the login's catchup comes after anything the catchup sent
        Member carl = TestSupport.newMember("carl", 2, 1, 34);
        call(carl, "/member/" + me.id + "/profile/view");
        // Waiting for carl's alert at index 0 (the newest) makes sure the catchup has finished
        // before the size is checked.
        waitFor("the new alert", () -> carl.username.equals(AlertUtils.getInstance().getAlerts().get(0).getUserName()));
        assertEquals(2, codes().size());
    }

    /** The alert codes the popup lists, "ad" for an ad row. */
    private static List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (Alert a : AlertUtils.getInstance().getAlerts()) codes.add(a.getType() == 1 ? "ad" : a.getAlertCode());
        return codes;
    }

    private static ListView openAlerts(BaseActivity activity) {
        alertsButton(activity).performClick();
        // Robolectric's latest popup window is the one the tap just opened; its content view holds
        // the list.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.message_listview);
    }

    private static Intent next(Activity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Fails the test when the tap started no activity.
        assertTrue(i != null);
        return i;
    }

    /**
     * Finds the button by shape: the first LinearLayout in the toolbar whose second child is a
     * TextView, the count label; it throws AssertionError when none matches.
     */
    static LinearLayout alertsButton(BaseActivity activity) {
        ViewGroup toolbar = activity.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof LinearLayout && ((LinearLayout) v).getChildAt(1) instanceof TextView) return (LinearLayout) v;
        }
        throw new AssertionError("no alerts button");
    }

    /** What another member's app asks the server. */
    static void call(Member as, String path) throws Exception {
        // Goes straight to the local backend on its default port, with a bearer token the backend
        // issues for that member.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackendServer.DEFAULT_PORT + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + backend().tokenFor(as));
        // getResponseCode sends the request, so this line both performs the call and requires a
        // 200 reply.
        assertEquals(200, c.getResponseCode());
    }
}
