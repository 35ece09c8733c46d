/*
 * Shows the post-join screen with the toolbar hidden. Tapping the view-matches text shows progress
 * and starts LoginAccountManager with false; tapping the complete-profile text opens the first
 * photo step.
 */
package com.lannorio.android.activities.membership;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.utilities.LoginAccountManager;

public class JoinFinishActivity extends PreLoginBaseAcitivity
{
	private static final String TAG = JoinFinishActivity.class.getSimpleName();
	private TextView mTxtCompleteProfile;
	private TextView mTxtViewMatches;
	private TextView mTxtWelcome;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_finish);
		mToolbar.setVisibility(View.GONE);

		mTxtWelcome = (TextView) findViewById(R.id.tv_welcome);

		mTxtCompleteProfile = (TextView) findViewById(R.id.tv_complete_profile);
		mTxtCompleteProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(JoinFinishActivity.this, JoinStep3PhotoUploadActivity.class));
			}
		});

		mTxtViewMatches = (TextView) findViewById(R.id.tv_view_matches);

		mTxtViewMatches.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress();
				// The progress dialog is shown first so the screen is blocked while
				// LoginAccountManager works.
				LoginAccountManager.getInstance(JoinFinishActivity.this).start(false);
			}
		});
	}

}
