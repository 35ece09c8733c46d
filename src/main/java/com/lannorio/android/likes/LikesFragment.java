/*
 * Hosts a three-tab pager of like lists: likes received, likes sent and a maybe list. The pager
 * gets its adapter only after the first global layout pass. At that point a one-shot listener
 * removes itself, sets an adapter over child fragments, and styles and binds the tab strip. Tab
 * classes and titles come from two parallel lists built lazily, and the adapter creates each tab
 * by reflection from its class.
 */
package com.lannorio.android.likes;

import android.annotation.SuppressLint;
import android.content.Intent;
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

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.maybes.MaybesFragment;
import com.lannorio.android.widgets.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class LikesFragment extends BaseFragment {

    private static final String TAG = "LikesFragment";

    public static final String FRAGMENT_TAG = "LIKES_FRAGMENT_TAG";

    /**
     * Parallel to mFragmentTitles: index i of each list describes tab i, so the two lists must
     * stay the same length.
     */
    protected List<Class<?>> mFragmentClasses;

    protected List<String> mFragmentTitles;

    protected PagerSlidingTabStrip mPagerSlidingTabStrip;

    protected ViewPager mViewPager;

    public static LikesFragment getInstance() {
        return new LikesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so the lazily built lists survive;
        // the views are still rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_likes, container, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.likes_view_pager);
        // Adapter setup waits until the pager has been laid out for the first time.
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver observer = mViewPager
                                .getViewTreeObserver();
                        // removeGlobalOnLayoutListener is the older name of the same call. Without
                        // removing the listener, a new adapter would be made on every layout pass.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            observer.removeOnGlobalLayoutListener(this);
                        }

                        // The child fragment manager ties the tab fragments to this fragment
                        // rather than to the activity.
                        LikesPageAdapter pageAdapter = new LikesPageAdapter(
                                getChildFragmentManager());
                        mViewPager.setAdapter(pageAdapter);
                        // With a limit of 2 and three tabs, every page stays alive once it has
                        // been created, whichever tab is selected.
                        mViewPager.setOffscreenPageLimit(2);

                        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view
                                .findViewById(R.id.likes_tab_strip);
                        mPagerSlidingTabStrip
                                .setIndicatorColorResource(R.color.oasis_green);
                        mPagerSlidingTabStrip
                                .setBackgroundResource(R.color.oasis_white);
                        mPagerSlidingTabStrip
                                .setTextColorResource(R.color.oasis_title_dark_blue);
                        mPagerSlidingTabStrip.setIndicatorHeight(8);
                        mPagerSlidingTabStrip.setUnderlineHeight(0);
                        mPagerSlidingTabStrip.setTextSize(15);
                        // The strip is bound last, after the adapter is set and the styling
                        // applied.
                        mPagerSlidingTabStrip.setViewPager(mViewPager);
                    }
                });
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_likes);
    }

    /**
     * Built on the first call. The list order is the tab order: 0 received, 1 sent, 2 maybes.
     */
    protected List<Class<?>> getFragmentClasses() {
        if (mFragmentClasses == null) {
            mFragmentClasses = new ArrayList<>();
            mFragmentClasses.add(LikesReceivedFragment.class);
            mFragmentClasses.add(LikesSentFragment.class);
            mFragmentClasses.add(MaybesFragment.class);
        }

        return mFragmentClasses;
    }

    /**
     * Same order as getFragmentClasses. The third title is a string literal, not a string
     * resource.
     */
    protected List<String> getFragmentTitles() {
        if (mFragmentTitles == null) {
            mFragmentTitles = new ArrayList<>();
            mFragmentTitles.add(getString(R.string.likes_who_likes_me));
            mFragmentTitles.add(getString(R.string.likes_who_i_like));
            mFragmentTitles.add("Maybe");
        }
        return mFragmentTitles;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public class LikesPageAdapter extends FragmentPagerAdapter {

        public LikesPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getFragmentClasses().size();
        }

        /**
         * Each class needs an accessible no-argument constructor. If reflection fails, the stack
         * trace is printed and null is returned.
         */
        @Override
        public Fragment getItem(int position) {
            try {
                return (Fragment) getFragmentClasses().get(position)
                        .newInstance();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getFragmentTitles().get(position);
        }
    }
}
