package com.lannorio.android.fragments.profile.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lannorio.android.models.FullProfile;

/**
 * The profile's info sections, one under the other: identity, appearance, interests and what the
 * member looks for.
 */
public class ProfileInfoPanel extends LinearLayout {

    private InfoIdentityView mIdentityView;
    private InfoAppearanceView mAppearanceView;
    private InfoInterestsView mInterestsView;
    private InfoLookingForView mLookingForView;

    public ProfileInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mIdentityView = new InfoIdentityView(context);
        mAppearanceView = new InfoAppearanceView(context);
        mInterestsView = new InfoInterestsView(context);
        mLookingForView = new InfoLookingForView(context);
        addView(mIdentityView);
        addView(mAppearanceView);
        addView(mInterestsView);
        addView(mLookingForView);
    }

    public void setup(FullProfile fullProfile) {
        mIdentityView.setup(fullProfile);
        mAppearanceView.setup(fullProfile);
        mInterestsView.setup(fullProfile);
        mLookingForView.setup(fullProfile);
    }
}
