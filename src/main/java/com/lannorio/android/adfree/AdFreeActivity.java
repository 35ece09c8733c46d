/*
 * Shows GoAdFreeFragment inside the shared activity_matches layout, adding it under a fixed tag
 * only when the fragment manager does not already hold one.
 */
package com.lannorio.android.adfree;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.fragments.GoAdFreeFragment;

public class AdFreeActivity extends BaseActivity
{
    private static final String TAG = "AdFreeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matches);

        // After recreation the fragment manager restores the earlier fragment under this tag, so
        // looking it up first keeps a second copy from being stacked in layout_fragment.
        GoAdFreeFragment adFreeFragment = (GoAdFreeFragment) getSupportFragmentManager().findFragmentByTag("AD_FREE_FRAGMENT_TAG");
        if (adFreeFragment == null)
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            adFreeFragment = GoAdFreeFragment.getInstance();
            fragmentTransaction.add(R.id.layout_fragment, adFreeFragment, "AD_FREE_FRAGMENT_TAG");
            fragmentTransaction.commit();
        }
    }
}
