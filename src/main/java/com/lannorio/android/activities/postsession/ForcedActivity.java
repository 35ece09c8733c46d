/*
 * Hosts one of three forced post-login screens, chosen by an intent extra, and ends the session if
 * the user backs out. SingleFragmentActivity asks createFragment for its content, which reads
 * FORCED_TYPE plus the email or username extra and builds the matching fragment. Pressing back
 * clears the current OasisSession before the activity finishes.
 */
package com.lannorio.android.activities.postsession;

import android.support.v4.app.Fragment;

import com.lannorio.android.OasisSession;
import com.lannorio.android.activities.SingleFragmentActivity;
import com.lannorio.android.fragments.postsession.ForcedActivateFragment;
import com.lannorio.android.fragments.postsession.ForcedEmailConfirmFragment;
import com.lannorio.android.fragments.postsession.ForcedEmailVerificationFragment;

public class ForcedActivity extends SingleFragmentActivity {

    /**
     * Key of the extra whose value must equal one of the three constants below.
     */
    public static final String FORCED_TYPE = "com.lannorio.android.FORCED_TYPE";
    public static final String FORCED_VERIFICATION = "com.lannorio.android.FORCED_VERIFICATION";
    public static final String FORCED_CONFIRM = "com.lannorio.android.FORCED_CONFIRM";
    public static final String FORCED_ACTIVATE = "com.lannorio.android.FORCED_ACTIVATE";

    @Override
    protected Fragment createFragment() {
        // The FORCED_TYPE extra must be present, since equals is called on it directly; the email
        // is read up front because two of the three screens need it.
        String forcedType = getIntent().getStringExtra(FORCED_TYPE);
        String email = getIntent().getStringExtra("com.lannorio.android.EXTRA_EMAIL");
        if (forcedType.equals(FORCED_VERIFICATION)) {
            return ForcedEmailVerificationFragment.newInstance(email);
        }
        if (forcedType.equals(FORCED_CONFIRM)) {
            return ForcedEmailConfirmFragment.newInstance(email);
        }
        if (forcedType.equals(FORCED_ACTIVATE)) {
            // Only the activation screen takes a username; the verification and confirm screens
            // take the email.
            String username = getIntent().getStringExtra("com.lannorio.android.EXTRA_USERNAME");
            return ForcedActivateFragment.newInstance(username);
        }

        // A type value matching none of the three constants yields no fragment.
        return null;
    }

    /**
     * Backing out of a forced step leaves the user logged out rather than returning to the app
     * with the session still set.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clear session.
        OasisSession.getCurrentSession().clearSession();
        finish();
    }
}
