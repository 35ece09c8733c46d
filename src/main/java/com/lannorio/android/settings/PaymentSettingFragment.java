/*
 * Shows the user's saved payment method, either a card or a PayPal account, and lets them remove
 * or replace it. Creating the view calls getPaymentInfo, whose result fills the token,
 * client-token, last-four and expiry fields. It then picks the card view, the PayPal view, or the
 * payment entry form when nothing usable is saved. The update button and a successful removal hand
 * those fields to BrainTreePaymentFragment, and a RESULT_OK result for request code 1001 reloads
 * the data. Server callbacks check isAdded before touching views, since they can arrive after the
 * fragment has left its activity.
 */
package com.lannorio.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.R;
import com.lannorio.android.fragments.BrainTreePaymentFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.payment.BraintreeCustomer;
import com.lannorio.android.models.payment.PaymentMethod;
import com.lannorio.android.services.PaymentService;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import org.json.JSONObject;

public class PaymentSettingFragment extends BaseFragment {

    /**
     * Request code given to BrainTreePaymentFragment through setTargetFragment; onActivityResult
     * reloads only for this code.
     */
    private static final int UPDATE_PAYMENT_DETAILS_REQUEST_CODE = 1001;
    private static final String TAG = "PaymentSettingFragment";

    private ImageView mCardImageView;
    private ImageView mPaypalImageView;
    private TextView mCardInfoTextView;
    private TextView mPaymentExtraInfo;
    private LinearLayout mCardPaymentDetails;
    private LinearLayout mPaymentDetails;
    /**
     * Token of the shown method; while it is null the remove button does nothing.
     */
    private String mActivePaymentToken = null;
    private String mClientToken = null;
    /**
     * Card details passed to the entry form; showPaypalInfo resets both to null so a PayPal
     * account passes none.
     */
    private String mLast4Digits = null;
    private String mExpiryDate = null;

    public static PaymentSettingFragment newInstance() {
        Bundle args = new Bundle();
        PaymentSettingFragment fragment = new PaymentSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public PaymentSettingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_payment_settings, container, false);
        initViews(view);
        // Loading starts only after initViews, since the callback writes into the views it finds.
        getPaymentInfo();
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.payment_method);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the screen as it is; only a successful update triggers
        // a reload from the server.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == UPDATE_PAYMENT_DETAILS_REQUEST_CODE) {
            getPaymentInfo();
        }

    }

    private void initViews(View view) {
        mCardImageView = (ImageView) view.findViewById(R.id.card_image_view);
        mCardInfoTextView = (TextView) view.findViewById(R.id.card_info);
        mPaypalImageView = (ImageView) view.findViewById(R.id.paypal_logo);
        mPaymentExtraInfo = (TextView) view.findViewById(R.id.payment_extra_info);
        mCardPaymentDetails = (LinearLayout) view.findViewById(R.id.card_payment_details);
        mPaymentDetails = (LinearLayout) view.findViewById(R.id.payment_details);

        final Button removeButton = (Button) view.findViewById(R.id.remove_button);
        final Button updateButton = (Button) view.findViewById(R.id.update_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivePaymentToken != null) {
                    displayPaymentRemovalAlert();
                }
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
                // Any entry form already added under this tag is removed in the same transaction,
                // so two are not stacked.
                BrainTreePaymentFragment oldFragment = (BrainTreePaymentFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TreePayment_fragment_tag");
                if (oldFragment != null) {
                    tx.remove(oldFragment);
                }
                BrainTreePaymentFragment btpf = BrainTreePaymentFragment.newInstance(mClientToken, mLast4Digits, mExpiryDate);
                btpf.setTargetFragment(PaymentSettingFragment.this, UPDATE_PAYMENT_DETAILS_REQUEST_CODE);
                // Pops the top back-stack entry at once, before the new form is added and recorded
                // as its own back-stack entry.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                tx.add(R.id.mainLayout, btpf, "TreePayment_fragment_tag");
                tx.addToBackStack(null);
                // commitAllowingStateLoss lets the transaction proceed even after the activity has
                // saved its state, at the cost of the change possibly being lost on restore.
                tx.commitAllowingStateLoss();
            }
        });
        // Details stay hidden until showCardInfo or showPaypalInfo makes them visible, so empty
        // placeholders are not seen while loading.
        mPaymentDetails.setVisibility(View.INVISIBLE);
    }

    private void showCardInfo(PaymentMethod paymentMethod) {
        ImageLoader imageLoader = VolleyClient.getInstance().getImageLoader();
        // The card logo loads asynchronously; an error leaves the image as it was.
        imageLoader.get(paymentMethod.getImageUrl(), new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                mCardImageView.setImageBitmap(response.getBitmap());
            }

            public void onErrorResponse(VolleyError error) {
            }
        });
        mLast4Digits = paymentMethod.getLast4();
        // A card type T with last four 1234 is shown as "T card *****1234".
        mCardInfoTextView.setText(paymentMethod.getCardType() + " card *****" + mLast4Digits);
        // Month and year are joined with a slash as they come, and this same string is later
        // passed to the entry form.
        mExpiryDate = paymentMethod.getExpirationMonth() + "/" + paymentMethod.getExpirationYear();
        mPaymentExtraInfo.setText(getString(R.string.payment_expires) + " " + mExpiryDate);
        mCardPaymentDetails.setVisibility(View.VISIBLE);
        mPaypalImageView.setVisibility(View.GONE);
        mPaymentDetails.setVisibility(View.VISIBLE);
    }

    private void showPaypalInfo(PaymentMethod paymentMethod) {
        mPaymentExtraInfo.setText(paymentMethod.getEmail());
        mCardPaymentDetails.setVisibility(View.GONE);
        mPaypalImageView.setVisibility(View.VISIBLE);
        mPaymentDetails.setVisibility(View.VISIBLE);
        mLast4Digits = null;
        mExpiryDate = null;

    }

    private void displayPaymentRemovalAlert() {
        // Dialog id 444 ties this alert to doPositiveClick, which performs the removal only for
        // that id.
        showGeneralAlertDialog(
                getString(R.string.payment_remove_title),
                getString(R.string.payment_remove_part1),
                getString(R.string.remove_button),
                getString(R.string.cancel_button),
                444
        );
    }

    @Override
    public void doPositiveClick(int dialogId, int dialogbuttonnumber) {
        // Only the removal alert is handled; other dialog ids and the button number are ignored.
        switch (dialogId) {
            case 444: {
                removeCurrentPaymentMethod(mActivePaymentToken);
                break;
            }
        }
    }

    /**
     * Opens the entry form with the client token and card details from the last load; after a
     * removal these are still the values from before it.
     */
    private void redirectToAddPaymentDetails() {
        BrainTreePaymentFragment btpf = BrainTreePaymentFragment.newInstance(mClientToken, mLast4Digits, mExpiryDate);
        btpf.setTargetFragment(PaymentSettingFragment.this, UPDATE_PAYMENT_DETAILS_REQUEST_CODE);
        pushFragmentToStackAndRemoveItself(btpf);
    }

    private void getPaymentInfo() {
        showProgress();
        PaymentService.get().getPaymentInfo(getActivity(), new OasisSuccessResponseCallback<BraintreeCustomer>() {
            @Override
            public void onSuccessResponse(BraintreeCustomer response) {
                // A response after the fragment is detached is dropped, progress indicator
                // included, since getString and the views need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                if (response.getPaymentMethod() != null) {
                    // The token is replaced only when a method comes back; otherwise the earlier
                    // value is kept.
                    mActivePaymentToken = response.getPaymentMethod().getToken();
                }
                mClientToken = response.getClientToken();
                // No method, or one whose card type and email are both empty, counts as nothing
                // saved and opens the entry form; a non-empty card type shows the card, else the
                // email is shown as PayPal. For example, an empty card type with a non-empty email
                // goes to showPaypalInfo.
                if (response.getPaymentMethod() == null
                        || (response.getPaymentMethod().getCardType().isEmpty() && response.getPaymentMethod().getEmail().isEmpty())) {
                    redirectToAddPaymentDetails();
                } else {
                    if (!response.getPaymentMethod().getCardType().isEmpty()) {
                        showCardInfo(response.getPaymentMethod());
                    } else {
                        showPaypalInfo(response.getPaymentMethod());
                    }
                }

            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) {
                    return;
                }
                // On failure only the progress indicator is hidden; the shown details stay as they
                // were.
                hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    private void removeCurrentPaymentMethod(String pToken) {
        showProgress();
        // Deletes the method identified by pToken on the server; success opens the entry form so a
        // new method can be added.
        PaymentService.get().removePayment(getActivity(), pToken, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                redirectToAddPaymentDetails();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) {
                    return;
                }
                // A failed removal leaves the shown method and mActivePaymentToken unchanged.
                hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }
}
