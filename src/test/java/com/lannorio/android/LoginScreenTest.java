/*
 * Drives the login screen reached from HomeActivity through a good login, rejected input, the
 * forgot-username and forgot-password dialogs, and the account authenticator's token path.
 * openLogin clicks the launcher's Log in button and builds the authenticator activity it starts.
 * logIn fills both fields and clicks Log in, and alert() waits for the app's SimpleAlert so a test
 * can read its message. The checks read AccountManager, the current OasisSession and the shared
 * backend's recorded requests.
 */
package com.lannorio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.oauth2.OasisAuthenticator;
import com.lannorio.android.oauth2.OasisAuthenticatorActivity;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.systemservices.RegistrationIntentService;
import com.lannorio.android.widgets.SimpleAlert;
import com.lannorio.android.xmpp.OasisXmppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Member;

import static com.lannorio.android.AppHost.type;
import static com.lannorio.android.AppHost.withText;
import static com.lannorio.android.TestSupport.backend;
import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void loginButtonStoresTheAccountAndTheSessionPipelineOpensMatches() {
        Member match = TestSupport.newMember("mia", 1, 2, 31);
        Member me = TestSupport.newMember("lee", 2, 1, 33);
        OasisAuthenticatorActivity login = openLogin();
        logIn(login, me.username, me.password);
        // A good login must start MatchesActivity. The account, session, XMPP, store and service
        // checks that follow all look at what that login left behind.
        nextStarted(login, MatchesActivity.class);

        AccountManager am = AccountManager.get(login);
        // The account is stored under the app's account type, and its cached auth token must equal
        // the session's token.
        Account account = am.getAccountsByType(Constants.ACCOUNT_TYPE)[0];
        assertEquals(me.username, account.name);
        assertEquals(OasisSession.getCurrentSession().getOasisToken(), am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE));
        assertEquals(String.valueOf(me.id), OasisSession.getCurrentSession().getMemberId());
        assertTrue(OasisXmppManager.getInstance().isConnected());
        // The match existed before login, so finding its id in MatchesStore shows that matches
        // were fetched while logging in.
        assertTrue(MatchesStore.get().getMemberIds().contains(String.valueOf(match.id)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(
                i -> RegistrationIntentService.class.getName().equals(i.getComponent().getClassName())));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordUnknownUserAndEmptyFieldsAreTold() {
        Member me = TestSupport.newMember("kim", 1, 2, 28);
        OasisAuthenticatorActivity login = openLogin();
        // A wrong password and an unknown username must bring different messages. Each alert is
        // dismissed before the next attempt.
        logIn(login, me.username, "not-" + me.password);
        assertEquals(login.getString(R.string.login_invalid_password), alert().getMessage());
        logIn(login, "x" + me.username, me.password);
        SimpleAlert unknown = alert();
        assertEquals(login.getString(R.string.login_invalid_username), unknown.getMessage());

        // Empty fields bring no new dialog: the latest is still the dismissed unknown-user alert.
        // The screen also stays open and no account is stored.
        logIn(login, "", "");
        assertSame(unknown, ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing());
        assertEquals(0, AccountManager.get(login).getAccountsByType(Constants.ACCOUNT_TYPE).length);
    }

    @Test
    public void forgotUsernameAndPasswordSendTheirRequests() {
        Member me = TestSupport.newMember("ana", 1, 2, 40);
        OasisAuthenticatorActivity login = openLogin();
        // The count is taken beforehand because the backend is shared, so earlier requests do not
        // affect the check.
        int before = backend().forgotRequests.size();
        forgot(login, "Forgot username?", me.email);
        assertEquals(login.getString(R.string.forgot_username_found), alert().getMessage());
        forgot(login, "Forgot password?", me.email);
        assertEquals(login.getString(R.string.forgot_password_reset), alert().getMessage());
        assertEquals(before + 2, backend().forgotRequests.size());
        // The request at index before + 1 is the second of this test's requests, the
        // forgot-password one.
        assertEquals("password", backend().forgotRequests.get(before + 1).get("type").getAsString());

        // An address no member uses must bring an AlertDialog showing the invalid-email message,
        // rather than a SimpleAlert.
        forgot(login, "Forgot password?", "nobody@example.com");
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(login.getString(R.string.forgot_invalid_email),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString());
    }

    /**
     * AccountManager asks the authenticator for the account's token; without one it gets the login
     * screen, which then hands the stored account back as its result.
     */
    @Test
    public void authenticatorAnswersTheStoredTokenOrTheLoginScreen() {
        Member me = TestSupport.newMember("eva", 1, 2, 26);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(me.username, Constants.ACCOUNT_TYPE);
        // The account is added with its password but no auth token, so the first getAuthToken must
        // return an intent for the login screen.
        am.addAccountExplicitly(account, me.password, null);
        // The last login username is stored so the login screen can fill in the username field, as
        // checked below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Constants.OA_PREF_LAST_LOGIN_USERNAME, me.username).apply();
        OasisAuthenticator authenticator = new OasisAuthenticator(RuntimeEnvironment.getApplication());

        Bundle none = authenticator.getAuthToken(null, account, Constants.AUTHTOKEN_TYPE, null);
        Intent intent = none.getParcelable(AccountManager.KEY_INTENT);
        OasisAuthenticatorActivity login = Robolectric.buildActivity(OasisAuthenticatorActivity.class, intent).setup().get();
        assertEquals(me.username, ((EditText) login.findViewById(R.id.username_edit)).getText().toString());
        logIn(login, me.username, me.password);
        // Login completes asynchronously, so the test waits for the screen to finish before
        // reading its result code.
        waitFor("the login result", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The second request finds the token stored by that login, and it must match both
        // AccountManager's cached token and the session's token.
        Bundle stored = authenticator.getAuthToken(null, account, Constants.AUTHTOKEN_TYPE, null);
        assertEquals(am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE), stored.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(OasisSession.getCurrentSession().getOasisToken(), stored.getString(AccountManager.KEY_AUTHTOKEN));
    }

    /**
     * The launcher's Login button opens the login screen.
     */
    static OasisAuthenticatorActivity openLogin() {
        return openLogin(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    /**
     * Takes an existing HomeActivity so a caller can open the login screen from a home it already
     * holds.
     */
    static OasisAuthenticatorActivity openLogin(HomeActivity home) {
        withText(home, "Log in").performClick();
        Intent intent = nextStarted(home, OasisAuthenticatorActivity.class);
        return Robolectric.buildActivity(OasisAuthenticatorActivity.class, intent).setup().get();
    }

    /**
     * Fills both fields and clicks Log in without waiting for the result, so callers must wait for
     * whatever the login produces.
     */
    static void logIn(OasisAuthenticatorActivity login, String username, String password) {
        type(login, R.id.username_edit, username);
        type(login, R.id.password_edit, password);
        withText(login, "Log in").performClick();
    }

    private static void forgot(Activity login, String link, String email) {
        withText(login, link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email_address)).setText(email);
        // The dialog's btn_disconnect view is the one clicked to send the request.
        dialog.findViewById(R.id.btn_disconnect).performClick();
    }

    /**
     * Waits for the app's alert, returns it and closes it.
     */
    private static SimpleAlert alert() {
        waitFor("an alert", () -> ShadowDialog.getLatestDialog() instanceof SimpleAlert
                && ShadowDialog.getLatestDialog().isShowing());
        SimpleAlert alert = (SimpleAlert) ShadowDialog.getLatestDialog();
        // The alert is dismissed so that a later alert() does not match this one as still showing.
        alert.dismiss();
        return alert;
    }
}
