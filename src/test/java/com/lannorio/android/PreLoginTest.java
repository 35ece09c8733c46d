/*
 * Covers the Contact Us screen, which works without logging in: reached from the login screen, a
 * filled-in form must reach the backend with the fields entered, and a backend marked unavailable
 * must bring the failure alert. alertText reads the message of the latest dialog so both tests can
 * wait on it.
 */
package com.lannorio.android;

import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.activities.membership.ContactUsActivity;
import com.lannorio.android.oauth2.OasisAuthenticatorActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.lannorio.android.JoinTest.type;
import static com.lannorio.android.TestSupport.backend;
import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreLoginTest {

    @BeforeClass
    public static void startServers() {
        // Starts the shared backend before any activity in this class is built.
        backend();
    }

    @Test
    public void contactUsFromTheLoginScreenSendsTheMessage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.loginClicked(null);
        OasisAuthenticatorActivity login = Robolectric.buildActivity(OasisAuthenticatorActivity.class,
                nextStarted(home, OasisAuthenticatorActivity.class)).setup().get();
        login.contactUsClicked(null);
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                nextStarted(login, ContactUsActivity.class)).setup().get();
        // The nanoTime suffix makes the subject unique, so the check reads this message rather
        // than one from an earlier run.
        String subject = "Photo help " + System.nanoTime();
        type(contact, R.id.fullname_edit, "Ann Lee");
        type(contact, R.id.email_edit, "ann@example.com");
        type(contact, R.id.username_edit, "ann");
        type(contact, R.id.subject_edit, subject);
        type(contact, R.id.body_edit, "My photo does not show.");
        contact.submitClicked(null);

        // The success alert comes only after the backend answers, so the recorded message is read
        // after it appears.
        waitFor("reply", () -> contact.getString(R.string.contactus_success).equals(alertText()));
        JsonObject sent = backend().lastContactMessage();
        assertEquals("ann@example.com", sent.get("emailAddress").getAsString());
        assertEquals("My photo does not show.", sent.get("body").getAsString());
        assertEquals(subject, sent.get("subject").getAsString());
        // The app adds deviceOS on its own, since the form has no field for it.
        assertEquals("Android", sent.get("deviceOS").getAsString());
    }

    @Test
    public void contactUsShowsTheFailureWhenTheServiceIsDown() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        type(contact, R.id.subject_edit, "Hello");
        backend().unavailable = true;
        try {
            contact.submitClicked(null);
            waitFor("alert", () -> contact.getString(R.string.contactus_failed).equals(alertText()));
        } finally {
            // The flag is reset in finally, so later tests find the backend available even when
            // this wait fails.
            backend().unavailable = false;
        }
    }

    static String alertText() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // Returns null, rather than throwing, when no dialog has been shown or the latest dialog
        // has no alert_message view, so waitFor can keep polling.
        TextView message = alert == null ? null : (TextView) alert.findViewById(R.id.alert_message);
        return message == null ? null : message.getText().toString();
    }
}
