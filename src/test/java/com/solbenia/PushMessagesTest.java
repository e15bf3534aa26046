/*
 * Feeds push messages into PushNotificationService and checks what the member sees. In the
 * background a notification appears whose tap reaches MainActivity, which then opens a popup or
 * the order dialog; in the foreground the running MainActivity opens the popup directly. It also
 * checks that MainActivity starts CoordinateTrack, which registers for location updates, and that
 * logging out stops it. setUp starts AppHost, logs in, saves session position "0" and gives
 * ShadowMediaPlayer media info; tearDown destroys any activity built through startMain before
 * stopping AppHost. The helpers fake foreground state through the ActivityManager process list,
 * build a service for each message, read the newest notification's tap intent and wait for started
 * activities.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.common.SessionManager;
import com.solbenia.gcm.PushNotificationService;
import com.solbenia.payment.OrderSummary;
import com.solbenia.services.CoordinateTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Push messages through the GCM stand-in's service, and the location service MainActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startMain so tearDown can destroy the activity; it stays null in a test that never
     * builds MainActivity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
        new SessionManager(app).savePosition("0");
        // The phone can play the order sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
        AppHost.stop();
    }

    private void inForeground(boolean foreground) {
        // The only listed process is this package, with foreground or background importance, so
        // any code that reads the running processes sees just that state.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private void push(String key, String value) {
        // Cancelling first means tap() reads only the notification from this message.
        app.getSystemService(NotificationManager.class).cancelAll();
        // Each push builds a new service, gives it a title, the message and one extra key, and
        // starts it once with flags 0 and start id 1.
        Robolectric.buildService(PushNotificationService.class, new Intent().putExtra("title", "Solbenia")
                .putExtra("message", "Your order is ready").putExtra(key, value)).create().startCommand(0, 1);
    }

    /** The intent that tapping the notification starts. */
    private Intent tap() {
        // Throws when no notification was posted; otherwise it takes the newest one.
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        Intent[] intents = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntents();
        // The last saved intent is taken because, when a PendingIntent holds several intents, the
        // last one ends up on top.
        return intents[intents.length - 1];
    }

    private MainActivity startMain(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Unlike waitForStart, this accepts the next started activity of any class, as long as the
     * intent has a component.
     */
    private static Intent nextPopup(MainActivity main) throws Exception {
        final Intent[] started = new Intent[1];
        AppHost.waitFor(() -> {
            // Each check advances the main looper's clock by one second, so delayed posts in
            // MainActivity get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            started[0] = shadowOf(main).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null;
        });
        return started[0];
    }

    @Test
    public void backgroundPushTapOpensTheWorkOrderPopup() throws Exception {
        inForeground(false);
        // In the background, a work order id produces a notification whose tap opens MainActivity.
        push("workorderId", "103");
        Intent tap = tap();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Intent popup = nextPopup(startMain(tap));
        assertEquals(WorkorderBeaconPopup.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(WorkorderBeaconPopup.class, popup).setup();
        assertEquals("MY TICKET", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void foodOrderPushOpensTheOrderToCollect() throws Exception {
        inForeground(false);
        // The food order payload is JSON; its order_id and storeID reach OrderSummary as the
        // order_id and store_id arguments, with orders set to collect.
        push("foodOrderId", "{\"order_id\": \"77\", \"storeID\": \"1\"}");
        MainActivity main = startMain(tap());
        // One second of looper time lets MainActivity show the order dialog before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Your order is ready", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OrderSummary summary = (OrderSummary) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("77", summary.getArguments().getString("order_id"));
        assertEquals("1", summary.getArguments().getString("store_id"));
        assertEquals("collect", summary.getArguments().getString("orders"));
    }

    @Test
    public void foregroundPushReachesTheRunningMainActivity() throws Exception {
        inForeground(true);
        MainActivity main = startMain(new Intent());
        push("workorderId", "104");
        // In the foreground no notification is posted, and the running MainActivity starts
        // PSABeaconPopup instead.
        assertTrue("no notification in the foreground",
                shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(PSABeaconPopup.class.getName(), nextPopup(main).getComponent().getClassName());

        push("workorderId", "0");
        // A work order id of "0" still posts a notification, whose tap opens the location
        // settings.
        assertEquals("id 0 always notifies: location settings", Settings.ACTION_LOCATION_SOURCE_SETTINGS, tap().getAction());
        inForeground(false);
        // Putting the key "message" again just replaces the message, so no id extra is sent and
        // the tap opens SplashActivity.
        push("message", "Welcome back");
        assertEquals("no id: the launcher", SplashActivity.class.getName(), tap().getComponent().getClassName());
    }

    @Test
    public void locationServiceRunsFromMainActivityUntilLogout() throws Exception {
        LocationManager locations = app.getSystemService(LocationManager.class);
        // With GPS enabled and the network provider disabled, one update listener is registered
        // below.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = startMain(new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CoordinateTrack.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so CoordinateTrack is built from
        // the intent MainActivity started.
        ServiceController<CoordinateTrack> service = Robolectric.buildService(CoordinateTrack.class, started).create();
        assertEquals(1, shadowOf(locations).getRequestLocationUpdateListeners().size());

        // The logout view is reached through MainActivity's slide_me field.
        main.slide_me.findViewById(R.id.logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // nextPopup catches the start of LoginActivity after the positive button confirms logout.
        assertEquals(LoginActivity.class.getName(), nextPopup(main).getComponent().getClassName());
        assertEquals(CoordinateTrack.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service removes its location listener, so none remain registered.
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
    }
}
