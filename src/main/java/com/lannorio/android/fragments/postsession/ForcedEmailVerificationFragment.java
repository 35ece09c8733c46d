/*
 * Shows the screen for a user who signed in with an unverified e-mail address. It displays that
 * address, turns one marked phrase into a link that opens a dialog for changing the address, and
 * turns a second text into a link that continues login at once. Tapping the link binds the
 * dialog's views to member fields, which resetEmail later reads, so resetEmail depends on the
 * dialog having been shown first. A successful update stores the new address in the current
 * session and continues login with false, while the skip link passes true. Server errors arrive as
 * comma-separated codes and are mapped to labels inside the dialog.
 */
package com.lannorio.android.fragments.postsession;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.SingleFragmentActivity;
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LoginAccountManager;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment showing for a user who tries to login without verifying his/her account
 */
public class ForcedEmailVerificationFragment extends Fragment {

    private static final String TAG = "ForcedEmailVerificationFragment";
    /**
     * Argument key under which newInstance stores the address that onCreate reads back into
     * mEmail.
     */
    public static final String EXTRA_EMAIL = "com.lannorio.android.EXTRA_EMAIL";
    private String mEmail;

    private TextView mHeadingTextView;   // Heading i.e. Hello, Please verify your e-mail address

    private EditText emailField;
    private EditText passwordField;
    private TextView err_email;
    private TextView err_pwd;
    private TextView mEmailTextView;   // Display user's e-mail
    private TextView mVerifyTextView;  // Display message i.e Click here to update your e-mail Address

    /**
     * Its text is wrapped in an underline and made clickable in onCreateView, so tapping it calls
     * login(true).
     */
    private TextView mVerifyLater;

    /**
     * Created afresh in showProgress whenever no spinner is showing, and null until that first
     * call; hideProgress checks for null.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * The change-address dialog. It is rebuilt each time myClickableSpan is tapped, and
     * onDestroyView dismisses and clears it.
     */
    AlertDialog mAlert;

    /**
     * Puts the address in the fragment arguments, so it is still there when the system recreates
     * the fragment and calls onCreate again.
     */
    public static ForcedEmailVerificationFragment newInstance(String email) {

        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_EMAIL, email);

        ForcedEmailVerificationFragment fragment = new ForcedEmailVerificationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getArguments() is assumed non-null here, so the fragment has to be created through
        // newInstance.
        mEmail = getArguments().getString(EXTRA_EMAIL);
        if (getActivity() instanceof SingleFragmentActivity) {
            ((SingleFragmentActivity)getActivity()).setToolbarTitle(getString(R.string.verify_email_page_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance) {

        View view = layoutInflater.inflate(R.layout.fragment_forced_verify_email, container, false);

        String message = getString(R.string.verify_email_text);
        // The heading resource text goes through GenericHelper.replaceSiteName before it is
        // displayed.
        message = GenericHelper.replaceSiteName(message);

        mHeadingTextView = (TextView) view.findViewById(R.id.forced_verify_email_heading);
        mHeadingTextView.setText(message);

        mEmailTextView = (TextView) view.findViewById(R.id.emailView);
        mVerifyTextView = (TextView) view.findViewById(R.id.verifyEmail);
        mVerifyLater = (TextView) view.findViewById(R.id.verify_later);

        mEmailTextView.setText(mEmail);

        // The layout's own text marks the link phrase with [StartLinkUpdateMail] and
        // [EndLinkUpdateMail]. They become bold tags so the phrase's offsets can be found before
        // HTML parsing removes the tags.
        String text = mVerifyTextView.getText().toString();
        text = text.replace("[StartLinkUpdateMail]", "<b>");
        text = text.replace("[EndLinkUpdateMail]", "</b>");
        int beginIndex = text.indexOf("<b>");
        int endIndex = text.indexOf("</b>");

        // LinkMovementMethod is what makes the TextView pass taps on to ClickableSpan.onClick.
        mVerifyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mVerifyTextView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

        // The cast works only because the text was set with BufferType.SPANNABLE. Example: "Tap
        // <b>here</b> now" gives beginIndex 4 and endIndex 11; the parsed text is "Tap here now",
        // and the span then covers 4 to 8, which is exactly "here".
        Spannable mySpannable = (Spannable) mVerifyTextView.getText();

        // The "<b>" tag is gone after parsing, so the bold part ends 3 characters earlier
        mySpannable.setSpan(myClickableSpan, beginIndex, endIndex - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Colors the link phrase; updateDrawState in myClickableSpan turns off the underline, so
        // color alone marks the link.
        mVerifyTextView.setLinkTextColor(getResources().getColor(R.color.oasis_blue));

        // Make laterVerify underline

        String textLater = "<u>" + mVerifyLater.getText().toString() + "</u>";
        // Wrapping the text in <u> gives the parsed result one UnderlineSpan over the whole
        // string, and the loop below reuses that range for the click span.
        Spanned spanned = Html.fromHtml(textLater);

        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        // Linkify.ALL can also add spans for any web address, e-mail address or phone number it
        // finds in the text.
        Linkify.addLinks(ssb, Linkify.ALL);

        // Each underline range gets a ClickableSpan with the same start, end and flags, so tapping
        // anywhere in the underlined text calls login(true).
        UnderlineSpan[] underlineSpans = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
        for (UnderlineSpan span : underlineSpans) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);
            ClickableSpan myActivityLauncher = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    login(true);

                }
            };
            ssb.setSpan(myActivityLauncher, start, end, flags);
        }

        mVerifyLater.setText(ssb);
        mVerifyLater.setMovementMethod(LinkMovementMethod.getInstance());
        mVerifyLater.setLinkTextColor(getResources().getColor(R.color.oasis_blue));

        return view;
    }

    // Do Login if Not Verify Mail yet
    private void login(boolean isSkip) {
        // The spinner shown here is not hidden in this method; hideProgress runs in onDestroyView
        // and onDestroy.
        showProgress();
        LoginAccountManager.getInstance((AppCompatActivity) getActivity()).start(isSkip);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes any dialogs still showing as the view is torn down. Clearing mAlert means a later
        // tap builds a new dialog.
        hideProgress();

        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void onDestroy() {
        hideProgress();
        super.onDestroy();
    }
    /**
     * Does nothing when mProgressDialog is null or not showing, so it can be called repeatedly or
     * before any spinner exists.
     */
    public synchronized void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Returns early while a spinner is up, so this method never stacks two. Otherwise it builds a
     * new cancelable spinner each time.
     */
    public void showProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mProgressDialog.show();
    }

    /**
     * Click handler for the link phrase in mVerifyTextView. As a field initializer it already
     * exists when onCreateView attaches it.
     */
    ClickableSpan myClickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {

            // Each tap inflates a fresh dialog layout and rebinds emailField, passwordField,
            // err_email and err_pwd to its views, replacing the references from any earlier
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertTheme));
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.alert_verify_email, null);

            emailField = (EditText) v.findViewById(R.id.email_edit);

            // The field is prefilled with the current address, which also appears as the hint if
            // the user clears the field.
            emailField.setText(mEmail);
            emailField.setHint(mEmail);

            passwordField = (EditText) v.findViewById(R.id.pwd_edit);
            passwordField.setTypeface(Typeface.DEFAULT);

            err_email = (TextView) v.findViewById(R.id.err_email);
            err_pwd = (TextView) v.findViewById(R.id.err_pwd);

            // For login type 3 the password field is hidden, and resetEmail sends it empty.
            if (OasisSession.getCurrentSession().getLoginTypeId() == 3)
                passwordField.setVisibility(View.GONE);

            builder.setView(v);
            mAlert = builder.create();
            // One listener serves both buttons and dispatches on view id. Cancel closes the dialog
            // without sending anything, and resend calls resetEmail.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_cancel:
                            mAlert.cancel();
                            break;
                        case R.id.btn_resend:
                            resetEmail();
                            break;
                    }
                }
            };
            Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(onClickListener);

            Button btnResend = (Button) v.findViewById(R.id.btn_resend);
            btnResend.setOnClickListener(onClickListener);

            mAlert.show(); // showing dialog
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // Removes the default link underline; the color set in onCreateView is what marks the
            // phrase as a link.
            textPaint.setUnderlineText(false);
        }
    };
    /**
     * It returns silently when the e-mail or a shown password field is empty; no error text is
     * shown in that case.
     */
    private void resetEmail() {
        if (emailField.getText().length() == 0
                || (passwordField.getVisibility() == View.VISIBLE && passwordField.getText().length() == 0)) {
            return;
        }
        // The request body uses the keys password and newEmail. It goes through
        // SettingsService.updateEmail, with the spinner showing until one of the callbacks runs.
        Map<String, String> data = new HashMap<>();

        data.put("password", passwordField.getText().toString());
        data.put("newEmail", emailField.getText().toString());

        showProgress();
        SettingsService.get().updateEmail(getActivity(), data, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject data) {
                // Returns early once the fragment is no longer added, so no views or resources of
                // a detached fragment are touched.
                if (!isAdded()) return;
                hideProgress();
                // The session takes the address exactly as typed in the dialog. The dialog then
                // closes and login continues with false, unlike the skip link.
                OasisSession.getCurrentSession().setEmailAddress(emailField.getText().toString());
                mAlert.cancel();
                login(false);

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

                // errorText and errorView share the same server error codes as keys: one gives the
                // string resource, the other the label it goes into.
                Map<String, Integer> errorText = new HashMap<>();
                errorText.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, R.string.join_valid_password_too_short);
                errorText.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, R.string.join_valid_email_already_exist);
                errorText.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, R.string.update_email_invalid_email);
                errorText.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, R.string.update_email_invalid_password);

                Map<String, EditText> errorField = new HashMap<>();
                errorField.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, passwordField);
                errorField.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, emailField);
                errorField.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, emailField);
                errorField.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, passwordField);

                Map<String, TextView> errorView = new HashMap<>();
                errorView.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, err_pwd);
                errorView.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, err_email);
                errorView.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, err_email);
                errorView.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, err_pwd);


                // Both labels are hidden first, so errors from an earlier attempt do not linger.
                err_email.setVisibility(View.GONE);
                err_pwd.setVisibility(View.GONE);

                // The message can hold several codes separated by commas, and each is handled on
                // its own. Codes missing from errorView are ignored, so a message made only of
                // unknown codes leaves both labels hidden. A message with both the
                // email-already-exist code and the password-incorrect code shows both labels.
                String[] messages = errorResponse.getMessage().split(",");

                for (String message : messages) {

                    if (errorView.containsKey(message)) {

                        errorView.get(message).setText(getString(errorText.get(message)));
                        errorView.get(message).setVisibility(View.VISIBLE);
                    }
                }

            }

        });
    }

}
