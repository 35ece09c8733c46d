/*
 * Makes the named user choose a new password. The heading names the user, and the submit button
 * checks the two fields locally before sending them to MemberService.resetPassword. One
 * non-cancelable spinner, built in onCreateView, covers the request; showProgress and hideProgress
 * only toggle that instance, so they expect onCreateView to have run. On success the session token
 * and the stored account for the last login name are removed, and HomeActivity starts as a fresh
 * task. On failure, two known server codes are shown under the matching field.
 */
package com.lannorio.android.fragments.postsession;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.activities.SingleFragmentActivity;
import com.lannorio.android.contants.Constants;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForcedPasswordResetFragment extends Fragment {
    private static final String TAG = "ForcedPasswordResetFragment";
    /**
     * Argument key for the user name that onCreate reads and the heading shows.
     */
    public static final String EXTRA_USERNAME = "com.lannorio.android.EXTRA_USERNAME";

    private String mUsername;


    private TextView mHeadingTextView;
    private EditText mPasswordEdit;
    private TextView mPasswordErrorTextView;
    private EditText mPasswordConfirmEdit;
    private TextView mPasswordConfirmErrorTextView;
    private Button mSubmitButton;
    private ProgressDialog mProgressDialog = null;


    public static ForcedPasswordResetFragment newInstance(String username) {
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_USERNAME, username);
        ForcedPasswordResetFragment fragment = new ForcedPasswordResetFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mUsername = getArguments().getString(EXTRA_USERNAME);
        if (getActivity() instanceof SingleFragmentActivity) {
            ((SingleFragmentActivity)getActivity()).setToolbarTitle(getString(R.string.reset_password_page_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance) {
        View view = layoutInflater.inflate(R.layout.fragment_forced_password_reset, container, false);

        String message = getString(R.string.reset_password_heading);
        // In the heading resource, [username] is replaced by the user name and [/] becomes a line
        // break.
        message = message.replace("[username]", mUsername);
        message = message.replace("[/]", "\n");
        mHeadingTextView = (TextView)view.findViewById(R.id.forced_reset_password_heading);
        mHeadingTextView.setText(message);

        mPasswordEdit = (EditText)view.findViewById(R.id.forced_reset_password);
        mPasswordErrorTextView = (TextView)view.findViewById(R.id.error_forced_reset_password);
        mPasswordConfirmEdit = (EditText)view.findViewById(R.id.forced_reset_password_confirm);
        mPasswordConfirmErrorTextView = (TextView)view.findViewById(R.id.error_forced_reset_password_confirm);
        mSubmitButton = (Button)view.findViewById(R.id.forced_reset_password_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateFields()) {
                    resetPassword();
                }
            }
        });

        // Built once per view and reused by the isShowing checks in showProgress and hideProgress.
        // setCancelable(false) keeps the user from dismissing it while the request runs.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return view;
    }

    @Override
    public void onDestroy() {
        hideProgress();
        // Cancels any pending MemberService requests when the fragment is destroyed; the callbacks
        // also check isAdded before touching views.
        MemberService.get().cancelRequests();
        super.onDestroy();
    }

    /**
     * Returns true only when both fields are non-empty and equal. Old errors are cleared first,
     * then each failed check shows its message. The empty check on the confirm field runs after
     * the mismatch check, so with password "abc" and an empty confirm field, the confirm label
     * shows the invalid text rather than the mismatch text.
     */
    private boolean validateFields() {
        if (mPasswordErrorTextView.getVisibility() == View.VISIBLE) mPasswordErrorTextView.setVisibility(View.GONE);
        if (mPasswordConfirmErrorTextView.getVisibility() == View.VISIBLE) mPasswordConfirmErrorTextView.setVisibility(View.GONE);

        String password = mPasswordEdit.getText().toString();
        String passwordConfirm = mPasswordConfirmEdit.getText().toString();

        boolean valid = true;

        // compareTo returns 0 only for equal strings, so this is a case-sensitive equality test.
        if (passwordConfirm.compareTo(password) != 0) {
            valid = false;
            mPasswordConfirmErrorTextView.setText(R.string.reset_password_notsame);
            mPasswordConfirmErrorTextView.setVisibility(View.VISIBLE);
        }

        if (password.isEmpty()) {
            valid = false;
            mPasswordErrorTextView.setText(R.string.reset_password_invalid);
            mPasswordErrorTextView.setVisibility(View.VISIBLE);
        }
        if (passwordConfirm.isEmpty()) {
            valid = false;
            mPasswordConfirmErrorTextView.setText(R.string.reset_password_invalid);
            mPasswordConfirmErrorTextView.setVisibility(View.VISIBLE);
        }

        return valid;
    }


    public synchronized void hideProgress() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showProgress() {
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void resetPassword() {
        Map<String, String> data = new HashMap<>();
        // Both values are sent under newPass and newPassConfirm even though they were checked
        // equal, and the error callback still handles a password_mismatch answer.
        data.put("newPass", mPasswordEdit.getText().toString());
        data.put("newPassConfirm", mPasswordConfirmEdit.getText().toString());
        showProgress();
        MemberService.get().resetPassword(getActivity(), data, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject data) {
                if (!isAdded()) return;
                hideProgress();
                // Old credentials are cleared before HomeActivity starts. CLEAR_TASK together with
                // NEW_TASK removes the current task's activities, including the one holding this
                // fragment.
                cleanupOldCredentials();

                Intent i = new Intent(getActivity(), HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

        }, new OasisErrorResponseCallback() {

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }

            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) return;
                hideProgress();
                // Only password_mismatch and password_invalid produce visible feedback. Any other
                // message just hides the spinner and leaves the labels as validateFields left
                // them, which is hidden.
                if (errorResponse.getMessage().equals("password_mismatch")) {
                    mPasswordConfirmErrorTextView.setText(R.string.reset_password_notsame);
                    mPasswordConfirmErrorTextView.setVisibility(View.VISIBLE);
                } else if (errorResponse.getMessage().equals("password_invalid")) {
                    mPasswordErrorTextView.setText(R.string.reset_password_invalid);
                    mPasswordErrorTextView.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * Clears the session token and removes the AccountManager account whose name equals the stored
     * last login user name. With no stored name, only the token is cleared. The loop stops at the
     * first match, and removeAccount gets no callback, so nothing waits for its result.
     */
    private void cleanupOldCredentials() {
        // Clean up tokens.
        OasisSession.getCurrentSession().setOasisToken(null);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String lastUsername = sharedPreferences.getString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", null);
        if (lastUsername != null) {
            AccountManager accountManager = AccountManager.get(getActivity());
            Account[] accounts =  accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
            for (int i = 0; i < accounts.length; ++i) {
                if (lastUsername.equals(accounts[i].name)) {
                    accountManager.removeAccount(accounts[i], null, null);
                    break;
                }
            }
        }

    }


}
