/*
 * Hosts one member's profile fragment in the shared container, using the member id from the launch
 * intent as both the fragment's argument and part of its tag.
 */
package com.lannorio.android.singleprofile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.fragments.profile.ProfileSingleFragment;

public class SingleProfileActivity extends BaseActivity {

    private static final String TAG = SingleProfileActivity.class.getSimpleName();

    public static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";

    private String mMemberId;
    /**
     * With no extras, mMemberId keeps its previous value, which is null on first creation.
     */
    private void handleIntent(Intent intent){
        if(intent.getExtras()!=null){
            mMemberId = intent.getStringExtra(EXTRA_MEMBER_ID);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        handleIntent(getIntent());
        String fragmentId = ProfileSingleFragment.getFragmentId(mMemberId);
        // Skips the add when the fragment manager already holds a fragment with this member's tag,
        // as happens when the activity is recreated.
        if(getSupportFragmentManager().findFragmentByTag(fragmentId)==null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.layout_fragment, ProfileSingleFragment.newInstance(mMemberId), fragmentId);
            ft.commit();
        }
    }
}
