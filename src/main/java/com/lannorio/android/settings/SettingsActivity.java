/*
 * Hosts the settings screen by setting the content layout and placing a SettingsFragment into its
 * fragment container.
 */
package com.lannorio.android.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;

public class SettingsActivity extends BaseActivity {
  
  private static final String TAG = "SettingsActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_matches);
    
    SettingsFragment fragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT_TAG");
    // The fragment is added only when none exists under this tag, so one the fragment manager
    // restores after recreation is not added a second time.
    if (fragment == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.layout_fragment, SettingsFragment.getInstance(), "SETTINGS_FRAGMENT_TAG");
      transaction.commit();
    }
    
  }
}
