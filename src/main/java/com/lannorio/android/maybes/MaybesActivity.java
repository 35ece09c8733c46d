/*
 * Hosts a single MaybesFragment under the likes_my_maybes title. It adds the fragment only when
 * none with its tag exists yet, and passes successful activity results on to it.
 */
package com.lannorio.android.maybes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;

public class MaybesActivity extends BaseActivity {
	private static final String TAG = "MaybesActivity";

	private MaybesFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_matches);

		// Looking up by tag first means a fragment the framework restored after recreation is
		// reused, instead of a second one being added to layout_fragment.
		fragment = (MaybesFragment) getSupportFragmentManager().findFragmentByTag(MaybesFragment.FRAGMENT_TAG);
		if (fragment == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			fragment = MaybesFragment.getInstance();
			transaction.add(R.id.layout_fragment, fragment, MaybesFragment.FRAGMENT_TAG);
			transaction.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK stop here and never reach the fragment.
		if (resultCode != RESULT_OK)
			return;

		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected int getTitleRes() {
		return R.string.likes_my_maybes;
	}
}
