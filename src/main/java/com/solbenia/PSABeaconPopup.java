/*
 * Shows a beacon-triggered offer as a non-cancelable dialog on top of an otherwise empty activity.
 * onCreate reads the offer map from the intent extra "data" and fills the image, title and text;
 * values that are empty or the literal "null" leave the layout defaults in place. The OK and close
 * buttons each dismiss the dialog, finish the activity and schedule
 * MainActivity.sendbeacondetectflag to become true 60000 ms later. On first creation only, it
 * sends a GET notification for the map's "workorder_id" together with the user's auth_key and
 * ignores the reply. onDestroy dismisses a dialog that is still showing.
 */
package com.solbenia;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;

@SuppressWarnings("ALL")
public class PSABeaconPopup extends Activity {

    AlertManager alertManager;
    InternetReachability internet;
    SessionManager session;

    ImageLoader imgLoader;
    DatabaseHelper dbHelper;

    TextView bookMarkDeal;

    HashMap<String, String> data;
    /**
     * Replaced in onCreate by the session's stored user details; only "auth_key" is read, in
     * doNotifyWordorder.
     */
    HashMap<String, String> userInfo = new HashMap<String, String>();

    Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map must hold photo, offerTitle, offerText and workorder_id. Without the first
        // three, get returns null and the equals checks below throw NullPointerException.
        data = (HashMap<String, String>) getIntent().getSerializableExtra("data");

        imgLoader = new ImageLoader(this);
        alertManager = new AlertManager(this);
        internet = new InternetReachability(this);
        dbHelper = new DatabaseHelper(this);
        session = new SessionManager(this);

        userInfo = session.getUserDetails();

        mDialog = new Dialog(this, R.style.DialogSlideAnim);
        // Back presses and outside touches are ignored, so only the two buttons can close the
        // dialog and start the flag timer.
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_mydeal_new);

        ImageView cancel = (ImageView) mDialog.findViewById(R.id.close);
        ImageView itemImage = (ImageView) mDialog.findViewById(R.id.itemImage);
        TextView noBanner = (TextView) mDialog.findViewById(R.id.no_Banner);
        TextView offerTitle = (TextView) mDialog.findViewById(R.id.deals);
        TextView offerText = (TextView) mDialog.findViewById(R.id.itemName);
        TextView btnOK = (TextView) mDialog.findViewById(R.id.ok);

        // The server can send the literal text "null"; it is treated like an empty value, and the
        // no-banner label is shown instead of an image.
        if (!data.get("photo").equals("null") && !data.get("photo").equals("")) {
            imgLoader.DisplayImage(data.get("photo"), itemImage);
        } else {
            noBanner.setVisibility(View.VISIBLE);
        }

        if (!data.get("offerTitle").equals("") && !data.get("offerTitle").equals("null")) {
            offerTitle.setText(data.get("offerTitle"));
        }

        if (!data.get("offerText").equals("") && !data.get("offerText").equals("null")) {
            offerText.setText(data.get("offerText"));
        }
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Re-allow beacon detection after one minute
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                         // The flag is a static field, so this write reaches MainActivity without
                         // a reference and still happens after this activity has finished.
                         MainActivity.sendbeacondetectflag=true;
                    }
                }, 60000);
                mDialog.dismiss();
                finish();

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as OK: the delayed flag reset, then dismiss, then finish.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                         MainActivity.sendbeacondetectflag=true;
                    }
                }, 60000);
                mDialog.dismiss();
                finish();

            }
        });
        mDialog.show();

        // Sent once when the dialog first shows, whichever button is pressed later.
        if (savedInstanceState == null) {
            // savedInstanceState is non-null when the activity is re-created after a configuration
            // change, which keeps the notification from being sent twice.
            doNotifyWordorder(data.get("workorder_id"));
        }

    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy stops the dialog window from outliving its activity
        // when the activity is destroyed while the dialog is shown.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    private void doNotifyWordorder(String workorder_id) {

        // The id is concatenated into the path as given, so a null id becomes the text "null".
        String url="/api/v1/beacondetects/"+workorder_id+"?type=1";
        if (internet.isConnected()) {
            // The empty listener discards the server's reply; the popup does not depend on it.
            RestAPICall mobileAPI = new RestAPICall(this, "GET", new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                }
            }, null);
            mobileAPI.execute(url,userInfo.get("auth_key"));
        } else {

            // The no-internet alert opens while the offer dialog is still shown.
            alertManager.showAlert("Alert!",getResources().getString(R.string.no_internet),
                    false,false);
        }
    }
}
