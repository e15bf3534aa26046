/*
 * Robolectric tests of the deal detail (DealFullInfo), the pass screen (PassDialog) and the
 * wallet, order and video screens they lead to, run against AppHost's server data. setUp starts
 * the server, logs in, grants storage and builds MainActivity, whose deal list then loads the data
 * file's four deals. Robolectric only records the activities a tap starts, so each test builds the
 * next activity from the recorded intent itself. The pass screen is instead opened directly from a
 * wallet pass flattened by passMap. Alerts are read through ShadowAlertDialog, and fragment
 * changes are read from frame_container after idling the main looper.
 */
package com.solbenia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.AppHost;
import com.solbenia.FullScreenVideo;
import com.solbenia.RedeenedPassesList;
import com.solbenia.common.SessionManager;
import com.solbenia.MainActivity;
import com.solbenia.WalletListActivity;
import com.solbenia.payment.OrderSummary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The deal detail and the passes taken from it: add to the wallet, the pass screen's purchases
 * in store and in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class DealPassesTest {

    /**
     * Built in setUp. The video test replaces it after changing the deals.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
        // The phone's media player knows the beacon sound the deal detail plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.quaratra.group/" + R.raw.beacon), new ShadowMediaPlayer.MediaInfo());
        // Granted before MainActivity is built, so every test starts with the permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("restart", "0")).setup().get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void dealDetailShowsTheDealAndPutsItsPassInTheWalletOnce() throws Exception {
        ListView list = (ListView) main.findViewById(R.id.dealList);
        // The data file holds four deals, so a count of four means the list has finished loading.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 4);
        // Taken where the member's pass of the deal is redeemed and the deal sets no limit: the wallet's passes
        // show, with this pass open.
        DealFullInfo detail = openRow(list, 3);
        detail.findViewById(R.id.addToPassbook).performClick();
        AppHost.waitFor(detail::isFinishing);
        Fragment shown = content();
        assertTrue(shown instanceof WalletListActivity);
        assertEquals("My Passes", shown.getArguments().getString("title"));
        // The latest dialog is the added pass, shown over the wallet list.
        assertEquals("Shoe care week", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.deals)).getText().toString());

        // Row 0's deal already has a pass in the wallet. Its detail fields are checked before it
        // is added again.
        detail = openRow(list, 0);
        assertEquals("Two cakes for one", text(detail, R.id.deals));
        assertEquals("Corner Bakery", text(detail, R.id.itemName));
        assertEquals("$3.50", text(detail, R.id.newPrice));
        assertEquals("$7.00", text(detail, R.id.oldPrice));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.no_Banner).getVisibility());
        // The terms button makes the terms layer visible.
        detail.findViewById(R.id.btn_terms).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_terms).getVisibility());

        // Already in the wallet (the data file's pass of it): refused, and OK goes to the wallet's PIN on the way
        // to that pass.
        detail.findViewById(R.id.addToPassbook).performClick();
        // The refusal arrives as an alert dialog, which is awaited because it may not be showing
        // yet.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You have already saved that pass in your wallet.", message());
        ok();
        shown = content();
        assertTrue(shown instanceof MyWallets);
        assertTrue(shown.getArguments().containsKey("pass"));
        // "101" is the workorder id of the data file's pass for row 0's deal.
        assertEquals("101", shown.getArguments().getString("workorderId"));
    }

    @Test
    public void passBoughtInStoreIsCheckedThenRedeemed() throws Exception {
        // Opens the wallet pass with workorder id 101 straight from its flattened data.
        PassDialog pass = openPass("101");
        assertEquals("MY PASS", text(pass, R.id.heading));
        // Buying in store shows the offline form with amount, seller PIN and transaction id
        // fields.
        pass.findViewById(R.id.buy_instore).performClick();
        assertEquals(View.VISIBLE, pass.findViewById(R.id.layout_offline).getVisibility());
        // The checks run in order and stop at the first failure: amount, then PIN format, then
        // transaction id, and only then the seller PIN check that is awaited below.
        confirm(pass, "", "", "");
        assertEquals("Invalid amount. Please enter amount.", message());
        confirm(pass, "1250", "123", "");
        // 1250 is read as cents and rewritten in the amount field as $12.50. The PIN "123" has
        // fewer than six digits.
        assertEquals("$12.50", text(pass, R.id.amount));
        assertEquals("Please enter your seller 6-digit PIN.", message());
        // A six-digit PIN passes the local check, so the missing transaction id is reported next.
        confirm(pass, "1250", "999999", "");
        assertEquals("Please enter transaction id.", message());
        confirm(pass, "1250", "999999", "T-1");
        // With every field filled, the wrong PIN is only reported later, so its message is
        // awaited.
        AppHost.waitFor(() -> "The seller PIN is incorrect.".equals(message()));

        // The accepted PIN produces a message built from the $12.50 amount and the deal's store
        // name.
        confirm(pass, "1250", "246810", "T-1");
        AppHost.waitFor(() -> "Your purchase of $12.50 at Corner Bakery is recorded and your pass is redeemed.".equals(message()));
        assertEquals("Success!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ok();
        // OK returns to the main screen with FLAG_ACTIVITY_CLEAR_TOP, clearing the screens above
        // it.
        Intent next = shadowOf(pass).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Redeeming took the pass out of the wallet, so the same pass is refused even with a new
        // transaction id.
        confirm(pass, "1250", "246810", "T-2");
        AppHost.waitFor(() -> "There is no pass of this deal in your wallet.".equals(message()));
    }

    @Test
    public void passBoughtInTheAppFillsTheCartUpToItsLimit() throws Exception {
        // Each purchase adds the product and its combo; the second brings them to the pass's qtyPerPass of 2.
        for (int i = 0; i < 2; i++) {
            // A fresh pass screen is needed each round, because each purchase closes the one
            // before.
            PassDialog pass = openPass("101");
            pass.findViewById(R.id.buy_inapp).performClick();
            AppHost.waitFor(pass::isFinishing);
            Fragment shown = content();
            assertTrue(shown instanceof OrderSummary);
            assertEquals("1", shown.getArguments().getString("store_id"));
        }

        // The next purchase is refused, and OK goes to the order summary all the same.
        PassDialog pass = openPass("101");
        pass.findViewById(R.id.buy_inapp).performClick();
        // message() returns null until the refusal alert appears.
        AppHost.waitFor(() -> message() != null);
        assertEquals("The maximum number of purchase can not be more than 2", message());
        ok();
        assertTrue(pass.isFinishing());
        assertTrue(content() instanceof OrderSummary);
    }

    @Test
    public void redeemedPassesListShowsAPassOnATap() throws Exception {
        ArrayList<HashMap<String, String>> passes = new ArrayList<>();
        // The redeemed list takes flattened passes, the same shape openPass gives the pass screen.
        passes.add(passMap(walletPass("101")));
        Bundle bundle = new Bundle();
        bundle.putString("title", "My Redeemed Passes");
        bundle.putSerializable("redeemed_data", passes);
        Fragment fragment = new RedeenedPassesList();
        fragment.setArguments(bundle);
        // Committed without a back stack. idle runs the commit before the list is read.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        idle();
        ListView list = (ListView) main.findViewById(R.id.myListView);
        assertEquals(1, list.getAdapter().getCount());
        // The tap goes on the row's name view, not the whole row, and shows the pass in a dialog.
        list.getChildAt(0).findViewById(R.id.name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Two cakes for one", ((TextView) dialog.findViewById(R.id.deals)).getText().toString());
    }

    @Test
    public void videosPlayFullScreenOrFallBackToTheWebPlayer() throws Exception {
        // Every video URL below shares the session's server address as its base.
        String base = "http://" + new SessionManager(RuntimeEnvironment.getApplication()).getIP() + "/videos/";
        JSONArray deals = AppHost.server.data.getJSONArray("deals");
        // Deal 0 gets a playable row video and an advert popup video that errors. Deal 1 gets a
        // row video that cannot be opened and a popup video that errors.
        deals.getJSONObject(0).put("dealvideokey", base + "cakes.mp4").getJSONObject("workorderpopup").put("videokey", base + "advert.mp4");
        deals.getJSONObject(1).put("dealvideokey", base + "gone.mp4").getJSONObject("workorderpopup").put("videokey", base + "broken.mp4");
        // The wallet's pass of that deal keeps the deal's popup as it was taken.
        walletPass("102").getJSONObject("workorderpopup").put("videokey", base + "broken.mp4");
        // A 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "cakes.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Setting this source throws, so the player never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "gone.mp4"), new IOException("unreachable"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // Plays for 10 ms and then reports MEDIA_ERROR_UNKNOWN. This MediaInfo is shared by the
        // broken and advert sources.
        broken.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "broken.mp4"), broken);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "advert.mp4"), broken);
        // A new main screen, so its list loads the changed deals. The one from setUp had already
        // loaded them.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("restart", "0")).setup().get();
        ListView list = (ListView) main.findViewById(R.id.dealList);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 4);

        // A row's own video plays full screen until it ends.
        rowView(list, 0).findViewById(R.id.row_deal_play).performClick();
        // The row starts the player for a result, and the recorded intent is used to build it
        // here.
        FullScreenVideo video = Robolectric.buildActivity(FullScreenVideo.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // With no preparation delay, the clip is prepared once the looper is idle, so the progress
        // bar is hidden.
        assertEquals(View.GONE, video.findViewById(R.id.progressBar).getVisibility());
        // Two seconds of clock time outruns the 1000 ms clip, so its completion closes the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(video.isFinishing());

        // One that can't be opened goes back to its row, which hands it to another app.
        rowView(list, 1).findViewById(R.id.row_deal_play).performClick();
        ShadowActivity.IntentForResult play = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1 is the one the main screen's result handling is driven with below.
        assertEquals(1, play.requestCode);
        video = Robolectric.buildActivity(FullScreenVideo.class, play.intent).setup().get();
        // The IOException ends the player during setup, before anything plays.
        assertTrue(video.isFinishing());
        // Robolectric does not pass results back by itself, so the player's result intent is
        // handed to main, which then opens the URL with ACTION_VIEW.
        shadowOf(main).receiveResult(play.intent, Activity.RESULT_OK, shadowOf(video).getResultIntent());
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(base + "gone.mp4", view.getDataString());

        // The deal detail's video falls back to the web player on a player error, and browse opens it elsewhere.
        DealFullInfo detail = openRow(list, 0);
        // One second outruns the advert's 10 ms error, which switches to the web player.
        detail.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_r_video).getVisibility());
        assertEquals(base + "advert.mp4", shadowOf((WebView) detail.findViewById(R.id.video_webView)).getLastLoadedUrl());
        detail.findViewById(R.id.broswe).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.lay_r_video).getVisibility());
        assertEquals(base + "advert.mp4", shadowOf(detail).getNextStartedActivity().getDataString());

        // The pass plays its own video; a player error shows the web player, which closes.
        PassDialog pass = openPass("102");
        pass.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, pass.findViewById(R.id.lay_r_video).getVisibility());
        assertEquals(base + "broken.mp4", shadowOf((WebView) pass.findViewById(R.id.video_webView)).getLastLoadedUrl());
        pass.findViewById(R.id.video_close).performClick();
        assertEquals(View.GONE, pass.findViewById(R.id.lay_r_video).getVisibility());
    }

    // ---- helpers

    private void idle() {
        // Runs every task queued on the main looper, including posted clicks and fragment commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row and shows the deal detail it starts. */
    private DealFullInfo openRow(ListView list, int position) {
        // rowView builds the row on its own, so no scrolling is needed. The tap records the
        // detail's intent, and the activity is built from it.
        rowView(list, position).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DealFullInfo.class, next).setup().get();
    }

    private View rowView(ListView list, int position) {
        // Asks the adapter for a new row view (convertView null) rather than a child of the list,
        // so any position works whatever is scrolled into view. The view is not attached to the
        // list.
        return list.getAdapter().getView(position, null, list);
    }

    private void ok() {
        // Taps the latest alert's positive button. With no alert shown, this throws a
        // NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Fragment content() {
        // Idles first so pending fragment transactions are committed before frame_container is
        // read.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown since start or the last reset, which lets
        // waitFor poll on it.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private void confirm(PassDialog pass, String amount, String pin, String transaction) {
        // Forgets earlier alerts so message() reports only what this confirmation raises.
        // Otherwise a stale message could satisfy a wait at once.
        ShadowAlertDialog.reset();
        ((EditText) pass.findViewById(R.id.amount)).setText(amount);
        ((EditText) pass.findViewById(R.id.seller_pin)).setText(pin);
        ((EditText) pass.findViewById(R.id.transaction_id)).setText(transaction);
        pass.findViewById(R.id.sellet_confirm).performClick();
        idle();
    }

    /** The pass screen shows the member's pass of the deal with the fields the wallet reads from a pass. */
    private PassDialog openPass(String workorderId) throws Exception {
        // The pass screen is opened with pass_type 0 and the flattened pass under deal_data.
        Intent intent = new Intent(main, PassDialog.class).putExtra("pass_type", 0).putExtra("deal_data", passMap(walletPass(workorderId)));
        return Robolectric.buildActivity(PassDialog.class, intent).setup().get();
    }

    private static HashMap<String, String> passMap(JSONObject pass) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        // Works on a copy, because removing workorderpopup from the stored pass would change the
        // server data.
        pass = new JSONObject(pass.toString());
        JSONObject popup = pass.getJSONObject("workorderpopup");
        pass.remove("workorderpopup");
        // Pass fields, then popup fields, go into one flat map, so a key present in both ends with
        // the popup's value. For example, {workorder_id: 101, workorderpopup: {videokey: v}} gives
        // {workorder_id: "101", videokey: "v"}.
        for (JSONObject part : new JSONObject[]{pass, popup}) {
            for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is stored in its string form, with nested objects and arrays as JSON
                // text.
                map.put(key, part.get(key).toString());
            }
        }
        return map;
    }

    /** The member's pass of the deal in the wallet's starting content. */
    private static JSONObject walletPass(String workorderId) throws Exception {
        // The returned pass is the live object from the server data, not a copy, so the video
        // test's edit to it changes that data.
        JSONArray passes = AppHost.server.data.getJSONArray("passes");
        // There is no bound: an id that is not in the list throws JSONException once i passes the
        // end.
        for (int i = 0; ; i++)
            if (passes.getJSONObject(i).get("workorder_id").toString().equals(workorderId))
                return passes.getJSONObject(i);
    }
}
