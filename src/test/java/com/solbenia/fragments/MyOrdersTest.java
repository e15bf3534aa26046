/*
 * Drives MainActivity under Robolectric through the order screens: My orders, a store's pending
 * orders opened from Order now, the purchase history, the order dialog, collecting with a seller
 * PIN, and quick reorder. Each test starts AppHost, logs in and builds a fresh activity, and
 * tearDown stops the host. Helpers poll with waitWithClock until the frame container or a list
 * reaches an expected state. Tests then click through dialogs found by a view id they contain and
 * check labels or the JSON in AppHost.server.data.
 */
package com.solbenia.fragments;

import static com.solbenia.AppHost.alert;
import static com.solbenia.AppHost.dialogWith;
import static com.solbenia.AppHost.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.AppHost;
import com.solbenia.MainActivity;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.models.Orders;
import com.solbenia.payment.OrderSummary;
import com.solbenia.payment.PaymentThanks;
import com.solbenia.payment.SecurePaymentNow;
import com.solbenia.payment.SelectPayment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** My orders, a store's orders from Order now, and the purchase history. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {

    /**
     * Rebuilt in every setUp, so no test sees an activity left by another.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
        // Saved before the activity is built, so the position is already in the session when
        // MainActivity is created.
        new SessionManager(RuntimeEnvironment.getApplication()).savePosition("0");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * The fragment now in frame_container, or null while none has been added, which is why the
     * waits test its type first.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Waits until the list with this id exists and holds exactly this many rows, then returns it.
     * The row count is what tells the caller the adapter has filled, so a wrong count keeps the
     * wait going.
     */
    private ListView list(final int id, final int rows) throws Exception {
        waitWithClock(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getCount() == rows);
        return (ListView) main.findViewById(id);
    }

    /**
     * Throws a NullPointerException if the dialog has no view with this id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The store bundle StoreInfoActivity hands to Order now (and Order now to the store's orders). */
    private Bundle store(String type) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("store_address", "40 Park Avenue, Springfield");
        bundle.putString("name", "Bean There Coffee");
        bundle.putBoolean("isFavourite", false);
        bundle.putString("id", "2");
        // This is the only value the tests vary: empty when Order now is launched, and "1" when
        // OrderHistory is launched directly for the reorder test.
        bundle.putString("type", type);
        bundle.putString("brandLogo", "");
        bundle.putString("foregroundHexColour", "#000000");
        bundle.putString("backgroundHexColour", "#f5deb3");
        return bundle;
    }

    @Test
    public void myOrdersListServerOrdersAndTheCartAndOpenEachThenReorderTheCollectedOne() throws Exception {
        DatabaseHelper cart = new DatabaseHelper(main);
        // Adds two local cart lines for store 1 with totals 2.0 and 5.0. They show up as one extra
        // row of order type "2" whose grand total is 2 + 5 = 7.0.
        cart.addToCart("1", "900", 901, "Bread box", "", "1", 2.0, 2.0, "", "1", "Corner Bakery", "", "", 0.0, 2.0, 2.0, "1", "Bread box");
        cart.addToCart("1", "901", 902, "Cake box", "", "1", 5.0, 5.0, "", "1", "Corner Bakery", "", "", 0.0, 5.0, 5.0, "1", "Cake box");
        main.onOrder(null);
        // Four rows: the three server orders that the cart-free tests see, plus the cart row at
        // position 3.
        ListView orders = list(R.id.orderList, 4);
        Orders cartRow = (Orders) orders.getItemAtPosition(3);
        assertEquals("2", cartRow.getOrderType());
        assertEquals(7.0, Double.parseDouble(cartRow.getGrandTotal()), 0.001);

        // The first server order opens the order dialog, found by its add_another button, which
        // reads FINALIZE MY ORDER with $8.50.
        shadowOf(orders).performItemClick(0);
        Dialog order = dialogWith(R.id.add_another);
        assertEquals("FINALIZE MY ORDER", text(order, R.id.finalize_order));
        assertEquals("$8.50", text(order, R.id.newPrice));
        ((LinearLayout) order.findViewById(R.id.lay_items)).getChildAt(0).findViewById(R.id.edit).performClick();
        // Editing the first item row opens the item dialog. Pressing its finalize_order without
        // changes returns to the order dialog with the same $8.50 and two item rows.
        Dialog item = dialogWith(R.id.continue_browsing);
        assertEquals("Sourdough loaf", text(item, R.id.title));
        item.findViewById(R.id.finalize_order).performClick();
        order = dialogWith(R.id.add_another);
        assertEquals("$8.50", text(order, R.id.newPrice));
        assertEquals(2, ((LinearLayout) order.findViewById(R.id.lay_items)).getChildCount());
        order.findViewById(R.id.close).performClick();

        // Unlike a server order, the cart row opens OrderSummary, and the wait holds until both
        // cart lines are listed.
        shadowOf(orders).performItemClick(3);
        waitWithClock(() -> shown() instanceof OrderSummary && ((OrderSummary) shown()).getView().findViewById(R.id.orderItemsLay) != null
                && ((LinearLayout) shown().getView().findViewById(R.id.orderItemsLay)).getChildCount() == 2);
        main.onBackPressed();

        // Going back rebuilds My orders, so the list is fetched again before the next click.
        orders = list(R.id.orderList, 4);
        // Row 2 is the order that is ready to collect, and the wait holds until its collect layout
        // is visible.
        shadowOf(orders).performItemClick(2);
        waitWithClock(() -> shown() instanceof OrderSummary && shown().getView().findViewById(R.id.lay_collect).getVisibility() == View.VISIBLE);
        final View summary = shown().getView();
        assertEquals("Order is ready to collect.", ((TextView) summary.findViewById(R.id.orderStatus)).getText().toString());
        summary.findViewById(R.id.collect).performClick();
        Dialog collect = dialogWith(R.id.sellet_confirm);
        ((EditText) collect.findViewById(R.id.seller_pin)).setText("999999");
        // The wrong PIN 999999 must bring up the incorrect-PIN alert while the dialog stays open.
        // The right PIN is then read from the server's sellerpins for store 2.
        collect.findViewById(R.id.sellet_confirm).performClick();
        waitWithClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alert().equals("The seller PIN is incorrect."));
        ((EditText) collect.findViewById(R.id.seller_pin)).setText(AppHost.server.data.getJSONObject("sellerpins").getString("2"));
        collect.findViewById(R.id.sellet_confirm).performClick();
        // A correct PIN shows the status layout, with the collected message as the latest alert.
        waitWithClock(() -> summary.findViewById(R.id.lay_status).getVisibility() == View.VISIBLE);
        assertEquals("Your order has been collected. Enjoy!", alert());

        // QUICK REORDER pays for the collected order's items as a new order; the collected one stays.
        main.onOrder(null);
        // The collected order still sits at row 2 of four, now offering QUICK REORDER.
        shadowOf(list(R.id.orderList, 4)).performItemClick(2);
        Dialog reorder = dialogWith(R.id.add_another);
        assertEquals("QUICK REORDER", text(reorder, R.id.finalize_order));
        reorder.findViewById(R.id.finalize_order).performClick();
        // buy_inapp leads to SelectPayment, whose via_loyalty asks MainActivity to start
        // SecurePaymentNow. Robolectric only records that start, so the test builds the activity
        // from the recorded intent.
        dialogWith(R.id.buy_inapp).findViewById(R.id.buy_inapp).performClick();
        waitWithClock(() -> shown() instanceof SelectPayment);
        shown().getView().findViewById(R.id.via_loyalty).performClick();
        SecurePaymentNow pay = Robolectric.buildActivity(SecurePaymentNow.class, shadowOf(main).getNextStartedActivity()).setup().get();
        pay.findViewById(R.id.secure_pay).performClick();
        waitWithClock(() -> shown() instanceof PaymentThanks);
        JSONArray placed = AppHost.server.data.getJSONArray("storeorders");
        // storeorders must now hold two entries: the first with status 4 and the second with
        // status 2, whose first item is Espresso.
        assertEquals("4 2", placed.getJSONObject(0).getString("status") + " " + placed.getJSONObject(1).getString("status"));
        assertEquals("Espresso", placed.getJSONObject(1).getJSONArray("items").getJSONObject(0).getJSONObject("product").getString("name"));
    }

    @Test
    public void orderNowOpensTheStorePendingOrders() throws Exception {
        // Launched with an empty type, OrderNow's myorder button opens OrderHistory titled My
        // Pending Orders with one row.
        main.launchFragment(new OrderNow(), store(""));
        waitWithClock(() -> shown() instanceof OrderNow && shown().getView() != null);
        shown().getView().findViewById(R.id.myorder).performClick();
        waitWithClock(() -> shown() instanceof OrderHistory);
        ListView pending = list(R.id.mList, 1);
        assertEquals("My Pending Orders", ((TextView) shown().getView().findViewById(R.id.title)).getText().toString());
        shadowOf(pending).performItemClick(0);
        // A pending order opens the dialog with ORDER FINALIZED and $2.80, and it is closed again
        // without changes.
        Dialog order = dialogWith(R.id.add_another);
        assertEquals("ORDER FINALIZED", text(order, R.id.finalize_order));
        assertEquals("$2.80", text(order, R.id.newPrice));
        order.findViewById(R.id.close).performClick();

        // Back returns to OrderNow, whose continue_menu then opens the Menu fragment.
        main.onBackPressed();
        waitWithClock(() -> shown() instanceof OrderNow && shown().getView() != null);
        shown().getView().findViewById(R.id.continue_menu).performClick();
        waitWithClock(() -> shown() instanceof Menu);
    }

    @Test
    public void purchaseHistoryOpensTheOrder() throws Exception {
        main.onAccount(null);
        // The account menu has eight rows. The view the adapter builds for row 2 is clicked
        // itself, not the list item, and this opens a history list of one order.
        ListView menu = list(R.id.list, 8);
        menu.getAdapter().getView(2, null, menu).performClick();
        ListView history = list(R.id.orderList, 1);
        assertEquals("Bean There Coffee", ((TextView) history.getAdapter().getView(0, null, history)
                .findViewById(R.id.row_order_history_brand)).getText().toString());
        shadowOf(history).performItemClick(0);
        // A collected history order shows its status layout and Espresso as its first item, with
        // the collect layout GONE.
        waitWithClock(() -> shown() instanceof OrderSummary && shown().getView().findViewById(R.id.lay_status).getVisibility() == View.VISIBLE);
        View summary = shown().getView();
        assertEquals("Order is ready to collect.", ((TextView) summary.findViewById(R.id.orderStatus)).getText().toString());
        assertEquals("Espresso", ((TextView) ((LinearLayout) summary.findViewById(R.id.orderItemsLay)).getChildAt(0)
                .findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, summary.findViewById(R.id.lay_collect).getVisibility());
    }

    /** Edits, finalizing and cancelling go to the Menu's food-order endpoints (backend Stores). */
    @Test
    public void orderDialogUpdatesFinalizesAndCancels() throws Exception {
        main.onOrder(null);
        // Three server orders and no cart, so the first row is a server order.
        shadowOf(list(R.id.orderList, 3)).performItemClick(0);
        Dialog order = dialogWith(R.id.add_another);
        ((LinearLayout) order.findViewById(R.id.lay_items)).getChildAt(0).findViewById(R.id.edit).performClick();
        Dialog item = dialogWith(R.id.continue_browsing);
        // Raising the first item's quantity by one and adding takes the order total from $8.50 to
        // $13.00, which the wait reads from the refreshed order dialog.
        item.findViewById(R.id.qty_plus).performClick();
        item.findViewById(R.id.add_order).performClick();
        waitWithClock(() -> text(dialogWith(R.id.add_another), R.id.newPrice).equals("$13.00"));
        // Finalizing and then closing the payment choice leaves the order finalized, so reopening
        // it shows PAY FOR ORDER.
        dialogWith(R.id.add_another).findViewById(R.id.finalize_order).performClick();
        dialogWith(R.id.buy_inapp).findViewById(R.id.close).performClick();

        main.onOrder(null);
        shadowOf(list(R.id.orderList, 3)).performItemClick(0);
        order = dialogWith(R.id.add_another);
        assertEquals("PAY FOR ORDER", text(order, R.id.finalize_order));
        // Cancel asks for confirmation. After the positive button the list drops from three rows
        // to two, and the order_delete string is the latest alert.
        order.findViewById(R.id.cancel_order).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(() -> ((ListView) main.findViewById(R.id.orderList)).getCount() == 2);
        assertEquals(main.getString(R.string.order_delete), alert());
    }

    /** The reorder is placed at the Menu's food-order endpoints (backend Stores), then paid as the new order. */
    @Test
    public void historyQuickReorderPaysTheNewOrder() throws Exception {
        // With type "1" the history list holds one row, whose dialog offers QUICK REORDER.
        main.launchFragment(new OrderHistory(), store("1"));
        shadowOf(list(R.id.mList, 1)).performItemClick(0);
        Dialog order = dialogWith(R.id.add_another);
        assertEquals("QUICK REORDER", text(order, R.id.finalize_order));
        order.findViewById(R.id.finalize_order).performClick();
        dialogWith(R.id.buy_inapp).findViewById(R.id.buy_inapp).performClick();
        waitWithClock(() -> shown() instanceof SelectPayment);
        // After buying in app, the session's order id must differ from "3". foodorders gains a
        // fourth entry, at index 3, with status 1 and that new id.
        String reorder = new SessionManager(main).getOrderID();
        assertTrue(!reorder.equals("3"));
        assertEquals("1", AppHost.server.data.getJSONArray("foodorders").getJSONObject(3).getString("status"));
        assertEquals(reorder, AppHost.server.data.getJSONArray("foodorders").getJSONObject(3).getString("order_id"));
    }

    /** Add another opens the Menu with the order kept; the Menu finalizes it (backend Stores) and pays in app. */
    @Test
    public void addAnotherKeepsTheOrderForTheMenuToPay() throws Exception {
        main.onOrder(null);
        shadowOf(list(R.id.orderList, 3)).performItemClick(0);
        // add_another opens Menu with the order kept, and the wait holds until its count reads 3
        // Items.
        dialogWith(R.id.add_another).findViewById(R.id.add_another).performClick();
        waitWithClock(() -> shown() instanceof Menu && shown().getView() != null
                && ((TextView) shown().getView().findViewById(R.id.item_count)).getText().toString().equals("3 Items"));
        // item_total reopens the order dialog. Paying in app then reaches SelectPayment with the
        // order's $8.50 total and two item rows.
        shown().getView().findViewById(R.id.item_total).performClick();
        dialogWith(R.id.add_another).findViewById(R.id.finalize_order).performClick();
        dialogWith(R.id.buy_inapp).findViewById(R.id.buy_inapp).performClick();
        waitWithClock(() -> shown() instanceof SelectPayment);
        assertEquals("$8.50", ((TextView) shown().getView().findViewById(R.id.grossTotal)).getText().toString());
        assertEquals(2, ((LinearLayout) shown().getView().findViewById(R.id.orderItemsLay)).getChildCount());
    }
}
