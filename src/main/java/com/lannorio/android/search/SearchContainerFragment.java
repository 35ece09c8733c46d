/*
 * Shows two search tabs, criteria search and username search, in a ViewPager with a tab strip. The
 * fragment retains its instance, and it builds the list of tab classes in onCreate. The adapter
 * and the strip styling are set up in the first global layout pass after the view is inflated. The
 * listener then removes itself, and onDestroyView removes it again for views that were destroyed
 * before any layout happened. Tab fragments are created by a FragmentPagerAdapter on the child
 * fragment manager, so they belong to this fragment.
 */
package com.lannorio.android.search;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.widgets.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SearchContainerFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    public static final String FRAGMENT_TAG = "SEARCH_CONTAINER_FRAGMENT_TAG";
    private PagerSlidingTabStrip tabs;
    private ViewPager mViewPager;
    /**
     * The adapter reads only the size of this list. Which fragment each position gets is fixed in
     * TabsAdapter.getItem, so the order here must stay as SearchFragment, then
     * SearchByNameFragment.
     */
    private List<String> fragments;

    private static final String EXTRA_FRAGMENTS = "fragments";

    public static SearchContainerFragment newInstance() {
        return new SearchContainerFragment();
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_search);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, the list built below stays with it across activity
        // recreation.
        setRetainInstance(true);
        fragments = new ArrayList<String>();
        fragments.add(SearchFragment.class.getName());
        fragments.add(SearchByNameFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_viewpager, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabstrip);
        // Setup waits for the first layout pass and is done in onGlobalLayout.
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager is null when onCreateView never ran for this instance.
        if (mViewPager != null) {
            ViewTreeObserver observer = mViewPager.getViewTreeObserver();
            // Before Jelly Bean (API 16) only the older removeGlobalOnLayoutListener name exists,
            // and removeOnGlobalLayoutListener replaces it from API 16 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer.removeOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed before setup so the setup runs once per view, because without
        // this every later layout pass would build and set a new adapter.
        ViewTreeObserver observer = mViewPager.getViewTreeObserver();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(this);
        } else {
            observer.removeOnGlobalLayoutListener(this);
        }
        // The child fragment manager keeps the tab fragments nested in this fragment, so they are
        // saved and restored with it.
        TabsAdapter adapter = new TabsAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);
        tabs.setIndicatorColorResource(R.color.oasis_green);
        tabs.setIndicatorHeight(8);
        tabs.setUnderlineHeight(0);
        tabs.setTextSize(15);
        tabs.setBackgroundResource(R.color.oasis_white);
        tabs.setTextColorResource(R.color.oasis_title_dark_blue);
        // This is called last, after setAdapter, so the pager already has its adapter and the
        // styling is in place when the strip is bound to it.
        tabs.setViewPager(mViewPager);
    }

    /**
     * Pages up to the size of the tab list, taking its fragments and titles from the position
     * alone. With the two entries above, position 0 gives SearchFragment and position 1 gives
     * SearchByNameFragment. A longer list would reach the default branches, which give no fragment
     * and an empty title.
     */
    public static class TabsAdapter extends FragmentPagerAdapter {

        private final List<String> mTabs;

        public TabsAdapter(FragmentManager fm, List<String> tabs) {
            super(fm);
            mTabs = tabs;
        }

        @Override
        public int getCount() {
            return mTabs == null ? 0 : mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return SearchFragment.newInstance();
                case 1:
                    return SearchByNameFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The application context is used, so the titles resolve without needing the adapter
            // to hold an activity.
            Context context = OasisApplication.getAppContext();
            switch (position) {
                case 0:
                    return context.getString(R.string.search_new_search);
                case 1:
                    return context.getString(R.string.search_username);
                default:
                    return "";
            }
        }

    }
}
