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

@RunWith(RobolectricTestRunner.class)
public class SearchTest {


    @Test
    public void searchByNameOpensTheOneMemberFoundElseTheEmptyResult() {
        Member me = TestSupport.newMember("sid", 2, 1, 40);
        Member zoe = woman("zoe", 30, 1001, 0, true);
        MatchesActivity matches = TestSupport.login(me);
        NavigationHelper.openNewSearch(matches);
        SearchActivity search = open(matches, SearchActivity.class);
        ((ViewPager) search.findViewById(R.id.viewpager)).setCurrentItem(1);
        View form = tab(search, SearchByNameFragment.class).getView();
        EditText name = (EditText) form.findViewById(R.id.username);

        name.setText(zoe.username);
        form.findViewById(R.id.save).performClick();
        assertEquals(String.valueOf(zoe.id), nextStarted(search, SingleProfileActivity.class).getStringExtra("EXTRA_MEMBER_ID"));

        name.setText(me.username.toUpperCase());
        form.findViewById(R.id.save).performClick();
        nextStarted(search, UpdateProfileActivity.class);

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
        Member m = TestSupport.backend().createMember(name + System.nanoTime() % 100000000, TestSupport.PASSWORD, 1, 2, age, placeId, withPhoto);
        m.specifics.put("hairTypeId", hairTypeId);
        return m;
    }

    private static Fragment tab(SearchActivity search, Class<?> type) {
        SearchContainerFragment container = (SearchContainerFragment) search.getSupportFragmentManager()
                .findFragmentByTag(SearchContainerFragment.FRAGMENT_TAG);
        final Fragment[] found = new Fragment[1];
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
            if (!label.equals(list.getAdapter().getItem(i))) continue;
            View row = list.getAdapter().getView(i, null, list);
            CheckBox box = (CheckBox) row.findViewById(R.id.checkbox);
            if (box != null) box.setChecked(true);
            else list.performItemClick(row, i, i);
            return;
        }
        throw new AssertionError("no row " + label);
    }
}
