/*
 * Hosts a single LikesFragment in R.id.layout_fragment under the tag "LIKES_FRAGMENT_TAG". It
 * passes successful activity results on to that fragment's child fragments, which would not
 * otherwise receive them from this activity.
 */
package com.lannorio.android.likes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;

import java.util.List;

public class LikesViewPagerActivity extends BaseActivity {
    private static final String TAG = LikesViewPagerActivity.class.getSimpleName();

    private LikesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        // The fragment is looked up by tag first, so one restored by the FragmentManager after
        // recreation is reused rather than a second copy being added.
        fragment = (LikesFragment) getSupportFragmentManager().
                findFragmentByTag("LIKES_FRAGMENT_TAG");
        if (null == fragment) {
            final FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            fragment = LikesFragment.getInstance();
            transaction.add(R.id.layout_fragment, fragment,
                    "LIKES_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are forwarded. Each child of the LikesFragment gets the same
        // request code and data, and the null check covers a manager that returns no list.
        if (Activity.RESULT_OK == resultCode && null != fragment) {
            final List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
            if (null != fragments) {
                for (final Fragment currentFragment : fragments) {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.navigation_likes;
    }
}
