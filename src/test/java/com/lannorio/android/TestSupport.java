package com.lannorio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.matches.MatchesActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Member;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in the app talks to, waits for work that runs on other threads (Volley,
 * XMPP) while the main looper keeps running, and logs a member in the way the app does.
 */
public final class TestSupport {

    public static final String PASSWORD = "secret12";
    private static int sCount;

    private TestSupport() {
    }

    public static BackendServer backend() {
        return BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    /**
     * Runs the main looper until the condition holds, or fails after 60 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A new member with a name of its own (so runs don't clash on the XMPP server), in Sydney.
     * genderTypeId 1 is female, 2 male.
     */
    public static Member newMember(String prefix, int genderTypeId, int seekingGenderTypeId, int age) {
        String username = prefix + System.currentTimeMillis() % 100000000 + (sCount++);
        return backend().createMember(username, PASSWORD, genderTypeId, seekingGenderTypeId, age, 1001, true);
    }

    /**
     * Logs the member in as the app does on start with a stored account: HomeActivity finds the
     * account's token and runs the login pipeline, which opens the matches grid.
     */
    public static MatchesActivity login(Member member) {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(member.username, Constants.AUTHTOKEN_TYPE);
        am.addAccountExplicitly(account, member.password, null);
        am.setAuthToken(account, Constants.AUTHTOKEN_TYPE, backend().tokenFor(member));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", member.username).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = nextStarted(home, MatchesActivity.class);
        return Robolectric.buildActivity(MatchesActivity.class, next).setup().get();
    }

    /**
     * Waits until the activity starts one of the given class, and returns its intent.
     */
    public static Intent nextStarted(Activity activity, Class<?> type) {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            while (i != null && !i.getComponent().getClassName().equals(type.getName())) {
                i = shadowOf(activity).getNextStartedActivity();
            }
            found[0] = i;
            return i != null;
        });
        return found[0];
    }
}
