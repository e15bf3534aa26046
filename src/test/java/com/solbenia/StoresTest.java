/*
 * Tests the store screens that MainActivity hosts. Before each test the host is started, a member
 * is logged in, and MainActivity is built and waited on until the store list shows three stores.
 * The helpers view, text and labels always read from whichever fragment currently sits in
 * frame_container, so they follow the app as taps replace fragments. Results that arrive
 * asynchronously are polled through waitFor, which passes the check on to AppHost.waitFor. The
 * menu tests also read the server's foodorders array and compare its length with the count taken
 * in setUp.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.quaratra.group.R;
import com.solbenia.adapters.MyStoreAdapter;
import com.solbenia.adapters.MySweetAdapter;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.fragments.Menu;
import com.solbenia.fragments.MyStores;
import com.solbenia.fragments.MyWallets;
import com.solbenia.fragments.SweetShop;
import com.solbenia.util.SideBar;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * My Stores, store info, the store locator with its map and the sweet shop, run from MainActivity against
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Built in setUp; visible() reads the fragment in this activity's frame_container.
     */
    MainActivity main;
    /** The data file's food orders; the Menu starts a new one after them. */
    int startingOrders;

    @Before
    public void setUp() throws Exception {
        // The length of foodorders is taken before anything runs, so the menu tests can assert
        // that placing an order adds exactly one entry.
        startingOrders = AppHost.start().data.getJSONArray("foodorders").length();
        AppHost.login();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("restart", "1")).setup().get();
        // labels() returns an empty list until MyStores is the visible fragment, so waiting for
        // three labels covers both the fragment switch and the data load.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return labels().size() == 3;
            }
        });
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void myStoresIndexesSearchesAndFiltersByCategory() throws Exception {
        assertEquals("[Bean There Coffee, Corner Bakery, Step Up Shoes]", labels().toString());
        // Corner Bakery starts a new first letter after Bean There Coffee, so row 1 shows its
        // section header, "C".
        assertEquals("C", header(1));
        SideBar bar = (SideBar) view(R.id.sideBar);
        long now = SystemClock.uptimeMillis();
        // A down touch halfway through the 19th of 26 equal bands of the sidebar is expected to
        // select row 2, Step Up Shoes.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 18.5f / 26, 0));
        assertEquals(2, ((ListView) view(R.id.myListView)).getSelectedItemPosition());

        view(R.id.search).performClick();
        view(R.id.btn_search).performClick();
        // Searching with no keywords raises an alert and the list is left as it was.
        assertEquals("Please type search keywords first.", alert());
        ((EditText) view(R.id.search_keywords)).setText("ROAST");
        view(R.id.btn_search).performClick();
        // The keyword is in capitals and is expected to leave only Bean There Coffee.
        waitForLabels("[Bean There Coffee]");

        view(R.id.category).performClick();
        final LinearLayout tree = (LinearLayout) view(R.id.linear_ListView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tree.getChildCount() == 3;
            }
        });
        view(R.id.btn_clear_all).performClick();
        view(R.id.btn_apply).performClick();
        // Applying with every category cleared is refused; ticking only the third top-level
        // category then leaves Step Up Shoes.
        assertTrue(alert().startsWith("Please select the categories"));
        ((CheckBox) tree.getChildAt(2).findViewById(R.id.checkBox)).setChecked(true);
        view(R.id.btn_apply).performClick();
        waitForLabels("[Step Up Shoes]");

        view(R.id.btn_set).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), next.getComponent().getClassName());
        // The settings button opens PreferenceActivity with inside set to "1".
        assertEquals("1", next.getStringExtra("inside"));
    }

    @Test
    public void storeInfoTogglesTheFavouriteBothWaysAndOpensItsLinks() throws Exception {
        final StoreInfoActivity info = openCornerBakery();
        assertEquals("12 Main Street, Springfield, New York, United States", text(R.id.address));
        // The name is drawn in opaque white.
        assertEquals(0xffffffff, ((TextView) view(R.id.name)).getCurrentTextColor());
        assertFalse(info.isFavourite);

        // Each tap toggles the favourite, and each wait polls isFavourite because the server call
        // answers later. Three taps leave the store marked as a favourite, which the check after
        // going back relies on.
        view(R.id.favourite).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.isFavourite;
            }
        });
        assertEquals("Store added successfully to your favourite list.", alert());
        view(R.id.favourite).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !info.isFavourite;
            }
        });
        assertEquals("Store deleted successfully from your favourite list.", alert());
        view(R.id.favourite).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.isFavourite;
            }
        });

        view(R.id.readMore).performClick();
        assertEquals("Fresh bread and cakes every morning.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText().toString().trim());
        // The read-more dialog is closed before the next tap, so the link tap acts on the store
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        view(R.id.facebook).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        // The Facebook button opens WebViewActivity with the store's link in its content extra.
        assertEquals("http://social.example/cornerbakery", link.getStringExtra("content"));
        view(R.id.current_deals).performClick();
        // Idling the main looper lets the fragment transaction commit, so the deals fragment is
        // visible when its arguments are read; the same applies after the back press.
        ShadowLooper.idleMainLooper();
        assertEquals("current_deal", visible().getArguments().getString("type"));
        main.onBackPressed();
        ShadowLooper.idleMainLooper();

        view(R.id.back).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Back from store info reloads My Stores; the wait also expects the first entry of
                // MyStores.data to carry isSelected "1" after the favourite was left on.
                return visible() instanceof MyStores && labels().size() == 3 && MyStores.data.get(0).get("isSelected").equals("1");
            }
        });
    }

    @Test
    public void storeLocatorListsTheNearestFirstAndShowsOneOnTheMap() throws Exception {
        // The device location must be set before the locator opens, because the distances and the
        // saddr of the directions link are taken from it.
        placeDevice(40.7300, -73.9870);
        openCornerBakery();
        view(R.id.store_locaor).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count text is expected with a leading space.
                return text(R.id.no_of_store).equals(" 2 Stores found near you");
            }
        });
        ListView rows = (ListView) view(R.id.mList);
        View nearest = rows.getAdapter().getView(0, null, rows);
        assertEquals("Corner Bakery Station", ((TextView) nearest.findViewById(R.id.row_store_locator_name)).getText().toString());
        assertEquals("0.07 km", ((TextView) nearest.findViewById(R.id.row_store_locator_distance)).getText().toString());
        // Row 1 is a different branch from the nearest one, and tapping it starts
        // StoreLocatorDetail.
        rows.getAdapter().getView(1, null, rows).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        StoreLocatorDetail detail = Robolectric.buildActivity(StoreLocatorDetail.class, intent).setup().get();
        // Advancing the main looper clock by 200 ms runs tasks posted with a delay while the
        // detail screen is set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final List<GoogleMap> map = new ArrayList<>();
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map.add(googleMap);
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("Corner Bakery Main Street", map.get(0).getMarkers().get(0).getTitle());
        assertEquals(40.7128, map.get(0).getCameraTarget().latitude, 1e-9);
        assertEquals(15f, map.get(0).getCameraZoom(), 0);
        String times = ((TextView) detail.findViewById(R.id.times)).getText().toString();
        // Opening hours line up with the days list: the first line belongs to Monday, and the last
        // two belong to Saturday (08:00 - 14:00) and Sunday (CLOSED); unlike the days text, the
        // times text ends with a newline.
        assertTrue(times, times.startsWith("07:00 - 19:00\n") && times.endsWith("08:00 - 14:00\nCLOSED\n"));
        assertEquals("Monday\nTuesday\nWednesday\nThursday\nFriday\nSaturday\nSunday",
                ((TextView) detail.findViewById(R.id.days)).getText().toString());

        detail.findViewById(R.id.mobile).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        // Action and data are joined into one string so a single assertion checks both the call
        // intent and the number.
        assertEquals(Intent.ACTION_CALL + " tel:5550111", call.getAction() + " " + call.getDataString());
        detail.findViewById(R.id.getDirections).performClick();
        // saddr comes from the device location as doubles, so 40.7300 prints as 40.73 and -73.9870
        // as -73.987, while daddr keeps the trailing zero of -74.0060.
        assertEquals("http://maps.google.com/maps?saddr=40.73,-73.987&daddr=40.7128,-74.0060",
                shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());

        // An image background leaves the logo placeholder and the text colour to the header.
        intent.putExtra("backgroundHexColour", "http://img.example/back.png").putExtra("foregroundHexColour", "#ff0000");
        // The same intent is reused with the two colour extras added; the rest of the detail data
        // is unchanged.
        detail = Robolectric.buildActivity(StoreLocatorDetail.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0xffff0000, ((TextView) detail.findViewById(R.id.name)).getCurrentTextColor());
        // The logo keeps its pink_btn placeholder drawable when the background is an image.
        assertEquals(R.drawable.pink_btn, shadowOf(((android.widget.ImageView) detail.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aStoreRowOpensTheRecordItShows() {
        // The rows are deliberately out of order. The assertions expect the adapter to show them
        // alphabetically: Z's section starts at position 1, Q has no section and gets -1, and the
        // row at position 0 opens the Abe Bakes map, which is rows.get(1) of the list passed in.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String name : new String[]{"Zed Shoes", "Abe Bakes"}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("storeName", name);
            rows.add(row);
        }
        MyStoreAdapter adapter = new MyStoreAdapter(main, rows, 0, null);
        assertEquals(1, adapter.getPositionForSection('Z'));
        assertEquals(-1, adapter.getPositionForSection('Q'));
        adapter.getView(0, null, new ListView(main)).findViewById(R.id.textView).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreLocatorDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(rows.get(1), detail.getSerializableExtra("locator_detail"));
    }

    @Test
    public void sweetShopOpensAndAPointsDealRedeemsIntoTheCart() throws Exception {
        main.findViewById(R.id.sweetshop).performClick();
        ShadowLooper.idleMainLooper();
        // The sweet shop tab replaces the visible fragment and sets the static title.
        assertTrue(visible() instanceof SweetShop);
        assertEquals("SWEET SHOP", MainActivity.title.getText().toString());

        // A points deal row as CurrentDealsList keeps it from /deals/payviapoint.
        HashMap<String, String> row = new HashMap<>();
        // Keys the row is expected to carry are filled with empty strings before the values that
        // matter are set.
        for (String key : "videokey photo videoImage logo mainPhotoUpload readTerms browsercheck is_bookmark".split(" "))
            row.put(key, "");
        row.put("workorder_id", "101");
        row.put("offerTitle", "Two cakes for one");
        row.put("advertiserName", "Corner Bakery");
        // The deal costs 35 points and the member has 20. Since 20 is below 35, the dialog shows
        // the balance, and redeeming ends in the Sorry! alert.
        row.put("dealpoints", "35");
        row.put("totalpoints", "20");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(row);
        MySweetAdapter adapter = new MySweetAdapter(main, rows, null, null);
        adapter.getView(0, null, new ListView(main)).findViewById(R.id.redeem).performClick();
        assertEquals("You have 20.0 points.", dialogText(R.id.points));
        ShadowDialog.getLatestDialog().findViewById(R.id.redeem).performClick();
        assertEquals("Sorry!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The row map is changed in place and getView is called again, so the new balance is read:
        // 50 − 35 leaves 15.0 points.
        row.put("totalpoints", "50");
        adapter.getView(0, null, new ListView(main)).findViewById(R.id.redeem).performClick();
        assertEquals("You'll have 15.0 points left!", dialogText(R.id.points));
        ShadowDialog.getLatestDialog().findViewById(R.id.redeem).performClick();
        // A successful redeem replaces the shop with MyWallets, whose arguments carry the deal's
        // workorder_id, and the local cart database gains the product.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visible() instanceof MyWallets;
            }
        });
        assertEquals("101", visible().getArguments().getString("workorder_id"));
        assertEquals("Chocolate cake", new DatabaseHelper(main).getAllCarts().get(0).get("product_name"));
    }

    @Test
    public void menuAddsUpdatesAndFinalizesAnOrder() throws Exception {
        openMenu();
        ExpandableListView menu = (ExpandableListView) view(R.id.lvExp);
        // The menu has three categories, and the second one has no products.
        assertEquals(3, menu.getExpandableListAdapter().getGroupCount());
        assertEquals(0, menu.getExpandableListAdapter().getChildrenCount(1));

        // Opens product 0, picks the second extra and raises the quantity to 2, which is expected
        // to show $9.00.
        openItem(menu, 0);
        Dialog item = ShadowDialog.getLatestDialog();
        ((LinearLayout) item.findViewById(R.id.lay_extra)).getChildAt(1).findViewById(R.id.text_child).performClick();
        item.findViewById(R.id.qty_plus).performClick();
        assertEquals("$9.00", ((TextView) item.findViewById(R.id.newPrice)).getText().toString());
        item.findViewById(R.id.add_order).performClick();
        waitForBar("2 Items $9.00");
        openItem(menu, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_order).performClick();
        // Adding product 1 at $2.00 raises the bar to 3 items and $9.00 + $2.00 = $11.00.
        waitForBar("3 Items $11.00");
        JSONArray orders = AppHost.server.data.getJSONArray("foodorders");
        // Both additions go into a single new server order, appended after the orders the data
        // started with.
        assertEquals(startingOrders + 1, orders.length());
        JSONObject order = orders.getJSONObject(startingOrders);
        assertEquals("1.00", order.getJSONArray("item").getJSONObject(0).getString("sub_item_total_price"));

        view(R.id.item_total).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.finalize_order).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.buy_instore) != null;
            }
        });
        assertEquals("Corner Bakery", dialogText(R.id.itemName));
        assertEquals("$11.00", dialogText(R.id.newPrice));
        // order was read from the server's array before finalizing; the check reads that same
        // object, so it expects finalizing to set status "1" on it.
        assertEquals("1", order.getString("status"));
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_instore).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.layout_offline).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.sellet_confirm).performClick();
        // Confirming an in-store purchase with no amount entered raises the invalid amount alert.
        assertEquals("Invalid amount. Please enter amount.", alert());
    }

    @Test
    public void menuInStoreAmountKeepsDollarsInACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is put back in finally; otherwise later tests
        // would format numbers with German separators.
        Locale.setDefault(Locale.GERMANY);
        try {
            openMenu();
            openItem((ExpandableListView) view(R.id.lvExp), 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.add_order).performClick();
            // In the German locale the bar total is expected to use a decimal comma: $2,00.
            waitForBar("1 Items $2,00");
            view(R.id.item_total).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.finalize_order).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog().findViewById(R.id.amount) != null;
                }
            });
            EditText amount = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.amount);
            // Typed digits are expected to be read as cents and shown with a decimal point in any
            // locale: 280 becomes $2.80.
            amount.setText("280");
            assertEquals("$2.80", amount.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void menuStartsAfreshAfterCancelAndFinalizesARestoredOrder() throws Exception {
        Fragment menuScreen = openMenu();
        ExpandableListView menu = (ExpandableListView) view(R.id.lvExp);
        openItem(menu, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_order).performClick();
        waitForBar("1 Items $2.00");
        view(R.id.item_total).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order).performClick();
        // Confirming the cancel alert empties the bar and removes the order from the server,
        // bringing foodorders back to its starting length.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForBar("0 Items $0.00");
        assertEquals(startingOrders, AppHost.server.data.getJSONArray("foodorders").length());
        openItem(menu, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_order).performClick();
        waitForBar("1 Items $2.00");
        // The next addition after a cancel creates a new server order rather than reusing the
        // cancelled one.
        assertEquals(startingOrders + 1, AppHost.server.data.getJSONArray("foodorders").length());

        // As MyOrders' "add another" does: the order kept in the session, then the menu.
        SessionManager session = new SessionManager(main);
        // The saved order string is taken before the back press and written again afterwards, so
        // the new Menu finds it in the session.
        String saved = session.getTempOrderData();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        session.saveTempOrderData(saved);
        Fragment again = new Menu();
        // The new Menu reuses the first menu's arguments and is placed in frame_container, so
        // visible() and view() read from it.
        again.setArguments(menuScreen.getArguments());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, again, "menu").addToBackStack(null).commit();
        // The restored order is shown with no product added, and finalizing it carries the same
        // $2.00 total.
        waitForBar("1 Items $2.00");
        view(R.id.item_total).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.finalize_order).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.buy_instore) != null;
            }
        });
        assertEquals("$2.00", dialogText(R.id.newPrice));
    }

    // ---- helpers

    Fragment openMenu() throws Exception {
        // Goes from My Stores to Corner Bakery, then to the shop and the menu; the wait ends when
        // Menu is visible and its list has an adapter.
        openCornerBakery();
        view(R.id.shop_now).performClick();
        ShadowLooper.idleMainLooper();
        view(R.id.continue_menu).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visible() instanceof Menu && ((ExpandableListView) view(R.id.lvExp)).getExpandableListAdapter() != null;
            }
        });
        return visible();
    }

    /** Taps the first category's product as a finger would, and waits for its dialog. */
    static void openItem(ExpandableListView menu, final int product) throws Exception {
        // The previous latest dialog is remembered so the wait can tell the product's new dialog
        // apart from one already open.
        final Dialog before = ShadowDialog.getLatestDialog();
        menu.expandGroup(0);
        // Once group 0 is expanded, flat position 0 is the group row itself, so product n is at
        // position 1 + n.
        menu.performItemClick(null, 1 + product, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != before && dialog.findViewById(R.id.add_order) != null;
            }
        });
    }

    /**
     * The item count and the total are joined with one space, as in "3 Items $11.00".
     */
    void waitForBar(final String bar) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (text(R.id.item_count) + " " + text(R.id.item_total)).equals(bar);
            }
        });
    }

    /**
     * Reads a TextView from the newest dialog; it throws if that dialog has no such view.
     */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    StoreInfoActivity openCornerBakery() throws Exception {
        ListView list = (ListView) view(R.id.myListView);
        // In the alphabetical list, row 1 is Corner Bakery.
        list.getAdapter().getView(1, null, list).findViewById(R.id.textView).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the store info fragment is visible and its name shows Corner Bakery.
                return visible() instanceof StoreInfoActivity && text(R.id.name).equals("Corner Bakery");
            }
        });
        return (StoreInfoActivity) visible();
    }

    /**
     * Grants fine location, enables the GPS provider and sets its last known fix, so code that
     * reads the last known GPS location sees these coordinates.
     */
    static void placeDevice(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    Fragment visible() {
        // Returns whatever fragment is in frame_container right now; view() and text() throw if
        // there is none or if it has no view.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    View view(int id) {
        return visible().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static String alert() {
        // Reads the message of the newest alert dialog; it throws if no alert has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    List<String> labels() {
        List<String> labels = new ArrayList<>();
        // Only My Stores has the list this reads, so any other visible fragment yields an empty
        // list instead of a failure.
        ListAdapter rows = visible() instanceof MyStores ? ((ListView) view(R.id.myListView)).getAdapter() : null;
        for (int i = 0; rows != null && i < rows.getCount(); i++)
            labels.add((String) rows.getItem(i));
        return labels;
    }

    String header(int position) {
        ListView list = (ListView) view(R.id.myListView);
        TextView header = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.section);
        // A hidden section header counts as no header and returns an empty string.
        return header.getVisibility() == View.VISIBLE ? header.getText().toString() : "";
    }

    void waitForLabels(final String labels) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return labels().toString().equals(labels);
            }
        });
    }

    /**
     * Passes the polling to AppHost.waitFor, so every wait in this class behaves the same way.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        AppHost.waitFor(condition);
    }
}
