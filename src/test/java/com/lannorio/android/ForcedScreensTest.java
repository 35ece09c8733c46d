/*
 * Checks the screens a signed-in session forces before the matches grid: password reset, e-mail
 * confirmation, reactivation and verification. Each case sets a flag on a Member and starts the
 * launcher with that member's account, token and last-login name already stored (startSignedIn).
 * It follows the started intent to the forced screen, fills it in, and asserts both the next
 * screen and the change on the Member itself. forced also checks that the intent carries the
 * expected forced type before building the screen.
 */
package com.lannorio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.activities.postsession.ForcedActivity;
import com.lannorio.android.activities.postsession.ForcedPasswordResetActivity;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.oauth2.OasisAuthenticatorActivity;
import com.lannorio.android.widgets.SimpleAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Member;

import static com.lannorio.android.AppHost.type;
import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A session that is not "success" opens the forced screen of its responseCode; finishing it goes
 * on to the matches grid.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedScreensTest {

    @Test
    public void passwordResetSetsTheNewPasswordThenLoginReachesMatches() {
        Member me = TestSupport.newMember("rex", 2, 1, 35);
        // With this flag the launcher opens ForcedPasswordResetActivity rather than
        // ForcedActivity.
        me.mustResetPassword = true;
        ForcedPasswordResetActivity reset = build(ForcedPasswordResetActivity.class, nextStarted(startSignedIn(me),
                ForcedPasswordResetActivity.class));

        type(reset, R.id.forced_reset_password, "newpass1");
        // Two different passwords: pressing the button must show the not-same error on the confirm
        // field.
        type(reset, R.id.forced_reset_password_confirm, "newpass2");
        reset.findViewById(R.id.forced_reset_password_button).performClick();
        TextView confirmError = (TextView) reset.findViewById(R.id.error_forced_reset_password_confirm);
        assertEquals(View.VISIBLE, confirmError.getVisibility());
        assertEquals(reset.getString(R.string.reset_password_notsame), confirmError.getText().toString());

        type(reset, R.id.forced_reset_password_confirm, "newpass1");
        reset.findViewById(R.id.forced_reset_password_button).performClick();
        // With matching passwords the reset goes on to the launcher, not to matches; the Member
        // then holds the new password and the flag is cleared.
        HomeActivity home = build(HomeActivity.class, nextStarted(reset, HomeActivity.class));
        assertEquals("newpass1", me.password);
        assertFalse(me.mustResetPassword);

        // Logging in with the new password and reaching MatchesActivity proves the password was
        // stored.
        OasisAuthenticatorActivity login = LoginScreenTest.openLogin(home);
        LoginScreenTest.logIn(login, me.username, "newpass1");
        nextStarted(login, MatchesActivity.class);
    }

    @Test
    public void confirmEmailActivateAndVerifyLaterEachGoOnToMatches() {
        Member bounced = TestSupport.newMember("bea", 1, 2, 29);
        bounced.mustConfirmEmail = true;
        ForcedActivity confirm = forced(bounced, ForcedActivity.FORCED_CONFIRM);
        // A wrong password is tried first; its error appears asynchronously, hence the wait.
        type(confirm, R.id.pwd_edit, "wrong-one");
        confirm.findViewById(R.id.confirm).performClick();
        waitFor("the password error", () -> confirm.findViewById(R.id.err_pwd).getVisibility() == View.VISIBLE);
        // A new address with the member's real password succeeds: a SimpleAlert appears, and
        // dismissing it goes on to matches.
        type(confirm, R.id.email_edit, "bea.new@example.com");
        type(confirm, R.id.pwd_edit, bounced.password);
        confirm.findViewById(R.id.confirm).performClick();
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof SimpleAlert);
        ShadowDialog.getLatestDialog().dismiss();
        nextStarted(confirm, MatchesActivity.class);
        assertEquals("bea.new@example.com", bounced.email);
        assertFalse(bounced.mustConfirmEmail);

        Member suspended = TestSupport.newMember("sam", 2, 1, 45);
        suspended.suspended = true;
        ForcedActivity activate = forced(suspended, ForcedActivity.FORCED_ACTIVATE);
        // The reactivate button clears the suspension and goes straight on to matches.
        activate.findViewById(R.id.btn_reactivate).performClick();
        nextStarted(activate, MatchesActivity.class);
        assertFalse(suspended.suspended);

        Member unverified = TestSupport.newMember("uma", 1, 2, 24);
        unverified.verified = false;
        ForcedActivity verify = forced(unverified, ForcedActivity.FORCED_VERIFICATION);
        assertEquals(unverified.email, ((TextView) verify.findViewById(R.id.emailView)).getText().toString());
        TextView later = (TextView) verify.findViewById(R.id.verify_later);
        Spanned text = (Spanned) later.getText();
        // "Verify later" is a link inside the text, so the test calls onClick on the first
        // ClickableSpan of the text instead of clicking the view; the member stays unverified.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(later);
        nextStarted(verify, MatchesActivity.class);
        assertFalse(unverified.verified);

        // a Facebook member has no password to give: the dialog hides its field
        Member facebook = TestSupport.newMember("fay", 1, 2, 27);
        facebook.verified = false;
        facebook.loginTypeId = 3;
        facebook.password = null;
        ForcedActivity update = forced(facebook, ForcedActivity.FORCED_VERIFICATION);
        TextView verifyText = (TextView) update.findViewById(R.id.verifyEmail);
        Spanned link = (Spanned) verifyText.getText();
        // Clicking the verifyEmail link opens a dialog; entering a new address and pressing resend
        // leads back to ForcedActivity with the Member's email updated.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(verifyText);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.email_edit)).setText("fay.new@example.com");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_resend).performClick();
        nextStarted(update, ForcedActivity.class);
        assertEquals("fay.new@example.com", facebook.email);
    }

    /**
     * Starts the launcher with the member's account stored, and returns the forced screen the
     * session opens.
     */
    private static ForcedActivity forced(Member member, String type) {
        Intent intent = nextStarted(startSignedIn(member), ForcedActivity.class);
        // Fails early if the session chose a different forced screen than the test expects.
        assertEquals(type, intent.getStringExtra(ForcedActivity.FORCED_TYPE));
        return build(ForcedActivity.class, intent);
    }

    private static HomeActivity startSignedIn(Member member) {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(member.username, Constants.ACCOUNT_TYPE);
        // The account, its auth token from the backend and the last-login username are all stored
        // before the launcher is built, so it finds a signed-in member as it starts.
        am.addAccountExplicitly(account, member.password, null);
        am.setAuthToken(account, Constants.AUTHTOKEN_TYPE, TestSupport.backend().tokenFor(member));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Constants.OA_PREF_LAST_LOGIN_USERNAME, member.username).apply();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static <T extends android.app.Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be clicked as soon as it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
