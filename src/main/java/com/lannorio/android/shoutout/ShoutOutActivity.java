/*
 * Hosts the shout-out screen by inflating a layout with a fragment container and placing one
 * ShoutoutFragment in it under that fragment's tag.
 */
package com.lannorio.android.shoutout;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;

public class ShoutOutActivity extends BaseActivity{

	private static final String TAG = "ShoutOutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matches);

		// Looking the fragment up by tag first lets a recreated activity reuse the restored
		// fragment instead of adding a second copy.
		ShoutoutFragment fragment = (ShoutoutFragment) getSupportFragmentManager().findFragmentByTag(ShoutoutFragment.FRAGMENT_TAG);
		if(fragment == null){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.layout_fragment, ShoutoutFragment.getInstance(), ShoutoutFragment.FRAGMENT_TAG);
			ft.commit();
		}

	}


}
