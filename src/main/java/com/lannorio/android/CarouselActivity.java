package com.lannorio.android;

import android.os.Bundle;

import com.lannorio.android.fragments.profile.ProfileCarouselFragment;

import java.util.ArrayList;

/**
 * Pages through the profiles of a grid, starting at the tapped one.
 */
public class CarouselActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        // The grid that opened it drops, on return, the profiles its list no longer holds.
        setResult(RESULT_OK);
        if (getSupportFragmentManager().findFragmentByTag(ProfileCarouselFragment.FRAGMENT_TAG) == null) {
            ArrayList<String> memberIds = getIntent().getStringArrayListExtra("EXTRA_ID_LIST");
            ProfileCarouselFragment fragment = ProfileCarouselFragment.newInstance(
                    getIntent().getIntExtra("EXTRA_POSITION", 0),
                    getIntent().getStringExtra("EXTRA_PATH"), memberIds);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment, fragment, ProfileCarouselFragment.FRAGMENT_TAG)
                    .commit();
        }
    }
}
