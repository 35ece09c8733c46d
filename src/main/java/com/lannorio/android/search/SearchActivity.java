/*
 * Hosts the search screen by setting the shared fragment container layout and adding one
 * SearchContainerFragment under its tag. The toolbar title comes from getTitleRes.
 */
package com.lannorio.android.search;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;

public class SearchActivity extends BaseActivity {

    private static final String TAG = "SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matches);
        // On recreation the fragment manager restores the fragment that was added before, so the
        // tag lookup stops a second copy being stacked on it.
        if (getSupportFragmentManager().findFragmentByTag(SearchContainerFragment.FRAGMENT_TAG) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout_fragment, SearchContainerFragment.newInstance(), SearchContainerFragment.FRAGMENT_TAG);
            transaction.commit();
        }

    }

    @Override
    protected int getTitleRes() {
        return R.string.navigation_search;
    }


}
