/*
 * Runs checkout through MainActivity under Robolectric. It covers a beacon buy-now deal into
 * OrderSummary, the shipping-address popup, SelectPayment, and SecurePaymentNow paid with points,
 * a new or saved card, or in store with a seller PIN. Robolectric only records started activities,
 * so SecurePaymentNow is built from the recorded intent or from a hand-made card intent. Card
 * results depend on Billing.paid, which starts unpaid and is reset in tearDown. AppHost is started
 * and logged in before each test and stopped after it.
 */
package com.solbenia.payment;

import static com.solbenia.AppHost.alert;
import static com.solbenia.AppHost.dialogWith;
import static com.solbenia.AppHost.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.AppHost;
import com.solbenia.MainActivity;
import com.solbenia.WorkorderBeaconPopup;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.models.Orders;
import com.braintreepayments.api.Billing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Locale;

/** The cart and order summary, checkout with an address, and paying. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
        new SessionManager(RuntimeEnvironment.getApplication()).savePosition("0");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Resets Billing so a test that switched it to paid does not leave it paid for the next
        // one. The card test relies on starting unpaid.
        Billing.paid(false);
        AppHost.stop();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Counts every AlertDialog shown so far whose message equals this one, so a test can prove an
     * error appeared once and not again.
     */
    private int reported(String message) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
                count++;
        return count;
    }

    /** Starts the activity the app last asked for. */
    private SecurePaymentNow started() {
        // Builds SecurePaymentNow from the next start intent MainActivity recorded.
        return Robolectric.buildActivity(SecurePaymentNow.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String receipt(int id) throws Exception {
        // Waits for PaymentThanks before every read, so a receipt field is only read once the
        // payment has finished.
        waitWithClock(() -> shown() instanceof PaymentThanks);
        return text(shown().getView(), id);
    }

    /** The card map the wallet's card detail (a saved card) or AddCreditCard (a new card) hands on. */
    private Intent card(boolean saved) {
        // Name and expiry, in MM/yyyy form, are shared. A saved card adds a masked number and a
        // system token, while a new card adds the full number and a CVV.
        HashMap<String, String> card = new HashMap<>();
        card.put("nameOnCard", "Dana Demo");
        card.put("expiry", "09/2031");
        if (saved) {
            card.put("cardNumber", "411111******1111");
            card.put("systemToken", "demo-card-token");
        } else {
            card.put("cardNumber", "4111111111111111");
            card.put("cvv", "123");
        }
        // Store 1, no credit, loyalty off and 40.0 points go with the card map under credit_data.
        return new Intent(main, SecurePaymentNow.class).putExtra("store_id", "1").putExtra("credit", "")
                .putExtra("useLoyalty", false).putExtra("points", 40.0).putExtra("credit_data", card);
    }

    /** The beacon popup's "buy now" for deal 101 (a cake with a combo cake) as MainActivity receives it. */
    private void buyNow(final int rows) throws Exception {
        // Acts as the popup returning RESULT_OK to request code 4951 with action buy_now and
        // workorder 101. The wait then holds until OrderSummary shows the expected rows: 2 for the
        // deal alone, 3 when a cart line was added first.
        Intent popup = new Intent(main, WorkorderBeaconPopup.class);
        main.startActivityForResult(popup, 4951);
        HashMap<String, String> data = new HashMap<>();
        data.put("workorder_id", "101");
        shadowOf(main).receiveResult(popup, Activity.RESULT_OK, new Intent().putExtra("action", "buy_now").putExtra("data", data));
        waitWithClock(() -> shown() instanceof OrderSummary && ((OrderSummary) shown()).orderItemsLay.getChildCount() == rows);
    }

    @Test
    public void cartToCheckoutWithAddresses() throws Exception {
        buyNow(2);
        OrderSummary summary = (OrderSummary) shown();
        LinearLayout rows = summary.orderItemsLay;
        assertEquals("Two cakes for one", text(rows.getChildAt(0), R.id.name));
        assertEquals("Combo Product", text(rows.getChildAt(1), R.id.name));
        assertEquals("$3.5", summary.grossTotal.getText().toString());

        // One more of the first line doubles $3.5 to $7 and also lifts the combo line's quantity
        // to 02. Minus then brings the total back to $3.5.
        rows.getChildAt(0).findViewById(R.id.qty_plus).performClick();
        waitWithClock(() -> summary.grossTotal.getText().toString().equals("$7"));
        assertEquals("02", text(summary.orderItemsLay.getChildAt(1), R.id.qty));
        summary.orderItemsLay.getChildAt(0).findViewById(R.id.qty_minus).performClick();
        waitWithClock(() -> summary.grossTotal.getText().toString().equals("$3.5"));

        // payNow opens the shipping popup with the saved address, and btn_continue leads to
        // SelectPayment at the same total. Both lines are still in store 1's local cart.
        summary.payNow.performClick();
        Dialog popup = dialogWith(R.id.btn_continue);
        assertEquals("Dana Demo\n5 Elm Street, Springfield\nNew York, United States, 10001", text(popup.getWindow().getDecorView(), R.id.address_shipping));
        popup.findViewById(R.id.btn_continue).performClick();
        waitWithClock(() -> shown() instanceof SelectPayment);
        SelectPayment payment = (SelectPayment) shown();
        assertEquals("$3.5", payment.grossTotal.getText().toString());
        // Here points-and-pay is offered and points alone are hidden, and tapping via_loyalty
        // reports that the points are not enough.
        assertEquals(View.VISIBLE, payment.layLoyaltyPay.getVisibility());
        assertEquals(View.GONE, payment.layLoyalty.getVisibility());
        assertEquals(2, new DatabaseHelper(main).getAllCarts(1).size());

        payment.viaLoyalty.performClick();
        assertTrue(alert().startsWith("Your loyalty points are not sufficient"));
        payment.viaLoyaltyPay.performClick();
        SecurePaymentNow points = started();
        assertEquals("POINTS & PAY", text(points.getWindow().getDecorView(), R.id.card_type));
        // Points cover part of the $3.5, and the label shows $1.5 left to pay by card.
        assertEquals("Balance to be paid:   $1.5", text(points.getWindow().getDecorView(), R.id.expiry_date));
        points.finish();
        // Back from the payment flow must clear the session key and leave OrderSummary showing.
        main.onBackPressed();
        waitWithClock(() -> new SessionManager(main).getSessionKey().isEmpty());
        assertTrue(shown() instanceof OrderSummary);
    }

    @Test
    public void foodOrderPaidWithPointsGivesTheReceipt() throws Exception {
        main.onOrder(null);
        waitWithClock(() -> main.findViewById(R.id.orderList) != null && ((ListView) main.findViewById(R.id.orderList)).getCount() == 3);
        // Row 1 of three is a finalized food order, so its dialog offers PAY FOR ORDER.
        shadowOf((ListView) main.findViewById(R.id.orderList)).performItemClick(1);
        Dialog order = dialogWith(R.id.add_another);
        assertEquals("PAY FOR ORDER", text(order.getWindow().getDecorView(), R.id.finalize_order));
        order.findViewById(R.id.finalize_order).performClick();
        // The German locale is set only around the price-label steps and restored in finally, so
        // later tests keep the original locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma must not break the price labels
        try {
            dialogWith(R.id.buy_inapp).findViewById(R.id.buy_inapp).performClick();
            waitWithClock(() -> shown() instanceof SelectPayment);
            SelectPayment choice = (SelectPayment) shown();
            assertEquals("$2.80", choice.grossTotal.getText().toString());
            assertEquals(View.VISIBLE, choice.layLoyalty.getVisibility());

            choice.viaLoyalty.performClick();
        } finally {
            Locale.setDefault(locale);
        }
        SecurePaymentNow pay = started();
        // The $2.80 order shown in points is 56 pts. After securePay the receipt reports 56.00
        // used and 44.00 still available.
        assertEquals("56 pts", pay.grossTotal.getText().toString());
        pay.securePay.performClick();
        assertEquals("56.00 PTS.", receipt(R.id.points_obtain));
        assertEquals("LOYALTY POINTS USED: ", receipt(R.id.txt_points));
        assertEquals("44.00 PTS.", receipt(R.id.points_available));

        // term2 holds a clickable span. Calling its onClick directly opens OrderSummary for the
        // submitted order, which can still be cancelled from its collect layout.
        TextView myOrders = (TextView) shown().getView().findViewById(R.id.term2);
        ((Spanned) myOrders.getText()).getSpans(0, myOrders.length(), ClickableSpan.class)[0].onClick(myOrders);
        waitWithClock(() -> shown() instanceof OrderSummary && ((OrderSummary) shown()).layCollect.getVisibility() == View.VISIBLE);
        assertEquals("Order successfully submitted.", ((OrderSummary) shown()).orderStatus.getText().toString());
        ((OrderSummary) shown()).cancel_collect.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(() -> shown() instanceof PaymentThanks);

        // After the cancel, My orders shows two rows, and the server entry at index 1 has status
        // 5.
        main.onOrder(null);
        waitWithClock(() -> main.findViewById(R.id.orderList) != null && ((ListView) main.findViewById(R.id.orderList)).getCount() == 2);
        assertEquals("5", AppHost.server.data.getJSONArray("foodorders").getJSONObject(1).getString("status"));
    }

    @Test
    public void cartPaidBySavedCardLeavesTheCartAndNewCardNeedsBilling() throws Exception {
        // This extra cart line is why buyNow waits for three rows.
        new DatabaseHelper(main).addToCart("1", "900", 901, "Bread box", "", "1", 2.0, 2.0, "", "1", "Corner Bakery", "", "",
                0.0, 2.0, 2.0, "1", "Bread box");
        buyNow(3);
        ((OrderSummary) shown()).payNow.performClick();
        dialogWith(R.id.btn_continue).findViewById(R.id.btn_continue).performClick();
        waitWithClock(() -> shown() instanceof SelectPayment);

        SecurePaymentNow newCard = Robolectric.buildActivity(SecurePaymentNow.class, card(false)).setup().get();
        newCard.securePay.performClick();
        // Billing answers unpaid through its error listener: the tap can be made again.
        assertEquals(0, newCard.isClickInProgress);
        assertEquals(1, reported("There are some issue on server. Please try again."));
        assertTrue(shown() instanceof SelectPayment);
        // Once Billing reports paid, a freshly built screen with the same new card completes,
        // earns 55.00 points and empties store 1's cart.
        Billing.paid(true);
        newCard = Robolectric.buildActivity(SecurePaymentNow.class, card(false)).setup().get();
        newCard.securePay.performClick();
        assertEquals("55.00 PTS.", receipt(R.id.points_obtain));
        assertTrue(new DatabaseHelper(main).getAllCarts(1).isEmpty());

        new DatabaseHelper(main).addToCart("1", "900", 901, "Bread box", "", "1", 2.0, 2.0, "", "1", "Corner Bakery", "", "",
                0.0, 2.0, 2.0, "1", "Bread box");
        buyNow(3);
        ((OrderSummary) shown()).payNow.performClick();
        dialogWith(R.id.btn_continue).findViewById(R.id.btn_continue).performClick();
        waitWithClock(() -> shown() instanceof SelectPayment);
        // Second round, with a saved card. The tap that follows must not bring a second payment or
        // a new error, so the error count stays at 1 and the balance reads 150.00.
        View pay = Robolectric.buildActivity(SecurePaymentNow.class, card(true)).setup().get().securePay;
        pay.performClick();
        pay.performClick(); // a double tap pays once
        assertEquals("LOYALTY POINTS ACCRUED: ", receipt(R.id.txt_points));
        assertEquals("150.00 PTS.", receipt(R.id.points_available));
        assertEquals(1, reported("There are some issue on server. Please try again."));
        assertTrue(new DatabaseHelper(main).getAllCarts(1).isEmpty());
    }

    @Test
    public void anOrderTheServerDoesNotKnowIsReportedOnce() throws Exception {
        // Store 2 with an order id the server does not know.
        Bundle order = new Bundle();
        order.putString("store_id", "2");
        order.putString("order_id", "99");
        order.putString("orders", "collect");
        main.launchFragment(new OrderSummary(), order);
        waitWithClock(() -> reported("No such order.") == 1);
        // After the first No such order alert, twenty more idle waits give any repeated request
        // the time to show a second alert, and the count must still be 1.
        for (int i = 0; i < 20; i++)
            waitWithClock(() -> true);
        assertEquals(1, reported("No such order."));
    }

    @Test
    public void foodOrderPaidInStoreWithTheSellerPin() throws Exception {
        main.onOrder(null);
        waitWithClock(() -> main.findViewById(R.id.orderList) != null && ((ListView) main.findViewById(R.id.orderList)).getCount() == 3);
        shadowOf((ListView) main.findViewById(R.id.orderList)).performItemClick(1);
        dialogWith(R.id.add_another).findViewById(R.id.finalize_order).performClick();
        Dialog pay = dialogWith(R.id.buy_instore);
        // Buying in store with amount 280, transaction T-1001 and the wrong PIN 000000 first
        // brings up the incorrect-PIN alert.
        pay.findViewById(R.id.buy_instore).performClick();
        ((EditText) pay.findViewById(R.id.amount)).setText("280");
        ((EditText) pay.findViewById(R.id.transaction_id)).setText("T-1001");
        ((EditText) pay.findViewById(R.id.seller_pin)).setText("000000");
        pay.findViewById(R.id.sellet_confirm).performClick();
        waitWithClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alert().equals("The seller PIN is incorrect."));
        ((EditText) pay.findViewById(R.id.seller_pin)).setText(AppHost.server.data.getJSONObject("sellerpins").getString("2"));
        // The correct PIN from sellerpins for store 2 records the $2.80 payment at Bean There
        // Coffee.
        pay.findViewById(R.id.sellet_confirm).performClick();
        waitWithClock(() -> alert().equals("Thank you! Your payment of $2.80 at Bean There Coffee is recorded."));

        // My orders still lists three rows, and the wait holds until row 2 reports status 2.
        main.onOrder(null);
        waitWithClock(() -> main.findViewById(R.id.orderList) != null && ((ListView) main.findViewById(R.id.orderList)).getCount() == 3
                && "2".equals(((Orders) ((ListView) main.findViewById(R.id.orderList)).getItemAtPosition(2)).getStatus()));
    }
}
