/*
 * Hosts two tabs in a ViewPager, the conversation list first and the contact list second, with a
 * sliding tab strip for their titles. The pager adapter is not set in onViewCreated but on the
 * pager's first global layout, and only while the fragment is attached; the listener then removes
 * itself. The fragment is retained across configuration changes. The two tab fragments are created
 * once, cached in fields, and each is given this container as its target fragment. Changing pages
 * invalidates the activity's options menu.
 */
package com.lannorio.android.fragments.conversation;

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
import com.lannorio.android.fragments.ContactFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.widgets.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class ConversationContainerFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener, ViewPager.OnPageChangeListener {

    public static final String FRAGMENT_TAG = "CONVERSATION_CONTAINER_FRAGMENT_TAG";
    private static final String TAG = ConversationContainerFragment.class.getSimpleName();

    /**
     * Returns a new instance on each call rather than a shared one.
     */
    public static ConversationContainerFragment getInstance() {
        return new ConversationContainerFragment();
    }

    protected List<Class<?>> mFragmentClasses;
    protected List<String> mFragementTitles;
    protected PagerSlidingTabStrip mPagerSlidingTabStrip;
    protected ViewPager mViewPager;

    protected ConversationFragment mFragmentConversation;
    protected ContactFragment mFragmentContact;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the cached tab fragments and lists in the fields survive activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_likes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.likes_view_pager);
        mViewPager.addOnPageChangeListener(this);
        // Tab setup waits for onGlobalLayout, after the pager has been laid out.
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.likes_tab_strip);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are detached here because the retained fragment outlives its view; before
        // Jelly Bean the removal method has its older name.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.contacts_chat);
    }

    /**
     * Built lazily; its size sets the tab count, and its order matches the branch in getItem,
     * where position 0 is conversations and any other position is contacts.
     */
    protected List<Class<?>> getFragmentClasses() {
        if (mFragmentClasses == null) {
            mFragmentClasses = new ArrayList<>();
            mFragmentClasses.add(ConversationFragment.class);
            mFragmentClasses.add(ContactFragment.class);
        }
        return mFragmentClasses;
    }

    /**
     * Titles in the same order as the tabs, used by getPageTitle.
     */
    protected List<String> getFragmentTitles() {
        if (mFragementTitles == null) {
            mFragementTitles = new ArrayList<>();
            mFragementTitles.add(getString(R.string.contacts_chat));
            mFragementTitles.add(getString(R.string.contacts_page_title));
        }
        return mFragementTitles;
    }

    /**
     *  Opens a chat with the given user.
     *  @param username username to chat with.
     * */
    public void startChat(String username) {
        NavigationHelper.openChat(getActivity(), username);
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first, so the setup below runs once per registration.
        ViewTreeObserver obs = mViewPager.getViewTreeObserver();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            obs.removeGlobalOnLayoutListener(this);
        } else {
            obs.removeOnGlobalLayoutListener(this);
        }

        // Skips setup if the fragment was detached before layout happened.
        if (isAdded()) {
            // The adapter uses the activity's fragment manager, not the child fragment manager.
            tabsAdapter = new ChatContainerAdapter(getBaseActivity().getSupportFragmentManager());
            mViewPager.setAdapter(tabsAdapter);
            mPagerSlidingTabStrip.setIndicatorColorResource(R.color.oasis_green);
            mPagerSlidingTabStrip.setBackgroundResource(R.color.oasis_white);
            mPagerSlidingTabStrip.setTextColorResource(R.color.oasis_title_dark_blue);
            mPagerSlidingTabStrip.setIndicatorHeight(8);
            mPagerSlidingTabStrip.setUnderlineHeight(0);
            mPagerSlidingTabStrip.setTextSize(15);

            mPagerSlidingTabStrip.setViewPager(mViewPager);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Rebuilds the options menu on every tab change.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Whether the menu items are shown; currently always true.
     */
    public boolean showItems() {
        return true;
    }

    private ChatContainerAdapter tabsAdapter;

    public class ChatContainerAdapter extends FragmentPagerAdapter {

        public ChatContainerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return getFragmentClasses().size();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                Fragment f = null;
                if (position == 0) {
                    // Each tab fragment is created at most once per container instance, and any
                    // position other than 0 yields the contact fragment.
                    if (mFragmentConversation == null) {
                        mFragmentConversation = (ConversationFragment) ConversationFragment.class.newInstance();
                    }
                    f = mFragmentConversation;
                } else {
                    if (mFragmentContact == null) {
                        mFragmentContact = (ContactFragment) ContactFragment.class.newInstance();
                    }
                    f = mFragmentContact;
                }
                // Sets this container as the target fragment with request code 0 before handing
                // the fragment back.
                f.setTargetFragment(ConversationContainerFragment.this, 0);
                return f;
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
