/*
 * Robolectric tests that drive the main screen's deal lists against the in-process server data
 * held by AppHost. Each test first seeds AppHost.server with extra deals, bookmarks or member
 * categories, then builds MainActivity, and only then reads the ListView adapters, whose rows are
 * HashMap<String, String> items. Loads are awaited with AppHost.waitFor on an exact adapter count.
 * Taps and fragment commits are followed by idling the main looper, so their effects are visible
 * before the next assertion. setUp starts the server and logs in before every test, and tearDown
 * stops it after each one.
 */
package com.solbenia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.AppHost;
import com.solbenia.CurrentDealsList;
import com.solbenia.MainActivity;
import com.solbenia.PreferenceActivity;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The deal lists of the main screen: My Deals and Bookmarked deals, with their paging, search
 * and category panel.
 */
@RunWith(RobolectricTestRunner.class)
public class DealListsTest {

    /**
     * The activity under test, set by startMain (or left null until a test calls it).
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
        // The phone's media player knows the beacon sound the deal detail plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.quaratra.group/" + R.raw.beacon), new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void myDealsPagesSearchesAndFiltersByCategory() throws Exception {
        // Twenty copies of the first deal join the data file's four, making 24 deals, of which the
        // first page shows 20.
        addDeals(20);
        startMain(true);
        final ListView list = (ListView) main.findViewById(R.id.dealList);
        waitForRows(list, 20);
        assertEquals("Two cakes for one", row(list, 0).get("dealTitle"));

        // Reaching the last row appends page 2 to page 1.
        list.setSelection(19);
        // 20 rows plus the remaining 4 make 24. Row 23 is the last extra deal: index 4 + 19.
        waitForRows(list, 24);
        assertEquals("Extra deal 19", row(list, 23).get("dealTitle"));

        // An empty keyword is refused on the phone; a keyword replaces the list by its matches.
        click(R.id.search);
        // Searching with no keyword typed raises an alert dialog, read by latestMessage.
        click(R.id.btn_search);
        assertEquals("Please type search keywords first.", latestMessage());
        ((EditText) main.findViewById(R.id.search_keywords)).setText("coffee");
        click(R.id.btn_search);
        // Only one of the 24 deals matches, so the count falls from 24 to 1 instead of growing.
        waitForRows(list, 1);
        assertEquals("Tenth coffee free", row(list, 0).get("dealTitle"));

        // The category tree: clear all, pick "Fashion" and "Events" (their subcategories follow).
        click(R.id.category);
        final LinearLayout tree = (LinearLayout) main.findViewById(R.id.linear_ListView);
        // The tree is read only once it holds three rows, because getChildAt(1) or getChildAt(2)
        // on a shorter tree returns null.
        AppHost.waitFor(() -> tree.getChildCount() == 3);
        click(R.id.btn_clear_all);
        ((CheckBox) tree.getChildAt(1).findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) tree.getChildAt(2).findViewById(R.id.checkBox)).setChecked(true);
        click(R.id.btn_apply);
        waitForRows(list, 2);
        assertEquals("Summer concert ticket", row(list, 0).get("dealTitle"));
        assertEquals("Shoe care week", row(list, 1).get("dealTitle"));
        // Applying the selection also hides the category panel.
        assertEquals(View.GONE, main.findViewById(R.id.lay_categories).getVisibility());

        // The panel is opened again to reach its settings button. The started PreferenceActivity
        // is only recorded by the shadow and never run.
        click(R.id.category);
        AppHost.waitFor(() -> tree.getChildCount() == 3);
        click(R.id.btn_set);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", next.getStringExtra("inside"));
    }

    @Test
    public void myDealsAreTheMembersCategoriesOnceStorageIsAllowed() throws Exception {
        // Stored on the first user. No extra deals are added, so only data-file deals can be
        // listed.
        memberCategories(new JSONObject().put("112", "1").put("31", "1"));
        // Built without the storage permission, so MainActivity requests it and the request code
        // is read back below.
        startMain(false);
        ListView list = (ListView) main.findViewById(R.id.dealList);
        // Robolectric does not answer permission requests itself, so the grant is recorded in the
        // shadow and the result is delivered by hand. The 0 in the results array is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // Only the two deals in the member's categories are listed, in this order.
        waitForRows(list, 2);
        assertEquals("Two cakes for one", row(list, 0).get("dealTitle"));
        assertEquals("Summer concert ticket", row(list, 1).get("dealTitle"));
    }

    @Test
    public void bookmarksFromTheDealDetailUpdateBothListsAndPageOn() throws Exception {
        addDeals(20);
        // The ids 1000 to 1019 are the ones addDeals gives its extra deals, so all twenty extras
        // start bookmarked.
        for (int i = 0; i < 20; i++) {
            AppHost.server.users.getJSONObject(0).append("bookmarks", String.valueOf(1000 + i));
        }
        startMain(true);
        ListView list = (ListView) main.findViewById(R.id.dealList);
        waitForRows(list, 20);
        // Row 1 is a data-file deal that is not bookmarked yet.
        final TextView label = (TextView) openRow(list, 1).findViewById(R.id.bookmark_deal);
        assertEquals("Bookmark this deal", label.getText().toString());
        label.performClick();
        AppHost.waitFor(() -> label.getText().toString().equals("Unbookmark this deal"));
        // The row behind the detail is updated as well, not just the detail's label.
        assertEquals("yes", row(list, 1).get("is_bookmark"));

        // The bookmarks tab replaces the content, so the ListView is looked up again below.
        click(R.id.bookmark);
        assertEquals("BOOKMARKED DEALS", MainActivity.title.getText().toString());
        list = (ListView) main.findViewById(R.id.dealList);
        waitForRows(list, 20);
        list.setSelection(19);
        // The 20 extras plus the deal bookmarked above make 21, so the second page adds a single
        // row at index 20.
        waitForRows(list, 21);
        assertEquals("Tenth coffee free", row(list, 20).get("dealTitle"));
        final DealFullInfo detail = openRow(list, 20);
        detail.findViewById(R.id.bookmark_deal).performClick();
        // Unbookmarking closes the detail and removes that deal from the bookmarks list, taking it
        // from 21 back to 20.
        AppHost.waitFor(detail::isFinishing);
        assertEquals(20, list.getAdapter().getCount());
    }

    @Test
    public void aStoresCurrentDealsAndPointsDeals() throws Exception {
        startMain(true);
        // As the store's "current deals" button opens them.
        storeDeals("current_deal", "3");
        assertEquals("CURRENT DEALS", MainActivity.title.getText().toString());
        // Store lists use myListView, not the main screen's dealList.
        ListView list = (ListView) main.findViewById(R.id.myListView);
        waitForRows(list, 2);
        click(R.id.search);
        ((EditText) main.findViewById(R.id.search_keywords)).setText("ticket");
        click(R.id.btn_search);
        waitForRows(list, 1);
        assertEquals("Summer concert ticket", row(list, 0).get("dealTitle"));

        // As the loyalty screen's redeem button opens them: only deals that cost points.
        storeDeals("sweet_shop", "1");
        assertEquals("REDEEM DEALS", MainActivity.title.getText().toString());
        list = (ListView) main.findViewById(R.id.myListView);
        waitForRows(list, 1);
        assertEquals("70", row(list, 0).get("dealpoints"));
        assertEquals("40", row(list, 0).get("totalpoints"));

        // Its next page comes from the points deals too.
        addDeals(20);
        storeDeals("sweet_shop", "1");
        list = (ListView) main.findViewById(R.id.myListView);
        waitForRows(list, 20);
        list.setSelection(19);
        waitForRows(list, 21);
        assertEquals("40", row(list, 20).get("totalpoints"));
    }

    // ---- helpers

    private void storeDeals(String type, String storeId) {
        // The arguments CurrentDealsList reads. As the asserted titles show, "type" decides which
        // list and title appear.
        Bundle bundle = new Bundle();
        bundle.putString("name", "A store");
        bundle.putString("id", storeId);
        bundle.putString("type", type);
        Fragment fragment = new CurrentDealsList();
        fragment.setArguments(bundle);
        // Idling runs the commit, which is otherwise only scheduled.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the row and shows the deal detail it starts. */
    private DealFullInfo openRow(ListView list, int position) {
        // getChildAt indexes only visible rows, so the row is scrolled into view first.
        // Subtracting getFirstVisiblePosition turns the adapter position into a child index, e.g.
        // position 20 with row 15 first visible gives child 5.
        list.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The tap only records the intent, so the detail activity is built and set up from it
        // here.
        return Robolectric.buildActivity(DealFullInfo.class, next).setup().get();
    }

    private void startMain(boolean storageAllowed) {
        // Granting before setup means MainActivity starts with the permission already held, unlike
        // the test that grants it afterwards.
        if (storageAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("restart", "0")).setup().get();
    }

    private void click(int id) {
        // Idling runs whatever work the click posted to the main looper.
        main.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void waitForRows(final ListView list, final int count) throws Exception {
        // Matches the exact count, not a minimum, so a load that adds more rows than expected
        // never satisfies the wait.
        AppHost.waitFor(() -> list.getAdapter().getCount() == count);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> row(ListView list, int position) {
        // Each adapter item is a map of field name to string value, which makes the cast
        // unchecked.
        return (HashMap<String, String>) list.getAdapter().getItem(position);
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed fails here. With no dialog at all, a NullPointerException
        // ends the test instead.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** More deals like the first one, after the data file's four. */
    private static void addDeals(int count) throws Exception {
        // This changes the server's own deals array, so it must run before any list loads.
        JSONArray deals = AppHost.server.data.getJSONArray("deals");
        for (int i = 0; i < count; i++) {
            // Round-tripping through a string gives each extra deal its own object. Putting into
            // one shared object would leave every appended entry with the last id and title.
            JSONObject deal = new JSONObject(deals.getJSONObject(0).toString());
            // Deal i gets id 1000 + i and workorder_id 2000 + i, so deal 0 has 1000 and 2000 and
            // deal 19 has 1019 and 2019.
            deals.put(deal.put("id", 1000 + i).put("workorder_id", 2000 + i).put("dealTitle", "Extra deal " + i));
        }
    }

    /** The member's choice of categories, as the categories area keeps it. */
    private static void memberCategories(JSONObject ids) throws Exception {
        // Replaces the first user's categories with an object keyed by category id.
        AppHost.server.users.getJSONObject(0).put("categories", ids);
    }
}
