/*
 * Shows one deal pass from the pass_type and deal_data intent extras: init and appendData fill the
 * views once, then every tap goes through the single onClick switch. Buying in the app fetches the
 * product for the deal's workorder_id, adds it and any combo product to the local cart, then
 * finishes and hands over to an OrderSummary fragment in MainActivity's shared fragment manager.
 * Buying in store posts the seller PIN, amount and transaction id, and on success brings
 * MainActivity back to the top. amountWatcher keeps the amount field in a "$" plus two-decimal
 * form, and doOfflinePurchase depends on that when it strips the first character. Video playback
 * opens an external app, looks up a Vimeo stream, or plays in the layout with a WebView fallback
 * on error.
 */
package com.solbenia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.payment.OrderSummary;
import com.solbenia.util.FullscreenVideoLayout;
import com.solbenia.util.FullscreenVideoView;
import com.solbenia.util.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing one deal pass: its media, prices, terms, barcode and buy options. It expects
 * the intent extras pass_type (0 or 1) and deal_data, which the layout and the video actions
 * read.
 */
public class PassDialog extends Activity implements View.OnClickListener {
    SessionManager session;
    AlertManager alertManager;
    InternetReachability internet;
    /**
     * Snapshot of the session taken in init; the "id" and "auth_key" entries are read for every
     * cart write and API call, so a later login change is not seen here.
     */
    HashMap<String, String> userInfo;
    /**
     * Deal fields as strings, filled once in onCreate and read by appendData, the click handlers
     * and prepareVideo; the video callbacks read it long after the tap.
     */
    HashMap<String, String> data;
    DatabaseHelper dbHelper;

    RelativeLayout layImg, layVideo, layTerms, layBuy, layOffline;
    ProgressBar progressBar;
    ImageView play_pause, cancel, webview_close, itemImage, logo, barcode, imgBarcode, video_close, imgBG, offline_close;
    TextView heading, ItemName, noBanner, newPrice, oldPrice, deals, btnTerms, ssp_info, buyInStore, buyInApp, submit,broswe;
    WebView mWebView, videoWebView;
    FullscreenVideoLayout videoplay;
    EditText selletPin, amount, transaction_id;
    /**
     * Two values drive the layout: 0 shows the buy area and hides the large barcode, and any other
     * value does the reverse; only 1 also changes the heading and loads the barcode image into the
     * barcode view.
     */
    int passType;
    ImageLoader imgLoader;
    String type = "";
    /**
     * Container of videoWebView; it is shown only by the direct-stream error handler and hidden
     * again by the video_close and broswe taps.
     */
    RelativeLayout lay_video;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init, because every findViewById there searches this layout and would
        // return null without it.
        setContentView(R.layout.dialog_mypasses_demo);
        // init() picks the heading from passType, so read it first
        passType = getIntent().getIntExtra("pass_type", 0);
        // Views must exist before initListeners attaches to them; amountWatcher is a field set
        // when the instance is built, so it is already there.
        init();
        initListeners();
        // Every key read in appendData except brandName and type is used without a presence check,
        // so deal_data must contain videokey, photo, videoImage, logo, offerTitle, offernow,
        // offerText, offerwas, sspMoreinfo, passUrl and buynow; play also reads browsercheck. The
        // literal text "null" is treated the same as an empty value.
        data = (HashMap<String, String>) getIntent().getSerializableExtra("deal_data");

        // Runs last because it needs both the views from init and the deal map just read.
        appendData();

    }

    /**
     * Creates the helpers and the session snapshot, then binds every view field to its layout id;
     * nothing is shown or hidden here except the heading text.
     */
    private void init() {
        alertManager = new AlertManager(this);
        session = new SessionManager(this);
        internet = new InternetReachability(this);
        userInfo = session.getUserDetails();
        dbHelper = new DatabaseHelper(this);

        imgLoader = new ImageLoader(this);
        layImg = (RelativeLayout) findViewById(R.id.lay_img);
        layVideo = (RelativeLayout) findViewById(R.id.lay_video);
        layBuy = (RelativeLayout) findViewById(R.id.lay_buy);
        layOffline = (RelativeLayout) findViewById(R.id.layout_offline);
        layTerms = (RelativeLayout) findViewById(R.id.lay_terms);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        videoplay = (FullscreenVideoLayout) findViewById(R.id.VideoView);
        offline_close = (ImageView) findViewById(R.id.offline_close);
        imgBG = (ImageView) findViewById(R.id.bg);
        play_pause = (ImageView) findViewById(R.id.play_pause);
        cancel = (ImageView) findViewById(R.id.close);
        webview_close = (ImageView) findViewById(R.id.webview_close);
        itemImage = (ImageView) findViewById(R.id.itemImage);
        logo = (ImageView) findViewById(R.id.logo);
        imgBarcode = (ImageView) findViewById(R.id.img_barcode);
        barcode = (ImageView) findViewById(R.id.barcode);
        video_close = (ImageView) findViewById(R.id.video_close);

        heading = (TextView) findViewById(R.id.heading);
        ItemName = (TextView) findViewById(R.id.itemName);
        noBanner = (TextView) findViewById(R.id.no_Banner);
        newPrice = (TextView) findViewById(R.id.newPrice);
        oldPrice = (TextView) findViewById(R.id.oldPrice);
        deals = (TextView) findViewById(R.id.deals);
        btnTerms = (TextView) findViewById(R.id.btn_terms);
        ssp_info = (TextView) findViewById(R.id.ssp_info);
        buyInStore = (TextView) findViewById(R.id.buy_instore);
        buyInApp = (TextView) findViewById(R.id.buy_inapp);
        submit = (TextView) findViewById(R.id.sellet_confirm);
        broswe = (TextView) findViewById(R.id.broswe);

        mWebView = (WebView) findViewById(R.id.webView);
        videoWebView = (WebView) findViewById(R.id.video_webView);
        lay_video = (RelativeLayout) findViewById(R.id.lay_r_video);

        selletPin = (EditText) findViewById(R.id.seller_pin);
        amount = (EditText) findViewById(R.id.amount);
        transaction_id = (EditText) findViewById(R.id.transaction_id);
        videoWebView = (WebView) findViewById(R.id.video_webView);

        if (passType == 1)
            heading.setText("MY REDEEMED PASS");
        else
            heading.setText("MY PASS");
    }

    /**
     * Every clickable view shares this activity as its listener, so adding a control means adding
     * both a registration here and a case in onClick.
     */
    private void initListeners() {
        play_pause.setOnClickListener(this);
        cancel.setOnClickListener(this);
        webview_close.setOnClickListener(this);
        broswe.setOnClickListener(this);
        btnTerms.setOnClickListener(this);
        videoplay.setOnClickListener(this);
        video_close.setOnClickListener(this);
        buyInStore.setOnClickListener(this);
        buyInApp.setOnClickListener(this);
        submit.setOnClickListener(this);
        offline_close.setOnClickListener(this);
        amount.addTextChangedListener(amountWatcher);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's id; ids with no case, such as the player view registered
        // in initListeners, fall through and do nothing here.
        switch (view.getId()) {
            case R.id.btn_terms:
                // Opening the terms reloads the page on each tap, even when the panel is already
                // visible.
                if (layTerms.getVisibility() == View.GONE)
                    layTerms.setVisibility(View.VISIBLE);
                // Wraps the deal's terms HTML in a minimal page so it can be passed as a data
                // string rather than a URL.
                String htmlData = "<html><head></head><body background-color: #F3F3F3;>" + data.get("readTerms") + "</body></html>";
                // An empty base URL and history URL are passed, so the page has no origin to
                // resolve relative links against.
                mWebView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", "");
                break;
            case R.id.play_pause:
                prepareVideo();
                break;
            case R.id.offline_close:
                if (layOffline.getVisibility() == View.VISIBLE)
                    layOffline.setVisibility(View.GONE);
                break;
            case R.id.sellet_confirm:
                doOfflinePurchase();
                break;
            case R.id.close:
                onBackPressed();
                break;
            case R.id.webview_close:
                if (layTerms.getVisibility() == View.VISIBLE)
                    layTerms.setVisibility(View.GONE);
                break;
            // Hides the fallback web view and stops its page before opening the video link in an
            // outside app, so playback does not keep running behind the new screen.
            case R.id.broswe:
                if (lay_video.getVisibility() == View.VISIBLE)
                    lay_video.setVisibility(View.GONE);

                if (videoWebView != null) {
                    videoWebView.stopLoading();
                    videoWebView.loadUrl("");
                    videoWebView.reload();
                }
                // The raw videokey is parsed as the URI, so it must be a full link that some
                // installed app can open.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("videokey")));
                startActivity(browserIntent);
                break;
            // Same teardown as the browse case, but the user stays on this screen.
            case R.id.video_close:
                if (lay_video.getVisibility() == View.VISIBLE)
                    lay_video.setVisibility(View.GONE);
                if (videoWebView != null) {
                    videoWebView.stopLoading();
                    videoWebView.loadUrl("");
                    videoWebView.reload();
                }
                break;
            // Only reveals the offline purchase form; the request is sent from the confirm button.
            case R.id.buy_instore:
                if (layOffline.getVisibility() == View.GONE)
                    layOffline.setVisibility(View.VISIBLE);
                break;
            case R.id.buy_inapp:
                doBuyInApp();
                break;
        }
    }

    /**
     * Fetches the deal's product, checks the local cart quantity against the per-pass limit,
     * writes the product and any combo product to the cart, then leaves for the order summary;
     * nothing is requested when offline.
     */
    private void doBuyInApp() {
        String endPoing = "/api/v1/products/" + data.get("workorder_id");
        if (internet.isConnected()) {
            // GET with no parameters; the listener below receives the raw response text and parses
            // it.
            RestAPICall mConn = new RestAPICall(this, "GET", new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    System.out.println("RESULT-> " + result);
                    try {
                        JSONObject outterJson = new JSONObject(result);
                        // The status is read from the JSON body, not the HTTP code, so any body
                        // without a "status" field lands in the JSONException branch.
                        if (outterJson.getInt("status") == 200) {
                            JSONObject innerJSON = outterJson.getJSONObject("data");
                            // Quantity already in the local cart for this workorder, returned as
                            // text; Integer.parseInt requires it to be a plain integer string.
                            String existingQty = dbHelper.getQtyCount(data.get("workorder_id"));
                            // Example: qtyPerPass 3 with "2" already in the cart adds the item;
                            // with "3" the limit is reached and the alert below is shown instead.
                            if (Integer.parseInt(existingQty) < (innerJSON.getInt("qtyPerPass"))) {
                                // The main product is written with an empty kind string, while the
                                // combo entry below uses "combo"; effectedtprice fills two price
                                // arguments, and the numbers arrive as JSON values that are turned
                                // to text and then parsed.
                                dbHelper.addToCart(userInfo.get("id"), data.get("workorder_id"),
                                        Integer.parseInt(innerJSON.getString("id")), innerJSON.getString("name"),
                                        innerJSON.getString("description"),
                                        innerJSON.getString("qty"),
                                        Double.parseDouble(innerJSON.get("effectedtprice").toString()),
                                        Double.parseDouble(innerJSON.get("effectedtprice").toString()),
                                        innerJSON.getString("image"), innerJSON.getString("store_id"), innerJSON.getString("brandName"), innerJSON.getString("brandLogo"),"",
                                        Double.parseDouble(innerJSON.get("discountprice").toString()),
                                        Double.parseDouble(innerJSON.get("price").toString()),
                                        Double.parseDouble(innerJSON.get("actualprice").toString()), innerJSON.get("dealCount").toString(), innerJSON.get("offertitle").toString());

                                // A combo is added only when comboProduct is a JSON object; any
                                // other type under that key, or a missing key, skips it.
                                if (innerJSON.has("comboProduct")) {
                                    if (innerJSON.get("comboProduct") instanceof JSONObject) {
                                        JSONObject comboJSON = innerJSON.getJSONObject("comboProduct");

                                        // Combo rows use the same user and workorder but fix
                                        // dealCount to "0" and the title to "Combo Product".
                                        dbHelper.addToCart(userInfo.get("id"), data.get("workorder_id"),
                                                Integer.parseInt(comboJSON.getString("id")), comboJSON.getString("name"),
                                                comboJSON.getString("description"),
                                                comboJSON.getString("qty"),
                                                Double.parseDouble(comboJSON.get("effectedtprice").toString()),
                                                Double.parseDouble(comboJSON.get("effectedtprice").toString()),
                                                comboJSON.getString("image"), comboJSON.getString("store_id"), comboJSON.getString("brandName"), comboJSON.getString("brandLogo"),"combo",
                                                comboJSON.has("discountprice") ? Double.parseDouble(comboJSON.get("discountprice").toString()) : 0,
                                                Double.parseDouble(comboJSON.get("price").toString()),
                                                Double.parseDouble(comboJSON.get("actualprice").toString()),
                                                "0","Combo Product");
                                    }
                                }

                                // The order summary is opened for the product's store;
                                // launchFragment also finishes this activity.
                                Bundle bundle = new Bundle();
                                bundle.putString("store_id", innerJSON.getString("store_id"));
                                launchFragment(new OrderSummary(), bundle);
                            } else {
                                // Uses the two-argument overload, whose OK button still opens the
                                // order summary, so the user reaches the cart either way.
                                showAlert(innerJSON.getString("store_id"), existingQty);
                            }
                        } else {
                            alertManager.showAlert("Error!", "Error, Please try after some time.", false, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        alertManager.showAlert("Error!", "Error, Please try after some time.", false, false);
                    }

                }
            }, null);
            // The endpoint and auth key are the task's execute arguments; the response comes back
            // through onTaskComplete above.
            mConn.execute(endPoing, userInfo.get("auth_key"));
        } else
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
    }

    /**
     * Validates in a fixed order (amount, then PIN, then transaction id), showing one alert for
     * the first failure, and only then posts the purchase.
     */
    private void doOfflinePurchase() {
        // The first character is dropped as a currency sign, so "$12.50" is checked as 12.50. An
        // empty field, or one holding only the sign, fails the first test before substring runs.
        // Group commas are dropped before parsing. Amounts of 1 or more pass.
        // Anything below 1 shows the invalid amount alert.
        if (amount.getText().length() > 1 && !(Float.parseFloat(amount.getText().toString().substring(1).replace(",", "")) < 1)) {
            // Only a minimum of 6 characters is checked; longer PINs are sent as typed.
            if (selletPin.getText().length() < 6) {
                alertManager.showAlert("Alert!", "Please enter your seller 6-digit PIN.", false, false);
            } else if (transaction_id.getText().toString().equals(""))
                alertManager.showAlert("Alert!", "Please enter transaction id.", false, false);
            else {
                String endPoing = "/api/v1/offlines";
                // The request body mixes deal fields (workorder and store) with the three form
                // inputs.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("workorderid", data.get("workorder_id"));
                params.put("pin", selletPin.getText().toString());
                params.put("store_id", data.get("store_id"));
                // Applies the same stripping as the check above, so "$1,234.50" is sent as
                // "1234.50".
                params.put("amount", amount.getText().toString().substring(1).replace(",", ""));

                params.put("transaction_id", transaction_id.getText().toString());

                RestAPICall apiCall = new RestAPICall(this, "POST", new AsyncTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(String result) {
                        try {

                            // On status 200 the form is hidden and cleared; setting amount to ""
                            // runs amountWatcher, which finds no digits and leaves the field
                            // empty.
                            JSONObject outterJson = new JSONObject(result);
                            if (outterJson.getInt("status") == 200) {
                                showLoyaltyAlert(outterJson.getString("message"));
                                layOffline.setVisibility(View.GONE);
                                selletPin.setText("");
                                amount.setText("");

                                transaction_id.setText("");

                            } else if (outterJson.getInt("status") == 500) {
                                alertManager.showAlert("Error!", "Server not responding! Please try again after sometime.", false, false);
                            } else {
                                alertManager.showAlert("Alert!", outterJson.getString("message"), false, false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            alertManager.showAlert("Error!", "Server not responding! Please try again after sometime.", false, false);
                        }
                    }
                }, params);
                apiCall.execute(endPoing, userInfo.get("auth_key"));
            }
        } else {
            alertManager.showAlert("Alert!", "Invalid amount. Please enter amount.", false, false);
        }
    }

    /**
     * Reads the whole response body as one string, taking the normal stream for codes 200 to 399
     * and the error stream otherwise; lines are joined with no separator, which keeps JSON intact.
     */
    private String readInputStreamToString(HttpURLConnection connection) {
        String result = "";
        StringBuffer sb = new StringBuffer();
        InputStream is = null;

        try {
            int statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode < 400) {
                // Create an InputStream in order to extract the response object
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);

            }
            // The result is set only after the full loop, so any exception while connecting or
            // reading returns "" instead of a partial body.
            result = sb.toString();
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Chooses how to play videokey: browsercheck "1" sends it to an outside app, a YouTube link
     * does the same, a Vimeo link is resolved to a direct stream first, and anything else plays in
     * the layout's player.
     */
    private void prepareVideo() {
        if (!data.get("browsercheck").equals("") && !data.get("browsercheck").equals("null") && data.get("browsercheck").equals("1")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("videokey")));
            startActivity(browserIntent);
        } else {
            // Matching the fragment "youtub" covers both youtube and youtu.be style links.
            if (data.get("videokey").contains("youtub")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("videokey"))));
            } else if (data.get("videokey").contains("vimeo")) {
                play_pause.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The config request runs in doInBackground off the main thread; onPostExecute
                // runs on the main thread, where the views are touched.
                new AsyncTask<String, Void, String>() {
                    String response = "";
                    // Stays 0 if the connection throws before a code is read, which sends
                    // onPostExecute to the browser branch.
                    int responseCode;

                    @Override
                    protected String doInBackground(String... strings) {
                        // The video id is everything after the last slash: a videokey ending in
                        // "/12345" gives a config URL ending in "/video/12345/config".
                        String newURL = "https://player.vimeo.com/video/" + data.get("videokey").substring(data.get("videokey").lastIndexOf("/") + 1, data.get("videokey").length()) + "/config";
                        try {
                            URL endPoint = new URL(newURL);
                            HttpsURLConnection connection = (HttpsURLConnection) endPoint.openConnection();
                            connection.setRequestMethod("GET");
                            responseCode = connection.getResponseCode();
                            response = readInputStreamToString(connection);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // Any code other than 200, including 0 from a failed connection, opens the
                        // original link in an outside app.
                        if (responseCode == 200) {
                            try {
                                JSONObject outter = new JSONObject(result);
                                JSONObject inner = outter.getJSONObject("request");
                                JSONObject innerInfo = inner.getJSONObject("files");
                                // Only the first progressive entry is used; an empty array throws
                                // JSONException and falls back to the browser.
                                JSONArray progressive = innerInfo.getJSONArray("progressive");
                                // This local JSONObject shadows the data field until the try block
                                // ends, which is why the error handler below names
                                // PassDialog.this.data.
                                JSONObject data = progressive.getJSONObject(0);
                                String PathURL = data.getString("url");

                                play_pause.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                try {
                                    Uri video = Uri.parse(PathURL);
                                    // The activity is handed over before the URI is set, and
                                    // autoplay is turned on before preparation starts.
                                    videoplay.setActivity(PassDialog.this);
                                    videoplay.setShouldAutoplay(true);
                                    videoplay.setVideoURI(video);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    progressBar.setVisibility(View.GONE);
                                    imgBG.setVisibility(View.VISIBLE);
                                }
                                videoplay.requestFocus();
                                // Once prepared, the spinner and poster are hidden and playback
                                // starts; the info listener then ties the spinner to buffering
                                // start and end.
                                videoplay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        progressBar.setVisibility(View.GONE);
                                        imgBG.setVisibility(View.GONE);
                                        mp.start();

                                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                            @Override
                                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                                switch (what) {
                                                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                                        progressBar.setVisibility(View.VISIBLE);
                                                        return true;
                                                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                                        progressBar.setVisibility(View.GONE);
                                                        return true;
                                                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                                        progressBar.setVisibility(View.GONE);
                                                        return true;
                                                }
                                                return false;
                                            }
                                        });
                                    }
                                });
                                // On completion the poster and play button come back, fullscreen
                                // is left, and the player is reset so the next tap prepares it
                                // again.
                                videoplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        imgBG.setVisibility(View.VISIBLE);
                                        play_pause.setVisibility(View.VISIBLE);
                                        if (videoplay.isFullscreen())
                                            videoplay.setFullscreen(!videoplay.isFullscreen());
                                        videoplay.reset();
                                    }
                                });
                                // A playback error restores the idle look and opens the original
                                // Vimeo link in an outside app.
                                videoplay.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                        progressBar.setVisibility(View.GONE);
                                        imgBG.setVisibility(View.VISIBLE);
                                        play_pause.setVisibility(View.VISIBLE);
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PassDialog.this.data.get("videokey")));
                                        startActivity(browserIntent);
                                        return false;
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("videokey")));
                                startActivity(browserIntent);
                            }
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("videokey")));
                            startActivity(browserIntent);
                        }
                    }
                }.execute();
            } else {
                // Direct-stream branch: videokey itself is taken as the media URI.
                play_pause.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                try {
                    Uri video = Uri.parse(data.get("videokey"));
                    videoplay.setActivity(PassDialog.this);
                    videoplay.setShouldAutoplay(true);
                    videoplay.setVideoURI(video);
                } catch (Exception e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    imgBG.setVisibility(View.VISIBLE);
                }
                videoplay.requestFocus();

                videoplay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        progressBar.setVisibility(View.GONE);
                        imgBG.setVisibility(View.GONE);
                        mp.start();
                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                switch (what) {
                                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                        progressBar.setVisibility(View.VISIBLE);
                                        return true;
                                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                        progressBar.setVisibility(View.GONE);
                                        return true;
                                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                        progressBar.setVisibility(View.GONE);
                                        return true;
                                }
                                return false;
                            }
                        });
                    }
                });
                videoplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imgBG.setVisibility(View.VISIBLE);
                        play_pause.setVisibility(View.VISIBLE);
                        if (videoplay.isFullscreen())
                            videoplay.setFullscreen(!videoplay.isFullscreen());
                        videoplay.reset();
                    }
                });
                // On a playback error the player is reset to IDLE and the link is loaded in the
                // in-layout web view with JavaScript and plugins on; the WebViewClient keeps
                // navigation inside that view.
                videoplay.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        videoplay.reset();
                        videoplay.setCurrentState(FullscreenVideoView.State.IDLE);
                        progressBar.setVisibility(View.GONE);
                        imgBG.setVisibility(View.VISIBLE);
                        play_pause.setVisibility(View.VISIBLE);
                        lay_video.setVisibility(View.VISIBLE);
                        videoWebView.setWebViewClient(new WebViewClient());
                        videoWebView.getSettings().setJavaScriptEnabled(true);
                        videoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        videoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                        videoWebView.setWebChromeClient(new WebChromeClient());
                        videoWebView.loadUrl(data.get("videokey"));
                        return false;
                    }
                });
            }

        }
    }

    /**
     * Treats every digit typed as cents and rewrites the field as dollars: typing 5 gives "$0.05",
     * typing another 5 gives "$0.055", which becomes "$0.55", and deleting back to "$0.5" gives
     * "$0.05".
     */
    TextWatcher amountWatcher = new TextWatcher() {
        // Locale.US fixes the decimal point as ".", which the pattern below and the parsing in
        // doOfflinePurchase both expect.
        DecimalFormat dec = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text already matching "$" with optional comma groups and optional two decimals is
            // left alone; this is what stops the setText below, which calls this method again,
            // from looping.
            if (!s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {

                String userInput = "" + s.toString().replaceAll("[^\\d]", "");
                // An input with no digits, such as an empty field, is left unchanged.
                if (userInput.length() > 0) {
                    Float in = Float.parseFloat(userInput);
                    float dollars = in / 100;
                    amount.setText("$" + dec.format(dollars));
                    // Moves the cursor to the end, because setText would otherwise leave it at the
                    // start and later digits would land before the "$".
                    amount.setSelection(amount.getText().length());
                }
            }
        }

        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };


    /**
     * Fills the views from the deal map once: media, logo, titles, prices, barcode, then the buy
     * area or barcode by pass type.
     */
    private void appendData() {
        // Media priority: a video key wins and shows its poster in the video area, then photo,
        // then videoImage as a still image, and with none of them the no-banner text appears.
        if (!data.get("videokey").equals("") && !data.get("videokey").equals("null")) {
            layImg.setVisibility(View.GONE);
            layVideo.setVisibility(View.VISIBLE);
            imgLoader.DisplayImage(data.get("videoImage"), imgBG);
            imgBG.setVisibility(View.VISIBLE);
        } else if (!data.get("photo").equals("") && !data.get("photo").equals("null")) {
            imgLoader.DisplayImage(data.get("photo"), itemImage);
            layVideo.setVisibility(View.GONE);
            layImg.setVisibility(View.VISIBLE);
        } else if (!data.get("videoImage").equals("") && !data.get("videoImage").equals("null")) {
            imgLoader.DisplayImage(data.get("videoImage"), itemImage);
            layVideo.setVisibility(View.GONE);
            layImg.setVisibility(View.VISIBLE);
        } else {
            layVideo.setVisibility(View.GONE);
            layImg.setVisibility(View.VISIBLE);
            noBanner.setVisibility(View.VISIBLE);
        }
        if (!data.get("logo").equals("null") && !data.get("logo").equals("")) {
            imgLoader.DisplayImage(data.get("logo"), logo);
        }
        if (!data.get("offerTitle").equals("") && !data.get("offerTitle").equals("null"))
            deals.setText(data.get("offerTitle"));
        if (data.containsKey("brandName") && !data.get("brandName").equals("null") && (!data.get("brandName").equals("")))
            ItemName.setText(data.get("brandName"));
        // An offernow of "0" means there is no price: offerText is shown in a larger size in its
        // place and the old price is blanked.
        if (data.get("offernow").equals("0")) {
            newPrice.setTextSize(18);
            newPrice.setText(data.get("offerText"));
            oldPrice.setText("");
        } else {
            if (!data.get("offernow").equals("") && !data.get("offernow").equals("null"))
                newPrice.setText("$" + data.get("offernow"));
            else
                newPrice.setText("");
            // The strike-through is applied even when offerwas is empty, so only the text decides
            // whether anything is visible.
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if (!data.get("offerwas").equals("") && !data.get("offerwas").equals("null"))
                oldPrice.setText("$" + data.get("offerwas"));
            else
                oldPrice.setText("");
        }

        String s = data.get("sspMoreinfo");

        String passUrl = data.get("passUrl");
        // Spaces are removed before loading, so a URL with stray spaces still resolves.
        if (!passUrl.equals("") && !passUrl.equals("null")) {
            passUrl = passUrl.replace(" ", "");
            // Only redeemed passes (type 1) fill the large barcode; every pass with a URL fills
            // the small one.
            if (passType == 1)
                imgLoader.DisplayImage(passUrl, barcode);
            imgLoader.DisplayImage(passUrl, imgBarcode);
        }
        if (passType == 0) {
            barcode.setVisibility(View.GONE);
            layBuy.setVisibility(View.VISIBLE);
            // Buy buttons are rearranged only when buynow has a value and a type is present;
            // otherwise both keep their layout positions.
            if (!data.get("buynow").equals("") && !data.get("buynow").equals("null") && data.containsKey("type")) {
                // Type "4" hides in-store buying and centres the in-app button; type "1" with
                // buynow "0" hides in-app and centres in-store, and type "1" with any other buynow
                // keeps both, with in-app on the right.
                if (data.get("type").equals("4")) {
                    buyInStore.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buyInApp.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    buyInApp.setLayoutParams(lp);
                } else if (data.get("type").equals("1")) {
                    if (data.get("buynow").equals("0")) {
                        buyInApp.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buyInStore.getLayoutParams();
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        buyInStore.setLayoutParams(lp);
                    } else {
                        buyInApp.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buyInApp.getLayoutParams();
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        buyInApp.setLayoutParams(lp);
                    }
                }
            }
        } else {
            layBuy.setVisibility(View.GONE);
            barcode.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Non-cancelable alert whose OK opens MyWallets; the argument key (redeem_pass, ticket or
     * pass) is chosen by matching fixed phrases in the message, and store and workorder ids are
     * passed along.
     */
    public void showAlert(final String title, final String message, final String workorderId, final String storeID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle bundle = new Bundle();
                        if (message.contains("You have already redeemed that pass"))
                            bundle.putString("redeem_pass", "");
                        else if (message.contains("You have already redeemed that event ticket"))
                            bundle.putString("ticket", "");
                        else
                            bundle.putString("pass", "");
                        bundle.putString("store_id", storeID);
                        bundle.putString("workorderId", workorderId);
                        launchFragment(new MyWallets(), bundle);
                    }
                });
        builder.show();
    }

    /**
     * Finishes this activity first, then replaces frame_container in MainActivity's shared
     * fragment manager with the new fragment under the tag "order" and adds it to the back stack.
     */
    private void launchFragment(Fragment newFragment, Bundle bundle) {
        finish();
        String backStateName = "order";
        // Read from a static field of MainActivity, so that activity must already have set it for
        // the transaction to work.
        FragmentManager fragmentManager = MainActivity.fragmentManager;
        newFragment.setArguments(bundle);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_container, newFragment, backStateName).addToBackStack(null);
        // commitAllowingStateLoss does not throw if the host has already saved its state; the
        // change may then be lost on restore.
        ft.commitAllowingStateLoss();

    }

    /**
     * Limit-reached alert; the message shows the quantity already in the cart, and OK still opens
     * the order summary for the store.
     */
    private void showAlert(final String STORE_ID, String existingQty) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Alert!");
        builder.setMessage("The maximum number of purchase can not be more than " + existingQty);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle bundle = new Bundle();
                        bundle.putString("store_id", STORE_ID);
                        launchFragment(new OrderSummary(), bundle);
                    }
                });
        builder.show();


    }

    /**
     * Success alert for an offline purchase; the user must press OK, since it cannot be cancelled.
     */
    private void showLoyaltyAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Success!");
        builder.setMessage(message);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saves "0" as the position and starts MainActivity with CLEAR_TOP and
                        // restart "0"; if MainActivity is already in the task, the activities
                        // above it, this one included, are finished.
                        session.savePosition("0");
                        startActivity(new Intent(getApplicationContext(), MainActivity.class)
                                .putExtra("restart", "0").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
        builder.show();
    }

}
