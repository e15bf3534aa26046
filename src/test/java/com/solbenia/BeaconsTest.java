package com.solbenia;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.BeaconAPIComplete;
import com.solbenia.apis.BeaconGEOAPICall;
import com.solbenia.common.SessionManager;
import com.solbenia.payment.OrderSummary;
import com.solbenia.payment.SelectPayment;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.simulator.BeaconSimulator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Beacons in range (the AltBeacon stand-in's simulator) → server log → popups and their actions. */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startMain; tearDown destroys it only when set, since eachReplyGivesItsPopupType
     * never starts MainActivity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The login key that call sends; a test may overwrite it to send a stale key.
     */
    private String authKey;
    /**
     * Written by call's callback; null means the current call has not answered yet.
     */
    private String type;
    private HashMap<String, String> values;

    @Before
    public void setUp() throws Exception {
        // Must come before login, because login reaches the server on the port that start picks.
        AppHost.start();
        authKey = AppHost.login();
        new SessionManager(app).savePosition("0");
        // The flag is static, so a value left by an earlier test would carry over; each test
        // starts disarmed and MainActivity arms it after a minute.
        MainActivity.sendbeacondetectflag = false;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The same id that callDetect sends as deviceID, so the app's own detections and the
        // direct calls name one device.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
    }

    @After
    public void tearDown() {
        // The simulator is static on BeaconManager; clearing it keeps this test's beacons out of
        // the next test.
        BeaconManager.setBeaconSimulator(null);
        if (controller != null)
            controller.destroy();
        AppHost.stop();
    }

    /**
     * Granting before setup lets MainActivity find the permission at its first detection; with
     * false, the first detection asks for it instead.
     */
    private MainActivity startMain(boolean phoneStateGranted) {
        if (phoneStateGranted)
            shadowOf(app).grantPermissions(READ_PHONE_STATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Runs every post due within that span of looper time; for example, idle(61) moves past
     * MainActivity's one-minute arming delay.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Arguments come in major, minor pairs, all under one UUID; inRange(1, 1) gives one beacon,
     * and inRange() with no arguments leaves nothing in range. An odd count makes majorMinor[i +
     * 1] throw.
     */
    private static void inRange(int... majorMinor) {
        final List<Beacon> beacons = new ArrayList<>();
        for (int i = 0; i < majorMinor.length; i += 2)
            beacons.add(new Beacon(Identifier.parse("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"),
                    Identifier.fromInt(majorMinor[i]), Identifier.fromInt(majorMinor[i + 1])));
        // The same list object is returned on every scan until inRange is called again.
        BeaconManager.setBeaconSimulator(new BeaconSimulator() {
            @Override
            public List<Beacon> getBeacons() {
                return beacons;
            }
        });
    }

    /** Logging is armed: the beacon is logged on the next scan, then taken out of range again. */
    private static void detect(int major, int minor) throws Exception {
        // A disarmed flag would mean the beacon is never logged, so this fails at once instead of
        // after the 20-second wait.
        assertTrue(MainActivity.sendbeacondetectflag);
        inRange(major, minor);
        // Each poll moves the clock by one second; MainActivity clears the flag when it sends the
        // detection.
        AppHost.waitFor(() -> {
            idle(1);
            return !MainActivity.sendbeacondetectflag;
        });
        // Taking the beacon out of range keeps it from being logged again once the flag re-arms.
        inRange();
    }

    /** The next activity MainActivity started, other than the permission screen; null when none. */
    private static Intent startedPopup(MainActivity main) {
        Intent started;
        // Each read takes the intent off the started list, so later calls see only newer starts;
        // intents with no component are skipped.
        while ((started = shadowOf(main).getNextStartedActivity()) != null)
            if (started.getComponent() != null)
                return started;
        return null;
    }

    private static Intent nextPopup(MainActivity main) throws Exception {
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that was found, and waitFor idles
        // the main looper between polls so a start posted after the background reply can happen.
        AppHost.waitFor(() -> (started[0] = startedPopup(main)) != null);
        return started[0];
    }

    /** The permissions of MainActivity's phone state request, or null when none was made. */
    private static String[] phoneStateRequest(MainActivity main) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // 111 is the request code that tests answer through onRequestPermissionsResult; a later
        // request with any other code gives null.
        return request != null && request.requestCode == 111 ? request.requestedPermissions : null;
    }

    /** The app's own BeaconGEOAPICall against the backend, as MainActivity sends it. */
    private void call(String method, String path, HashMap<String, String> params) throws Exception {
        // Reset first so the wait below stops on this call's answer, not on the previous one's.
        type = null;
        new BeaconGEOAPICall(app, method, new BeaconAPIComplete() {
            @Override
            public void onComplete(String result, HashMap<String, String> map) {
                // values is set before type, the field the wait watches, so both are in place when
                // the wait ends.
                values = map;
                type = result;
            }
        }, params).execute(path, authKey);
        AppHost.waitFor(() -> type != null);
    }

    private void callDetect(String major, String minor) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // The same UUID as inRange's beacons, written with 0x and without dashes.
        params.put("beaconUUID", "0x2f234454cf6d4a0fadf2f4911ba9ffa6");
        params.put("majorValue", major);
        params.put("minorValue", minor);
        params.put("deviceID", "356938035643809");
        call("POST", "/api/v1/beacondetects?expand=workorderpopup", params);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Waits for the next alert and returns its message. */
    private static String alert() throws Exception {
        // The reset below makes the next call wait for a newer alert rather than return this one
        // again.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void beaconInRangeOpensItsPopupOnceLoggingIsArmed() throws Exception {
        MainActivity main = startMain(false);
        // MainActivity started without phone state permission, so the first logged detection must
        // ask for it.
        inRange(1, 1);
        idle(50);
        assertNull("nothing is logged in the first minute", phoneStateRequest(main));
        // 50 + 11 = 61 seconds passes the first minute, so the scan now detects the beacon and
        // makes the phone state request.
        idle(11);
        String[] request = phoneStateRequest(main);
        assertEquals(READ_PHONE_STATE, request[0]);
        assertFalse("disarmed at the detection", MainActivity.sendbeacondetectflag);

        // Answering the request as refused means no detection is sent, so after another minute
        // nothing has been started.
        main.onRequestPermissionsResult(111, request, new int[]{PackageManager.PERMISSION_DENIED});
        idle(61);
        assertNull("refused: nothing is sent", startedPopup(main));

        // Cycling the activity through restart brings MainActivity back to asking; a minute later
        // the request appears again.
        controller.pause().stop().restart().start().resume();
        idle(61);
        request = phoneStateRequest(main);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        main.onRequestPermissionsResult(111, request, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granted after the beacon is taken out of range, so the popup that follows comes from the
        // detection already made.
        inRange();
        Intent popup = nextPopup(main);
        assertEquals(WorkorderBeaconPopup.class.getName(), popup.getComponent().getClassName());

        // The popup is built from the started intent, and the popup shows its content in a dialog,
        // read below through the newest dialog.
        WorkorderBeaconPopup pass = Robolectric.buildActivity(WorkorderBeaconPopup.class, popup).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("MY PASS", text(dialog, R.id.title));
        assertEquals("Two cakes for one", text(dialog, R.id.deals));
        assertEquals("12 Main Street, Springfield", text(dialog, R.id.itemName));
        assertEquals("$3.50", text(dialog, R.id.newPrice));
        assertEquals("$7.00", text(dialog, R.id.oldPrice));
        assertEquals("Bookmark this pass", text(dialog, R.id.bookmark_deal));
        click(dialog, R.id.close);
        assertTrue(pass.isFinishing());
        idle(61);
        // Closing the popup re-arms logging only after another minute of looper time.
        assertTrue("re-armed a minute after closing", MainActivity.sendbeacondetectflag);
    }

    @Test
    public void eachReplyGivesItsPopupType() throws Exception {
        // Detections map to types as follows: (1, 1) gives 1 with a pass, (1, 2) gives 2, (3, 1)
        // gives 1 with store fields, (2, 1) gives 101, (9, 9) gives 3 with empty values, and a
        // blank major gives 4 with the error text.
        callDetect("1", "1");
        assertEquals("1", type);
        assertEquals("1", values.get("workorderType"));
        assertEquals("Show this pass at the till.", values.get("offerText"));
        assertEquals("no", values.get("is_bookmark"));
        callDetect("1", "2");
        assertEquals("2", type);
        assertEquals("Bring your shoes in for a free clean.", values.get("offerText"));
        callDetect("3", "1");
        assertEquals("1", type);
        assertEquals("5", values.get("type"));
        assertEquals("Corner Bakery", values.get("offerTitle"));
        assertEquals("no", values.get("isSelected"));
        callDetect("2", "1");
        assertEquals("101", type);
        // For type 101 the values hold the whole reply as a JSON string under "data", whose own
        // "data" object holds the items.
        JSONObject order = new JSONObject(values.get("data")).getJSONObject("data").getJSONArray("items").getJSONObject(0);
        assertEquals("store 2's finalized order", "2", order.getString("order_id"));
        assertEquals("Bean There Coffee", order.getString("brandName"));
        callDetect("9", "9");
        assertEquals("3", type);
        assertTrue(values.isEmpty());
        callDetect("", "1");
        assertEquals("4", type);
        assertEquals("majorValue cannot be blank.", values.get("error"));

        // Payload messages by id use the same mapping; an unknown id gives type 4.
        call("GET", "/api/v1/payloadmessages/103?expand=workorderpopup", null);
        assertEquals("1", type);
        assertEquals("Gates open at 18:00", values.get("ticketinfo"));
        call("GET", "/api/v1/payloadmessages/999?expand=workorderpopup", null);
        assertEquals("4", type);
        assertEquals("This offer is no longer available.", values.get("error"));
        // The backend still holds the real key, so this one is refused with type 4.
        authKey = "stale";
        callDetect("1", "1");
        assertEquals("4", type);
        assertEquals("You are requesting with an invalid credential.", values.get("error"));
    }

    @Test
    public void mainActivityTakesEachTypesBranch() throws Exception {
        MainActivity main = startMain(true);
        // Arms logging, which detect requires.
        idle(61);
        detect(1, 2);
        Intent popup = nextPopup(main);
        assertEquals(PSABeaconPopup.class.getName(), popup.getComponent().getClassName());
        PSABeaconPopup psa = Robolectric.buildActivity(PSABeaconPopup.class, popup).setup().get();
        assertEquals("Shoe care week", text(ShadowDialog.getLatestDialog(), R.id.deals));
        click(ShadowDialog.getLatestDialog(), R.id.ok);
        assertTrue(psa.isFinishing());
        idle(61);

        // Type 3 opens nothing; the wait below shows the flag comes back on its own.
        detect(9, 9);
        AppHost.waitFor(() -> {
            idle(1);
            return MainActivity.sendbeacondetectflag;
        });
        assertNull("no data: re-armed, no popup", startedPopup(main));

        // Changing the first stored user's key makes the key the app saved at login stale, so the
        // next detection gets type 4 and an alert.
        AppHost.server.users.getJSONObject(0).put("auth_key", "changed");
        detect(1, 1);
        assertEquals("You are requesting with an invalid credential.", alert());
        AppHost.waitFor(() -> {
            idle(1);
            return MainActivity.sendbeacondetectflag;
        });
    }

    @Test
    public void workOrderPopupActions() throws Exception {
        MainActivity main = startMain(true);
        // Values for payload message 101 feed the popup directly, with the video key below
        // pointing at the local server.
        call("GET", "/api/v1/payloadmessages/101?expand=workorderpopup", null);
        String video = "http://127.0.0.1:" + AppHost.port + "/videos/cakes.mp4";
        values.put("videokey", video);
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer the popup creates is collected so the test can fail the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registering a 1000 ms clip for that address lets the player accept it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        WorkorderBeaconPopup popup = Robolectric.buildActivity(WorkorderBeaconPopup.class,
                new Intent(app, WorkorderBeaconPopup.class).putExtra("data", values)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();

        final TextView bookmark = (TextView) dialog.findViewById(R.id.bookmark_deal);
        // Each click goes to the backend; the label changes only when the answer comes back, hence
        // the waits.
        bookmark.performClick();
        AppHost.waitFor(() -> bookmark.getText().toString().equals("Unbookmark this pass"));
        bookmark.performClick();
        AppHost.waitFor(() -> bookmark.getText().toString().equals("Bookmark this pass"));

        click(dialog, R.id.btn_terms);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lay_terms).getVisibility());
        assertTrue(shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("One pass per visit."));
        click(dialog, R.id.webview_close);
        assertEquals(View.GONE, dialog.findViewById(R.id.lay_terms).getVisibility());

        click(dialog, R.id.play_pause);
        // An error from the newest player should switch playback to the web view holding the same
        // address.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        idle(1);
        assertEquals("the player failed: the web player takes over", View.VISIBLE, dialog.findViewById(R.id.lay_r_video).getVisibility());
        assertEquals(video, shadowOf((WebView) dialog.findViewById(R.id.video_webView)).getLastLoadedUrl());

        AppHost.server.data.getJSONArray("passes").remove(0); // the member's pass of 101 from the data file
        click(dialog, R.id.addToPassbook);
        AppHost.waitFor(popup::isFinishing);
        // 4951 is the request code the tests use for popup results; a pass result shows
        // WalletListActivity titled My Passes.
        main.onActivityResult(4951, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        idle(1);
        WalletListActivity passes = (WalletListActivity) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("My Passes", passes.getArguments().getString("title"));
        assertEquals("the new pass opens", "Two cakes for one", text(ShadowDialog.getLatestDialog(), R.id.deals));

        // After the popup marked work order 101 seen, the same detection gives type 5 naming it.
        callDetect("1", "1");
        assertEquals("the popup marked the work order seen", "5", type);
        assertEquals("101", values.get("notify"));

        callDetect("3", "1");
        WorkorderBeaconPopup store = Robolectric.buildActivity(WorkorderBeaconPopup.class,
                new Intent(app, WorkorderBeaconPopup.class).putExtra("data", values)).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("MY STORE", text(dialog, R.id.title));
        assertEquals("Favourite this store", text(dialog, R.id.favourite));
        final TextView favourite = (TextView) dialog.findViewById(R.id.favourite);
        favourite.performClick();
        AppHost.waitFor(() -> favourite.getText().toString().equals("Unfavourite this store"));
        // Detecting the store again reads its favourite state back from the backend, now "yes".
        callDetect("3", "1");
        assertEquals("yes", values.get("isSelected"));
        // Unlike the pass popup, the store's button finishes at once with RESULT_OK, and its
        // result opens StoreInfoActivity for store 1.
        click(dialog, R.id.addToPassbook);
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        main.onActivityResult(4951, Activity.RESULT_OK, shadowOf(store).getResultIntent());
        idle(1);
        StoreInfoActivity info = (StoreInfoActivity) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("1", info.getArguments().getString("id"));
    }

    @Test
    public void foodOrderPopup() throws Exception {
        MainActivity main = startMain(true);
        idle(61);
        // The (2, 1) beacon has a finalized order waiting, so the popup is BuyFoodPopup.
        detect(2, 1);
        Intent intent = nextPopup(main);
        assertEquals(BuyFoodPopup.class.getName(), intent.getComponent().getClassName());
        BuyFoodPopup popup = Robolectric.buildActivity(BuyFoodPopup.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bean There Coffee", text(dialog, R.id.itemName));
        assertEquals("$2.80", text(dialog, R.id.newPrice));
        LinearLayout items = (LinearLayout) dialog.findViewById(R.id.lay_items);
        assertEquals(1, items.getChildCount());
        assertEquals("Cappuccino", ((TextView) items.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("$2.80", ((TextView) items.getChildAt(0).findViewById(R.id.price_item)).getText().toString());

        click(dialog, R.id.buy_inapp);
        AppHost.waitFor(popup::isFinishing);
        // receiveResult hands the result back the way the system would, through the intent
        // MainActivity started.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        idle(1);
        SelectPayment payment = (SelectPayment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("2", payment.getArguments().getString("store_id"));
        assertEquals("1", payment.getArguments().getString("foodorder"));
        // Choosing in-app payment stores the order id 2 in the session.
        assertEquals("2", new SessionManager(app).getOrderID());
        idle(61);
        assertTrue("the popup's result re-arms logging a minute later", MainActivity.sendbeacondetectflag);

        // A second popup from the same intent tries the in-store path.
        BuyFoodPopup inStore = Robolectric.buildActivity(BuyFoodPopup.class, intent).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.buy_instore);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_offline).getVisibility());
        ((TextView) dialog.findViewById(R.id.amount)).setText("280");
        ((TextView) dialog.findViewById(R.id.seller_pin)).setText("135790");
        ((TextView) dialog.findViewById(R.id.transaction_id)).setText("T-1");
        click(dialog, R.id.sellet_confirm);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog paid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you! Your payment of $2.80 at Bean There Coffee is recorded.", shadowOf(paid).getMessage().toString());
        paid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the thank-you alert finishes the popup with action "offline".
        AppHost.waitFor(inStore::isFinishing);
        assertEquals("offline", shadowOf(inStore).getResultIntent().getStringExtra("action"));
        // Once paid, no order waits at store 2, so the detection gives type 3.
        callDetect("2", "1");
        assertEquals("paid: no order waits at store 2", "3", type);
    }

    @Test
    public void beaconSliderPagesAddToPassesAndBuyNow() throws Exception {
        MainActivity main = startMain(true);
        ArrayList<HashMap<String, String>> pages = new ArrayList<>();
        // Two pages in order: payload 104, whose deals read Shoe care week, then 101.
        call("GET", "/api/v1/payloadmessages/104?expand=workorderpopup", null);
        pages.add(values);
        call("GET", "/api/v1/payloadmessages/101?expand=workorderpopup", null);
        pages.add(values);
        BeaconSliderActivity slider = Robolectric.buildActivity(BeaconSliderActivity.class,
                new Intent(app, BeaconSliderActivity.class).putExtra("data", pages)).setup().get();
        idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.viewPager);
        assertEquals("Shoe care week", ((TextView) pager.getChildAt(0).findViewById(R.id.deals)).getText().toString());
        // Moving to the second page marks the second circle as selected.
        pager.setCurrentItem(1);
        idle(1);
        assertEquals(R.drawable.rounded_selected_cell, shadowOf(dialog.findViewById(R.id.circle2).getBackground()).getCreatedFromResId());
        View deal = pager.getChildAt(1);
        assertEquals("$3.50", ((TextView) deal.findViewById(R.id.newPrice)).getText().toString());
        // ADD TO MY PASSES views the offer's pass, which the backend answers at that address.
        deal.findViewById(R.id.addToPassbook).performClick();
        // The pass is opened with an ACTION_VIEW intent whose address the local server must answer
        // with a PNG.
        Intent pass = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pass.getAction());
        HttpURLConnection passImage = (HttpURLConnection) new URL(pass.getDataString()).openConnection();
        assertEquals("200 image/png", passImage.getResponseCode() + " " + passImage.getContentType());
        // Buy now finishes the slider with action "buy_now" for MainActivity.
        deal.findViewById(R.id.buyNow).performClick();
        assertTrue(slider.isFinishing());
        Intent result = shadowOf(slider).getResultIntent();
        assertEquals("buy_now", result.getStringExtra("action"));
        main.onActivityResult(4951, Activity.RESULT_OK, result);
        // Polled because the fragment swap happens on the main looper after the result is handled;
        // OrderSummary then names store 1.
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof OrderSummary);
        assertEquals("1", main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getArguments().getString("store_id"));
    }
}
