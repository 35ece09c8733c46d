/*
 * Checks the matches grid and the carousel it opens. On the grid side this covers its order and
 * who is left out, a reload from a new location fix, a rotation that keeps the cells, and the
 * extras a tapped cell sends. It also covers what start intents and deep links open, and the
 * carousel's paging, prefetch, tutorial and ads. Members are created in the test backend before
 * login, and Robolectric builds each screen from the intent the app started. The helpers cells and
 * username read the grid and the carousel as usernames, so the two can be compared member by
 * member.
 */
package com.lannorio.android.profile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.lannorio.android.CarouselActivity;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.TestSupport;
import com.lannorio.android.chat.ChatActivity;
import com.lannorio.android.fragments.profile.ProfileCarouselFragment;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.singleprofile.SingleProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.Member;

import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest {

    @Test
    public void gridShowsNearbyMatchesReloadsOnANewLocationAndOpensTheCarousel() {
        Member me = TestSupport.newMember("mgrid", 2, 1, 30);
        Member sydney = TestSupport.newMember("msyd", 1, 2, 28);
        // Made with createMember to pass its own arguments; the nanoTime remainder adds up to
        // eight digits so the name differs between runs.
        Member melbourne = TestSupport.backend().createMember("mmel" + System.nanoTime() % 100000000, TestSupport.PASSWORD,
                1, 2, 29, 1003, true);
        Member notSeeking = TestSupport.newMember("mno", 1, 1, 28);
        MatchesActivity matches = TestSupport.login(me);
        List<String> cells = cells(matches);
        // In the first grid sydney comes before melbourne; after the Melbourne fix below,
        // melbourne comes first.
        assertTrue(cells.indexOf(sydney.username) < cells.indexOf(melbourne.username));
        assertFalse(cells.contains(notSeeking.username));

        // a location fix in Melbourne: the grid opened again from the drawer reloads from there
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow LocationManager returns this fix as the last known GPS location; the
        // permission, location and provider are all enabled so a lookup that checks any of them
        // still gets it.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-37.81);
        fix.setLongitude(144.96);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A fresh MatchesActivity stands for the grid opened again, and its controller is kept to
        // rotate it below.
        ActivityController<MatchesActivity> controller = Robolectric.buildActivity(MatchesActivity.class).setup();
        MatchesActivity again = controller.get();
        waitFor("the grid from Melbourne", () -> cells(again).indexOf(melbourne.username) == 0);

        // the phone is turned: the grid still shows the same members
        Configuration landscape = new Configuration(again.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity on a configuration change unless it handles the
        // change itself, so controller.get() may be a new instance compared with again.
        controller.configurationChange(landscape);
        assertEquals(cells(again), cells(controller.get()));

        GridView grid = (GridView) again.findViewById(R.id.mini_profile_grid_view);
        // Cell 0 is melbourne, per the wait above.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent carousel = nextStarted(again, CarouselActivity.class);
        // The carousel gets the source path, the id list and the tapped position, and the id at
        // that position must be melbourne's. A missing position reads as -1 and fails on ids.get.
        assertEquals("/nearby-matches", carousel.getStringExtra("EXTRA_PATH"));
        ArrayList<String> ids = carousel.getStringArrayListExtra("EXTRA_ID_LIST");
        assertEquals(String.valueOf(melbourne.id), ids.get(carousel.getIntExtra("EXTRA_POSITION", -1)));
    }

    @Test
    public void extrasAndDeepLinksOpenAProfileOrAChat() {
        Member me = TestSupport.newMember("mext", 2, 1, 30);
        Member her = TestSupport.newMember("mher", 1, 2, 28);
        TestSupport.login(me);

        // start points each intent at MatchesActivity and keeps its extras or link; a memberId
        // opens that member's profile.
        MatchesActivity byId = start(new Intent().putExtra("memberId", String.valueOf(her.id)));
        assertEquals(String.valueOf(her.id), nextStarted(byId, SingleProfileActivity.class).getStringExtra("EXTRA_MEMBER_ID"));
        // A jid opens the chat, addressed by the lowercased username.
        MatchesActivity byJid = start(new Intent().putExtra("jid", her.jid()));
        assertEquals(her.username.toLowerCase(), nextStarted(byJid, ChatActivity.class).getStringExtra("EXTRA_USERNAME"));
        // A profile link naming the member by username opens the profile by her id.
        MatchesActivity byLink = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://lannorio.example/profile?member=" + her.username)));
        assertEquals(String.valueOf(her.id), nextStarted(byLink, SingleProfileActivity.class).getStringExtra("EXTRA_MEMBER_ID"));
        // the link is handled once: the grid opened again from the drawer opens no profile
        MatchesActivity fromDrawer = start(new Intent());
        // Nothing signals that no screen will start, so the test waits two seconds of wall time
        // before checking none did.
        long later = System.currentTimeMillis() + 2000;
        waitFor("two seconds", () -> System.currentTimeMillis() > later);
        assertNull(shadowOf(fromDrawer).getNextStartedActivity());
        // a link naming no member opens nothing
        MatchesActivity byUnknownLink = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://lannorio.example/profile?member=nobody")));
        // The same two-second wait covers the lookup of the unknown name.
        long afterLookup = System.currentTimeMillis() + 2000;
        waitFor("two seconds", () -> System.currentTimeMillis() > afterLookup);
        assertNull(shadowOf(byUnknownLink).getNextStartedActivity());
    }

    @Test
    public void carouselPagesTheMatchesPrefetchesAheadShowsTheTutorialOnceAndAdsWhileAllowed() {
        Member me = TestSupport.newMember("mcar", 1, 1, 30);
        // Twenty-eight other members are created, and the wait below only needs 26 of them in the
        // grid before tapping.
        for (int i = 0; i < 28; i++) TestSupport.newMember("mc" + i + "x", 1, 1, 25);
        MatchesActivity matches = TestSupport.login(me);
        waitFor("the grid", () -> cells(matches).size() >= 26);
        GridView grid = (GridView) matches.findViewById(R.id.mini_profile_grid_view);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent tapped = nextStarted(matches, CarouselActivity.class);
        // The id at index 26 of the carousel's list is not cached before the carousel opens, so
        // finding it cached later shows the carousel fetched ahead.
        String ahead = tapped.getStringArrayListExtra("EXTRA_ID_LIST").get(26);
        assertFalse(FullProfileCache.getInstance().contains(ahead));
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class, tapped).setup().get();
        ViewPager pager = (ViewPager) carousel.findViewById(R.id.profile_view_pager);
        // The pager must open on position 1, the tapped cell, and show the same member the grid
        // shows there.
        waitFor("the tapped profile", () -> pager.getAdapter() != null && pager.getCurrentItem() == 1
                && username(carousel).equals(cells(matches).get(1)));
        // A first carousel without ad-free shows both the tutorial and the ads.
        assertEquals(View.VISIBLE, carousel.findViewById(R.id.view_tutorial).getVisibility());
        assertEquals(View.VISIBLE, carousel.findViewById(R.id.adslayout).getVisibility());
        waitFor("the profiles 13 ahead", () -> FullProfileCache.getInstance().contains(ahead));

        pager.setCurrentItem(2);
        waitFor("the next profile", () -> username(carousel).equals(cells(matches).get(2)));

        // ad-free bought (XMPP AdFreeDone): the next carousel shows no ads, and no tutorial again
        OasisSession.getCurrentSession().activateAdFree();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        CarouselActivity second = Robolectric.buildActivity(CarouselActivity.class, nextStarted(matches, CarouselActivity.class)).setup().get();
        waitFor("the first profile", () -> username(second).equals(cells(matches).get(0)));
        // The tutorial was already shown once, and ad-free hides the ads.
        assertEquals(View.GONE, second.findViewById(R.id.view_tutorial).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.adslayout).getVisibility());
    }

    /** The usernames the matches grid shows, once it shows any. */
    static List<String> cells(MatchesActivity matches) {
        GridView grid = (GridView) matches.findViewById(R.id.mini_profile_grid_view);
        // Blocks until the adapter exists and has an item, so the list is read from a loaded grid.
        waitFor("grid cells", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        // Adapter order is kept, and the index checks in the tests rely on it.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((FullProfile) grid.getAdapter().getItem(i)).getUsername());
        return names;
    }

    /** The username of the profile the carousel shows now. */
    private static String username(CarouselActivity carousel) {
        ProfileCarouselFragment fragment = (ProfileCarouselFragment) carousel.getSupportFragmentManager()
                .findFragmentByTag(ProfileCarouselFragment.FRAGMENT_TAG);
        // An empty string instead of null lets waits compare with equals while the profile loads.
        return fragment.getCurrentProfile() == null ? "" : fragment.getCurrentProfile().getUsername();
    }

    private static MatchesActivity start(Intent intent) {
        // setClass keeps the intent's action, data and extras and only sets the component.
        return Robolectric.buildActivity(MatchesActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MatchesActivity.class))
                .setup().get();
    }
}
