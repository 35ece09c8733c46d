/*
 * Hosts the forced password reset screen for the username passed in the intent, and clears the
 * current OasisSession when the user presses back, so leaving the reset also ends the login.
 */
package com.lannorio.android.activities.postsession;

import android.support.v4.app.Fragment;

import com.lannorio.android.OasisSession;
import com.lannorio.android.activities.SingleFragmentActivity;
import com.lannorio.android.fragments.postsession.ForcedPasswordResetFragment;

public class ForcedPasswordResetActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        String username = getIntent().getStringExtra("com.lannorio.android.EXTRA_USERNAME");
        return ForcedPasswordResetFragment.newInstance(username);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clear session.
        OasisSession.getCurrentSession().clearSession();
        finish();
    }
}
