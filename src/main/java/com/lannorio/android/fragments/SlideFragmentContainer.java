/*
 * Builds a search screen that shows two tabbed pages in a ViewPager under a tab strip. onCreate
 * fills a list of two page class names, and only the size of that list reaches the adapter, as its
 * page count. TabsAdapter.getItem and getPageTitle create each page and its title from the
 * position number. The adapter and tab strip are attached in a global layout listener that removes
 * itself, so that setup runs once after the first layout pass of the pager.
 */
package com.lannorio.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.widgets.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SlideFragmentContainer extends OasisFragment
{
    private static final String EXTRA_FRAGMENTS = "fragments";
    /**
     * Only the size of this list is read, through TabsAdapter.getCount. The pages themselves come
     * from the position switch in getItem, so a name added here also needs a matching case in
     * getItem and getPageTitle.
     */
    private List<String> fragments;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip tabs;

    public static final SlideFragmentContainer newInstance() {
        SlideFragmentContainer f = new SlideFragmentContainer();
        return f;
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_search);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fragments list across configuration changes, so this
        // onCreate does not run again on a rotation.
        setRetainInstance(true);

        fragments = new ArrayList<>();
        fragments.add(SearchFragment.class.getName());
        fragments.add(SearchByNameFragment.class.getName());
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initialize
        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        // This override never calls OasisFragment.onCreateView, so the action bar title is set
        // here directly rather than through getTitle.
        actionBar.setTitle(getString(R.string.navigation_search));

        // Inflated without a parent, so the view is not attached here; the framework adds the
        // returned view to the container.
        final View v = inflater.inflate(R.layout.fragment_viewpager, null);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);



        ViewTreeObserver vto = mViewPager.getViewTreeObserver();
        // Runs on the first global layout only: the listener unregisters itself before doing any
        // work, so later layout passes do not build another adapter.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = mViewPager.getViewTreeObserver();

                // removeOnGlobalLayoutListener is only available from API 16 on
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }

                // The child fragment manager nests the pages inside this fragment, not in the
                // activity's own fragment manager.
                TabsAdapter tabsAdapter = new TabsAdapter(getChildFragmentManager(), fragments);
                mViewPager.setAdapter(tabsAdapter);

                // Bind the tabs to the ViewPager
                tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabstrip);

                tabs.setIndicatorColor(getActivity().getResources().getColor(R.color.oasis_title_dark_blue));
                tabs.setIndicatorHeight(8);
                tabs.setUnderlineHeight(0);
                tabs.setTextSize(15);
                tabs.setBackgroundColor(getActivity().getResources().getColor(R.color.oasis_title_light_blue));
                tabs.setTextColor(getActivity().getResources().getColor(R.color.oasis_white));

                // Bound after setAdapter, so the pager already has its adapter when the strip is
                // attached to it.
                tabs.setViewPager(mViewPager);
            }
        });


        return v;
    }

    /**
     * Maps page positions to fragments and titles. The count follows the list passed in, but the
     * pages and titles are fixed by two switch cases, 0 and 1.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
    {
        private final List<String> mTabs;

        public TabsAdapter(FragmentManager fm, List<String> classes)
        {
            super(fm);
            mTabs = classes;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of throwing.
            return mTabs == null ? 0 : mTabs.size();
        }


        @Override
        public Fragment getItem(int position)
        {
            // Any position other than 0 or 1 leaves this null, and null is what gets returned.
            OasisFragment fragment = null;

            switch(position) {
                case(0):
                    fragment = SearchFragment.newInstance();
                    break;

                case(1):
                    fragment = SearchByNameFragment.newInstance();
                    break;

                default:
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Positions other than 0 or 1 get an empty title.
            String s = "";
            switch(position) {
                case(0):
                    // The adapter is a static nested class with no reference to the fragment, so
                    // it reads strings through the application-wide context.
                    s = OasisApplication.getAppContext().getString(R.string.search_new_search);
                    break;

                case(1):
                    s = OasisApplication.getAppContext().getString(R.string.search_username);
                    break;

                default:
                    break;
            }

            return s;
        }
    }


}
