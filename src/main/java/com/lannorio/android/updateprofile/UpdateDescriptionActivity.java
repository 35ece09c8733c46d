/*
 * Hosts UpdateDescriptionFragment and builds it from four intent extras: title, content, a default
 * resource and a param. On recreation, the fragment already held by the FragmentManager is found
 * by tag and reused, not added again.
 */
package com.lannorio.android.updateprofile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;

public class UpdateDescriptionActivity extends BaseActivity {

    private static final String TAG = "UpdateDescriptionActivity";

    /**
     * Defaults to 0 when the extra is absent.
     */
    private int mDefaultRes;
    private String mTitle;
    private String mParam;
    private String mContent;

    /**
     * Reads from getIntent(), not from the argument. onNewIntent calls setIntent first, so both
     * refer to the same intent.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            mTitle = getIntent()
                    .getStringExtra("com.lannorio.UPDATE_DESCRIPTION.title");
            mContent = getIntent()
                    .getStringExtra("com.lannorio.UPDATE_DESCRIPTION.content");
            mDefaultRes = getIntent().getIntExtra("com.lannorio.UPDATE_DESCRIPTION.default", 0);
            mParam = getIntent()
                    .getStringExtra("com.lannorio.UPDATE_DESCRIPTION.param");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Refreshes the fields only; no new fragment is created here.
        handleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());

        UpdateDescriptionFragment descriptionFragment = (UpdateDescriptionFragment) getSupportFragmentManager()
                .findFragmentByTag(UpdateDescriptionFragment.FRAGMENT_TAG);

        // The fragment is created from the extras only when no fragment with this tag exists yet.
        if (descriptionFragment == null) {
            descriptionFragment = UpdateDescriptionFragment.getInstance(mTitle, mContent, mDefaultRes, mParam);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainLayout, descriptionFragment,
                    UpdateDescriptionFragment.FRAGMENT_TAG);
            ft.commit();
        }
    }
}
