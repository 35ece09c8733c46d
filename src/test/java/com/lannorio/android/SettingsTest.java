/*
 * Walks the settings screens opened from the matches drawer and checks each change against the
 * backend Member, then reopens the screen to see the saved state read back. Settings rows are
 * found by the name of the handler method that each SettingListItem carries, not by their text or
 * position, through row, item, tap and tapRow. Screens are opened with drawer and left with back,
 * which finishes the screen and resumes matches by hand, while shown waits for the resumed
 * fragment of a given class. Several flows end in loggedOut, which expects HomeActivity to start
 * and the XMPP connection to close; PurchaseTest reuses these static helpers.
 */
package com.lannorio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.contactus.ContactUsActivity;
import com.lannorio.android.fragments.BrainTreePaymentFragment;
import com.lannorio.android.fragments.adapters.SettingListItem;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.settings.AccountChangeEmailFragment;
import com.lannorio.android.settings.AccountDeactivateFragment;
import com.lannorio.android.settings.AlertNotificationsFragment;
import com.lannorio.android.settings.BlockedMemberFragment;
import com.lannorio.android.settings.EmailNotificationsFragment;
import com.lannorio.android.settings.FBConnectionSettingFragement;
import com.lannorio.android.settings.PaymentSettingFragment;
import com.lannorio.android.settings.PushNotificationsFragment;
import com.lannorio.android.settings.SettingPrivacyFragment;
import com.lannorio.android.settings.SettingsActivity;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.widgets.SimpleAlert;
import com.lannorio.android.xmpp.OasisXmppManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import backend.Member;

import static com.lannorio.android.TestSupport.backend;
import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings (drawer "Settings"), its screens, and the logged-in contact-us form. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void emailChangeAndResendAreReadBack() {
        Member me = TestSupport.newMember("mail", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        SettingsActivity act = settings(matches);
        // The e-mail row shows the address as its detail, with no warning before any change.
        assertEquals(me.email, item(act, "onChangeEmail").detail);
        assertFalse(item(act, "onChangeEmail").hasWarning);

        tap(act, "onChangeEmail");
        View form = shown(act, AccountChangeEmailFragment.class).getView();
        type(form, R.id.email_edit, "new" + me.username + "@example.com");
        // A wrong password must bring up the inline password error before the right password is
        // tried.
        type(form, R.id.pwd_edit, "wrong1");
        form.findViewById(R.id.confirm).performClick();
        TextView err = (TextView) form.findViewById(R.id.err_pwd);
        waitFor("the password error", () -> err.getVisibility() == View.VISIBLE);
        assertEquals(act.getString(R.string.update_email_invalid_password), err.getText().toString());
        type(form, R.id.pwd_edit, TestSupport.PASSWORD);
        form.findViewById(R.id.confirm).performClick();
        dismissAlert(act.getString(R.string.update_email_confirmation));
        // The new address is saved and marked unverified, and the reopened list shows that as a
        // warning.
        assertEquals("new" + me.username + "@example.com", me.email);
        assertFalse(me.verified);

        back(act, matches);
        SettingsActivity again = settings(matches);
        waitFor("the unverified warning", () -> item(again, "onChangeEmail").hasWarning);
        tap(again, "onChangeEmail");
        shown(again, AccountChangeEmailFragment.class).getView().findViewById(R.id.resend).performClick();
        dismissAlert(act.getString(R.string.update_email_confirmation));
        // A positive resend time on the backend shows that the resend request arrived.
        assertTrue(me.lastResendEmail > 0);
    }

    @Test
    public void passwordChangeChecksFieldsThenLogsOut() {
        Member me = TestSupport.newMember("pass", 1, 2, 30);
        SettingsActivity act = settings(TestSupport.login(me));
        tap(act, "onChangePassword");
        // The password form is hosted by the same fragment class as the e-mail form.
        View form = shown(act, AccountChangeEmailFragment.class).getView();
        type(form, R.id.pwd_edit, TestSupport.PASSWORD);
        type(form, R.id.new_pwd_edit, "better12");
        // The repeated password differs in its last character, which must raise the mismatch
        // error.
        type(form, R.id.re_pwd_edit, "better13");
        form.findViewById(R.id.confirm).performClick();
        TextView err = (TextView) form.findViewById(R.id.err_re_pwd);
        waitFor("the mismatch error", () -> err.getVisibility() == View.VISIBLE);
        assertEquals(act.getString(R.string.reset_password_notsame), err.getText().toString());
        type(form, R.id.re_pwd_edit, "better12");
        form.findViewById(R.id.confirm).performClick();
        dismissAlert(act.getString(R.string.reset_password_updated));
        // A successful password change ends the session and returns to the launcher.
        loggedOut(act);
        assertEquals("better12", me.password);
    }

    @Test
    public void privacyRoamingAndBlockedMembers() {
        Member me = TestSupport.newMember("priv", 1, 2, 30), bob = TestSupport.newMember("bob", 2, 1, 31);
        // The block is set on the backend before login, so the blocked list starts with exactly
        // one entry.
        me.link(bob).blocked = true;
        MatchesActivity matches = TestSupport.login(me);
        SettingsActivity act = settings(matches);
        tap(act, "onProfileAndPrivacy");
        SettingPrivacyFragment privacy = shown(act, SettingPrivacyFragment.class);
        ListView list = (ListView) privacy.getView().findViewById(R.id.setting_list);
        waitFor("the privacy list", () -> list.getAdapter() != null);
        tapRow(list, "onSharePhoto");
        tapRow(list, "onMatchOnly");
        waitFor("the privacy saved", () -> me.autoImageAccess && me.seekingMatchOnly);
        // Location sharing starts in whatever state the backend gives; the test records that state
        // and expects each tap to flip whether a roaming latitude is stored.
        boolean sharing = row(list, "onChangeShareLocation").isChecked;
        tapRow(list, "onChangeShareLocation");
        waitFor("roaming switched", () -> (me.roamLatitude != null) != sharing);
        tapRow(list, "onChangeShareLocation");
        waitFor("roaming switched back", () -> (me.roamLatitude != null) == sharing);

        tapRow(list, "onBlockedMembers");
        BlockedMemberFragment blocked = shown(act, BlockedMemberFragment.class);
        ListView rows = (ListView) blocked.getView().findViewById(R.id.settings_blocked_list_view);
        waitFor("the blocked member", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertEquals(bob.username, ((TextView) rows.getChildAt(0).findViewById(R.id.row_settings_blocked_text_view)).getText().toString());
        // A right swipe across the row unblocks the member, after which the list shows its empty
        // view.
        swipe(rows);
        waitFor("the unblock", () -> !me.blocks(bob));
        assertEquals(View.VISIBLE, blocked.getView().findViewById(R.id.tv_empty_list).getVisibility());

        back(act, matches);
        SettingsActivity again = settings(matches);
        tap(again, "onProfileAndPrivacy");
        ListView reread = (ListView) shown(again, SettingPrivacyFragment.class).getView().findViewById(R.id.setting_list);
        waitFor("the privacy list", () -> reread.getAdapter() != null);
        assertTrue(row(reread, "onSharePhoto").isChecked);
        assertTrue(row(reread, "onMatchOnly").isChecked);
        // Hide profile was never touched, so it must still read unchecked.
        assertFalse(row(reread, "onHideProfile").isChecked);
    }

    @Test
    public void deactivationNeedsThePasswordThenLogsOut() {
        Member me = TestSupport.newMember("deac", 1, 2, 30);
        SettingsActivity act = settings(TestSupport.login(me));
        tap(act, "onProfileAndPrivacy");
        ListView list = (ListView) shown(act, SettingPrivacyFragment.class).getView().findViewById(R.id.setting_list);
        waitFor("the privacy list", () -> list.getAdapter() != null);
        tapRow(list, "onDeactiveAccount");
        // The warning dialog's button leads on to the password form.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disconnect).performClick();
        View form = shown(act, AccountDeactivateFragment.class).getView();
        type(form, R.id.pwd_edit, "wrong1");
        form.findViewById(R.id.confirm).performClick();
        TextView err = (TextView) form.findViewById(R.id.err_pwd);
        waitFor("the password error", () -> err.getVisibility() == View.VISIBLE);
        assertFalse(me.suspended);
        type(form, R.id.pwd_edit, TestSupport.PASSWORD);
        form.findViewById(R.id.confirm).performClick();
        // A null message accepts whatever alert the deactivation shows.
        dismissAlert(null);
        loggedOut(act);
        assertTrue(me.suspended);
        // No reason is chosen in this flow, and the backend must still store reason 1.
        assertEquals(1, me.cancelReasonId);
    }

    @Test
    public void notificationSwitchesAreSavedAndReadBack() {
        Member me = TestSupport.newMember("noti", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        SettingsActivity act = settings(matches);
        tap(act, "onPushNotification");
        ListView push = list(shown(act, PushNotificationsFragment.class));
        // Row 2 loads checked, so its checked state also signals that the settings have arrived.
        waitFor("the push settings", () -> ((SettingListItem) push.getAdapter().getItem(2)).isChecked);
        tapAt(push, 2);
        waitFor("new likes push off", () -> !me.pushSettings.get("newLikes"));

        tap(act, "onEmailNotification");
        ListView mail = list(shown(act, EmailNotificationsFragment.class));
        waitFor("the e-mail settings", () -> mail.getAdapter() != null);
        // Row 9 toggles the newsletter, and row 6 opens a dialog of intervals.
        tapAt(mail, 9);
        waitFor("newsletter off", () -> "no".equals(me.emailNotifications.get("newsLetter")));
        tapAt(mail, 6);
        ListView intervals = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fillme);
        // Picking the second interval row stores "72", which is read back below as the three-day
        // label.
        intervals.performItemClick(intervals.getChildAt(1), 1, 0);
        waitFor("matches every 3 days", () -> "72".equals(me.emailNotifications.get("newMatches")));

        tap(act, "onAlertNotification");
        View alerts = shown(act, AlertNotificationsFragment.class).getView();
        CheckBox likes = (CheckBox) alerts.findViewById(R.id.checkbox_likes);
        waitFor("the alert settings", likes::isChecked);
        // Showing the alert settings sends saves of its own, so waiting one second past loading
        // lets those land first and leaves the click's save as the last one to arrive.
        long loaded = System.currentTimeMillis() + 1000;
        waitFor("the saves that showing the settings sends", () -> System.currentTimeMillis() > loaded);
        likes.performClick();
        waitFor("like alerts off", () -> !me.alertSettings.get("profileLikes"));

        back(act, matches);
        SettingsActivity again = settings(matches);
        tap(again, "onPushNotification");
        ListView push2 = list(shown(again, PushNotificationsFragment.class));
        // Row 3 was never touched and stays checked, so it marks the load; row 2 must still be
        // off.
        waitFor("the push settings", () -> ((SettingListItem) push2.getAdapter().getItem(3)).isChecked);
        assertFalse(((SettingListItem) push2.getAdapter().getItem(2)).isChecked);
        tap(again, "onEmailNotification");
        ListView mail2 = list(shown(again, EmailNotificationsFragment.class));
        waitFor("the e-mail settings", () -> mail2.getAdapter() != null);
        assertFalse(((SettingListItem) mail2.getAdapter().getItem(9)).isChecked);
        assertEquals(act.getString(R.string.notif_suggested_matches_3days), ((SettingListItem) mail2.getAdapter().getItem(6)).detail);
        tap(again, "onAlertNotification");
        View alerts2 = shown(again, AlertNotificationsFragment.class).getView();
        // Profile views stayed on, so that box marks the load; likes must have stayed off.
        waitFor("the alert settings", () -> ((CheckBox) alerts2.findViewById(R.id.checkbox_profile_views)).isChecked());
        assertFalse(((CheckBox) alerts2.findViewById(R.id.checkbox_likes)).isChecked());
    }

    @Test
    public void facebookConnectThenDisconnectLogsOut() {
        Member me = TestSupport.newMember("fbk", 1, 2, 30);
        SettingsActivity act = settings(TestSupport.login(me));
        String fbToken = "fb-" + me.username;
        // A current Facebook token, valid for one more hour, is installed before connecting, and
        // the backend must store it and set the login type to 3.
        AccessToken.setCurrentAccessToken(new AccessToken(fbToken, "app", "user", Collections.<String>emptyList(),
                null, null, new Date(System.currentTimeMillis() + 3600000), new Date()));
        tap(act, "onConnectWithFacebook");
        waitFor("the link", () -> item(act, "onDisconnectWithFacebook") != null);
        assertEquals(fbToken, me.facebookToken);
        assertEquals(3, me.loginTypeId);

        tap(act, "onDisconnectWithFacebook");
        Switch on = (Switch) shown(act, FBConnectionSettingFragement.class).getView().findViewById(R.id.switch_fb);
        // Turning the switch off raises a confirmation dialog, and its disconnect button unlinks
        // the account and returns the login type to 1.
        on.setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disconnect).performClick();
        waitFor("the unlink", () -> me.facebookToken == null);
        assertEquals(1, me.loginTypeId);
        // Unlinking then shows a dialog with the fb_btn_ok button, and tapping it logs out.
        waitFor("the check-email dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.fb_btn_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.fb_btn_ok).performClick();
        loggedOut(act);
    }

    @Test
    public void paymentMethodShownRemovedAndNotReplacedUnpaid() {
        Member me = TestSupport.newMember("pay", 1, 2, 30);
        me.paymentToken = "pm_" + me.username;
        MatchesActivity matches = TestSupport.login(me);
        SettingsActivity act = settings(matches);
        tap(act, "onPaymentMethod");
        View screen = shown(act, PaymentSettingFragment.class).getView();
        // The details panel appears once the stored method loads, and the token set before login
        // is shown as a card.
        waitFor("the card", () -> screen.findViewById(R.id.payment_details).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_payment_details).getVisibility());
        screen.findViewById(R.id.remove_button).performClick();
        // Removal is confirmed in the general alert dialog; it clears the backend token at once
        // and opens the payment form for a replacement.
        positive(act);
        BrainTreePaymentFragment form = shown(act, BrainTreePaymentFragment.class);
        assertNull(me.paymentToken);
        PurchaseTest.payByCard(form, "4111111111111111");
        // With no test payment set, the new card is declined and no token is stored again.
        waitFor("the declined payment", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment declined"));
        assertNull(me.paymentToken);

        // A token in this form, together with a payment e-mail, is read back as a PayPal account
        // that shows that e-mail.
        me.paymentToken = "pm_pp" + me.username;
        me.paymentEmail = me.email;
        back(act, matches);
        SettingsActivity again = settings(matches);
        tap(again, "onPaymentMethod");
        View paypal = shown(again, PaymentSettingFragment.class).getView();
        waitFor("the PayPal account", () -> paypal.findViewById(R.id.payment_details).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, paypal.findViewById(R.id.paypal_logo).getVisibility());
        assertEquals(me.email, ((TextView) paypal.findViewById(R.id.payment_extra_info)).getText().toString());
    }

    @Test
    public void logoutRowAsksThenLogsOut() {
        Member me = TestSupport.newMember("lgo", 1, 2, 30);
        SettingsActivity act = settings(TestSupport.login(me));
        tap(act, "onLogout");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loggedOut(act);
        // After logout the session holds no token.
        assertNull(OasisSession.getCurrentSession().getOasisToken());
    }

    @Test
    public void contactUsSendsTheMessage() {
        Member me = TestSupport.newMember("cnt", 1, 2, 30);
        ContactUsActivity act = drawer(TestSupport.login(me), R.string.navigation_contactus, ContactUsActivity.class);
        // The fields are looked up from the root view that holds the submit button.
        View form = act.findViewById(R.id.submit_button).getRootView();
        type(form, R.id.fullname_edit, "Ann Lee");
        type(form, R.id.email_edit, me.email);
        type(form, R.id.subject_edit, "Hello");
        type(form, R.id.body_edit, "A question");
        // While the backend refuses requests, the send fails with the failure alert; once the
        // backend is back, the same form is sent and stored exactly once.
        backend().unavailable = true;
        act.findViewById(R.id.submit_button).performClick();
        waitFor("the failure", () -> alertText().equals(act.getString(R.string.contactus_failed)));
        backend().unavailable = false;
        int before = backend().contactMessages.size();
        act.findViewById(R.id.submit_button).performClick();
        dismissAlert(act.getString(R.string.contactus_success));
        assertEquals(before + 1, backend().contactMessages.size());
        assertEquals("A question", backend().lastContactMessage().get("body").getAsString());
        // The message is stored with the logged-in member's id as well as the typed body.
        assertEquals(me.id, backend().lastContactMessage().get("memberId").getAsInt());
    }

    // ------------------------------------------------------------------ helpers

    /** The app went back to the launcher and the XMPP connection closed. */
    static void loggedOut(FragmentActivity act) {
        nextStarted(act, HomeActivity.class);
        // The XMPP link closes some time after the launcher starts, hence the wait.
        waitFor("disconnected", () -> !OasisXmppManager.getInstance().isXmppConnected());
    }

    static SettingsActivity settings(MatchesActivity matches) {
        SettingsActivity act = drawer(matches, R.string.navigation_settings, SettingsActivity.class);
        // The rows arrive after the account loads, and the e-mail row's presence marks the list as
        // ready.
        waitFor("the e-mail status", () -> item(act, "onChangeEmail") != null);
        return act;
    }

    /** Leaves the screen with back, which resumes the matches screen under it. */
    static void back(FragmentActivity act, MatchesActivity matches) {
        // Finishing alone is not relied on, so matches is resumed through the instrumentation,
        // pairing the pause that drawer applied.
        act.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(matches);
    }

    /** Taps the drawer row with the text and opens the activity it starts (the screen pauses). */
    static <T extends FragmentActivity> T drawer(MatchesActivity from, int text, Class<T> type) {
        ListView drawer = (ListView) from.findViewById(R.id.navigation_menu_list);
        // Null adapter items are skipped before the NavItem cast, and the rows are matched by
        // their text resource.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item != null && ((NavigationHelper.NavItem) item).itemTextRes == text) {
                drawer.performItemClick(null, i, 0);
                Intent next = nextStarted(from, type);
                // Pausing matches mirrors a new screen opening over it, and back later resumes it.
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
                return Robolectric.buildActivity(type, next).setup().get();
            }
        }
        throw new AssertionError("no drawer row " + from.getString(text));
    }

    /** Waits until a fragment of the type is on screen with its view. */
    static <T extends Fragment> T shown(FragmentActivity act, Class<T> type) {
        Object[] found = new Object[1];
        // Only resumed fragments with views count, so a fragment left on the back stack is not
        // returned; when several match, the last one listed wins.
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : act.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.isResumed() && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.setting_list);
    }

    static SettingListItem row(ListView list, String method) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingListItem it = (SettingListItem) list.getAdapter().getItem(i);
            // Items without a handler method are skipped, and null comes back when no row has the
            // name.
            if (it.method != null && it.method.getName().equals(method)) return it;
        }
        return null;
    }

    static SettingListItem item(SettingsActivity act, String method) {
        return row((ListView) act.findViewById(R.id.setting_list), method);
    }

    /** Scrolls the row with the method into view and taps it. */
    static void tapRow(ListView list, String method) {
        // Rows are compared by identity with the single row found, so only that position is
        // tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) == row(list, method)) tapAt(list, i);
    }

    static void tapAt(ListView list, int pos) {
        list.setSelection(pos);
        // setSelection scrolls the row into view but layout can lag, so the wait polls until the
        // row has a view; child indexes count from the first visible row, so position 9 with row 5
        // first visible is child 4.
        waitFor("row " + pos + " laid out", () -> list.getChildAt(pos - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
    }

    static void tap(SettingsActivity act, String method) {
        tapRow((ListView) act.findViewById(R.id.setting_list), method);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing SimpleAlert counts, and anything else yields an empty string, so
        // dismissAlert can test for emptiness.
        return d instanceof SimpleAlert && d.isShowing() ? ((SimpleAlert) d).getMessage() : "";
    }

    /** Waits for the SimpleAlert (with the message, when given) and closes it. */
    static void dismissAlert(String message) {
        // A null message accepts any SimpleAlert; otherwise the text must match exactly.
        waitFor("the alert " + message, () -> !alertText().isEmpty() && (message == null || alertText().equals(message)));
        // fb_btn_ok is the button that closes this alert.
        ShadowDialog.getLatestDialog().findViewById(R.id.fb_btn_ok).performClick();
    }

    /** Taps the positive button of the open GeneralAlertDialogFragment. */
    static void positive(FragmentActivity act) {
        // The fragment's tag shows that the dialog has been added, and its button is then taken
        // from the latest dialog.
        waitFor("the dialog", () -> act.getSupportFragmentManager().findFragmentByTag("general_alert_dialog") != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
    }

    /** Drags the first row more than half the list's width to the right. */
    static void swipe(ListView list) {
        long t = SystemClock.uptimeMillis();
        View first = list.getChildAt(0);
        // Every event sits at the vertical centre of the first row, and x moves from 5 pixels
        // through 40% to 80% of the list width over 150 ms, so the drag passes half the width
        // before release.
        float y = first.getTop() + first.getHeight() / 2f, w = list.getWidth();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.4f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.8f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w * 0.8f, y, 0));
    }
}
