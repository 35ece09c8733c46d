/*
 * Shows a reactivation screen for the username passed in the arguments, and asks MemberService to
 * reactivate the account when the button is pressed. A spinner dialog built in onCreateView is
 * shown while the request runs and hidden by either callback. On success, login restarts through
 * LoginAccountManager. Callbacks that arrive after the fragment is detached are dropped, and
 * onDestroy hides the dialog and cancels MemberService's pending requests.
 */
package com.lannorio.android.fragments.postsession;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.activities.SingleFragmentActivity;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.utilities.LoginAccountManager;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;

public class ForcedActivateFragment extends Fragment {
    /**
     * Argument key for the username shown in the heading. onCreate reads it from the arguments
     * without a check, so the fragment should be built through newInstance.
     */
    public static final String EXTRA_USERNAME = "com.lannorio.android.EXTRA_USERNAME";
    private static final String TAG = "ForcedActivateFragment";
    private TextView mHeadingTextView;
    private Button mSubmitButton;

    private ProgressDialog mProgressDialog = null;

    private String mUsername;

    public static ForcedActivateFragment newInstance(String username){
        Bundle args = new Bundle();
        args.putString(EXTRA_USERNAME, username);
        ForcedActivateFragment fragment = new ForcedActivateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUsername = getArguments().getString(EXTRA_USERNAME);
        // The toolbar title is set only when the host is a SingleFragmentActivity.
        if(getActivity() instanceof SingleFragmentActivity){
            ((SingleFragmentActivity) getActivity()).setToolbarTitle(getString(R.string.activate_page_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forced_reactivate, container, false);
        // The [username] marker in the template takes the name, and each [/] becomes a line break;
        // "Welcome [username][/]back" puts "back" on a second line after the name.
        String heading = getString(R.string.activate_page_heading1).replace("[username]", mUsername).replace("[/]", "\n");
        mHeadingTextView = (TextView) view.findViewById(R.id.forced_activate_heading);
        mHeadingTextView.setText(heading);

        mSubmitButton = (Button) view.findViewById(R.id.btn_reactivate);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reactivate();
            }
        });
        // Not cancelable, so the spinner stays up until a callback hides it. hideProgress and
        // showProgress use the dialog without a null check, so they rely on onCreateView having
        // run.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return view;
    }

    @Override
    public void onDestroy() {
        hideProgress();
        // Cancelling pending requests keeps their callbacks from running against a destroyed
        // fragment.
        MemberService.get().cancelRequests();
        super.onDestroy();
    }

    public synchronized void hideProgress() {
        if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
    }

    public void showProgress() {
        if (mProgressDialog.isShowing()) return;
        mProgressDialog.show();
    }

    private void reactivate(){
        // The reactivation request is sent with an empty parameter map.
        HashMap<String, String> params = new HashMap<>();
        showProgress();
        MemberService.get().reactivateAccount(getActivity(), params, new OasisSuccessResponseCallback<String>() {
            @Override
            public void onSuccessResponse(String response) {
                if(!isAdded()) return;
                hideProgress();
                // The cast requires the host activity to be an AppCompatActivity.
                LoginAccountManager.getInstance((AppCompatActivity) getActivity()).start(true);
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if(!isAdded()) return;
                hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }
}
