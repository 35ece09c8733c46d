/*
 * Drives the ad-free and shout-out purchase screens through Robolectric and checks both what the
 * screens show and what the backend Member records. Each test logs in a fresh member and opens a
 * screen from the matches drawer, then acts through the helpers at the bottom. buyAdFree reaches
 * the payment form, payByCard fills it in and submits it, pickShout chooses a shout type, and
 * declined and alert read the latest toast or dialog. Card and PayPal payments are declined unless
 * the static BraintreeFragment.testPayment is set, and unpaid clears it after every test so no
 * test inherits a successful payment.
 */
package com.lannorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.lannorio.android.adfree.AdFreeActivity;
import com.lannorio.android.fragments.BrainTreePaymentFragment;
import com.lannorio.android.fragments.GoAdFreeCompletedFragment;
import com.lannorio.android.fragments.GoAdFreeFragment;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.models.payment.ActiveFeature;
import com.lannorio.android.services.PaymentService;
import com.lannorio.android.shoutout.ShoutOutActivity;
import com.lannorio.android.shoutout.ShoutoutFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Member;

import static com.lannorio.android.SettingsTest.drawer;
import static com.lannorio.android.SettingsTest.positive;
import static com.lannorio.android.SettingsTest.shown;
import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Go ad-free and shout-out, behind the Braintree and Fortumo stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Static state outlives the test instance, so it is reset after each test whatever the test's
     * outcome.
     */
    @After
    public void unpaid() {
        BraintreeFragment.testPayment = null;
    }

    @Test
    public void adFreeIsNotGrantedUnpaid() {
        Member me = TestSupport.newMember("adf", 1, 2, 30);
        AdFreeActivity act = drawer(TestSupport.login(me), R.string.navigation_adfree, AdFreeActivity.class);
        BrainTreePaymentFragment form = buyAdFree(act);
        assertEquals("$4.99", ((TextView) form.getView().findViewById(R.id.item_price_text)).getText().toString());
        // Submitting before an expiry is picked must not buy anything, and it must flag the expiry
        // field in red.
        form.getView().findViewById(R.id.purchase_button).performClick();
        assertEquals(act.getResources().getColor(R.color.oasis_red),
                ((TextView) form.getView().findViewById(R.id.expiry_date_text_view)).getCurrentTextColor());
        // With testPayment still null, both the card attempt and the PayPal attempt must end in
        // the declined toast.
        payByCard(form, "4111111111111111");
        waitFor("the declined card", () -> declined());
        // Clears the card's toast so the PayPal wait below cannot pass on the stale message.
        ShadowToast.reset();
        form.getView().findViewById(R.id.paypal_image_view).performClick();
        waitFor("the declined PayPal", () -> declined());
        // After both declines, neither the backend nor the session may hold ad-free, and ads stay
        // on.
        assertTrue(me.purchases.isEmpty());
        assertFalse(OasisSession.getCurrentSession().isAdFreeActive());
        assertTrue(OasisSession.shouldShowAds());
    }

    @Test
    public void adFreePaidByTestPaymentStopsTheAds() {
        Member me = TestSupport.newMember("adp", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        assertTrue(OasisSession.shouldShowAds());
        AdFreeActivity act = drawer(matches, R.string.navigation_adfree, AdFreeActivity.class);
        // Any TestPayment instance is enough for the card payment below to complete, even one that
        // overrides nothing.
        BraintreeFragment.testPayment = new BraintreeFragment.TestPayment() { };
        payByCard(buyAdFree(act), "4111111111111111");
        // A successful payment replaces the form with the completed screen, whose label must read
        // 30 days left.
        TextView left = (TextView) shown(act, GoAdFreeCompletedFragment.class).getView().findViewById(R.id.txtDayLeft);
        assertEquals(act.getString(R.string.adfree_dayssleft).replace("[DaysLeft]", "30"), left.getText().toString());
        assertEquals(1, me.purchases.size());
        assertTrue(OasisSession.getCurrentSession().isAdFreeActive());
        assertFalse(OasisSession.shouldShowAds());

        // a purchase made elsewhere reaches this session through the backend's AdFreeDone over XMPP
        OasisSession.getCurrentSession().loadActivePacks(new ActiveFeature[0]);
        PaymentService.get().purchaseItem(act, BackendServer.AD_FREE_PRICE_ID, null, true, r -> { }, null);
        // The active packs were emptied just before, so this wait passes only through the new
        // purchase and not through the first one.
        waitFor("AdFreeDone", () -> OasisSession.getCurrentSession().isAdFreeActive());
        // Each purchase adds one record, so the backend now holds two.
        assertEquals(2, me.purchases.size());

        // With ad-free active, reopening the screen goes straight to the completed fragment
        // instead of the price screen.
        SettingsTest.back(act, matches);
        AdFreeActivity again = drawer(matches, R.string.navigation_adfree, AdFreeActivity.class);
        shown(again, GoAdFreeCompletedFragment.class);
    }

    @Test
    public void shoutOutCreditIsUsedThenMustWait() {
        Member me = TestSupport.newMember("sho", 1, 2, 30);
        // Two credits in stock let the first shout-out go out without any payment.
        me.shoutStock = 2;
        MatchesActivity matches = TestSupport.login(me);
        ShoutOutActivity act = drawer(matches, R.string.navigation_shoutout, ShoutOutActivity.class);
        View screen = shown(act, ShoutoutFragment.class).getView();
        TextView info = (TextView) screen.findViewById(R.id.info_text_view);
        // The credit count arrives after the screen opens, so the test waits for the label rather
        // than reading it at once.
        waitFor("the credit", () -> info.getText().toString().equals(act.getString(R.string.shoutout_credit) + " 2"));
        pickShout(act, 1);
        waitFor("the shout-out sent", () -> text(screen, R.id.textView9).equals(act.getString(R.string.shoutout_sent)));
        assertEquals(act.getString(R.string.shoutout_credit) + " 1", info.getText().toString());
        assertEquals(1, me.shoutStock);
        // Chooser row 1 sends the shout code recorded here, and one credit is taken from the
        // backend stock.
        assertEquals("ContactMe", me.shoutOuts.get(0).get("shoutCode").getAsString());

        SettingsTest.back(act, matches);
        ShoutOutActivity again = drawer(matches, R.string.navigation_shoutout, ShoutOutActivity.class);
        View screen2 = shown(again, ShoutoutFragment.class).getView();
        waitFor("the credit", () -> screen2.findViewById(R.id.send_layout).isEnabled());
        // A second shout-out right after the first is refused with the wait alert, whose time left
        // reads 60, and the credit stays at 1.
        pickShout(again, 0);
        waitFor("the wait alert", () -> alert().startsWith(act.getString(R.string.shoutout_wait).replace("[timeLeft]", "60")));
        assertEquals(1, me.shoutStock);
    }

    @Test
    public void shoutOutWithoutCreditIsNotPaidByBraintreeOrFortumo() {
        Member me = TestSupport.newMember("shb", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        ShoutOutActivity act = drawer(matches, R.string.navigation_shoutout, ShoutOutActivity.class);
        View screen = shown(act, ShoutoutFragment.class).getView();
        // With no credit, the info line shows the price instead of a count.
        waitFor("the price", () -> text(screen, R.id.info_text_view).equals(
                act.getString(R.string.shoutout_will_cost).replace("[ProductPrice]", "$1.99")));
        pickShout(act, 2);
        // Without credit, picking a shout opens the payment form, and with testPayment null the
        // card is declined.
        BrainTreePaymentFragment form = shown(act, BrainTreePaymentFragment.class);
        payByCard(form, "4111111111111111");
        waitFor("the declined card", () -> declined());

        // After the member's payment provider changes, the screen is reopened, and the next
        // shout-out then starts the separate PaymentActivity instead of the Braintree form.
        me.paymentProviderId = 11;
        SettingsTest.back(act, matches);
        ShoutOutActivity fortumo = drawer(matches, R.string.navigation_shoutout, ShoutOutActivity.class);
        View screen2 = shown(fortumo, ShoutoutFragment.class).getView();
        waitFor("the price", () -> screen2.findViewById(R.id.send_layout).isEnabled());
        pickShout(fortumo, 3);
        Intent pay = nextStarted(fortumo, mp.PaymentActivity.class);
        assertEquals("LookingForDate", pay.getStringExtra("product_name"));
        assertEquals("lannorio-shoutout", pay.getStringExtra("service_id"));
        // The result handed back is a copy of the request intent, so it carries the same product
        // and service extras along with RESULT_OK.
        shadowOf(fortumo).receiveResult(pay, Activity.RESULT_OK, new Intent(pay));
        // Even after that result nothing is sent: the label still invites sending, the stock stays
        // 0, and the backend records no purchase and no shout-out.
        assertEquals(fortumo.getString(R.string.shoutout_sendnow), text(screen2, R.id.textView9));
        assertEquals(0, me.shoutStock);
        assertTrue(me.purchases.isEmpty() && me.shoutOuts.isEmpty());
    }

    @Test
    public void featuresWithoutAPriceShowTheRestriction() {
        Member me = TestSupport.newMember("res", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        // The country changes after login, so the price lookups made when each screen opens are
        // the ones that see it.
        me.countryId = 194;
        AdFreeActivity adFree = drawer(matches, R.string.navigation_adfree, AdFreeActivity.class);
        waitFor("the restriction", () -> alert().equals(adFree.getString(R.string.restriced_access_error_msg)));
        assertFalse(adFree.findViewById(R.id.imgBtnGoAdFree).isEnabled());
        // alert reads the latest showing dialog, so the first alert is closed here to keep it from
        // satisfying the shout-out screen's wait on its own.
        ShadowDialog.getLatestDialog().dismiss();
        SettingsTest.back(adFree, matches);
        ShoutOutActivity shout = drawer(matches, R.string.navigation_shoutout, ShoutOutActivity.class);
        waitFor("the restriction", () -> alert().equals(shout.getString(R.string.restriced_access_error_msg)));
        assertFalse(shout.findViewById(R.id.send_layout).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    /** Buys ad-free from the price screen; with no payment method stored the payment form opens. */
    static BrainTreePaymentFragment buyAdFree(FragmentActivity act) {
        // The buy button stays disabled until the price has loaded, hence the wait before the
        // click.
        View buy = shown(act, GoAdFreeFragment.class).getView().findViewById(R.id.imgBtnGoAdFree);
        waitFor("the price", buy::isEnabled);
        buy.performClick();
        // The tap first raises a confirmation dialog, and its positive button must be pressed
        // before the flow goes on.
        positive(act);
        return shown(act, BrainTreePaymentFragment.class);
    }

    /** Picks the expiry in its dialog, types the card and submits the form. */
    static void payByCard(BrainTreePaymentFragment form, String number) {
        View v = form.getView();
        v.findViewById(R.id.expiry_date_picker).performClick();
        // Checking for the month picker makes sure the latest dialog is the expiry picker and not
        // an earlier dialog.
        waitFor("the expiry picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.month_picker) != null);
        // OK keeps the picker's preselected month and year, which must then fill the expiry text.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertNotEquals("", text(v, R.id.expiry_date_text_view));
        SettingsTest.type(v, R.id.card_number_text, number);
        SettingsTest.type(v, R.id.cvv_text, "123");
        v.findViewById(R.id.purchase_button).performClick();
    }

    /**
     * ShadowToast returns null when no toast has been shown, so null is checked first, and only
     * the start of the message is compared.
     */
    static boolean declined() {
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Payment declined");
    }

    /** Taps send, picks the shout type in the chooser and confirms. */
    static void pickShout(FragmentActivity act, int type) {
        act.findViewById(R.id.send_layout).performClick();
        // The dialog must be showing and must hold the option list, so an older dialog left in
        // ShadowDialog is not taken for the chooser.
        waitFor("the chooser", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.option_list) != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        ListView options = (ListView) d.findViewById(R.id.option_list);
        // getChildAt counts laid-out rows, so the type index must fall within the rows currently
        // on screen; the item click marks that row before OK sends it.
        options.performItemClick(options.getChildAt(type), type, 0);
        d.findViewById(R.id.btn_ok).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest open dialog shown through AlertDialogHelper. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string rather than null when there is no dialog, the dialog is hidden
        // or it has no standard message view, so callers can compare with equals or startsWith
        // directly.
        TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }
}
