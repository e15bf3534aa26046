/*
 * Drives MainActivity under Robolectric, with AppHost serving a logged-in user, through the
 * address screens: the address list, the add and edit form, viewing, deleting, and choosing
 * addresses in the checkout popup. Screens load in the background, so each helper waits with
 * waitWithClock until the fragment in frame_container has reached the expected state before it
 * reads or taps anything. The first test reaches the list from the account menu, adds an address
 * (first rejected without a landmark), then views, edits and deletes it. The second test puts an
 * item in the cart, adds an address for both shipping and billing from the pay popup, then picks
 * an existing address for billing and continues to payment.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.AppHost;
import com.solbenia.MainActivity;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.payment.OrderSummary;
import com.solbenia.payment.SelectPayment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** My addresses: list, add, view, edit, delete, and choosing them at checkout. */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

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
        AppHost.stop();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private ListView addresses(final int rows) throws Exception {
        // The wait ends only once the list fragment is shown, its static data holds the expected
        // number of addresses and its adapter is set, so the returned list shows the server's
        // current rows.
        waitWithClock(() -> shown() instanceof MyAddresses && MyAddresses.data.size() == rows
                && ((ListView) shown().getView().findViewById(R.id.myListView)).getAdapter() != null);
        return (ListView) shown().getView().findViewById(R.id.myListView);
    }

    /** Taps the name of the list's row for that full name. */
    private void open(ListView list, String name) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            // A fresh row view is built for each position; the loop does not stop at the first
            // match, so every row with that name gets the tap.
            TextView label = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            if (label.getText().toString().equals(name))
                label.performClick();
        }
        // Opening a row waits until the form has loaded its two countries, so the country field
        // can be checked.
        waitWithClock(() -> shown() instanceof AddAddress && shown().getView() != null && ((AddAddress) shown()).countryData.size() == 2);
    }

    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    private String field(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
    }

    /** Picks an entry of a picker dialog that the tap on the view opens. */
    private void pick(int id, final int entries, int entry) throws Exception {
        // The previous dialog is kept so the wait ends only when a new picker has opened and shows
        // the expected number of entries.
        final Dialog before = ShadowDialog.getLatestDialog();
        click(id);
        waitWithClock(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getCount() == entries);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(entry);
    }

    /** Fills the add form but the landmark: Canada, Ontario, an office address. */
    private void fillAllButLandmark(String name) throws Exception {
        waitWithClock(() -> ((AddAddress) shown()).countryData.size() == 2);
        type(R.id.full_name, name);
        type(R.id.address1, "1 King Street");
        type(R.id.city, "Toronto");
        type(R.id.pincode, "M5H");
        type(R.id.phone, "5550199");
        pick(R.id.country, 2, 1);
        // The state list is loaded only after a country is picked, so the wait keeps the state
        // picker from opening while it is still empty.
        waitWithClock(() -> ((AddAddress) shown()).stateyData.size() == 2);
        pick(R.id.state, 2, 0);
        pick(R.id.address_type, 2, 1);
    }

    @Test
    public void addViewEditAndDeleteAnAddress() throws Exception {
        main.onAccount(null);
        waitWithClock(() -> main.findViewById(R.id.list) != null);
        ListView menu = (ListView) main.findViewById(R.id.list);
        // Row 4 of the account menu opens the address list, which holds one address from the
        // start.
        menu.getAdapter().getView(4, null, menu).performClick();
        addresses(1).getRootView();
        click(R.id.wallet_add);
        waitWithClock(() -> shown() instanceof AddAddress && shown().getView() != null);
        fillAllButLandmark("Sam Office");
        click(R.id.confirm);
        // Confirming without a landmark only shows an alert; the server still holds one address.
        assertEquals("Please complete above fields.", alert());
        assertEquals(1, AppHost.server.data.getJSONArray("addresses").length());
        type(R.id.landmark, "Opposite the station");
        click(R.id.confirm);

        open(addresses(2), "Sam Office");
        // An existing address first opens read-only, with its confirm button labelled DELETE;
        // tapping the activity's cancel view switches it to editing and relabels the button
        // UPDATE.
        assertEquals("DELETE", field(R.id.confirm));
        assertEquals("Canada", field(R.id.country));
        assertEquals("Ontario", field(R.id.state));
        assertEquals("Office", field(R.id.address_type));
        MainActivity.cancel.performClick();
        assertEquals("UPDATE", field(R.id.confirm));
        type(R.id.city, "Ottawa");
        click(R.id.confirm);

        open(addresses(2), "Sam Office");
        assertEquals("Ottawa", field(R.id.city));
        // Confirming in read-only mode deletes the address, so the list drops back to one row and
        // the delete message is shown.
        click(R.id.confirm);
        addresses(1);
        assertEquals(main.getString(R.string.address_delete), alert());
    }

    @Test
    public void checkoutAddressesAreChosenAndAdded() throws Exception {
        // A one-item cart for store "1" costing 2.0 makes the order summary show $2.
        new DatabaseHelper(main).addToCart("1", "900", 901, "Bread box", "", "1", 2.0, 2.0, "", "1", "Corner Bakery", "", "",
                0.0, 2.0, 2.0, "1", "Bread box");
        Bundle cart = new Bundle();
        cart.putString("store_id", "1");
        main.launchFragment(new OrderSummary(), cart);
        waitWithClock(() -> shown() instanceof OrderSummary && field(R.id.grossTotal).equals("$2"));
        click(R.id.pay_now);
        // Pay now opens the popup with the billing and shipping edit buttons; shipping edit opens
        // the address list.
        dialogWith(R.id.billing_edit).findViewById(R.id.shipping_edit).performClick();
        addresses(1);
        click(R.id.wallet_add);
        waitWithClock(() -> shown() instanceof AddAddress && shown().getView() != null);
        fillAllButLandmark("Sam Office");
        type(R.id.landmark, "Opposite the station");
        ((android.widget.CheckBox) shown().getView().findViewById(R.id.use_shipping)).setChecked(true);
        ((android.widget.CheckBox) shown().getView().findViewById(R.id.use_billing)).setChecked(true);
        click(R.id.confirm);
        waitWithClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alert().equals(main.getString(R.string.address_success)));
        // Accepting the success alert brings the checkout popup back with the new address filled
        // in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog popup = dialogWith(R.id.billing_edit);
        // The popup shows an address as the name, then address line and city, then state, country
        // and postal code, each on its own line.
        String added = "Sam Office\n1 King Street, Toronto\nOntario, Canada, M5H";
        assertEquals(added, ((TextView) popup.findViewById(R.id.address_shipping)).getText().toString());
        assertEquals(added, ((TextView) popup.findViewById(R.id.address_billing)).getText().toString());

        popup.findViewById(R.id.billing_edit).performClick();
        open(addresses(2), "Dana Demo");
        // An address opened from checkout offers USE ADDRESS, and confirming it returns to the
        // order summary with that address as billing.
        assertEquals("USE ADDRESS", field(R.id.confirm));
        click(R.id.confirm);
        waitWithClock(() -> shown() instanceof OrderSummary);
        popup = dialogWith(R.id.billing_edit);
        assertTrue(((TextView) popup.findViewById(R.id.address_billing)).getText().toString().startsWith("Dana Demo\n5 Elm Street"));
        // The summary asks for its store 100 ms after it opens; a user continues once that is done.
        waitWithClock(() -> field(R.id.grossTotal).equals("$2"));
        // The real-time pause and the idle of the main looper let work posted in the meantime run
        // before continue is tapped.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        popup.findViewById(R.id.btn_continue).performClick();
        waitWithClock(() -> shown() instanceof SelectPayment);
    }
}
