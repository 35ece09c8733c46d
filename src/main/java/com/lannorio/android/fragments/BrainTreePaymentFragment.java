/*
 * Collects card details or starts a PayPal billing agreement, turns either into a Braintree
 * payment-method nonce, and registers that nonce with the app's PaymentService. The factory that
 * built the fragment picks the mode: updating stored payment details, or buying a shout-out or
 * ad-free item with its price shown. onCreateView reads the arguments, wires the views and creates
 * the BraintreeFragment with the client token and both listeners. The purchase button and the
 * PayPal image then drive tokenization through that BraintreeFragment, and its nonce listener
 * calls sendPaymentToServer. The expiry date comes back from a picker dialog through
 * onActivityResult into mExpiryStr, which validation and tokenization read.
 */
package com.lannorio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.lannorio.android.R;
import com.lannorio.android.dialogs.ExpiryDatePickerDialogFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.payment.PaymentMethod;
import com.lannorio.android.services.PaymentService;
import com.lannorio.android.settings.PaymentSettingFragment;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

/**
 * Results leave through getTargetFragment().onActivityResult and a back-stack pop, not through an
 * Activity result.
 */
public class BrainTreePaymentFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = "TreePayment_fragment_tag";

    private final static String TAG = BrainTreePaymentFragment.class.getSimpleName();
    private static final String EXTRA_TOKEN = "com.lannorio.android.client_token";
    /**
     * Unlike the argument keys around it, this names the Intent extra that carries the server's
     * stored-payment token back to the target fragment.
     */
    public static final String EXTRA_PAYMENT_TOKEN = "com.lannorio.android.EXTRA_PAYMENT_TOKEN";
    private static final String EXTRA_CURRENCY_SYMBOL = "com.lannorio.android.currency_symbol";
    private static final String EXTRA_PURCHASE_TYPE = "com.lannorio.android.purchase_type";
    private static final String EXTRA_PRICE = "com.lannorio.android.price";

    /**
     * Matched in onActivityResult to take the picker's month and year. When PAYPAL_REQUEST_CODE
     * arrives there, it only shows the progress indicator.
     */
    private static final int EXPIRY_DATE_REQUEST_CODE = 2007;
    public static final int PAYPAL_REQUEST_CODE = 2008;

    /**
     * These select the item artwork and button text in onCreateView. Any value other than
     * PURCHASE_TYPE_SHOUT_OUT is drawn as the ad-free item.
     */
    public static final int PURCHASE_TYPE_SHOUT_OUT = 0;
    public static final int PURCHASE_TYPE_ADD_FREE = 1;

    public static final int PAYMENT_ADD = 100;
    public static final int PAYMENT_UPDATE = 101;


    /**
     * Tag under which the expiry picker dialog is shown.
     */
    private static final String DIALOG_EXPIRY_DATE = "expiry_date";
    /**
     * These three keys are written only by the update-mode factory.
     */
    private static final String EXTRA_UPDATING_PAYMENT_DETAILS = "com.lannorio.android.EXTRA_UPDATING_PAYMENT_DETAILS";
    private static final String EXTRA_LAST_4 = "com.lannorio.android.EXTRA_LAST_4";
    private static final String EXTRA_EXPIRY_DATE = "com.lannorio.android.EXTRA_EXPIRY_DATE";

    private EditText mCardNumberEditText;
    private EditText mcvvEditText;
    private TextView mExpiryDateTextView;
    /**
     * Month and year joined by a slash, set in onActivityResult. It stays null until the picker
     * returns OK, and validation treats null as incomplete.
     */
    private String mExpiryStr = null;
    private View mItemDetailsView;
    private View mPaymentDetailsTitle;

    private String mClientToken;
    private boolean mIsSetupSuccessful;

    /**
     * True only when the update-mode newInstance built the fragment; otherwise the Bundle default
     * of false is read.
     */
    private boolean mIsForUpdatingPaymentDetails;

    private ImageView mItemImageView;
    private TextView mItemInfoTextView;
    private TextView mItemPriceTextView;

    /**
     * Created in onCreateView with the client token, and both the card and PayPal flows go through
     * it. It stays null if creation throws InvalidArgumentException.
     */
    private BraintreeFragment braintreeFragment;

    /**
     * These hold purchase-mode values. In update mode they keep the Bundle defaults of null, 0.0
     * and 0.
     */
    private String mCurrencySymbol;
    private double mPrice;
    private int mPurchaseType;

    /**
     * Update-mode factory. It sets the update flag and stores the last four digits and the expiry
     * only when they are non-null, so absent ones read back as the supplied default.
     */
    public static BrainTreePaymentFragment newInstance(String clientToken, String last_four, String expiry_date) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TOKEN, clientToken);
        args.putBoolean(EXTRA_UPDATING_PAYMENT_DETAILS, true);
        if (last_four != null)
            args.putString(EXTRA_LAST_4, last_four);
        if (expiry_date != null)
            args.putString(EXTRA_EXPIRY_DATE, expiry_date);

        BrainTreePaymentFragment fragment = new BrainTreePaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Routes each nonce by its concrete type. PayPal account nonces and card nonces are sent to
     * the server, while Google Pay card nonces produce no call at all.
     */
    private PaymentMethodNonceCreatedListener mPaymentMethodNonceCreatedListener = new PaymentMethodNonceCreatedListener() {
        @Override
        public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
            String nonce = paymentMethodNonce.getNonce();
            if(paymentMethodNonce instanceof PayPalAccountNonce) {
                // Send paymentMethodNonce to our server
                sendPaymentToServer(nonce);

            } else if (paymentMethodNonce instanceof GooglePaymentCardNonce) {
                // Google Pay nonces are ignored
            } else if (paymentMethodNonce instanceof CardNonce) {
                sendPaymentToServer(nonce);
            }
        }
    };



    /**
     * Purchase-mode factory. It leaves the update flag unset, so onCreateView reads false and
     * shows the item details with this price.
     */
    public static BrainTreePaymentFragment newInstance(String clientToken,int purchaseType,String currencySymbol,double price) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TOKEN, clientToken);
        args.putInt(EXTRA_PURCHASE_TYPE, purchaseType);
        args.putString(EXTRA_CURRENCY_SYMBOL, currencySymbol);
        args.putDouble(EXTRA_PRICE, price);

        BrainTreePaymentFragment fragment = new BrainTreePaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // getArguments() is dereferenced directly, so the fragment must be built through one of
        // the factories.
        mIsForUpdatingPaymentDetails =getArguments().getBoolean(EXTRA_UPDATING_PAYMENT_DETAILS,false);
        mClientToken = getArguments().getString(EXTRA_TOKEN);
        mPurchaseType = getArguments().getInt(EXTRA_PURCHASE_TYPE);
        mCurrencySymbol = getArguments().getString(EXTRA_CURRENCY_SYMBOL);
        mPrice = getArguments().getDouble(EXTRA_PRICE);

        View mainLayout = inflater.inflate(R.layout.fragment_braintree_payment, container, false);

        mCardNumberEditText = (EditText)mainLayout.findViewById(R.id.card_number_text);
        mcvvEditText = (EditText)mainLayout.findViewById(R.id.cvv_text);
        mExpiryDateTextView = (TextView)mainLayout.findViewById(R.id.expiry_date_text_view);
        Button button = (Button)mainLayout.findViewById(R.id.purchase_button);

        // Update mode swaps the item summary for a plain title and relabels the button as save.
        // Purchase mode instead fills the item image, the quantity text and the price.
        if(mIsForUpdatingPaymentDetails){
            mPaymentDetailsTitle = mainLayout.findViewById(R.id.payment_details_title);
            mPaymentDetailsTitle.setVisibility(View.VISIBLE);
            mItemDetailsView = mainLayout.findViewById(R.id.item_details_layout);
            mItemDetailsView.setVisibility(View.GONE);

            String card_no4 = getArguments().getString(EXTRA_LAST_4,null);

            if(card_no4 != null){
                getArguments().getString(EXTRA_EXPIRY_DATE,null);
            }
            button.setText(R.string.save_button);

        }else{
            mItemImageView = (ImageView)mainLayout.findViewById(R.id.item_image_view);
            mItemInfoTextView = (TextView)mainLayout.findViewById(R.id.item_info_text);
            mItemPriceTextView = (TextView)mainLayout.findViewById(R.id.item_price_text);

            if(mPurchaseType == PURCHASE_TYPE_SHOUT_OUT) {
                mItemImageView.setImageResource(R.drawable.icon_speaker);
                mItemInfoTextView.setText("X 1");
                button.setText(R.string.shoutout_sendnow);
            }
            else {
                mItemImageView.setImageResource(R.drawable.icon_adfree_white);
                // Fills the [DaysLeft] placeholder of the string resource with 30.
                mItemInfoTextView.setText(getString(R.string.adfree_dayssleft).replace("[DaysLeft]", 30 + ""));
                button.setText(getString(R.string.adfree_title));

            }
            // The symbol and the double are concatenated directly. With "$", a price of 4.99 shows
            // "$4.99" and a price of 5.0 shows "$5.0".
            mItemPriceTextView.setText(mCurrencySymbol + mPrice);
        }

        mainLayout.findViewById(R.id.expiry_date_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getActivity().getSupportFragmentManager();

                ExpiryDatePickerDialogFragment dialog;

                // With no expiry yet, the picker gets -1 for both fields. Otherwise the stored
                // text is split at the slash and parsed back, so "12/30" gives month 12 and year
                // 30.
                if(mExpiryStr == null){
                    dialog = ExpiryDatePickerDialogFragment.newInstance(-1,-1);
                }else{
                    String parts[] = mExpiryStr.split("/");
                    Integer month = Integer.valueOf(parts[0]);
                    Integer year = Integer.valueOf(parts[1]);
                    dialog = ExpiryDatePickerDialogFragment.newInstance(month,year);
                }

                // Targeting this fragment makes the dialog's result arrive in onActivityResult
                // with EXPIRY_DATE_REQUEST_CODE.
                dialog.setTargetFragment(BrainTreePaymentFragment.this, EXPIRY_DATE_REQUEST_CODE);
                dialog.show(manager,DIALOG_EXPIRY_DATE);
            }
        });

        mainLayout.findViewById(R.id.cvv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the CVV help text from two card-brand sections separated by a blank line.
                String message = getString(R.string.payment_mastercard_cvv) + "\n";
                message += getString(R.string.payment_mastercard_cvv_detail);
                message += "\n\n";
                message += getString(R.string.payment_amex_cvv) + "\n";
                message += getString(R.string.payment_amex_cvv_detail);
                showGeneralAlertDialog(getString(R.string.payment_cvv),message,null, null, 1112);
            }
        });

        // Tokenizes only when an expiry, a card number and a CVV are all present. On failure, a
        // missing expiry is flagged on its own; the card number and CVV hints turn red only once
        // an expiry has been chosen.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateTextFields()) {
                    String cardNumber = mCardNumberEditText.getText().toString();
                    String expiryDate = mExpiryStr;
                    String cvv = mcvvEditText.getText().toString();
                    tokenizeCreditCardInfo(cardNumber, expiryDate, cvv);
                }
                else{
                    if(mExpiryStr == null)
                        mExpiryDateTextView.setTextColor(getResources().getColor(R.color.oasis_red));
                    else {
                        if (mCardNumberEditText.getText().toString().isEmpty())
                            mCardNumberEditText.setHintTextColor(getResources().getColor(R.color.oasis_red));
                        if (mcvvEditText.getText().toString().isEmpty())
                            mcvvEditText.setHintTextColor(getResources().getColor(R.color.oasis_red));
                    }
                }
            }
        });



        mainLayout.findViewById(R.id.paypal_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts a PayPal billing-agreement flow through braintreeFragment. Its nonce
                // arrives in mPaymentMethodNonceCreatedListener and its errors in
                // braintreeErrorListener.
                PayPalRequest request = new PayPalRequest()
                        .localeCode("US")
                        .billingAgreementDescription("Your agreement description");



                PayPal.requestBillingAgreement(braintreeFragment, request);
            }
        });

        mainLayout.findViewById(R.id.payment_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the symbol plus price into [ProductPrice], or an empty string when no
                // symbol was given, as in update mode. It also strips the settings link markers
                // from part three.
                String message = getString(R.string.payment_conditions_part1).replace("[ProductPrice]", mCurrencySymbol == null ? "" : mCurrencySymbol+mPrice) + "\n";
                message += getString(R.string.payment_conditions_part2)+"\n";
                message +=  getString(R.string.payment_conditions_part3).replace("[SettingsPaymentMethodStartLink]","").replace("[SettingsPaymentMethodEndLink]","");

                showGeneralAlertDialog(getString(R.string.payment_conditions_title),message,null, null, 1111);
            }
        });

        // Binds the Braintree client to this activity and token. Registering both listeners here
        // is what lets the card and PayPal flows report a nonce or an error back to this fragment.
        try {
            braintreeFragment = BraintreeFragment.newInstance(getActivity(), mClientToken);
            braintreeFragment.addListener(mPaymentMethodNonceCreatedListener);
            braintreeFragment.addListener(braintreeErrorListener);

        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }


        return mainLayout;
    }

    /**
     * Only ErrorWithResponse errors are logged and shown in a snackbar. Any other exception type
     * passes through here without a message, and this listener never hides the progress indicator.
     */
    private BraintreeErrorListener braintreeErrorListener = new BraintreeErrorListener() {
        @Override
        public void onError(Exception error) {
            if (error instanceof ErrorWithResponse) {
                Log.e(TAG, "error with BrainTree");
                getBaseActivity().showSnackBarWithMsg(error.getMessage(), R.color.bt_error_red);
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are dropped before the request code is checked, so a cancelled picker
        // leaves mExpiryStr unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        
        if(requestCode == EXPIRY_DATE_REQUEST_CODE) {
            // A missing extra falls back to -1, so absent month and year give "-1/-1". The colour
            // reset below clears the red set by a failed validation.
            mExpiryStr = data.getIntExtra("com.lannorio.android.intent.expiry_month", -1) + "/" + data.getIntExtra("com.lannorio.android.intent.expiry_year", -1);

            mExpiryDateTextView.setTextColor(getResources().getColor(R.color.oasis_light_cyan));
            mExpiryDateTextView.setText(mExpiryStr);

        }
        else if(requestCode == PAYPAL_REQUEST_CODE){
            showProgress();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.payment_method);
    }

    /**
     * Shows progress, then hands the raw fields to Braintree. The outcome does not come from this
     * call: it arrives later through the nonce or error listener.
     */
    private void tokenizeCreditCardInfo(String cardNumber, String expiryDate, String cvv) {

        showProgress();

        CardBuilder cardBuilder = new CardBuilder()
                .cardNumber(cardNumber)
                .expirationDate(expiryDate)
                .cvv(cvv);

        Card.tokenize(braintreeFragment, cardBuilder);
    }

    /**
     * True only when an expiry was picked and both the card number and CVV fields hold at least
     * one character; the contents are not otherwise checked.
     */
    private boolean validateTextFields(){
        return !(mExpiryStr == null  || mCardNumberEditText.length() <= 0 || mcvvEditText.length() <= 0);
    }

    /**
     * Registers the nonce with PaymentService. Both callbacks return early once the fragment is no
     * longer attached, because they touch views and the activity.
     */
    private void sendPaymentToServer(String token) {
        PaymentService.get().addPayment(getActivity(), token, new OasisSuccessResponseCallback<PaymentMethod>() {
            @Override
            public void onSuccessResponse(PaymentMethod paymentMethodResponse) {
                if (!isAdded()) {
                    return;
                }
                hideProgress();

                // In update mode, an existing target fragment gets RESULT_OK with no data before
                // this fragment pops itself. Without a target, the payment settings screen
                // replaces this one.
                if(mIsForUpdatingPaymentDetails){
                    if(getTargetFragment() == null) {
                        PaymentSettingFragment settings = PaymentSettingFragment.newInstance();
                        pushFragmentToStackAndRemoveItself(settings);
                    }else {
                        int requestCode = getTargetRequestCode();
                        getTargetFragment().onActivityResult(requestCode,Activity.RESULT_OK,null);
                        getActivity().getSupportFragmentManager().popBackStack();//remove itself
                    }
                }
                else {
                    // In purchase mode, this fragment pops itself and then passes the server's
                    // stored-method token to the target fragment under EXTRA_PAYMENT_TOKEN with
                    // request code 1002.
                    String token = paymentMethodResponse.getToken();
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_PAYMENT_TOKEN, token);

                    getActivity().getSupportFragmentManager().popBackStack(); //remove itself
                    getTargetFragment().onActivityResult(1002, Activity.RESULT_OK, intent);
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                // Only the "fail" error code shows an alert; any other code just clears the
                // progress indicator.
                if (errorResponse.getCode().equals("fail")) {
                    showSimpleAlertDialog(errorResponse.getMessage(), null);
                }
            }
            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }




}
