/*
 * Lets the user send a paid shout-out. On start it fetches the user's shout-out credit and price,
 * shows either the remaining credit or the cost, and enables the send button once that data is
 * loaded. Tapping send opens a single-choice dialog, and its result triggers a purchase request
 * that activates at once when credit is in stock. A server error asking for payment details leads
 * to a Braintree or Fortumo payment flow, which either buys a credit and then offers to send it,
 * or marks the shout-out sent. mShoutOut and mSeletedOption are the shared state read by the
 * dialog, payment and purchase steps.
 */
package com.lannorio.android.shoutout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.dialogs.SingleSelectionListDialogFragment;
import com.lannorio.android.dialogs.TransparentProgressDialog;
import com.lannorio.android.fragments.BrainTreePaymentFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.payment.ShoutOut;
import com.lannorio.android.services.PaymentService;
import com.lannorio.android.utilities.FortumoUtils;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import mp.PaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoutoutFragment extends BaseFragment{
	
	/**
	 * Tag the hosting activity uses to find an existing instance before adding a new one.
	 */
	public static final String FRAGMENT_TAG = "SHOUT_OUT_FRAGMENT_TAG";
	
	private static final String DIALOG_SHOUTOUT_OPTION = "shoutout_option";
	
	/**
	 * Request codes passed through setTargetFragment, so onActivityResult can tell the option
	 * dialog's result from the payment screen's.
	 */
	public static final int REQUEST_SELECT_SHOUTOUT = 1001;
	public static final int REQUEST_PAYMENT_DETAILS = 1002;
	
	private LinearLayout sendLayout;
	private ImageView imageView;
	private TextView sendTextView;
	private TextView mInfoTextView;
	private TransparentProgressDialog mProgressDialog;
	
	/**
	 * Server codes in the same order as the option labels built in the send click listener;
	 * mSeletedOption indexes both, so the two lists must stay aligned.
	 */
	private String [] mShoutOutCodes = {"CheckMeOut", "ContactMe", "ChatWithMe", "LookingForDate", "MyPhotoGallery"};
	
	private int mSeletedOption = 0;
	private ShoutOut mShoutOut;
	/**
	 * Filled from the payment_empty error response and handed to the Braintree payment fragment.
	 */
	private String mClientToken = null;
	
	public static ShoutoutFragment getInstance(){
		ShoutoutFragment fragment = new ShoutoutFragment();

		return fragment;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_shoutout, container, false);
		
		imageView = (ImageView) view.findViewById(R.id.imageView);
		sendTextView = (TextView) view.findViewById(R.id.textView9);
		
		mProgressDialog = new TransparentProgressDialog(getActivity(), R.drawable.icon_loading_adfree);
		sendLayout = (LinearLayout) view.findViewById(R.id.send_layout);
		sendLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Label order matches mShoutOutCodes, because the dialog reports back only the
				// chosen index.
				String [] selectedItem = new String[] {
						getString(R.string.shoutout_type_checkmeout),
						getString(R.string.shoutout_type_contactme),
						getString(R.string.shoutout_type_chatwithme),
						getString(R.string.shoutout_type_lookingfordate),
						getString(R.string.shoutout_type_myphotogallery)
				};
				FragmentManager fm = getActivity().getSupportFragmentManager();
				SingleSelectionListDialogFragment dialog = SingleSelectionListDialogFragment.newInstance(getString(R.string.shoutout_choose), selectedItem, 0);
				// Making this fragment the target routes the dialog's selection back to
				// onActivityResult under REQUEST_SELECT_SHOUTOUT.
				dialog.setTargetFragment(ShoutoutFragment.this, REQUEST_SELECT_SHOUTOUT);
				dialog.show(fm, DIALOG_SHOUTOUT_OPTION);
			}
		});
		// Kept disabled until the credit request succeeds with loaded data, so a send cannot start
		// before mShoutOut is set.
		sendLayout.setEnabled(false);
		
		mInfoTextView = (TextView) view.findViewById(R.id.info_text_view);
		
		
		// The progress indicator stays up until one of the credit callbacks hides it.
		showProgress();
		requestRemainingShoutoutCredit();
		
		
		OasisApplication.trackScreen("ShoutOut");
		return view;
	}
	
	@Override
	public String getTitle() {
		return OasisApplication.getAppContext().getString(R.string.navigation_shoutout);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results from the dialog or either payment flow are ignored.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		
		if (requestCode == REQUEST_PAYMENT_DETAILS) { // back from payment details screen.
			
			// After payment details are entered, the purchase only buys a credit because
			// activateNow is false; the success callback then raises the stock and offers to send
			// it.
			purchaseShoutOut(mShoutOut.getFeatureId(), mShoutOutCodes[mSeletedOption], false);
			
		} else if (requestCode == REQUEST_SELECT_SHOUTOUT) { // selected one shoutout.
			
			// The index falls back to 0, the first option, when the extra is missing.
			mSeletedOption = data.getIntExtra("com.lannorio.android.intent.singleselection.selection", 0);
			
			// if user already bought shout out credit, activate now.
			boolean activateNow = false; 
			// With stock above zero the purchase spends existing credit and sends at once. With
			// zero it first buys a credit: for example, stock 0 leads to a purchase, the stock
			// becomes 1, and the confirm alert then sends it.
			if (mShoutOut.getStock() > 0) activateNow = true;
			purchaseShoutOut(mShoutOut.getFeatureId(), mShoutOutCodes[mSeletedOption], activateNow);
			
		} else if(requestCode == 9123){ // Fortumo payment result
			PaymentResponse fortumoPaymentResponse = new PaymentResponse(data);
			
			// Only billing status 2 counts as sent; any other status leaves the screen unchanged.
			switch (fortumoPaymentResponse.getBillingStatus()) {
			case 2: // billed successfully
				showSuccess();
				break;
			default:
				break;
			}
			
		}
	}
	
	/**
	 * A stock of zero or more counts as loaded; a negative stock keeps the send button disabled
	 * and the progress showing.
	 */
	private boolean isPaymentInfoFullyLoaded(){
		if (mShoutOut.getStock() >= 0) return true;
		
		return false;
	}
	
	private void gotoPaymentDetailsScreen(){
		// go to payment details screen.
		if(this.mShoutOut.getPaymentProviderId() == 10){ // Braintree
			Fragment paymentFragment = BrainTreePaymentFragment.newInstance(mClientToken, 0, mShoutOut.getSymbol(), mShoutOut.getPrice());
			paymentFragment.setTargetFragment(this, REQUEST_PAYMENT_DETAILS);		
			pushFragmentToStack(paymentFragment);
		}else if(this.mShoutOut.getPaymentProviderId() == 11){ // Fortumo
			FortumoUtils.Secret secret = FortumoUtils.get(mShoutOut.getFeatureId());
			FortumoUtils.requestPayment(this, secret, mShoutOutCodes[mSeletedOption]);
		}
	}

	/**
	 * Shown after a credit is bought without sending. The btn_disconnect button spends that credit
	 * by purchasing again with activateNow true, while cancel keeps the credit.
	 */
	private void showSendNowConfirmAlert() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.AlertTheme));
		
		View layout = inflater.inflate(R.layout.alert_shout_complete, null);
		mBuilder.setView(layout);
		final AlertDialog alert = mBuilder.create();

		Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});
		Button btnDisconnect = (Button) layout.findViewById(R.id.btn_disconnect);
		btnDisconnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.cancel();
				purchaseShoutOut(mShoutOut.getFeatureId(), mShoutOutCodes[mSeletedOption], true);
			}
		});

		alert.show();		
		
	}
	
	
	// REQUEST METHODS **********************************************************

	private void requestRemainingShoutoutCredit(){
		// Both callbacks check isAdded first, because the response can arrive after the fragment
		// has been detached, when getString and the views cannot be used.
		PaymentService.get().getRemainingShoutoutCredit(getActivity(), new OasisSuccessResponseCallback<ShoutOut>() {
			@Override
			public void onSuccessResponse(ShoutOut data) {
				if (!isAdded()) return;
				
				mShoutOut = data;
				
				String text = "";
				// For example, stock 3 shows the credit label followed by 3. Stock 0 shows the
				// cost text with [ProductPrice] replaced by the symbol and price joined, so a
				// symbol "$" and price 2.99 give "$2.99".
				if (mShoutOut.getStock() > 0) {
					text = getString(R.string.shoutout_credit) + " " + mShoutOut.getStock();
				} else {
					text = getString(R.string.shoutout_will_cost).replace("[ProductPrice]", mShoutOut.getSymbol() + mShoutOut.getPrice());
				}
				
				mInfoTextView.setText(text);
				if (isPaymentInfoFullyLoaded()) {
					sendLayout.setEnabled(true);
					hideProgress();
				}
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				
				if (!isAdded()) return;
				
				JSONObject json = errorResponse.getJsonErrorResponse();
				// Only feature_price_empty gets a message; other codes just hide the progress.
				if (json.has("code")) {
					try {
						String code = json.getString("code");
						
						
						// This one is sent when a user is trying to access a feature that he does not have access to
						if (code.equals("feature_price_empty")) {
							showSimpleAlertDialog(getString(R.string.restriced_access_error_msg), null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				hideProgress();
			}
			
			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
	}
	
	/**
	 * Spends one credit only when stock is positive, so a send with zero stock leaves the count at
	 * 0; for example, stock 2 becomes 1 and the label is refreshed.
	 */
	private void showSuccess(){
		if (mShoutOut.getStock() > 0) {
			mShoutOut.setStock(mShoutOut.getStock() - 1);
			mInfoTextView.setText(getString(R.string.shoutout_credit) + " " + mShoutOut.getStock());
		}
		
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.bigtick_white));
		imageView.setVisibility(View.VISIBLE);
		sendTextView.setText(getString(R.string.shoutout_sent));
		// Disabling send after success blocks a second send from this screen instance.
		sendLayout.setEnabled(false);;
		OasisApplication.trackAction("ShoutOut", "shout_out_sent", "Shout out sent successfully");
	}
	
	private void purchaseShoutOut(int featureId, String code, final boolean activateNow) {	
		
		// The sending state shows only for immediate activation; a plain credit purchase leaves
		// the button as it is.
		if (activateNow) {
			imageView.setVisibility(View.INVISIBLE);
			sendTextView.setText(getString(R.string.shoutout_sending));
		}
		
		mProgressDialog.show();
		PaymentService.get().purchaseItem(getActivity(), featureId, code, activateNow, new OasisSuccessResponseCallback<JSONObject>() {
			@Override
			public void onSuccessResponse(JSONObject json) {
				
				if (mProgressDialog.isShowing()) mProgressDialog.dismiss(); 
				// Without activation the server has added a credit, which is mirrored locally by
				// incrementing the stock before asking whether to send it now.
				if (activateNow) {
					showSuccess();
				} else {
					mShoutOut.setStock(mShoutOut.getStock() + 1);
					mInfoTextView.setText(getString(R.string.shoutout_credit) + " " + mShoutOut.getStock());
					showSendNowConfirmAlert();
				}
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				if (!isAdded()) return;
				// A showing dialog means this error ends a purchase attempt, so the send button
				// returns to its idle icon and text.
				if (mProgressDialog.isShowing()) {
					imageView.setImageResource(R.drawable.speaker_l);
					imageView.setVisibility(View.VISIBLE);
					sendTextView.setText(getString(R.string.shoutout_sendnow));
					mProgressDialog.dismiss();
				}
				
				JSONObject json = errorResponse.getJsonErrorResponse();
				if (json.has("code")) {
					try {
						
						String code = json.getString("code");
						
						// payment_empty carries a client token for the payment screen. need_wait
						// carries minutes for the wait text, so 5 replaces [timeLeft] with 5. fail
						// carries a ready-made message.
						if (code.equals("payment_empty")) {
							mClientToken = json.getJSONObject("customer").getString("clientToken");
							gotoPaymentDetailsScreen();
							
						} else if (code.equals("need_wait")) {
							int minute = json.getInt("minute");
							String str = getString(R.string.shoutout_wait).replace("[timeLeft]", String.valueOf(minute));
							showSimpleAlertDialog(str, null);
						} else if (code.equals("fail")) {
							showSimpleAlertDialog(json.getString("message"), null);
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
	}

}
