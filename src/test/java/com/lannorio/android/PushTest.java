/*
 * Checks push-token registration and what tapping a push notification opens. A login starts
 * RegistrationIntentService, and the test runs that service by hand so that it stores a token both
 * locally and with the backend. A push is delivered either to OasisGcmListenerService or to the
 * older GcmBroadcastReceiver, and the helper push reads back the intent that the posted
 * notification would open. That intent then starts HomeActivity or MatchesActivity, and the test
 * polls Robolectric's queues of started activities and services to see where the app goes next.
 */
package com.lannorio.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.chat.ChatActivity;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.receivers.GcmBroadcastReceiver;
import com.lannorio.android.services.OasisGcmListenerService;
import com.lannorio.android.singleprofile.SingleProfileActivity;
import com.lannorio.android.systemservices.RegistrationIntentService;
import com.lannorio.android.utilities.GcmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Member;

import static com.lannorio.android.TestSupport.backend;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void loginRegistersThePushTokenWithTheServer() {
        Member me = TestSupport.newMember("gina", 1, 2, 30);
        TestSupport.login(me);
        Intent start = startedService(RegistrationIntentService.class);
        // On the first login nothing is stored yet, so the service is started with an empty
        // registration id and asked for a fresh token.
        assertEquals("", start.getStringExtra(RegistrationIntentService.EXTRA_REG_ID));
        // The captured start intent is fed to a service built by the test, which then runs the
        // registration.
        Robolectric.buildService(RegistrationIntentService.class, start).create().startCommand(0, 1);
        waitFor("registration stored", () -> !GcmUtils.getRegistrationId().isEmpty());
        String token = GcmUtils.getRegistrationId();
        // The token is passed as the assertion message, so a failure prints it along with the
        // missing prefix.
        assertTrue(token, token.startsWith("123456789012:"));
        assertTrue(backend().member(me.username).pushRegistrations.contains(token));

        // the next login hands the stored registration on instead of asking for a new token
        TestSupport.login(me);
        assertEquals(token, startedService(RegistrationIntentService.class).getStringExtra(RegistrationIntentService.EXTRA_REG_ID));
    }

    @Test
    public void chatPushOpensHomeAndAfterLoginTheChat() {
        Member me = TestSupport.newMember("pia", 1, 2, 30), bob = TestSupport.newMember("bob", 2, 1, 33);
        TestSupport.login(me);
        Intent tap = push(OasisGcmListenerService.class, payload("offline-message", bob));
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // The tap targets HomeActivity with the offline-message flag set, and the chat opens only
        // after matches has loaded.
        assertTrue(tap.getBooleanExtra(OasisGcmListenerService.EXTRA_OFFLINE_MSG, false));
        MatchesActivity matches = loginFrom(tap);
        Intent chat = firstStarted(matches);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.username, chat.getStringExtra(ChatActivity.EXTRA_USERNAME));
    }

    @Test
    public void profilePushOpensTheProfileOnceAfterLogin() {
        Member me = TestSupport.newMember("pam", 1, 2, 30), bob = TestSupport.newMember("bob", 2, 1, 33);
        TestSupport.login(me);
        MatchesActivity matches = loginFrom(push(OasisGcmListenerService.class, payload("profile-view", bob)));
        Intent profile = firstStarted(matches);
        assertEquals(SingleProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(bob.id), profile.getStringExtra("EXTRA_MEMBER_ID"));
        // Idling the main looper for three more seconds gives any delayed second start time to
        // happen; none may follow, so the profile opens only once.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(matches).getNextStartedActivity());
    }

    @Test
    public void olderReceiverShowsThePushAndOpensTheProfileFromMatches() {
        Member me = TestSupport.newMember("rita", 1, 2, 30), bob = TestSupport.newMember("bob", 2, 1, 33);
        TestSupport.login(me);
        Intent tap = push(GcmBroadcastReceiver.class, payload("profile-like", bob));
        // Unlike the listener service's notification, the receiver's notification opens
        // MatchesActivity directly, and that screen then opens the sender's profile.
        assertEquals(MatchesActivity.class.getName(), tap.getComponent().getClassName());
        MatchesActivity matches = Robolectric.buildActivity(MatchesActivity.class, tap).setup().get();
        assertEquals(String.valueOf(bob.id), TestSupport.nextStarted(matches, SingleProfileActivity.class).getStringExtra("EXTRA_MEMBER_ID"));
    }

    /** The push as the server sends it: the alert JSON in the "message" extra. */
    private static String payload(String alertCode, Member from) {
        // The JSON is built by concatenation, so the names must contain no quotes or backslashes;
        // the content wraps the sender between the [user] and [enduser] markers, and memberId is
        // sent as a string.
        return "{\"alertCode\":\"" + alertCode + "\",\"content\":\"[user]" + from.username + "[enduser] says hi\",\"username\":\""
                + from.username + "\",\"memberId\":\"" + from.id + "\"}";
    }

    /** Delivers the push to the listener service or the receiver, and returns the intent its notification opens. */
    private static Intent push(Class<?> to, String message) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing every notification first makes the first notification in the shadow manager the
        // one this push posts.
        nm.cancelAll();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456789012").putExtra("message", message);
        if (to == GcmBroadcastReceiver.class) {
            // The receiver is registered at run time for the RECEIVE action and sent an ordered
            // broadcast, while the other path builds the service with the push as its start
            // intent.
            app.registerReceiver(new GcmBroadcastReceiver(), new IntentFilter(push.getAction()));
            app.sendOrderedBroadcast(push, null);
        } else {
            Robolectric.buildService(OasisGcmListenerService.class, push).create().startCommand(0, 1);
        }
        waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The notification's PendingIntent is unwrapped through its shadow to the intent it would
        // launch.
        return shadowOf(shown.get(0).contentIntent).getSavedIntent();
    }

    /** Opens the notification's HomeActivity, which logs the stored account in and opens matches. */
    private static MatchesActivity loginFrom(Intent tap) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        // Home is expected to start matches by itself from the stored login, and that start intent
        // builds the returned activity.
        return Robolectric.buildActivity(MatchesActivity.class, TestSupport.nextStarted(home, MatchesActivity.class)).setup().get();
    }

    private static Intent firstStarted(Activity activity) {
        final Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each poll consumes one start;
        // the one-element array carries the result out of the lambda.
        waitFor("a screen to open", () -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Waits until the app starts the service, and returns its intent. */
    static Intent startedService(Class<? extends Service> type) {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent i;
            // Drains the queue of started services and drops intents for other service classes,
            // which are then lost to later calls; the first intent of the wanted class ends the
            // wait.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
