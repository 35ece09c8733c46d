/*
 * Hosts the two likes pages in a ViewPager with a styled tab strip above it. The fragment is
 * retained across configuration changes. Pager and strip setup waits until the first global layout
 * pass of the pager. The adapter reads two lazily built lists, page classes and tab titles, whose
 * entries are matched by index. Each page fragment is created by reflection.
 */
package com.lannorio.android.fragments.likes;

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

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.widgets.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class LikesFragment extends OasisFragment {
    private static final String TAG = LikesFragment.class.getSimpleName();

    protected ViewPager mViewPager;
    protected PagerSlidingTabStrip mPagerSlidingTabStrip;

    protected List<String> mFragementTitles;
    protected List<Class<?>> mFragmentClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the lazily built class and title
        // lists survive. The page fragments themselves turn retaining off.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host activity is an ActionBarActivity; any other host throws
        // ClassCastException here.
        final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_likes, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        
        mViewPager = (ViewPager) view.findViewById(R.id.likes_view_pager);
        ViewTreeObserver vto = mViewPager.getViewTreeObserver();
        // Adapter and tab strip setup is deferred to the first layout pass of the pager. The
        // listener removes itself first, so setup runs once per created view rather than on every
        // later layout.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = mViewPager.getViewTreeObserver();
                // Before Jelly Bean (API 16) only the older removeGlobalOnLayoutListener name
                // exists; later versions use removeOnGlobalLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }

                // Uses the child fragment manager, so the pages are nested under this fragment;
                // the page fragments rely on this when they call getParentFragment().
                LikesPageAdapter tabsAdapter = new LikesPageAdapter(getChildFragmentManager());
                mViewPager.setAdapter(tabsAdapter);

                mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.likes_tab_strip);
                mPagerSlidingTabStrip.setIndicatorColor(getActivity().getResources().getColor(R.color.oasis_title_dark_blue));
                mPagerSlidingTabStrip.setIndicatorHeight(8);
                mPagerSlidingTabStrip.setUnderlineHeight(0);
                mPagerSlidingTabStrip.setTextSize(15);
                mPagerSlidingTabStrip.setBackgroundColor(getActivity().getResources().getColor(R.color.oasis_title_light_blue));
                mPagerSlidingTabStrip.setTextColor(getActivity().getResources().getColor(R.color.oasis_white));
                // Runs after setAdapter, so the pager bound to the strip already has its pages and
                // their titles.
                mPagerSlidingTabStrip.setViewPager(mViewPager);
            }
        });
    }
    
    @Override
    public String getTitle() {
        return getString(R.string.navigation_likes);
    }
    
    /**
     * The order of this list is the tab order. Index 0 (received) and index 1 (sent) must stay
     * aligned with getFragmentTitles.
     */
    protected List<Class<?>> getFragmentClasses() {
        if (mFragmentClasses == null) {
            mFragmentClasses = new ArrayList<Class<?>>();
            mFragmentClasses.add(LikesReceivedFragment.class);
            mFragmentClasses.add(LikesSentFragment.class);            
        }
        return mFragmentClasses;
    }

    /**
     * Built on first use because getString needs the fragment to be attached. The first call comes
     * from the adapter.
     */
    protected List<String> getFragmentTitles() {
        if (mFragementTitles == null) {
            mFragementTitles = new ArrayList<String>();
            mFragementTitles.add(getString(R.string.likes_who_likes_me));
            mFragementTitles.add(getString(R.string.likes_who_i_like));
        }
        return mFragementTitles;
    }

    /**
     * A non-static inner class, so it reads the outer fragment's class and title lists directly.
     */
    public class LikesPageAdapter extends FragmentPagerAdapter {

        public LikesPageAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two pages, one per entry in getFragmentClasses.
            return getFragmentClasses().size();
        }
        
        @Override
        public Fragment getItem(final int position) {
            try {
                // Each page is built through its class's public no-argument constructor. If
                // reflection fails, the stack trace is printed and null is returned.
                return (Fragment) (getFragmentClasses().get(position)).newInstance();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, position 0 gives the likes_who_likes_me string, which matches
            // LikesReceivedFragment at index 0 of the class list.
            return getFragmentTitles().get(position);
        }
    }
}
