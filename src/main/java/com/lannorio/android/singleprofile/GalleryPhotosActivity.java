/*
 * Shows a member's photo gallery in one fragment container. When the member is someone else, it
 * shows a view-only carousel. When the member is the logged-in user, it shows an editable gallery.
 * The member id and start position come from the launch intent and are read into fields before
 * onCreate compares the id with the current session's member id. Each fragment is tagged per
 * member, so a recreated activity reuses the restored fragment instead of adding another.
 */
package com.lannorio.android.singleprofile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ProfileGalleryCarouseFragment;
import com.lannorio.android.fragments.ProfileGalleryUpdateFragment;

public class GalleryPhotosActivity extends BaseActivity {

    private static final String TAG = GalleryPhotosActivity.class.getSimpleName();

    public static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
    public static final String EXTRA_CURRENT_POS = "EXTRA_CURRENT_POS";

    private String mMemberId;
    private int mCurrentPos;
    /**
     * With no extras, both fields keep their old values. A missing position defaults to 0, the
     * first photo.
     */
    private void handleIntent(Intent intent){
        if(intent.getExtras()!=null){
            mMemberId = intent.getStringExtra(EXTRA_MEMBER_ID);
            mCurrentPos = intent.getIntExtra(EXTRA_CURRENT_POS,0);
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
        if(!mMemberId.equals(OasisSession.getCurrentSession().getMemberId())) {
            String fragmentTag = ProfileGalleryCarouseFragment.getFragmentTag(mMemberId);
            // The fragment manager restores a fragment under this tag after recreation, so this
            // check keeps a second copy from being added on top.
            if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.layout_fragment, ProfileGalleryCarouseFragment.newInstance(mCurrentPos, mMemberId), fragmentTag);
                ft.commit();
            }
        }else{
            String fragmentTag = ProfileGalleryUpdateFragment.getFragmentTag(mMemberId);
            if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // This factory takes the member id before the position, the reverse of the
                // carousel's newInstance above.
                ft.add(R.id.layout_fragment, ProfileGalleryUpdateFragment.newInstance(mMemberId, mCurrentPos), fragmentTag);
                ft.commit();
            }
        }
    }
}
