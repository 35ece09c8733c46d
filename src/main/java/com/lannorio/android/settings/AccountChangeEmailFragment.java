/*
 * A settings screen with two forms in one fragment: a password change form, or an email change
 * form with an optional verification resend panel. The arguments decide which form is inflated,
 * and each form wires its own confirm button to a SettingsService call. The progress dialog opens
 * before every request, and each callback first checks that the fragment is still attached before
 * closing it. Server errors arrive as comma-separated keys, which are mapped to inline labels, and
 * success paths show an alert whose dismissal either logs out or navigates back.
 */
package com.lannorio.android.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.contants.WebServiceConstants;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.settings.ResendEmail;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountChangeEmailFragment extends BaseFragment {

	/**
	 * Value of the "type" argument that selects the password form; any other value, or no
	 * arguments at all, gives the email form.
	 */
	public static int CHANGE_PASSWORD = 1;
	private EditText emailField, passwordField, newPwdField, confirmPwdField;
	private ProgressDialog mProgressDialog;
	private String TAG = "AccountChangeEmailPWD";
	/**
	 * Starts false, so the resend-verification panel is shown unless the arguments say the email
	 * is verified.
	 */
	private boolean emailVerified = false;
	private TextView err_email, err_pwd, err_newpwd, err_confirmpwd;
	/**
	 * Container of the resend panel, hidden in createForMail when the email is already verified.
	 */
	private View relativeLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read "emailVerified" before building the view, because createForMail uses it to decide
		// whether to hide the resend panel.
		Bundle bundle = getArguments();
		View view = null;
		if (bundle != null) {
			if (bundle.containsKey("emailVerified")) {
				emailVerified = bundle.getBoolean("emailVerified");
			}
			// A bundle without a "type" key returns 0 from getInt, which falls through to the
			// email form.
			if (bundle.getInt("type") == CHANGE_PASSWORD)
				view = createForPwd(inflater);
			else
				view = createForMail(inflater);
		} else {
			view = createForMail(inflater);
		}

		return view;
	}

	@Override
	public String getTitle() {
		return getString(R.string.setting_page_title);
	}

	/**
	 * Builds the password form and stores its fields and error labels in the shared members used
	 * by the click and error callbacks.
	 */
	public View createForPwd(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_setting_change_pwd, null);
		passwordField = (EditText) view.findViewById(R.id.pwd_edit);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setHint(GenericHelper.replaceSiteName(getString(R.string.confirm_site_password)));
		newPwdField = (EditText) view.findViewById(R.id.new_pwd_edit);
		newPwdField.setTypeface(Typeface.DEFAULT);
		confirmPwdField = (EditText) view.findViewById(R.id.re_pwd_edit);
		confirmPwdField.setTypeface(Typeface.DEFAULT);

		err_pwd = (TextView) view.findViewById(R.id.err_pwd);
		err_newpwd = (TextView) view.findViewById(R.id.err_new_pwd);
		err_confirmpwd = (TextView) view.findViewById(R.id.err_re_pwd);

		view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click is silently ignored unless all three fields are non-empty; matching of
				// new and confirm values is left to the server.
				if (passwordField.getText().length() == 0 || newPwdField.getText().length() == 0 || confirmPwdField.getText().length() == 0)
					return;
				Map<String, String> map = new HashMap<String, String>();
				map.put("newPass", newPwdField.getText().toString());
				map.put("newPassConfirm", confirmPwdField.getText().toString());
				map.put("password", passwordField.getText().toString());

				showProgress();
				SettingsService.get().updatePassword(getActivity(), map, new OasisSuccessResponseCallback<String>() {
					@Override
					public void onSuccessResponse(String response) {
						// The response can arrive after the fragment is detached, when
						// getActivity() would be null, so UI work stops here.
						if (!isAdded())
							return;
						hideProgress();

						SimpleAlert alert = new SimpleAlert(getActivity());
						alert.setMessage(R.string.reset_password_updated);
						alert.setButtonText(R.string.ok_button);
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// A changed password ends the session, so dismissing the alert
								// logs the user out instead of going back.
								NavigationHelper.logout(getActivity());
							}
						});
						alert.show();
					}
				}, new OasisErrorResponseCallback() {
					@Override
					public boolean hasMyOwnPopUp() {
						return true;
					}

					@Override
					public void onErrorResponse(OasisErrorResponse errorMessage) {
						if (!isAdded())
							return;
						hideProgress();

						Map<String, Integer> errorText = new HashMap<String, Integer>();
						errorText.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_INVALID, R.string.reset_password_invalid);
						errorText.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, R.string.bounced_invalid_password);
						errorText.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH, R.string.reset_password_notsame);

						Map<String, EditText> field = new HashMap<String, EditText>();
						field.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_INVALID, passwordField);
						field.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH, newPwdField);

						Map<String, TextView> error = new HashMap<String, TextView>();
						error.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_INVALID, err_pwd);
						error.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, err_pwd);
						error.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH, err_newpwd);
						// This put replaces the one above for the same key; the loop below also fills
						// the new-password label on a mismatch.
						error.put(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH, err_confirmpwd);

						// Hide all three labels first so errors from a previous attempt do not
						// remain visible.
						err_pwd.setVisibility(View.GONE);
						err_newpwd.setVisibility(View.GONE);
						err_confirmpwd.setVisibility(View.GONE);

						// The server message is a comma-separated list of keys; for example, a
						// message holding the incorrect-password key and the mismatch key shows
						// err_pwd, err_confirmpwd and err_newpwd. Keys not in the map are skipped.
						for (String key : errorMessage.getMessage().split(",")) {
							if (error.containsKey(key)) {
								error.get(key).setText(getString(errorText.get(key)));
								error.get(key).setVisibility(View.VISIBLE);
							}
							if (key.equals(WebServiceConstants.Membership.MESSAGE_RESET_PASSWORD_MISMATCH)) {
								err_newpwd.setText(getString(errorText.get(key)));
								err_newpwd.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		});
		return view;
	}

	/**
	 * Builds the email form, configures the resend panel from emailVerified, and wires the confirm
	 * button to updateEmail.
	 */
	public View createForMail(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_setting_change_email, null);
		emailField = (EditText) view.findViewById(R.id.email_edit);
		passwordField = (EditText) view.findViewById(R.id.pwd_edit);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setHint(GenericHelper.replaceSiteName(getString(R.string.confirm_site_password)));

		err_email = (TextView) view.findViewById(R.id.err_email);
		err_pwd = (TextView) view.findViewById(R.id.err_pwd);

		// For a session logged in with Facebook, the password input is hidden.
		if (OasisSession.getCurrentSession().isLoggedInWithFB()) {
			passwordField.setVisibility(View.GONE);
			err_pwd.setVisibility(View.GONE);
			// A single space keeps the non-empty check in the confirm handler passing, and that
			// space is sent as the password.
			passwordField.setText(" ");
		}

		relativeLayout = view.findViewById(R.id.relativeLayout);
		if (emailVerified) {
			relativeLayout.setVisibility(View.GONE);
		} else {
			Button resend = (Button) view.findViewById(R.id.resend);
			((TextView) view.findViewById(R.id.text1)).setText(Html.fromHtml("<html><body><img src=\"exclamation.png\"/>&nbsp;&nbsp;" + getString(R.string.update_email_confirmation)
					+ "</body></html>", imgGetter, null));
			resend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Without a current member the resend request is not sent.
					if (OasisSession.getCurrentSession().getCurrentMember() == null) {
						return;
					}
					showProgress();
					SettingsService.get().resendVerificationEmail(getActivity(), new OasisSuccessResponseCallback<ResendEmail>() {
						@Override
						public void onSuccessResponse(ResendEmail response) {
							if (!isAdded())
								return;
							hideProgress();
							// Only the "success" code records the send time; the confirmation
							// alert and the return on dismissal follow for every code.
							if (response.getCode().equals("success")) {
								OasisApplication.emailSentTime = System.currentTimeMillis();
							} else if (response.getCode().equalsIgnoreCase("alreadysent")) {
								// DO nothing
							} else if (response.getCode().equalsIgnoreCase("alreadyverified")) {
								// DO nothing
							}
							SimpleAlert alert = new SimpleAlert(getActivity());
							alert.setMessage(R.string.update_email_confirmation);
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									getActivity().onBackPressed();
								}
							});
							alert.show();
						}
					}, new OasisErrorResponseCallback() {
						@Override
						public boolean hasMyOwnPopUp() {
							return true;
						}

						@Override
						public void onErrorResponse(OasisErrorResponse errorMessage) {
							if (!isAdded())
								return;
							hideProgress();
							Toast.makeText(getActivity(), R.string.service_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}

		// The current address appears as a hint, so the field starts empty and the user must type
		// the new address.
		emailField.setHint(OasisSession.getCurrentSession().getEmailAddress());

		view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (emailField.getText().length() == 0 || passwordField.getText().length() == 0)
					return;

				Map<String, String> map = new HashMap<String, String>();
				map.put("password", passwordField.getText().toString());
				// The email is trimmed before sending, and the same trimmed value is stored in the
				// session on success.
				map.put("newEmail", emailField.getText().toString().trim());

				showProgress();
				SettingsService.get().updateEmail(getActivity(), map, new OasisSuccessResponseCallback<JSONObject>() {
					@Override
					public void onSuccessResponse(JSONObject response) {
						if (!isAdded())
							return;
						hideProgress();
						// The session is updated only after the server accepts the change.
						OasisSession.getCurrentSession().setEmailAddress(emailField.getText().toString().trim());

						SimpleAlert alert = new SimpleAlert(getActivity());
						alert.setMessage(R.string.update_email_confirmation);
						alert.setButtonText(R.string.ok_button);
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// When opened from SettingsFragment as its target, pass the new
								// address back and mark it unverified before returning.
								if (getTargetFragment() != null && getTargetFragment() instanceof SettingsFragment) {
									((SettingsFragment) getTargetFragment()).setNewEmail(emailField.getText().toString().trim());
									((SettingsFragment) getTargetFragment()).setEmailVerified(false);
								}
								getActivity().onBackPressed();
							}
						});
						alert.show();
					}
				}, new OasisErrorResponseCallback() {
					@Override
					public boolean hasMyOwnPopUp() {
						return true;
					}

					@Override
					public void onErrorResponse(OasisErrorResponse errorMessage) {
						if (!isAdded())
							return;
						hideProgress();

						Map<String, Integer> errorText = new HashMap<String, Integer>();
						errorText.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, R.string.join_valid_password_too_short);
						errorText.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, R.string.join_valid_email_already_exist);
						errorText.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, R.string.update_email_invalid_email);
						errorText.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, R.string.update_email_invalid_password);

						Map<String, EditText> field = new HashMap<String, EditText>();
						field.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, passwordField);
						field.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, emailField);
						field.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, emailField);
						field.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, passwordField);

						Map<String, TextView> error = new HashMap<String, TextView>();
						error.put(WebServiceConstants.Join.MESSAGE_PASSWORD_INVALID, err_pwd);
						error.put(WebServiceConstants.Join.MESSAGE_EMAIL_ALREADY_EXIST, err_email);
						error.put(WebServiceConstants.Join.MESSAGE_EMAIL_INVALID, err_email);
						error.put(WebServiceConstants.Membership.MESSAGE_PASSWORD_INCORRECT, err_pwd);

						// Clear both labels before showing the keys from this response.
						err_email.setVisibility(View.GONE);
						err_pwd.setVisibility(View.GONE);

						// Each recognised key fills its label; both invalid-email and
						// already-exists map to err_email, so the key listed later sets the text.
						for (String key : errorMessage.getMessage().split(",")) {
							if (error.containsKey(key)) {
								error.get(key).setText(getString(errorText.get(key)));
								error.get(key).setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		});

		return view;
	}

	/**
	 * Ignores the source name and always returns the exclamation drawable, sized to 20 dp square.
	 */
	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			drawable = getResources().getDrawable(R.drawable.exclamation);
			drawable.setBounds(0, 0, (int) GenericHelper.dp2Pixel(20), (int) GenericHelper.dp2Pixel(20));
			return drawable;
		}
	};

	@Override
	public synchronized void hideProgress() {
		// Errors from dismiss are swallowed, so a dialog whose window is already gone does not
		// crash the callback.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void showProgress() {
		// Reuse the dialog that is showing, so repeated taps do not stack spinners.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			return;
		}

		mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
		// Not cancelable, so the user cannot dismiss the spinner while a request is running; only
		// hideProgress closes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
	}
}
