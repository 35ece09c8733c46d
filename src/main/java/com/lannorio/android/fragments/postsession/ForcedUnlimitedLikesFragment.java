/*
 * Shows a swipeable page for each of up to three prompts: verify the email, add a photo, complete
 * the profile. Each page appears only when its flag is set, and a row of dots marks the current
 * page. The factory stores the flags in the arguments, onCreate counts the set flags into total
 * for the adapter's page count, and onCreateView builds one cell and keeps one dot per set flag in
 * that same order, so page, layout and dot indexes line up. Each cell's button replaces this
 * fragment with settings or profile editing, and the action bar stays hidden while it is shown.
 */
package com.lannorio.android.fragments.postsession;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.settings.SettingsFragment;
import com.lannorio.android.updateprofile.EditProfileFragment;

import java.util.ArrayList;
import java.util.List;

public class ForcedUnlimitedLikesFragment  extends BaseFragment {
    private static final String TAG = ForcedUnlimitedLikesFragment.class.getSimpleName();

    private static final String PROFILE_INCOMPLETE= "profileIncomplete";
    private static final String EMAIL_UNVERIFIED= "emailUnverified";
    private static final String PHOTO_MISSING = "photomissing";

    private boolean profileIncomplete, emailUnverified, photomissing;

    private Button start;
    private ActionBar mActionBar;

    /**
     * Returns null when all three flags are false, so callers must check the result before showing
     * it; for example (false, false, false) gives null, while (false, true, false) gives a
     * one-page fragment.
     */
    public static ForcedUnlimitedLikesFragment newInstance(boolean profileIncomplete, boolean emailUnverified, boolean photomissing) {
        if(!profileIncomplete && !emailUnverified && !photomissing) {
            return null;
        }

        Bundle args = new Bundle();
        args.putBoolean(PROFILE_INCOMPLETE, profileIncomplete);
        args.putBoolean(EMAIL_UNVERIFIED, emailUnverified);
        args.putBoolean(PHOTO_MISSING, photomissing);
        ForcedUnlimitedLikesFragment fragment = new ForcedUnlimitedLikesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes, so onCreate and the
        // counting of total run once while onCreateView may run again.
        setRetainInstance(true);

        // total ends equal to the number of true flags; with the email and photo flags set it
        // becomes 2, which getCount reports as two pages.
        profileIncomplete = getArguments().getBoolean(PROFILE_INCOMPLETE);
        if(profileIncomplete) total++;
        emailUnverified = getArguments().getBoolean(EMAIL_UNVERIFIED);
        if(emailUnverified) total++;
        photomissing = getArguments().getBoolean(PHOTO_MISSING);
        if(photomissing) total++;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.hide();
        }

        View view = inflater.inflate(R.layout.fragment_unlimited_likes, container, false);
        TextView top1 = (TextView)view.findViewById(R.id.top1);
        top1.setText(Html.fromHtml(getString(R.string.unlimited_likes_popup_already10) + "\n" + getString(R.string.unlimited_likes_popup_completesteps)));

        ImageView dot1 = (ImageView)view.findViewById(R.id.dot1);
        ImageView dot2 = (ImageView)view.findViewById(R.id.dot2);
        ImageView dot3 = (ImageView)view.findViewById(R.id.dot3);

        // onCreateView can run again on the retained instance, and without these clears the old
        // layouts and dots would pile up ahead of the new ones and break the index match.
        imageviews.clear();
        layouts.clear();

        // add layout
        if(emailUnverified) {
            // Each block appends its dot and its layout together, in the order email, photo,
            // profile, so list index equals pager position; with only the photo and profile flags
            // set, dot2 and dot3 sit at indexes 0 and 1.
            imageviews.add(dot1);

            View layout = inflater.inflate(R.layout.fragment_unlimited_likes_cell, container, false);
            ImageView image = (ImageView)layout.findViewById(R.id.image);
            image.setImageResource(R.drawable.unlimited_likes_01);

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getString(R.string.unlimited_likes_popup_verify));

            Button button = (Button)layout.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoSettings();
                }
            });
            button.setText(Html.fromHtml(getString(R.string.unlimited_likes_popup_moreinfo)));

            layouts.add(layout);
        } else {
            // Hiding the unused dot keeps the visible dot count equal to the page count.
            dot1.setVisibility(View.GONE);
        }

        // gender type 2 selects the male artwork
        int gender = OasisSession.getCurrentSession().getCurrentMember().getGenderTypeId().intValue();
        boolean male = gender == 2 ? true : false;

        if(photomissing) {
            imageviews.add(dot2);

            View layout = inflater.inflate(R.layout.fragment_unlimited_likes_cell, container, false);
            ImageView image = (ImageView)layout.findViewById(R.id.image);
            // The photo and profile pages pick male or female artwork from the flag above, while
            // the email page uses a single image.
            image.setImageResource(male ? R.drawable.unlimited_likes_02_male : R.drawable.unlimited_likes_02_female);

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getString(R.string.unlimited_likes_popup_addphoto));

            Button button = (Button)layout.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoUpdateProfile();
                }
            });
            button.setText(Html.fromHtml(getString(R.string.unlimited_likes_popup_addnow)));

            layouts.add(layout);
        } else {
            dot2.setVisibility(View.GONE);
        }

        if(profileIncomplete) {
            imageviews.add(dot3);

            View layout = inflater.inflate(R.layout.fragment_unlimited_likes_cell, container, false);
            ImageView image = (ImageView)layout.findViewById(R.id.image);
            image.setImageResource(male ? R.drawable.unlimited_likes_03_male : R.drawable.unlimited_likes_03_female);

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getString(R.string.unlimited_likes_popup_completeprofile));

            Button button = (Button)layout.findViewById(R.id.button);
            // Unlike the other two buttons, this label is plain text with a suffix appended rather
            // than parsed as HTML.
            button.setText(getString(R.string.update_profile_skip_incomplete_complete) + " >>");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoUpdateProfile();
                }
            });

            layouts.add(layout);
        } else {
            dot3.setVisibility(View.GONE);
        }

        viewPager = (ViewPager)view.findViewById(R.id.viewpager);

        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);
        // Only page selection recolours the dots; scrolling progress and state changes are
        // ignored.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setDotColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    /**
     * Restores the action bar that onCreateView hid, for every way the fragment can leave the
     * screen.
     */
    @Override
    public void onDetach() {
        if (mActionBar != null) {
            mActionBar.show();
        }
        super.onDetach();
    }

    private void gotoSettings() {
        // The bar is shown right away after the swap rather than waiting for this fragment to
        // detach, so the next screen has it when it appears.
        pushFragmentToStackAndRemoveItself(new SettingsFragment());
        if (mActionBar != null) {
            mActionBar.show();
        }
    }

    private void gotoUpdateProfile() {
        pushFragmentToStackAndRemoveItself(new EditProfileFragment());
        if (mActionBar != null) {
            mActionBar.show();
        }
    }

    private ViewPager viewPager;
    private MyPagerAdapter myPagerAdapter;
    private List<ImageView> imageviews = new ArrayList<ImageView>();

    /**
     * Serves the prebuilt layouts rather than inflating per page; getCount relies on total
     * matching layouts.size(), which holds because both grow under the same three flags.
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return total;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view object is added to the pager and returned as the page key, which is
            // what isViewFromObject compares by identity.
            container.addView(layouts.get(position));
            return layouts.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast relies on the cell layout's root being a LinearLayout; the view stays in
            // the layouts list and is added back if the page is instantiated again.
            container.removeView((LinearLayout)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * position indexes the list of visible dots, not dot1 to dot3 directly; with the email flag
     * unset, position 0 turns dot2 red and dot3 gray.
     */
    private void setDotColors(int position) {
        for(int i=0; i<imageviews.size(); i++) {
            if(i == position)
                imageviews.get(i).setImageResource(R.drawable.dot_red);
            else
                imageviews.get(i).setImageResource(R.drawable.dot_gray);
        }
    }

    /**
     * Counts the set flags during onCreate and is read as the adapter's page count.
     */
    private int total = 0;
    private List<View> layouts = new ArrayList<>();

    @Override
    public String getTitle() {
        // An empty title, since this screen shows no action bar of its own.
        return "";
    }
}
