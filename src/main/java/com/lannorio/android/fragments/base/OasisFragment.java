/*
 * Gives app screens shared behaviour. When the view is created it puts a non-null getTitle() on
 * the action bar, and it has helpers that add fragments onto the main layout with a back stack
 * entry. It also shows one non-cancelable spinner dialog at a time and shows short toasts. A
 * subclass that overrides onCreateView without calling this version, as SlideFragmentContainer
 * does, skips the title step.
 */
package com.lannorio.android.fragments.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lannorio.android.R;

import java.util.Map;

public abstract class OasisFragment extends Fragment
{
    public Map<String, Object>  mTParams = null;
    /**
     * The only dialog tracked. showProgress replaces it and hideProgress dismisses it and clears
     * it.
     */
    private ProgressDialog      mProgressDialog = null;

    // Return a non-null title to have it set on the action bar
    public abstract String getTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        if(getTitle() != null) {
            ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle(getTitle());
        }

        // Fragment's default implementation returns null, so a subclass that needs a view must
        // inflate its own after calling this.
        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    /**
     * A null fragment is ignored, and nothing is pushed.
     */
    protected void pushFragmentToStack(Fragment fragment) {
        if(fragment != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            pushFragmentToStack(fm, fragment);
        }
    }

    protected void pushFragmentToStackAndRemoveItself(Fragment fragment) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The top back stack entry is popped synchronously before the new fragment is added, so
        // the new fragment takes the place of the last pushed entry.
        fm.popBackStackImmediate();
        pushFragmentToStack(fm, fragment);
    }


    protected void pushFragmentToStack(FragmentManager fm, Fragment fragment) {
        // The fragment is added rather than replacing one, so the one below stays in place. The
        // unnamed back stack entry lets Back undo exactly this add. commit() is asynchronous, so
        // the fragment appears after pending transactions run.
        fm.beginTransaction()
                .add(R.id.mainLayout, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    // Progress loading methods
    public synchronized void hideProgress() {
        // The field is nulled in finally even when dismiss throws, so the next showProgress always
        // creates a fresh dialog.
        if(mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            }catch(Exception e){
                // Ignore dismiss failures
            }finally {
                mProgressDialog = null;
            }
        }
    }

    public void showProgress() {
        // Does nothing while a dialog is showing. An old reference that is no longer showing is
        // replaced without being dismissed.
        if(mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
            // Back cannot close the dialog; only hideProgress closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }
    }

    public void showToastWithMessage(String message) {
        // Uses the current activity as context, so this needs the fragment to be attached.
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
