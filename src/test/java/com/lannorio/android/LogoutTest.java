/*
 * Checks the two ways a session ends here: the Logout row in Settings, and a service answer that
 * rejects the session's token. Both paths must start HomeActivity with the log-out extra.
 * assertLoggedOut then waits for XMPP to drop and checks that the account's token, the session's
 * token and the matches store are all cleared.
 */
package com.lannorio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.fragments.adapters.SettingListItem;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.settings.SettingsActivity;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.xmpp.OasisXmppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Member;

import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndShowsHome() {
        Member me = TestSupport.newMember("ivy", 1, 2, 30);
        // Another member exists before login, so the store's emptiness afterwards follows from
        // logout rather than from an empty backend.
        TestSupport.newMember("ian", 2, 1, 32);
        MatchesActivity matches = TestSupport.login(me);
        ListView drawer = (ListView) matches.findViewById(R.id.navigation_menu_list);
        // The settings item is found by its text resource rather than by position, so it is still
        // found if the drawer is reordered.
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            if (item instanceof NavigationHelper.NavItem && ((NavigationHelper.NavItem) item).itemTextRes == R.string.navigation_settings) {
                drawer.performItemClick(null, i, i);
            }
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                nextStarted(matches, SettingsActivity.class)).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.setting_list);
        for (int i = 0; i < rows.getCount(); i++) {
            SettingListItem row = (SettingListItem) rows.getItemAtPosition(i);
            // The Logout row is the one whose handler method is named onLogout. Rows without a
            // method are skipped.
            if (row.method != null && row.method.getName().equals("onLogout")) {
                rows.performItemClick(null, i, i);
            }
        }
        // The logout confirmation must be accepted with its positive button before the app ends
        // the session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertLoggedOut(nextStarted(settings, HomeActivity.class), me);
    }

    @Test
    public void anUnauthorizedAnswerLogsOut() {
        Member me = TestSupport.newMember("tom", 2, 1, 38);
        MatchesActivity matches = TestSupport.login(me);
        // the service no longer knows the token the app holds
        OasisSession.getCurrentSession().setOasisToken("expired-token");
        // Any authenticated request does here. Its unauthorized answer must send the app back to
        // HomeActivity, logged out.
        MemberService.get().fetchMemberIdList(matches, "/nearby-matches", null, null, null);

        assertLoggedOut(nextStarted(matches, HomeActivity.class), me);
    }

    private static void assertLoggedOut(Intent home, Member me) {
        assertTrue(home.getBooleanExtra(HomeActivity.EXTRA_LOG_OUT, false));
        // Disconnecting happens asynchronously, so the test waits for it before checking the
        // stored state.
        waitFor("XMPP to disconnect", () -> !OasisXmppManager.getInstance().isXmppConnected());
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(me.username, Constants.ACCOUNT_TYPE);
        assertNull(am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE));
        assertNull(OasisSession.getCurrentSession().getOasisToken());
        assertTrue(MatchesStore.get().getMemberIds().isEmpty());
    }
}
