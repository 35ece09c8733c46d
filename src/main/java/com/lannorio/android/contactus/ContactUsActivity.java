/*
 * Hosts ContactUsFragment in the shared activity_matches layout, added under a fixed tag only when
 * the fragment manager does not already hold one.
 */
package com.lannorio.android.contactus;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ContactUsFragment;

public class ContactUsActivity extends BaseActivity
{

	private static final String TAG = "ContactUsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_matches);

		// Looking up the tag first keeps a fragment restored after recreation from being joined by
		// a second instance.
		ContactUsFragment contactUsFragment = (ContactUsFragment) getSupportFragmentManager().findFragmentByTag("CONTACT_US_FRAGMENT_TAG");
		if (contactUsFragment == null)
		{
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			contactUsFragment = ContactUsFragment.getInstance();
			fragmentTransaction.add(R.id.layout_fragment, contactUsFragment, "CONTACT_US_FRAGMENT_TAG");
			fragmentTransaction.commit();
		}
	}
}
