/*
 * Tests the launcher: it fetches IP data into the session and titles itself by country, its Join
 * and Log in actions start their screens, a language with no region falls back to "en", and a
 * restricted country turns Join into a pop-up.
 */
package com.lannorio.android;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.activities.membership.JoinStep1Activity;
import com.lannorio.android.oauth2.OasisAuthenticatorActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void startServers() {
        // Called only for its effect, so the backend is running before the first test's launcher
        // sends its request.
        TestSupport.backend();
    }

    @Test
    public void launcherAsksIpDataAndOffersJoinAndLogin() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Country id 0 means the IP data has not arrived; the wait ends once the session holds a
        // country.
        waitFor("ipdata", () -> OasisSession.getCurrentSession().getCountryId() != 0);
        assertEquals(14, OasisSession.getCurrentSession().getCountryId());
        assertEquals("Meet singles in Australia", ((TextView) home.findViewById(R.id.home_title)).getText().toString());

        home.findViewById(R.id.btnJoinNow).performClick();
        // getNextStartedActivity hands out intents in start order, so the join intent is read
        // before loginClicked adds the login one.
        assertEquals(JoinStep1Activity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // loginClicked is called directly with a new View instead of through a click.
        home.loginClicked(new View(home));
        assertEquals(OasisAuthenticatorActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "nl")
    public void aLanguageWithoutACountryStartsOnTheDefaultCulture() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The "nl" qualifier gives a language without a country, and localeString ends up "en".
        assertEquals("en", OasisApplication.localeString);
    }

    @Test
    public void restrictedRegionShowsAPopUpInsteadOfJoin() {
        // AU is added to shared backend state, so the finally block removes it even when an
        // assertion fails.
        TestSupport.backend().restrictedCountries.add("AU");
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            waitFor("ipdata", () -> OasisSession.getCurrentSession().isRestricted());
            home.findViewById(R.id.btnJoinNow).performClick();
            // Join starts no activity here; instead the latest dialog must be showing and contain
            // the restricted-access message.
            assertNull(shadowOf(home).getNextStartedActivity());
            Dialog popUp = ShadowDialog.getLatestDialog();
            assertTrue(popUp.isShowing());
            assertTrue(AppHost.texts(popUp.getWindow().getDecorView()).contains(home.getString(R.string.restriced_access_error_msg)));
        } finally {
            TestSupport.backend().restrictedCountries.remove("AU");
        }
    }
}
