/*
 * Shows one beacon-triggered offer as a pager page, built from the string map that
 * BeaconPopupAdapter passes in the arguments under "data". onCreateView reads that map and runs
 * init to create the helpers and load the session's user details. It then picks one of two layouts
 * by workorderType and wires it up, and both paths end by sending a GET for the work order to the
 * beacondetects endpoint. Bookmark taps set the shared type field to add or delete before their
 * request, and parseResponse reads type to decide whether the reply is a bare status code or JSON.
 * The OK and close buttons of the short layout, and goBack, set the static
 * MainActivity.sendbeacondetectflag back to true one minute later; goBack also hands the action
 * and map to the host activity as its result and finishes it.
 */
package com.solbenia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconPopup extends Fragment {
    /**
     * Offer fields for this page; all values are strings, and the literal text "null" or an empty
     * string mark a value as absent.
     */
    HashMap<String, String> data;
    AlertManager alertManager;
    InternetReachability internet;
    SessionManager session;
    /**
     * Session user details; only auth_key is read, and it is sent with each request.
     */
    HashMap<String, String> userInfo;
    /**
     * Set to "add" or "delete" by the bookmark tap just before its request starts, so
     * parseResponse knows which reply format to expect.
     */
    String type;
    /**
     * Kept as a field, unlike the other views, because parseResponse changes its label and icon
     * after a request returns.
     */
    TextView bookMarkDeal;
    ImageLoader imgLoader;

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("popupStarted");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments must hold a HashMap under "data", as BeaconPopupAdapter puts it; the cast
        // is unchecked.
        data = (HashMap<String, String>) getArguments().getSerializable("data");

        // Must run before either builder, since both use imgLoader, internet, alertManager and
        // userInfo.
        init();

        View view = null;

        // Example: workorderType "2" gives the dialog_mydeal_new layout with only image, title and
        // text; any other value, such as "1", gives the full deal layout with prices, bookmark and
        // buttons. The key must be present, because equals is called on its value.
        if (data.get("workorderType").equals("2")) {
            view = inflater.inflate(R.layout.dialog_mydeal_new, null);
            initPSAPopup(view);
        } else {
            view = inflater.inflate(R.layout.dialog_mydeal, null);
            initWordOrderPopup(view);
        }
        return view;
    }

    private void init() {
        alertManager = new AlertManager(getActivity());
        internet = new InternetReachability(getActivity());
        session = new SessionManager(getActivity());
        userInfo = session.getUserDetails();
        imgLoader = new ImageLoader(getActivity());
    }

    private void initPSAPopup(View view) {
        ImageView cancel = (ImageView) view.findViewById(R.id.close);
        ImageView itemImage = (ImageView) view.findViewById(R.id.itemImage);

        TextView noBanner = (TextView) view.findViewById(R.id.no_Banner);
        TextView offerTitle = (TextView) view.findViewById(R.id.deals);
        TextView offerText = (TextView) view.findViewById(R.id.itemName);
        TextView btnOK = (TextView) view.findViewById(R.id.ok);

        // The photo counts as missing when it is empty or the text "null"; the no-banner label is
        // then shown in place of a loaded image.
        if (!data.get("photo").equals("null") && !data.get("photo").equals("")) {
            imgLoader.DisplayImage(data.get("photo"), itemImage);
        } else {
            noBanner.setVisibility(View.VISIBLE);
        }

        // An empty or "null" title or text leaves whatever the layout already holds.
        if (!data.get("offerTitle").equals("") && !data.get("offerTitle").equals("null")) {
            offerTitle.setText(data.get("offerTitle"));
        }

        if (!data.get("offerText").equals("") && !data.get("offerText").equals("null")) {
            offerText.setText(data.get("offerText"));
        }


        // Both buttons only schedule the flag reset a minute after the tap, and every tap posts
        // its own runnable.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Handler made in a click handler is bound to the main thread's looper, so the
                // runnable runs there after 60000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.sendbeacondetectflag = true;
                    }
                }, 60000);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.sendbeacondetectflag = true;
                    }
                }, 60000);
            }
        });

        // Reports the detection each time this page's view is built.
        doNotifyWordorder(data.get("workorder_id"));
    }

    private void initWordOrderPopup(View view) {
        ImageView cancel = (ImageView) view.findViewById(R.id.close);
        ImageView itemImage = (ImageView) view.findViewById(R.id.itemImage);
        ImageView logo = (ImageView) view.findViewById(R.id.logo);
        TextView ItemName = (TextView) view.findViewById(R.id.itemName);
        TextView noBanner = (TextView) view.findViewById(R.id.no_Banner);
        TextView newPrice = (TextView) view.findViewById(R.id.newPrice);
        bookMarkDeal = (TextView) view.findViewById(R.id.bookmark_deal);
        TextView oldPrice = (TextView) view.findViewById(R.id.oldPrice);
        TextView view1 = (TextView) view.findViewById(R.id.deals);

        TextView btnTerms = (TextView) view.findViewById(R.id.btn_terms);
        RelativeLayout layTerms = (RelativeLayout) view.findViewById(R.id.lay_terms);
        WebView mWebView = (WebView) view.findViewById(R.id.webView);
        ImageView webview_close = (ImageView) view.findViewById(R.id.webview_close);
        TextView addToPassbook = (TextView) view.findViewById(R.id.addToPassbook);
        TextView buyNow = (TextView) view.findViewById(R.id.buyNow);
        if (!data.get("photo").equals("null") && !data.get("photo").equals("")) {
            imgLoader.DisplayImage(data.get("photo"), itemImage);
        } else {
            noBanner.setVisibility(View.VISIBLE);
        }
        // The logo is optional: when it is empty or "null", no placeholder is shown.
        if (!data.get("logo").equals("null") && !data.get("logo").equals("")) {
            imgLoader.DisplayImage(data.get("logo"), logo);
        }
        // advertiserName is the only key checked with containsKey; when it is absent or "null",
        // the offer text is used as the name.
        if (data.containsKey("advertiserName") && !data.get("advertiserName").equals("null")) {
            ItemName.setText(data.get("advertiserName"));
        } else {
            ItemName.setText(data.get("text"));
        }
        // offernow "0" means no price: the offer text fills the price slot at 18sp and the old
        // price is blank. Otherwise, for example, offernow "5" and offerwas "10" show "$5" and a
        // struck-through "$10".
        if (data.get("offernow").equals("0")) {
            newPrice.setTextSize(18);
            newPrice.setText(data.get("text"));
            oldPrice.setText("");

        } else {
            if (!data.get("offernow").equals("") && !data.get("offernow").equals("null")) {
                newPrice.setText("$" + data.get("offernow"));
            } else {
                newPrice.setText("");
            }

            // ORing the strike-through flag onto the current paint flags keeps the flags that are
            // already set.
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if (!data.get("offerwas").equals("") && !data.get("offerwas").equals("null")) {
                oldPrice.setText("$" + data.get("offerwas"));
            } else {
                oldPrice.setText("");
            }

        }
        // Matched without regard to case; a missing key or any other value leaves the layout's own
        // label, which the click handler below then reads as the state.
        if (data.containsKey("is_bookmark")) {
            if (data.get("is_bookmark").equalsIgnoreCase("no")) {
                bookMarkDeal.setText("Bookmark this deal");
                bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bookmark_deal, 0, 0, 0);
            } else if (data.get("is_bookmark").equalsIgnoreCase("yes")) {
                bookMarkDeal.setText("Unbookmark this deal");
                bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.select_bookmark, 0, 0, 0);
            }
        }
        // buynow "0" removes the buy button and centres the passbook button horizontally; an empty
        // or "null" value leaves both as inflated.
        if (!data.get("buynow").equals("") && !data.get("buynow").equals("null")) {
            if (data.get("buynow").equals("0")) {

                buyNow.setVisibility(View.GONE);
                // The existing params are edited and set back so the view is laid out again with
                // the new rule.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) addToPassbook.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                addToPassbook.setLayoutParams(lp);
            } else {
                buyNow.setVisibility(View.VISIBLE);
            }
        }

        bookMarkDeal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label text is the bookmark state: any label without "Unbookmark" counts as
                // not bookmarked, so the labels set here and in parseResponse must keep these
                // words.
                if (!bookMarkDeal.getText().toString().contains("Unbookmark")) {
                    type = "add";
                    doAddToBookmark(data.get("id"));
                } else {
                    type = "delete";
                    doDeleteBookmark(data.get("id"));
                }
            }
        });


        // passUrl is opened with ACTION_VIEW, so any app that handles that URI can take it.
        addToPassbook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(data.get("passUrl")));
                startActivity(browserIntent);
            }
        });

        buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String store_id = data.get("storeIDs");
                if (store_id.contains(",")) {
                    store_id = store_id.substring(0, store_id.indexOf(","));
                }

                // Returns the action name "buy_now" to the host through goBack, which also
                // finishes the host activity.
                goBack("buy_now");

            }
        });

        btnTerms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This handler only ever shows the panel; the terms HTML is rebuilt and reloaded
                // on every tap.
                if (layTerms.getVisibility() == View.GONE) {
                    layTerms.setVisibility(View.VISIBLE);
                }
                // readTerms goes into the body as raw HTML; a missing value is joined in as the
                // text null.
                String html = "<html><head></head>" + "<body>" + data.get("readTerms") + "</body></html>";
                mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Only hides the panel; the next terms tap shows it again and reloads the HTML.
        webview_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layTerms.getVisibility() == View.VISIBLE) {
                    layTerms.setVisibility(View.GONE);
                }
            }
        });
        doNotifyWordorder(data.get("workorder_id"));
    }

    /**
     * Sends a GET to beacondetects/<workorderId> with the user's auth_key and ignores the reply.
     * When offline, the user gets the no-internet alert and nothing is queued or retried.
     */
    private void doNotifyWordorder(String workorderId) {
        String url = "/api/v1/beacondetects/" + workorderId;

        if (internet.isConnected()) {
            // null is passed where doAddToBookmark passes its params map.
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", new AsyncTaskCompleteListener() {

                @Override
                public void onTaskComplete(String result) {
                }
            }, null);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * The host activity gets action and the whole offer map as a RESULT_OK result and is then
     * finished, which also ends this page.
     */
    public void goBack(String action) {

        // Allow beacon detection again after one minute
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.sendbeacondetectflag = true;
            }
        }, 60000);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", action);
        // The map goes in as Serializable and carries any is_bookmark change that parseResponse
        // made.
        returnIntent.putExtra("data", data);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /**
     * Delete replies are read as a bare status number: "204" turns the label back to Bookmark and
     * stores "no", "404" shows a retry dialog, and any other number changes nothing. Add replies
     * are read as JSON: status 200 turns the label to Unbookmark and stores "yes", and any other
     * status shows the message of the first entry in its data array. Writing is_bookmark keeps the
     * map in step with the label, so goBack returns the current state.
     */
    private void parseResponse(String result) {
        if (type.equals("delete")) {
            if (Integer.parseInt(result) == 204) {
                bookMarkDeal.setText("Bookmark this deal");
                bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bookmark_deal, 0, 0, 0);
                data.put("is_bookmark", "no");
            } else if (Integer.parseInt(result) == 404) {
                alertManager.showDialog("Unable to execute your process. Please try again after sometime", false, false);
            }
        } else {
            try {
                JSONObject outterJson = new JSONObject(result);
                if (outterJson.getInt("status") == 200) {
                    bookMarkDeal.setText("Unbookmark this deal");
                    bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.select_bookmark, 0, 0, 0);
                    data.put("is_bookmark", "yes");
                } else {
                    alertManager.showDialog(outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * POSTs deal_id to bookmarkdeals; the reply goes to parseResponse, which relies on type
     * already being "add".
     */
    private void doAddToBookmark(String dealID) {
        HashMap<String, String> params = new HashMap<String, String>();
        String url = "/api/v1/bookmarkdeals";
        params.put("deal_id", dealID);

        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    parseResponse(result);
                }
            }, params);
            connection.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Sends a DELETE to bookmarkdeals/<dealID> with no parameters; parseResponse expects the reply
     * to be the bare status code.
     */
    private void doDeleteBookmark(String dealID) {

        String url = "/api/v1/bookmarkdeals/" + dealID;

        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(getActivity(), "DELETE", new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    parseResponse(result);
                }
            }, null);
            connection.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

}
