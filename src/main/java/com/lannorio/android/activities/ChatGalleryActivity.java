/*
 * Shows a list of chat items as swipeable pages, one ChatGalleryViewPagerFragment per item built
 * from its message. It opens on the index passed in the intent. onCreate reads the list and the
 * start index from intent extras once, and the inner adapter reads the activity's list to size and
 * fill the pager.
 */
package com.lannorio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.lannorio.android.R;
import com.lannorio.android.fragments.chat.gallery.ChatGalleryViewPagerFragment;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.xmppcomponents.ChatItem;

import java.util.List;

public class ChatGalleryActivity extends FragmentActivity
{
    /**
     * Intent key for the int index of the page to open; the index is 0 when the key is absent.
     */
    public static String EXTRA_SELECTED_ITEM = "EXTRA_SELECTED_ITEM";

    /**
     * Intent key for the Serializable list of ChatItem objects to show.
     */
    public static String EXTRA_CHAT_ITEMS = "EXTRA_CHAT_ITEMS";

    private static final String TAG = "ChatGalleryActivity";

    private ViewPager mViewPager;

    private List<ChatItem> mChatItems;

    private int mPos;

    private ChatGalleryViewPagerAdapter mAdapter;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_gallery);

        if (getActionBar() != null)
        {
            getActionBar().hide();
        }

        // Created in onCreate, so it is bound to the main thread's looper; getHandler hands it out
        // so work can be posted to that thread.
        mHandler = new Handler();

        CrashlyticsUtils.crashLog(this);

        Intent intent = getIntent();
        if (intent.getExtras() != null)
        {
            mPos = intent.getIntExtra(EXTRA_SELECTED_ITEM, 0);

            // Unchecked cast, so the extra must hold a List of ChatItem.
            mChatItems = (List<ChatItem>) intent.getSerializableExtra(EXTRA_CHAT_ITEMS);
        }

        mViewPager = (ViewPager) findViewById(R.id.view_pager_chat_images);
        mAdapter = new ChatGalleryViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // Keeps three pages alive on each side of the current one, instead of the default one.
        mViewPager.setOffscreenPageLimit(3);

        // Called after setAdapter, so the pager has pages to select from.
        mViewPager.setCurrentItem(mPos);
    }

    public Handler getHandler()
    {
        return mHandler;
    }

    /**
     * Creates a fresh fragment for a position when the pager asks for it. As a state adapter, it
     * can drop distant fragments and keep only their saved state.
     */
    private class ChatGalleryViewPagerAdapter extends FragmentStatePagerAdapter
    {

        public ChatGalleryViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return ChatGalleryViewPagerFragment.getInstance(mChatItems.get(position).message);
        }

        @Override
        public int getCount()
        {
            return mChatItems.size();
        }
    }
}
