/*
 * Receives GCM push messages, takes an order or work order id from the data, then either posts a
 * system notification or, when the app is in the foreground, sends a broadcast with the
 * OPEN_MAIN_ACTIVITY action. A "foodOrderId" value is parsed as JSON for order_id and storeID,
 * while a "workorderId" value is used as plain text. createNotification picks what a tap opens
 * from the id: empty opens SplashActivity, "0" opens the location settings, and any other id opens
 * MainActivity with the id as an extra.
 */
package com.solbenia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GcmListenerService;
import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.SplashActivity;
import com.solbenia.common.Utils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService extends GcmListenerService {

    /**
     * Action of the broadcast sent in the foreground case; a receiver must register for this same
     * string to get it.
     */
    public static String NotifyActivity = "OPEN_MAIN_ACTIVITY";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String title = data.getString("title");
        String id = "";
        String orderID = "";
        String storeID = "";

        // Keys are matched ignoring case, and the loop stops at the first match, so only one of
        // foodOrderId or workorderId is used, in key iteration order. If neither key is present,
        // id, orderID and storeID all stay "".
        for (String key : data.keySet()) {

            if (key.equalsIgnoreCase("foodOrderId")) {
                orderID = getOrderID(data.get(key).toString());
                storeID = getStoreID(data.get(key).toString());
                break;
            }

            if (key.equalsIgnoreCase("workorderId")) {
                id = data.get(key).toString();
                break;
            }
        }

        // A work order id of "0" always posts a notification, even in the foreground, and its tap
        // opens the location settings. In the background a food order passes orderID and a work
        // order passes id; with no matching key, id is "" and the tap opens SplashActivity.
        if (id.equals("0")) {
            createNotification(title, message, id, storeID);
        } else if (!Utils.isAppOnForeground(getApplicationContext())) {
            if (orderID.isEmpty())
                createNotification(title, message, id, storeID);
            else
                createNotification(title, message, orderID, storeID);
        } else {
            // Foreground case: no notification is posted. The intent carries either workorderId
            // alone or order_id with storeID and message.
            Intent intent = new Intent();
            if (orderID.isEmpty())
                intent.putExtra("workorderId", id);
            else {
                intent.putExtra("order_id", orderID);
                intent.putExtra("storeID", storeID);
                intent.putExtra("message", message);
            }
            intent.setAction(NotifyActivity);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns "" when the text is not valid JSON or has no "order_id", because getString then
     * throws JSONException and the catch keeps the default; getStoreID does the same for
     * "storeID".
     */
    private String getOrderID(String data) {
        String orderID = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            orderID = jsonObject.getString("order_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderID;
    }


    private String getStoreID(String data) {
        String storeID = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            storeID = jsonObject.getString("storeID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return storeID;
    }

    private void createNotification(String title, String msg, String id, String storeID) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setTicker(title)
                .setWhen(0)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.app_icon);

        // The number is also the NotificationManager id, so two messages that draw the same value
        // share one slot and the later one replaces the earlier.
        int notificationId = generateRandom();
        TaskStackBuilder stackBuilder;
        Intent intent;
        stackBuilder = TaskStackBuilder.create(this);

        if (id.isEmpty())
            intent = new Intent(getApplicationContext(), SplashActivity.class);
        else if (id.equals("0"))
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        else {
            // An empty storeID sends the id as workorderId; otherwise it goes out as order_id
            // together with the message and the store.
            if (storeID.isEmpty()) {
                intent = new Intent(getApplicationContext(), MainActivity.class).putExtra("workorderId", id);
            } else {
                intent = new Intent(getApplicationContext(), MainActivity.class).putExtra("order_id", id).putExtra("message", msg).putExtra("storeID", storeID);
            }
        }
        stackBuilder.addNextIntent(intent);
        // The notification id is used as request code, so each notification keeps its own
        // PendingIntent and its own extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.


        notificationManager.notify(notificationId, builder.build());

    }

    /**
     * nextInt(8999) returns 0 to 8998, so the result runs from 1000 to 9998 and always has four
     * digits; a new Random is made on every call.
     */
    public int generateRandom() {
        Random random = new Random();
        return random.nextInt(8999) + 1000;
    }

}
