/*
 * Runs the account screens inside a Robolectric MainActivity, against the server that AppHost
 * starts and logs into before each test. Helpers open a menu row by its label, click views, and
 * run the main looper so posted work finishes. Checks then read the client side through
 * SessionManager and the views, and the server side through the member JSON the server holds.
 * AppHost.waitFor covers replies that arrive off the main thread.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.common.SessionManager;
import com.solbenia.fragments.BookMarkedDeals;
import com.solbenia.fragments.MyAccount;
import com.solbenia.fragments.MyAddresses;
import com.solbenia.fragments.MyOrdersHistory;
import com.solbenia.fragments.Notifications;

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

import backend.Server;

/**
 * Jobs 2 to 5: the account menu, the profile and PIN change, the settings and the notifications, each
 * opened from My Account in the running main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The main screen built in setUp. Every account screen is a fragment inside its
     * frame_container.
     */
    private MainActivity main;
    private SessionManager session;
    /**
     * The first user on the server. The tests read and change its fields to see what requests did
     * on the server side.
     */
    private JSONObject member;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
        session = new SessionManager(RuntimeEnvironment.getApplication());
        // Taken after login, so this is the same object the server updates on later requests.
        member = AppHost.server.users.getJSONObject(0);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("restart", "8")).setup().get();
        // Lets the first screen's posted work run before any test starts clicking.
        idle();
    }

    @After
    public void tearDown() {
        // Stops what AppHost.start began, so each test gets a fresh server and state.
        AppHost.stop();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, such as clicks, fragment changes and
        // posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void open(String row) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // Robolectric does not lay out the list by itself, so rows exist as children only after
        // populateItems.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (row.equals(((TextView) list.getChildAt(i).findViewById(R.id.textItem)).getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // A missing label fails the test with that label as the message.
        throw new AssertionError(row);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private static String alertMessage() {
        // Reads the newest alert dialog. It throws when none has been shown, so callers wait for a
        // dialog first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eachAccountRowOpensItsScreen() throws Exception {
        assertEquals("MY ACCOUNT", MainActivity.title.getText().toString());
        // Pairs each row label with the fragment class that row should put in the container.
        Object[][] rows = {{"My Bookmarked Deals", BookMarkedDeals.class}, {"My Purchase History", MyOrdersHistory.class},
                {"My Profile", UserProfileActivity.class}, {"My Addresses", MyAddresses.class},
                {"My Settings", MySettingsActivity.class}, {"Notifications", Notifications.class}};
        for (Object[] row : rows) {
            open((String) row[0]);
            assertEquals(row[1], screen().getClass());
            // The screen's own request ends before it is left, as a person would wait for it.
            AppHost.settle();
            // Back must pop the row's screen and return to My Account, so each row starts from the
            // same menu.
            main.onBackPressed();
            idle();
            assertEquals(MyAccount.class, screen().getClass());
        }

        open("My Categories");
        Intent categories = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), categories.getComponent().getClassName());
        // The categories row starts an activity rather than a fragment, and "inside" is "0".
        assertEquals("0", categories.getStringExtra("inside"));

        open("Logout");
        // Confirming the logout dialog starts the logout, which finishes main once it completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout empties the token on both sides: in the session and in the member's auth_key on
        // the server.
        assertEquals("", session.getToken());
        assertEquals("", member.getString("auth_key"));
    }

    @Test
    public void editProfileSendsTheFormAndRebuildsTheSession() throws Exception {
        open("My Profile");
        click(R.id.edit_profile);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditProfileV2.class.getName(), edit.getComponent().getClassName());
        // The edit form is started by hand from the recorded intent, since Robolectric only
        // records started activities.
        EditProfileV2 form = Robolectric.buildActivity(EditProfileV2.class, edit).setup().get();
        EditText firstName = (EditText) form.findViewById(R.id.first_name);
        assertEquals("Dana", firstName.getText().toString());
        assertEquals("1990-04-12", ((EditText) form.findViewById(R.id.dob)).getText().toString());

        firstName.setText("Dora");
        form.findViewById(R.id.gender_male).performClick();
        form.findViewById(R.id.dob).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 1 is shown as 2. The saved session value is
        // then zero-padded.
        picker.updateDate(1991, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1991-2-3", ((EditText) form.findViewById(R.id.dob)).getText().toString());

        // Granting the camera permission lets the photo option start the camera without asking
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.upperImg).performClick();
        // Item 0 of the photo chooser dialog is taken as the camera option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The result carries the picture as a "data" Bitmap extra, the way a camera returns its
        // thumbnail.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        form.findViewById(R.id.done).performClick();
        // The session's first name changes only after the server's reply has been stored, so later
        // checks see the whole update.
        AppHost.waitFor(() -> "Dora".equals(session.getUserDetails().get("firstName")));
        assertEquals("1", session.getUserDetails().get("sex"));
        assertEquals("1991-02-03", session.getUserDetails().get("dob"));
        // The uploaded photo has been stored by the server, and the session now holds the same
        // image path.
        assertTrue(member.getString("image").contains("/images/"));
        assertEquals(member.getString("image"), session.getUserDetails().get("image"));
        // Pressing OK on the success alert closes the form.
        pressOk();
        assertTrue(form.isFinishing());
    }

    @Test
    public void changePinChecksTheFieldsThenKeepsTheNewToken() throws Exception {
        open("My Profile");
        click(R.id.change_pin);
        assertEquals(ChangePassword.class, screen().getClass());
        // Each row holds the old, new and confirm PINs and the alert expected for them. The first
        // three are refused by the screen itself and the last by the server.
        String[][] refused = {{"", "5678", "5678", "Please complete above fields"},
                {"1234", "5678", "5679", "The pins you entered do not match."},
                {"1234", "1234", "1234", "Old and new pin should not be same."},
                {"4321", "5678", "5678", "Your current PIN is incorrect."}};
        for (String[] pins : refused) {
            ((EditText) main.findViewById(R.id.old_pin)).setText(pins[0]);
            ((EditText) main.findViewById(R.id.new_pin)).setText(pins[1]);
            ((EditText) main.findViewById(R.id.confirm_new_pin)).setText(pins[2]);
            click(R.id.confirm);
            // Waits for the matching text, because the wrong-PIN alert comes only after a server
            // reply.
            AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alertMessage().equals(pins[3]));
            pressOk();
            // Clearing the alert record keeps the next waitFor from matching this row's dialog.
            ShadowAlertDialog.reset();
        }
        // No refused attempt changed the stored PIN on the server.
        assertEquals("1234", member.getString("password"));

        String oldToken = session.getToken();
        ((EditText) main.findViewById(R.id.old_pin)).setText("1234");
        click(R.id.confirm);
        // A successful change issues a new token, and the session must store the one the server
        // now holds.
        AppHost.waitFor(() -> !session.getToken().equals(oldToken));
        assertEquals("5678", member.getString("password"));
        assertEquals(member.getString("auth_key"), session.getToken());
        pressOk();
        assertEquals(UserProfileActivity.class, screen().getClass());
    }

    @Test
    public void settingsSwitchesLimitAndServerAddress() throws Exception {
        open("My Settings");
        click(R.id.push_switch);
        AppHost.waitFor(() -> session.isPushOn());
        assertEquals("1", member.getString("is_on"));

        click(R.id.beacon_switch);
        AppHost.waitFor(() -> session.isBeaconLimtiOn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.limit_notification).getVisibility());
        // Turning the beacon limit on starts it at 5 on the server.
        assertEquals("5", member.getString("notification_allow"));
        TextView limit = (TextView) main.findViewById(R.id.lmt);
        click(R.id.lmt_minus);
        // 5 is the floor, so minus leaves it at 5.
        assertEquals("5", limit.getText().toString());
        for (int i = 0; i < 96; i++) {
            click(R.id.lmt_plus);
        }
        // 96 presses from 5 would reach 101, but the value stops at 100, which shows the cap.
        assertEquals("100", limit.getText().toString());
        // The session follows each press at once, before set sends anything.
        assertEquals("100", session.getBeaconNotificationLimit());
        click(R.id.lmt_minus);
        click(R.id.set);
        // One minus gives 99, and set sends it to the server.
        AppHost.waitFor(() -> member.getString("notification_allow").equals("99"));

        click(R.id.sound_switch);
        // The sound switch is checked only in the session, with no server wait.
        assertTrue(!session.isBeaconSoundOn());
        boolean bluetooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
        click(R.id.ble_switch);
        assertEquals(!bluetooth, BluetoothAdapter.getDefaultAdapter().isEnabled());
        click(R.id.gps_switch);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // The next call goes to the address saved here: a second server that knows the member's token.
        Server second = new Server();
        // Port 0 lets the system pick a free port, and start returns it.
        int port = second.start(0);
        // The second server accepts the session's current token, so calls moved there stay logged
        // in.
        JSONObject there = second.users.getJSONObject(0).put("auth_key", session.getToken());
        EditText ip = (EditText) main.findViewById(R.id.ip);
        click(R.id.changeIp);
        // The first click only opens the address for editing and relabels the button.
        assertEquals("Save IP", ((TextView) main.findViewById(R.id.changeIp)).getText().toString());
        ip.setText("not a host!");
        click(R.id.changeIp);
        // An invalid host is refused with an alert and the saved address stays unchanged.
        assertEquals("Invalid IP! Please enter valid IP or Host name", alertMessage());
        ip.setText("127.0.0.1:" + port);
        click(R.id.changeIp);
        assertEquals("127.0.0.1:" + port, session.getIP());
        assertEquals("Change IP", ((TextView) main.findViewById(R.id.changeIp)).getText().toString());
        click(R.id.push_switch);
        AppHost.waitFor(() -> !session.isPushOn());
        // The push change lands on the second server only, and the first member keeps "1".
        assertEquals("0", there.getString("is_on"));
        assertEquals("1", member.getString("is_on"));
        // The second server is expected to hold 99 as well, the limit set earlier in this test.
        assertEquals("99", there.getString("notification_allow"));
        second.stop();
    }

    @Test
    public void notificationsListMarksAnUnreadOneReadAndShowsIt() throws Exception {
        open("Notifications");
        final ListView list = (ListView) main.findViewById(R.id.notification_list);
        // The list fills after the server's reply, and the server starts with two notifications.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.no_data).getVisibility());
        JSONArray notifications = AppHost.server.data.getJSONArray("notifications");
        // A reload and a tap at once: both replies count.
        notifications.put(notifications.get(0));
        // Copies the first notification so a reload shows three. onStart reloads the list while
        // the tap is still in flight.
        screen().onStart();
        shadowOf(list).performItemClick(0);
        // Both replies must land: the list grows to three and the tapped item opens its dialog.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3 && ShadowDialog.getLatestDialog() != null);
        // Drops the copy so later indexes match the server's first two notifications.
        notifications.remove(2);
        ShadowDialog.reset();

        shadowOf(list).performItemClick(0);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(notifications.getJSONObject(0).getString("msg"),
                ((TextView) shown.findViewById(R.id.message)).getText().toString());
        // Opening the item marks it read on the server.
        assertEquals(1, notifications.getJSONObject(0).getInt("is_read"));
        shown.findViewById(R.id.conti).performClick();
        ShadowDialog.reset();
        shadowOf(list).performItemClick(0);
        // Tapping an item that is already read opens the same kind of dialog.
        assertEquals(shown.getClass(), ShadowDialog.getLatestDialog().getClass());

        // A mark-read that the server refuses (not the bare "200") leaves the item unread and shows nothing.
        notifications.getJSONObject(1).put("id", 99);
        ShadowDialog.reset();
        shadowOf(list).performItemClick(1);
        // There is no state to wait for, so the test sleeps to let the reply arrive and then runs
        // the looper.
        Thread.sleep(500);
        idle();
        assertEquals(null, ShadowDialog.getLatestDialog());

        main.onBackPressed();
        idle();
        notifications.remove(1);
        notifications.remove(0);
        open("Notifications");
        // With no notifications left on the server, the reopened screen shows its empty view.
        AppHost.waitFor(() -> main.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
    }
}
