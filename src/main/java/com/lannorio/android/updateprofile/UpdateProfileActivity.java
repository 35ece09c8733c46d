/*
 * Hosts EditProfileFragment and guards back navigation against losing unsaved edits. onCreate adds
 * the fragment once under a fixed tag. Both the back key and the Up arrow go through
 * onBackPressed, which shows the fragment's unsaved-changes warning instead of leaving when the
 * editor is on top and its changes are not saved.
 */
package com.lannorio.android.updateprofile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;

public class UpdateProfileActivity extends BaseActivity {

    private static final String TAG = "UpdateProfileActivity";

    private EditProfileFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        // Looking the fragment up by tag first reuses the instance the fragment manager restored
        // after recreation, so a second copy is not added.
        fragment = (EditProfileFragment) getSupportFragmentManager().findFragmentByTag("EDIT_PROFILE_FRAGMENT_TAG");
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = EditProfileFragment.getInstance();
            fragmentTransaction.add(R.id.layout_fragment, fragment, "EDIT_PROFILE_FRAGMENT_TAG");
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onBackPressed() {
        // The last entry of getFragments is treated as the one on top; when another fragment is
        // pushed over the editor, back proceeds normally.
        Fragment lastFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
        if (lastFragment != fragment || fragment.hasChangesSaved()) {
            super.onBackPressed();
        } else {
            fragment.showUnsavedWarning();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routes Up through the same unsaved-changes check as the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Forwards a new photo path to the hosted editor, with true as the second argument; fragment
     * is set in onCreate, so this needs onCreate to have run.
     */
    public void updateProfilePrimaryPhoto(String photoPath) {
        fragment.updatePrimaryPhoto(photoPath, true);
    }
}
