/*
 * Shows search results by hosting a SearchResultFragment in the shared container layout. The
 * fragment is added only when none with the result tag exists yet.
 */
package com.lannorio.android.search;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.fragments.SearchResultFragment;

public class SearchResultActivity extends BaseActivity {

    private static final String TAG = "SearchResultActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matches);

        // The tag literal here must match the one passed to add below, or a recreated activity
        // would stack a second result fragment.
        if (getSupportFragmentManager().findFragmentByTag("SEARCH_RESULT_FRAGMENT_TAG") == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout_fragment, SearchResultFragment.newInstance(), "SEARCH_RESULT_FRAGMENT_TAG");
            transaction.commit();
        }

    }
}
