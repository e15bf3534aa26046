/*
 * Shows one store's branding and the user's loyalty balance, and lets the user log a purchase,
 * redeem points, add a stamp card to a wallet or open the store's details. onCreateView binds the
 * views through init, reads the store id, name and detail map from the arguments, and paints the
 * branding with appendData. onStart then requests the balance, and the reply passes through
 * onTaskComplete into parseResponse, which fills the points, the loyalty image and workorderID.
 * onClick sends taps to the dialogs or swaps fragments through launchCurrentDeals. The store name,
 * address, description, logo and colours that appendData stores are read later by the dialogs and
 * by the store-locator arguments.
 */
package com.solbenia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.CurrentDealsList;
import com.solbenia.MainActivity;
import com.solbenia.StoreLocatorList;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.util.ImageLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyFragment extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

    TextView addLoyalty, points, redeem, addStamp;
    ImageView img;
    TextView name, address, readMore, description;
    RelativeLayout topLay;
    ImageView icon, favourite, background;
    ImageLoader loader;
    Dialog mDialog;
    HashMap<String, String> storeInfo;
    /**
     * storeID and storeName come from the arguments; appendData then overwrites storeName with the
     * "orgName" entry, which is null when that key is absent. storeDesc stays null when the store
     * has no description.
     */
    String storeID, storeAddress, storeName, storeDesc;
    /**
     * Derived in appendData from the "isSelected" entry: "0" means false, and any other value
     * means true.
     */
    boolean isFavourite;
    JSONObject addressObject;

    InternetReachability internet;
    AlertManager alert;
    SessionManager session;

    HashMap<String,String> userInfo;
    /**
     * Set by parseResponse. It stays empty when the server reports no work order, and the
     * add-stamp tap does nothing while it is empty.
     */
    String workorderID = "";

    /**
     * These default to "" so that showStoreLocator still has values to pass when the detail map
     * has no "address" entry.
     */
    String brandLogo = "";
    String foregroundColor = "";
    String backgroundColor = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // MainActivity's title bar is shared by every screen, so each fragment sets its own title,
        // icon and bookmark visibility whenever its view is created.
        MainActivity.title.setText("LOYALTY");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.loyalty_fragment, null);
        init(view);
        // The arguments must hold "id", "name" and a HashMap under "store_detail". Without them,
        // these reads or appendData fail.
        storeID = getArguments().getString("id");
        storeName = getArguments().getString("name");
        storeInfo = (HashMap<String, String>) getArguments().getSerializable("store_detail");
        // Runs after init because it writes into the views that init binds.
        appendData(storeInfo);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The balance is fetched again every time the fragment starts, for example when the user
        // comes back from a screen opened through launchCurrentDeals. The purchase dialog also
        // calls onStart directly after a successful submit.
        doGetLoyalty(storeID);
    }

    private void init(View view) {
        alert = new AlertManager(getActivity());
        internet = new InternetReachability(getActivity());
        session = new SessionManager(getActivity());
        // Read once here; doGetLoyalty reads it again before each request.
        userInfo = session.getUserDetails();

        addLoyalty = (TextView) view.findViewById(R.id.add_loyalty);
        addLoyalty.setOnClickListener(this);
        points = (TextView) view.findViewById(R.id.points);
        redeem = (TextView) view.findViewById(R.id.redeem);
        redeem.setOnClickListener(this);

        addStamp = (TextView) view.findViewById(R.id.add_stamp);
        addStamp.setOnClickListener(this);

        img = (ImageView) view.findViewById(R.id.loyalty_img);
        loader = new ImageLoader(getActivity());

        topLay = (RelativeLayout) view.findViewById(R.id.lay_top);
        icon = (ImageView) view.findViewById(R.id.icon);
        background = (ImageView) view.findViewById(R.id.background);
        name = (TextView) view.findViewById(R.id.name);
        address = (TextView) view.findViewById(R.id.address);
        favourite = (ImageView) view.findViewById(R.id.favourite);
        favourite.setOnClickListener(this);

        readMore = (TextView) view.findViewById(R.id.readMore);
        readMore.setOnClickListener(this);
        description = (TextView) view.findViewById(R.id.desc);
    }

    /**
     * The "address" entry is a JSON string that carries the branding, the address parts and the
     * description. If a required key is missing, getString throws, and the catch below skips every
     * later step, so the views stay partly painted.
     */
    public void appendData(HashMap<String, String> data) {
        if (data.containsKey("address")) {
            try {
                addressObject = new JSONObject(data.get("address"));

                foregroundColor = addressObject.getString("foregroundHexColour");
                backgroundColor = addressObject.getString("backgroundHexColour");
                brandLogo = addressObject.getString("brandLogo");

                try {
                    // The background value can be a hex colour or an image URL. A value that
                    // contains "#", such as "#FF8800", fills the top layout with that colour. A
                    // web URL loads into the background image instead. Any other value hides that
                    // image if it is showing.
                    if (!backgroundColor.equals("") && !backgroundColor.equals("null") && backgroundColor.contains("#")) {
                        topLay.setBackgroundColor(Color.parseColor(backgroundColor));
                    } else if (Patterns.WEB_URL.matcher(backgroundColor).matches()) {
                        background.setVisibility(View.VISIBLE);
                        new ImageLoader(getActivity()).DisplayImage(backgroundColor, background);
                    } else if (background.getVisibility() == View.VISIBLE) {
                        background.setVisibility(View.GONE);
                    }

                    // Color.parseColor throws IllegalArgumentException on a value it cannot read.
                    // The inner catch then skips the remaining colour calls but still lets the
                    // name, logo and address be filled in below.
                    if (!foregroundColor.equals("") && !foregroundColor.equals("null")) {
                        name.setTextColor(Color.parseColor(foregroundColor));
                        readMore.setTextColor(Color.parseColor(foregroundColor));
                        description.setTextColor(Color.parseColor(foregroundColor));
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (data.containsKey("orgName")) {
                    name.setText(data.get("orgName"));
                }

                storeName = data.get("orgName");

                if (!brandLogo.equals("") && !brandLogo.equals("null")) {
                    new ImageLoader(getActivity()).DisplayImage(brandLogo, icon);
                } else {
                    // Fallback icon used when no logo is given, or when the logo is the string
                    // "null".
                    icon.setImageResource(R.drawable.pink_btn);
                }

                // Joins five address parts. For example, "12", "Main St", "Springfield", "IL",
                // "USA" becomes "12 Main St, Springfield, IL, USA". The result is kept in
                // storeAddress for the details dialog.
                address.setText(addressObject.getString("houseNumber") + " " + addressObject.getString("street") + ", "
                        + addressObject.getString("city") + ", " + addressObject.getString("state") + ", "
                        + addressObject.getString("country"));


                storeAddress = address.getText().toString();
                addressObject.get("brandName").toString();
                addressObject.get("brandAddress").toString();

                // The description is shown only when it is non-empty and not "null". Html.fromHtml
                // renders its markup in the view, while storeDesc keeps the plain-text form for
                // the details dialog.
                if (!addressObject.get("brandDescription").toString().equals("") && !addressObject.get("brandDescription").toString().equals("null")) {
                    readMore.setVisibility(View.VISIBLE);
                    String desc = addressObject.get("brandDescription").toString();
                    storeDesc = "" + Html.fromHtml(desc);
                    description.setText(Html.fromHtml(desc));
                } else {
                    readMore.setVisibility(View.GONE);
                }


                // Reads the field storeInfo, not the parameter; onCreateView passes the same map
                // to both. The map must contain "isSelected".
                if (storeInfo.get("isSelected").equals("0")) {
                    isFavourite = false;
                } else {
                    isFavourite = true;
                }

                if (isFavourite) {
                    favourite.setImageResource(R.drawable.star_icn_hover);
                } else {
                    favourite.setImageResource(R.drawable.star_icn);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.readMore:
                showDetails(storeName, storeAddress, storeDesc);
                break;
            case R.id.redeem:
                // The points text must parse as a number. At least 1 is needed: "0.5" shows the
                // alert, while "1" or more opens the deals list for this store.
                if (Double.parseDouble(points.getText().toString()) >= 1) {
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("name", storeName);
                    bundle2.putString("id", storeID);
                    bundle2.putString("type", "sweet_shop");

                    launchCurrentDeals(new CurrentDealsList(), bundle2);
                } else {
                    alert.showAlert("Sorry!", "You don't have sufficient loyalty points to redeem deals.", false, false);
                }
                break;
            case R.id.add_stamp:
                // workorderID is non-empty only after parseResponse has seen a real work order,
                // which is also when the add-stamp view is made visible.
                if (!workorderID.isEmpty()) {
                    doAddToPass(workorderID);
                }
                break;
            case R.id.add_loyalty:
                showDetails();
                break;
        }
    }

    /**
     * Despite its name, this opens any fragment: deals, the store locator and the wallet. It
     * replaces the frame_container content and pushes the change onto the back stack, so Back
     * returns here and onStart runs again.
     */
    public void launchCurrentDeals(Fragment fragment, Bundle bundle) {
        String backStateName = this.getClass().getName();
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();
    }

    private void doGetLoyalty(String storeID) {
        userInfo = session.getUserDetails();
        // GET request for this store's balance. The user's auth_key goes in as the second execute
        // argument.
        String endPoint = "/api/v1/loyaltypoints/"+ storeID;

        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(getActivity(), "GET", this, null);
            connection.execute(endPoint, userInfo.get("auth_key"));
        } else {
            // When offline, no request is sent and the previous points and stamp state stay on
            // screen.
            alert.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    @Override
    public void onTaskComplete(String result) {
        parseResponse(result);
    }

    /**
     * Expects a "data" object with "workorder_id", "loyaltypoints" and "loyaltyID". If any key is
     * missing, the JSONException skips every step after it.
     */
    private void parseResponse(String result) {
        try {
            JSONObject outterJSON = new JSONObject(result);
            // A workorder_id of "null" hides the add-stamp view and clears workorderID, so a stale
            // id from an earlier reply cannot be used.
            if (!outterJSON.getJSONObject("data").getString("workorder_id").equals("null")) {
                addStamp.setVisibility(View.VISIBLE);
                workorderID = outterJSON.getJSONObject("data").getString("workorder_id");
            } else {
                addStamp.setVisibility(View.GONE);
                workorderID = "";
            }

            // An empty or "null" balance leaves the previous points text unchanged.
            if (!outterJSON.getJSONObject("data").getString("loyaltypoints").equals("") && !outterJSON.getJSONObject("data").getString("loyaltypoints").equalsIgnoreCase("null")) {
                points.setText(outterJSON.getJSONObject("data").getString("loyaltypoints"));
            }

            // loyaltyID is handed to the image loader as the image location.
            loader.DisplayImage(outterJSON.getJSONObject("data").getString("loyaltyID"), img);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Details dialog filled from the values appendData stored. mDialog is shared with the
     * add-loyalty dialog, so these listeners dismiss whichever dialog was created last.
     */
    private void showDetails(String name, String address, String description) {
        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.setCancelable(true);
        // Android requires window features to be requested before setContentView; otherwise it
        // throws.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_description);
        ImageView cross = (ImageView)mDialog.findViewById(R.id.close);

        TextView storeName = (TextView)mDialog.findViewById(R.id.name);

        TextView storeAddress = (TextView)mDialog.findViewById(R.id.address);

        TextView desc = (TextView)mDialog.findViewById(R.id.desc);
        TextView find = (TextView)mDialog.findViewById(R.id.find);
        TextView cancel = (TextView)mDialog.findViewById(R.id.cancel);

        storeName.setText(name);
        storeAddress.setText(address);
        desc.setText(description);

        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                showStoreLocator();
            }
        });

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    private void showStoreLocator() {
        Bundle bundle2 = new Bundle();
        // The id is taken from the detail map's "id" entry, not from storeID. The name is taken
        // from the header text that appendData set.
        bundle2.putSerializable("store_detail", storeInfo);
        bundle2.putString("name", name.getText().toString());
        bundle2.putBoolean("isFavourite", isFavourite);
        bundle2.putString("id", storeInfo.get("id"));
        bundle2.putString("brandLogo", brandLogo);
        bundle2.putString("foregroundHexColour", foregroundColor);
        bundle2.putString("backgroundHexColour", backgroundColor);

        launchCurrentDeals(new StoreLocatorList(), bundle2);
    }

    /**
     * Purchase-entry dialog. Submit checks the amount, the PIN and the transaction id, in that
     * order, before it posts the purchase.
     */
    private void showDetails() {
        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_add_layalty);

        ImageView offline_close = (ImageView)mDialog.findViewById(R.id.offline_close);

        final EditText selletPin = (EditText)mDialog.findViewById(R.id.seller_pin);
        final EditText amount = (EditText)mDialog.findViewById(R.id.amount);
        final EditText transaction_id = (EditText)mDialog.findViewById(R.id.transaction_id);

        TextView submit = (TextView)mDialog.findViewById(R.id.sellet_confirm);

        // Reformats the typed digits as a dollar amount with two decimals
        amount.addTextChangedListener(new TextWatcher() {

            // US symbols keep "." as the decimal separator on every device locale, which submit
            // relies on when it parses the amount.
            DecimalFormat dec = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Text that does not yet match "$" plus an amount is reduced to its digits and
                // read as cents. Typing 1, 2, 3 gives "$0.01", then "$0.012", which becomes
                // "$0.12", then "$0.123", which becomes "$1.23". Deleting from "$0.12" gives
                // "$0.1", which becomes "$0.01". The reformatted text matches the pattern, so the
                // setText call does not loop.
                if (!s.toString().matches(
                        "^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
                    String userInput = "" + s.toString().replaceAll("[^\\d]", "");

                    // When no digits remain, the text is left as it is, for example a lone "$".
                    if (userInput.length() > 0) {
                        Float in = Float.parseFloat(userInput);
                        float dollars = in / 100;
                        amount.setText("$" + dec.format(dollars));
                        // setText puts the cursor at the start, so it is moved back to the end so
                        // typing can continue.
                        amount.setSelection(amount.getText().length());
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });


        offline_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // substring(1) drops the leading "$". The length check comes first so parsing
                // never runs on "" or a lone "$". Amounts under 1.00 are rejected.
                if (amount.getText().length() <= 1 || (Float.parseFloat((amount.getText().toString().substring(1))) < 1)) {
                    alert.showAlert("Alert!", "Invalid amount. Please enter amount.", false, false);
                } else if (selletPin.getText().length() < 6) {
                    alert.showAlert("Alert!", "Please enter seller 6-digit PIN.", false, false);
                } else if (transaction_id.getText().toString().equals("")) {
                    alert.showAlert("Alert!", "Please enter transaction id.", false, false);
                } else {
                    String endPoing = "/api/v1/loyaltypoints";
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("store_id", storeID);
                    params.put("foodorder", "0");
                    // Sent without the "$" sign, so "$12.50" becomes "12.50". "foodorder" is
                    // always "0" from this screen.
                    params.put("amount", amount.getText().toString().substring(1));
                    params.put("pin", selletPin.getText().toString());
                    params.put("transaction_id", transaction_id.getText().toString());

                    RestAPICall apiCall = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {
                        @Override
                        public void onTaskComplete(String result) {
                            try {
                                JSONObject outterJson = new JSONObject(result);
                                // On status 200 the form is cleared, the dialog is closed and
                                // onStart fetches the new balance. Status 500 and unreadable
                                // replies get a generic error, and any other status shows the
                                // server's message.
                                if (outterJson.getInt("status") == 200) {
                                    selletPin.setText("");
                                    amount.setText("");
                                    transaction_id.setText("");
                                    alert.showAlert("Success!", outterJson.getString("message"), false, false);
                                    mDialog.dismiss();
                                    onStart();
                                } else if (outterJson.getInt("status") == 500) {
                                    alert.showAlert("Error!", "Server not responding! Please try again after sometime.", false, false);
                                } else {
                                    alert.showAlert("Alert!", outterJson.getString("message"), false, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                alert.showAlert("Error!", "Server not responding! Please try again after sometime.", false, false);
                            }
                        }
                    }, params);
                    apiCall.execute(endPoing, userInfo.get("auth_key"));
                }
            }
        });

        mDialog.show();
    }

    /**
     * POSTs the work order to the passes endpoint. Statuses 200 and 422 go through showAlert,
     * which opens the wallet after OK. Other statuses use a plain alert and stay on this screen.
     * Unreadable replies are only logged.
     */
    private void doAddToPass(String workorderid) {
        HashMap<String, String> params = new HashMap<String, String>();
        String url = "/api/v1/passes";

        params.put("workorderid", workorderid);

        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    try {
                        JSONObject outterJson = new JSONObject(result);
                        if (outterJson.getInt("status") == 200) {
                            showAlert("Success!", "You have successfully added the digital stamp card to your wallet.");
                        } else if (outterJson.getInt("status") == 422) {
                            showAlert("Alert!", outterJson.getString("message"));
                        } else {
                            alert.showAlert("Alert!", outterJson.getString("message"), false, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, params);
            connection.execute(url, userInfo.get("auth_key"));
        } else {
            alert.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, and OK always opens MyWallets
     * with an empty "stamp" argument.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putString("stamp", "");
                launchCurrentDeals(new MyWallets(), bundle);
            }
        });

        builder.show();
    }

}
