/*
 * Lets the user buy ad-free time, or moves to the remaining-time screen when ad-free is already
 * active. Opening the view loads the active features into the session. If ad-free is off, it then
 * fetches the price, which fills mFeaturePriceId, mPrice and mCurrency and only then enables the
 * buy button. A purchase goes through a confirm dialog with id 888 to purchaseAdFree. On success
 * the back stack is replaced with the completed screen. A missing-payment error opens the payment
 * details screen, and an OK result from there returns through onActivityResult, which retries the
 * same purchase.
 */
package com.lannorio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.dialogs.TransparentProgressDialog;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.payment.ActiveFeature;
import com.lannorio.android.models.payment.ShoutOut;
import com.lannorio.android.services.PaymentService;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.List;

import org.json.JSONObject;

public class GoAdFreeFragment extends BaseFragment {

	public static final String FRAGMENT_TAG = "AD_FREE_FRAGMENT_TAG";
	public static final int REQUEST_PAYMENT_DETAILS = 1002;
	private static final String TAG = GoAdFreeFragment.class.getSimpleName();
	private View mViewRoot;
	/**
	 * Stays -1 until the price info call succeeds. The buy button remains disabled until then, so
	 * a click cannot reach purchaseAdFree with -1.
	 */
	private int mFeaturePriceId = -1;
	private String mCurrency = null;
	private double mPrice = 0;
	private View mBuyButton;

	private static long m_lDelayTime = 1000 * 4;
	private static int m_nWhatHandler = 1;
	TransparentProgressDialog mWaitDlg;

	private String mClientToken = null;

	/**
	 * Expects mWaitDlg to have been created by purchaseAdFree before any message arrives.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mWaitDlg.isShowing()) {
				mWaitDlg.dismiss();
			}
			Fragment fragment = null;
			try {
				fragment = GoAdFreeCompletedFragment.class.newInstance();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			pushFragmentToStack(fragment);
			setHasOptionsMenu(false);
		}
	};

	public static GoAdFreeFragment getInstance() {
		return new GoAdFreeFragment();
	}

	/**
	 * Constructor must always be public with empty for Fragment initialization
	 */
	public GoAdFreeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewRoot = inflater.inflate(R.layout.fragment_go_ad_free, container, false);
		getActiveFeatures();
		initView();
		OasisApplication.trackScreen("GoAdFree");
		return mViewRoot;
	}

	@Override
	public String getTitle() {
		return getString(R.string.adfree_title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Only the payment details screen, which gotoPaymentDetailsScreen registers as a target
		// with this request code, triggers a retry with the stored price id.
		if (requestCode == REQUEST_PAYMENT_DETAILS) {
			purchaseAdFree(mFeaturePriceId);
		}
	}

	@Override
	public void doPositiveClick(int nDialogId, int nButton) {
		// 888 is the id the buy button passes to showGeneralAlertDialog, so only that confirm
		// dialog starts a purchase. Hiding the button blocks a second tap while the request runs,
		// and the purchase error path shows it again.
		if (nDialogId == 888) {
			mBuyButton.setVisibility(View.GONE);
			purchaseAdFree(mFeaturePriceId);
		}
	}

	@Override
	public void doNegativeClick(int nDialogId, int nButton) {
	}

	private void initView() {
		mBuyButton = mViewRoot.findViewById(R.id.imgBtnGoAdFree);
		mBuyButton.setEnabled(false);

		mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String strMsg = getString(R.string.adfree_willcost).replace("[AdFreeDays]", "30");
				// The price text is the currency symbol followed by the double's default string
				// form; for example, "$" and 4.99 give "$4.99".
				strMsg = strMsg.replace("[ProductPrice]", mCurrency + mPrice);

				showGeneralAlertDialog(getString(R.string.adfree_title), strMsg, getString(R.string.ok_button), getString(R.string.cancel_button), 888);
			}
		});
	}

	private void showTimeRemainingScreen(ActiveFeature[] arrFeatures) {
		// -1 means no AD_FREE entry was found. Only the first match counts, and a value of 0 still
		// opens the completed screen.
		int iMinuteLeft = -1;
		for (ActiveFeature feature: arrFeatures) {
			if (feature.getCode().equals("AD_FREE")) {
				iMinuteLeft = feature.getLeftMinutes();
				break;
			}
		}

		if (iMinuteLeft > -1) {
			GoAdFreeCompletedFragment fragment = GoAdFreeCompletedFragment.newInstance(iMinuteLeft, false);
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			popAllStackAndPushFragment(fragmentManager, fragment);
		}
	}

	private void gotoPaymentDetailsScreen(String clientToken, String strCurrency, double dPrice) {
		Fragment fragment = BrainTreePaymentFragment.newInstance(clientToken, 1, strCurrency, dPrice);
		fragment.setTargetFragment(this, REQUEST_PAYMENT_DETAILS);
		pushFragmentToStack(fragment);
	}

	private void getActiveFeatures() {
		showProgress();

		PaymentService.get().getActiveFeatures(
			getActivity(),
			new OasisSuccessResponseCallback<List<ActiveFeature>>() {
				@Override
				public void onSuccessResponse(List<ActiveFeature> features) {
					ActiveFeature[] arrFeatures = new ActiveFeature[features.size()];
					features.toArray(arrFeatures);
					OasisSession session = OasisSession.getCurrentSession();
					// The session is updated before the isAdded check, so it changes even if the
					// fragment has been detached. The screen changes after the check run only
					// while the fragment is attached.
					session.loadActivePacks(arrFeatures);
					if(!isAdded()) return;
					if (session.isAdFreeActive()) {
						showTimeRemainingScreen(arrFeatures);
					} else {
						getAdFreePriceInfo();
					}
					hideProgress();
				}
			},
			new OasisErrorResponseCallback() {
				@Override
				public void onErrorResponse(OasisErrorResponse response) {
					if(!isAdded()) return;
					hideProgress();
				}

				@Override
				public boolean hasMyOwnPopUp() {
					return false;
				}
			}
		);
	}

	private void getAdFreePriceInfo() {
		PaymentService.get().getAdFreePriceInfo(
			getActivity(),
			new OasisSuccessResponseCallback<ShoutOut>() {
				@Override
				public void onSuccessResponse(ShoutOut shoutOut) {
					if (!isAdded() || getActivity().isFinishing()) return;
					hideProgress();
					mFeaturePriceId = shoutOut.getFeatureId();
					mPrice = shoutOut.getPrice();
					mCurrency = shoutOut.getSymbol();

					mBuyButton.setEnabled(true);
				}
			},
			new OasisErrorResponseCallback() {
				@Override
				public void onErrorResponse(OasisErrorResponse response) {
					if (!isAdded() || getActivity().isFinishing()) return;
					// Only a missing feature price produces an alert. Every error leaves the buy
					// button disabled.
					if (response.getCode().equals("feature_price_empty")) {
						showSimpleAlertDialog(getString(R.string.restriced_access_error_msg), null);
					}

					hideProgress();
					mBuyButton.setEnabled(false);
				}

				@Override
				public boolean hasMyOwnPopUp() {
					return false;
				}
			}
		);
	}

	private void purchaseAdFree(int nFeaturePriceId) {
		mWaitDlg = new TransparentProgressDialog(getActivity(), R.drawable.icon_loading_adfree);
		mWaitDlg.show();

		PaymentService.get().purchaseItem(
			getActivity(),
			nFeaturePriceId,
			null,
			true,
			new OasisSuccessResponseCallback<JSONObject>() {
				@Override
				public void onSuccessResponse(JSONObject obj) {
					if(!isAdded()) return;
					if (mWaitDlg.isShowing()) {
						mWaitDlg.dismiss();
					}
					OasisSession.getCurrentSession().activateAdFree();
					OasisApplication.trackAction("GoAdFree", "ad_free_purchased", "Ad-Free purchased successfully");
					// Show the completed screen with the full 30 days left
					GoAdFreeCompletedFragment fragment = GoAdFreeCompletedFragment.newInstance(30 * 24 * 60, true);
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					popAllStackAndPushFragment(fragmentManager, fragment);
				}
			},
			new OasisErrorResponseCallback() {
				@Override
				public void onErrorResponse(OasisErrorResponse response) {
					if(!isAdded()) return;
					if (mWaitDlg.isShowing()) {
						mWaitDlg.dismiss();
					}
					// Restores the button hidden in doPositiveClick so the user can try again
					// after any error.
					mBuyButton.setVisibility(View.VISIBLE);
					// A payment_empty error carries a clientToken in its error map, which the
					// payment details screen needs. Errors other than payment_empty and fail show
					// nothing beyond the restored button.
					if (response.getCode().equals("payment_empty")) {
						mClientToken = (String) response.getErrorMap().get("clientToken");
						gotoPaymentDetailsScreen(mClientToken, mCurrency, mPrice);
					} else if (response.getCode().equals("fail")) {
						showSimpleAlertDialog(response.getMessage(), null);
					}
				}

				@Override
				public boolean hasMyOwnPopUp() {
					return false;
				}
			}
		);
	}
}
