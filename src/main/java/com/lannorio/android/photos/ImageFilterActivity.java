package com.lannorio.android.photos;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ClipPhotoFragment;

/**
 * The photo editor screen for a picture the member picked or took: it opens with the crop screen
 * (ClipPhotoFragment) for the image in EXTRA_URI, which hands over to PhotoPreviewFragment for
 * filters, editing and the upload; the preview finishes this activity once the photo is uploaded.
 */
public class ImageFilterActivity extends BaseActivity {

    /**
     * The image's Uri, as a string.
     */
    public static final String EXTRA_URI = "EXTRA_URI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            Uri uri = Uri.parse(getIntent().getStringExtra(EXTRA_URI));
            // On the back stack because ClipPhotoFragment pops itself before adding the preview.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mainLayout, ClipPhotoFragment.newInstance(uri))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Back from the only screen left (crop or preview) leaves the editor instead of showing an
     * empty activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
