package com.lannorio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.lannorio.android.R;
import com.lannorio.android.activities.membership.PreLoginBaseAcitivity;

/**
 * Hosts the one fragment that createFragment() returns, below the toolbar.
 */
public abstract class SingleFragmentActivity extends PreLoginBaseAcitivity {

    protected abstract Fragment createFragment();

    @Override
    protected boolean hasHomeKey() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.layout_fragment);
        setContentView(container);
        if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment, createFragment())
                    .commit();
        }
    }
}
