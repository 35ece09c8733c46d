/*
 * Exercises member search from the matches screen: the criteria tab with its age, region, photo
 * and hair filters, the search-by-name tab, and the screens each kind of result opens. Test
 * members are created directly in the backend with woman. The search tabs are found among
 * SearchContainerFragment's child fragments with tab, and selection dialogs are answered with
 * pick.
 */
package com.lannorio.android;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.lannorio.android.fragments.EmptySearchResultFragment;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.search.SearchActivity;
import com.lannorio.android.search.SearchByNameFragment;
import com.lannorio.android.search.SearchContainerFragment;
import com.lannorio.android.search.SearchFragment;
import com.lannorio.android.search.SearchResultActivity;
import com.lannorio.android.singleprofile.SingleProfileActivity;
import com.lannorio.android.updateprofile.UpdateProfileActivity;
import com.lannorio.android.utilities.NavigationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.Member;

import static com.lannorio.android.LikesNearbyTest.open;
import static com.lannorio.android.LikesNearbyTest.shown;
import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void criteriaKeepTheMembersThatMeetThemAndAResultOpensTheProfile() {
        Member me = TestSupport.newMember("sam", 2, 1, 40);
        // Each woman below differs from the first in a single field: age 45, hair type 3, place
        // 1003 or no photo. The expected result keeps wanda, so place 1002 must also fall inside
        // the picked region.
        Member wendy = woman("wendy", 25, 1001, 6, true), wanda = woman("wanda", 30, 1002, 6, true);
        woman("wilma", 45, 1001, 6, true);
        woman("willa", 28, 1001, 3, true);
        woman("winny", 27, 1003, 6, true);
        woman("wren", 26, 1001, 6, false);
        MatchesActivity matches = TestSupport.login(me);
        ListView drawer = (ListView) matches.findViewById(R.id.navigation_menu_list);
        // Drawer row 3 is chosen by position, not by its text.
        drawer.performItemClick(null, 3, 0);
        SearchActivity search = open(matches, SearchActivity.class);
        View form = tab(search, SearchFragment.class).getView();
        View region = form.findViewById(R.id.view_search_region);
        // The region row appears only once the regions for the member's country have loaded, and
        // it is tapped below.
        waitFor("the regions of the country", () -> region.isShown());

        form.findViewById(R.id.view_search_age).performClick();
        Dialog ages = ShadowDialog.getLatestDialog();
        ((NumberPicker) ages.findViewById(R.id.minPicker)).setValue(20);
        ((NumberPicker) ages.findViewById(R.id.maxPicker)).setValue(35);
        // Confirms the range 20 to 35, which keeps ages 25, 26, 27, 28 and 30 and drops 45.
        ages.findViewById(R.id.btn_set).performClick();
        region.performClick();
        pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lst_selections), "New South Wales");
        form.findViewById(R.id.cb_with_profile_photo).performClick();
        // Expanding the advanced section makes the hair colour row reachable.
        form.findViewById(R.id.tv_advanced_title).performClick();
        form.findViewById(R.id.view_edit_hair_color).performClick();
        Dialog hair = ShadowDialog.getLatestDialog();
        pick((ListView) hair.findViewById(R.id.fillme), "Red");
        hair.findViewById(R.id.ok).performClick();
        form.findViewById(R.id.save).performClick();

        SearchResultActivity result = open(search, SearchResultActivity.class);
        Fragment grid = result.getSupportFragmentManager().findFragmentByTag("SEARCH_RESULT_FRAGMENT_TAG");
        // Only the two women who meet every criterion are shown, in this order.
        assertEquals(Arrays.asList(wendy.username, wanda.username), shown(grid, 2));
        ((GridView) grid.getView().findViewById(R.id.mini_profile_grid_view)).performItemClick(null, 1, 0);
        // Tapping grid position 1 must open the carousel on the second result, with the search
        // path and the whole result list in grid order.
        Intent profile = nextStarted(result, CarouselActivity.class);
        assertEquals("/search", profile.getStringExtra("EXTRA_PATH"));
        assertEquals(Arrays.asList(String.valueOf(wendy.id), String.valueOf(wanda.id)), profile.getStringArrayListExtra("EXTRA_ID_LIST"));
        assertEquals(1, profile.getIntExtra("EXTRA_POSITION", -1));
    }

    @Test
    public void searchByNameOpensTheOneMemberFoundElseTheEmptyResult() {
        Member me = TestSupport.newMember("sid", 2, 1, 40);
        me.seekingMatchOnly = true;
        Member zoe = woman("zoe", 30, 1001, 0, true);
        MatchesActivity matches = TestSupport.login(me);
        NavigationHelper.openNewSearch(matches);
        SearchActivity search = open(matches, SearchActivity.class);
        // two-way matches only does not also tick "online now" on the criteria tab
        assertFalse(((CheckBox) tab(search, SearchFragment.class).getView().findViewById(R.id.cb_online_now)).isChecked());
        ((ViewPager) search.findViewById(R.id.viewpager)).setCurrentItem(1);
        // This form belongs to pager tab 1, selected just above.
        View form = tab(search, SearchByNameFragment.class).getView();
        EditText name = (EditText) form.findViewById(R.id.username);

        // An exact username opens that member's profile.
        name.setText(zoe.username);
        form.findViewById(R.id.save).performClick();
        assertEquals(String.valueOf(zoe.id), nextStarted(search, SingleProfileActivity.class).getStringExtra("EXTRA_MEMBER_ID"));

        // The member's own name in upper case opens the edit-profile screen instead, so the name
        // lookup ignores case and recognises the member's own account.
        name.setText(me.username.toUpperCase());
        form.findViewById(R.id.save).performClick();
        nextStarted(search, UpdateProfileActivity.class);

        // A name built from the clock matches no member, so the empty-result fragment must appear.
        name.setText("nobody" + System.nanoTime());
        form.findViewById(R.id.save).performClick();
        waitFor("the empty result", () -> {
            for (Fragment f : search.getSupportFragmentManager().getFragments()) {
                if (f instanceof EmptySearchResultFragment) return true;
            }
            return false;
        });
    }

    private static Member woman(String name, int age, int placeId, int hairTypeId, boolean withPhoto) {
        // The clock suffix, at most eight digits, keeps repeated names unique in the backend.
        Member m = TestSupport.backend().createMember(name + System.nanoTime() % 100000000, TestSupport.PASSWORD, 1, 2, age, placeId, withPhoto);
        // Hair type is stored in the specifics map rather than in a field of its own.
        m.specifics.put("hairTypeId", hairTypeId);
        return m;
    }

    private static Fragment tab(SearchActivity search, Class<?> type) {
        SearchContainerFragment container = (SearchContainerFragment) search.getSupportFragmentManager()
                .findFragmentByTag(SearchContainerFragment.FRAGMENT_TAG);
        final Fragment[] found = new Fragment[1];
        // Waits until the container's child manager holds the tab with its view built; when
        // several fragments match, the last one listed wins.
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : container.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Picks the row of a selection dialog's list by its text. */
    private static void pick(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared to the label with equals, so the items must be the row
            // strings.
            if (!label.equals(list.getAdapter().getItem(i))) continue;
            View row = list.getAdapter().getView(i, null, list);
            CheckBox box = (CheckBox) row.findViewById(R.id.checkbox);
            // Rows with a check box are ticked directly, while rows without one are chosen with an
            // item click on a row view made by the adapter.
            if (box != null) box.setChecked(true);
            else list.performItemClick(row, i, i);
            return;
        }
        // Reached only when no row has the label, and the test then fails with the missing label.
        throw new AssertionError("no row " + label);
    }
}
