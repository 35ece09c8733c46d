/*
 * Walks the sign-up flow against the backend: e-mail join from the launcher, the join form's
 * refusals, the photo and profile steps after joining, and join through Facebook. Robolectric only
 * records started activities, so each step reads the next started intent (nextStarted or
 * getNextStartedActivity) and builds that activity itself. Forms opened for a result get that
 * result back through receiveResult. The package-visible static helpers fill widgets the way a
 * member would and are shared with other tests. Each test then checks the stored Member in
 * backend().
 */
package com.lannorio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.activities.membership.JoinFacebookActivity;
import com.lannorio.android.activities.membership.JoinFinishActivity;
import com.lannorio.android.activities.membership.JoinStep1Activity;
import com.lannorio.android.activities.membership.JoinStep2Activity;
import com.lannorio.android.activities.membership.JoinStep3PhotoUploadActivity;
import com.lannorio.android.activities.membership.JoinStep4ProfileInitActivity;
import com.lannorio.android.matches.MatchesActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import backend.Member;

import static com.lannorio.android.TestSupport.backend;
import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// one graphics mode for the whole class: a second mode is a second sandbox, with a second
// backend stand-in that takes the port over from the first
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinTest {

    @BeforeClass
    public static void startServers() {
        backend();
    }

    @Test
    public void joinByEmailCreatesTheMemberAndOpensMatches() {
        // The suffix is the clock in milliseconds mod 100000000, at most eight digits, giving a
        // new username per run; e.g. 1700000012345 yields "joe12345".
        String username = "joe" + System.currentTimeMillis() % 100000000;
        JoinFinishActivity done = joinByEmail(username);
        Member me = backend().member(username);
        // joinByEmail picked month 2, which DatePicker counts from 0, so the stored date is in
        // March: "1990-03-05".
        assertEquals("1990-03-05", me.dateOfBirth);
        // Seeking position 1 joins a woman seeking a man, stored as genderTypeId 1.
        assertEquals(1, me.genderTypeId);
        assertEquals(194, me.countryId);
        done.findViewById(R.id.tv_view_matches).performClick();
        nextStarted(done, MatchesActivity.class);
    }

    @Test
    public void joinFormShowsEachRefusalOnItsField() {
        Member taken = TestSupport.newMember("tia", 1, 2, 30);
        JoinStep1Activity join = Robolectric.buildActivity(JoinStep1Activity.class).setup().get();
        join.findViewById(R.id.joinnow_button).performClick();
        // Pressing Join on the empty form shows the missing-location error immediately, with no
        // wait.
        assertEquals(View.VISIBLE, join.findViewById(R.id.tv_err_location).getVisibility());

        // Every field gets a value the form refuses: a taken username, an address without "@", a
        // three-letter password, a birth year 17 years back and no seeking choice.
        type(join, R.id.username_edit, taken.username);
        type(join, R.id.email_edit, "tia-at-example.com");
        type(join, R.id.password_edit, "abc");
        pickBirthday(join, Calendar.getInstance().get(Calendar.YEAR) - 17, 0, 1);
        chooseCountry(join, "Singapore");
        // Counted before the press and compared after it: a refused form creates no member.
        int members = backend().members.size();
        join.findViewById(R.id.joinnow_button).performClick();
        waitFor("refusals", () -> join.findViewById(R.id.err_username).getVisibility() == View.VISIBLE);
        // The refusal suggests the taken name plus "1", e.g. "tia1".
        assertEquals("This username is taken. Try " + taken.username + "1", text(join, R.id.err_username));
        assertEquals(join.getString(R.string.join_valid_email_invalid), text(join, R.id.err_email));
        assertEquals(join.getString(R.string.join_valid_password_too_short), text(join, R.id.err_pwd));
        assertEquals(join.getString(R.string.join_valid_dob_under_age), text(join, R.id.err_birthday));
        assertEquals(join.getString(R.string.join_valid_seeking_invalid), text(join, R.id.err_seeking));
        assertEquals(members, backend().members.size());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void completeProfileStepsSaveTheProfileAndOpenMatches() throws Exception {
        String username = "kim" + System.currentTimeMillis() % 100000000;
        JoinFinishActivity done = joinByEmail(username);
        done.findViewById(R.id.tv_complete_profile).performClick();
        JoinStep3PhotoUploadActivity photo = Robolectric.buildActivity(JoinStep3PhotoUploadActivity.class,
                nextStarted(done, JoinStep3PhotoUploadActivity.class)).setup().get();
        UpdateProfileTest.allowOpenGl(photo);
        photo.findViewById(R.id.fromgallery).performClick();
        // The gallery request is answered with a real 600 by 900 JPEG written to the cache
        // directory and returned as a file Uri in a RESULT_OK intent.
        Intent gallery = shadowOf(photo).getNextStartedActivity();
        File file = new File(photo.getCacheDir(), "first.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The photo view can be missing until the image loads, so the wait checks the view for
        // null before its drawable.
        waitFor("the picture", () -> photo.findViewById(R.id.photo) != null
                && ((ImageView) photo.findViewById(R.id.photo)).getDrawable() != null);
        photo.findViewById(R.id.donebtn).performClick();
        // Idling runs whatever donebtn posted to the main looper before the menu's done item is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(photo).clickMenuItem(R.id.icon_done);
        // The upload counts as done once the backend member has a primary photo; only then is the
        // next screen read.
        waitFor("the upload", () -> backend().member(username).primary != null);
        JoinStep4ProfileInitActivity profile = Robolectric.buildActivity(JoinStep4ProfileInitActivity.class,
                nextStarted(photo, JoinStep4ProfileInitActivity.class)).setup().get();
        waitFor("profile form", () -> profile.findViewById(R.id.fullSection).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.save_button).performClick();
        // Saving the untouched profile form shows a dialog instead of leaving; after dismissing it
        // the test fills in the about-me text and saves again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        aboutMe(profile.findViewById(R.id.infoPanel)).setText("I like the sea.");
        profile.findViewById(R.id.save_button).performClick();
        nextStarted(profile, MatchesActivity.class);
        assertEquals("I like the sea.", backend().member(username).aboutMeText);
    }

    @Test
    public void joinWithFacebookCreatesTheMemberAndLogsInWithFacebook() {
        String username = "fay" + System.currentTimeMillis() % 100000000;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("ipdata", () -> OasisSession.getCurrentSession().getCountryId() != 0);
        // the Facebook sign-in itself can't reach Facebook here: the SDK holds the token it gave
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + username, "lannorio", "fb-user-" + username,
                null, null, null, null, null));
        home.findViewById(R.id.facebook_area).performClick();
        Intent joinIntent = nextStarted(home, JoinFacebookActivity.class);
        JoinFacebookActivity join = Robolectric.buildActivity(JoinFacebookActivity.class, joinIntent).setup().get();
        join.findViewById(R.id.joinnow_button).performClick();
        // Pressing Join with an empty username shows its error first.
        assertEquals(View.VISIBLE, join.findViewById(R.id.err_username).getVisibility());
        type(join, R.id.username_edit, username);
        type(join, R.id.email_edit, username + "@example.com");
        // Month 0 is January, so the stored birthday reads "1985-01-20".
        pickBirthday(join, 1985, 0, 20);
        pick(join, R.id.seeking_spinner, 0);
        chooseCountry(join, "Singapore");
        join.findViewById(R.id.joinnow_button).performClick();
        // The form finishes with a result instead of starting a screen, so the test waits for
        // isFinishing and then reads the result code.
        waitFor("join", join::isFinishing);
        assertEquals(HomeActivity.RESULT_FACEBOOK_JOIN_SUCCESS, shadowOf(join).getResultCode());
        Member me = backend().member(username);
        assertEquals(3, me.loginTypeId);
        assertEquals("1985-01-20", me.dateOfBirth);
        // man seeking a woman, the first seeking choice
        assertEquals(2, me.genderTypeId);
        assertEquals(1, me.seekingGenderTypeId);

        // Handing that result back to the launcher makes it go on to MatchesActivity as this
        // member.
        shadowOf(home).receiveResult(joinIntent, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
        nextStarted(home, MatchesActivity.class);
        assertEquals(String.valueOf(me.id), OasisSession.getCurrentSession().getMemberId());
    }

    /**
     * Joins from the launcher with the device's Google e-mail, as a woman seeking a man born on
     * 5 March 1990 in Singapore, and returns the screen that follows.
     */
    static JoinFinishActivity joinByEmail(String username) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("ipdata", () -> OasisSession.getCurrentSession().getCountryId() != 0);
        // A Google account on the device lets the join form prefill the e-mail, which the
        // assertion on email_edit checks.
        shadowOf(AccountManager.get(home)).addAccount(new Account(username + "@example.com", "com.google"));
        home.findViewById(R.id.btnJoinNow).performClick();
        JoinStep1Activity join = Robolectric.buildActivity(JoinStep1Activity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(username + "@example.com", text(join, R.id.email_edit));
        type(join, R.id.username_edit, username);
        type(join, R.id.password_edit, TestSupport.PASSWORD);
        pickBirthday(join, 1990, 2, 5);
        pick(join, R.id.seeking_spinner, 1);
        chooseCountry(join, "Singapore");
        join.findViewById(R.id.joinnow_button).performClick();
        // Join goes on to JoinFinishActivity, built from the intent it started and returned to the
        // caller.
        return Robolectric.buildActivity(JoinFinishActivity.class, nextStarted(join, JoinFinishActivity.class)).setup().get();
    }

    /**
     * Depth-first: returns the view if it is an EditText, otherwise the first EditText among its
     * children in index order, or null; a view that is not a group skips the loop.
     */
    private static EditText aboutMe(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = aboutMe(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void pick(Activity activity, int spinnerId, int position) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        // the selection event of the spinner's first layout is not the member's choice
        waitFor("the spinner laid out", () -> spinner.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting only after the first layout's selection event has been flushed makes this the
        // member's choice; the second idle delivers it to the listener.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickBirthday(Activity form, int year, int month, int day) {
        form.findViewById(R.id.birthday_edit).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.dialog_datepicker)).updateDate(year, month, day);
        picker.findViewById(R.id.btn_set).performClick();
    }

    /**
     * Opens the location step from the form, picks the country, presses Done and hands the
     * result back to the form.
     */
    static void chooseCountry(Activity form, String country) {
        form.findViewById(R.id.tv_input_addr).performClick();
        // The location step is started for a result, so the request is read from the pending
        // for-result intents.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        JoinStep2Activity step2 = Robolectric.buildActivity(JoinStep2Activity.class, request.intent).setup().get();
        UpdateProfileTest.selectCountry(step2, country);
        // Done is enabled only after the asynchronous location check, hence the wait before
        // pressing it.
        waitFor("location check", () -> step2.findViewById(R.id.btnDone).isEnabled());
        step2.findViewById(R.id.btnDone).performClick();
        // Returns step2's result code and intent to the form through the original request intent.
        shadowOf(form).receiveResult(request.intent, shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
    }
}
