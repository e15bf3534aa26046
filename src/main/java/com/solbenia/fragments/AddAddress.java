/*
 * Shows one address form that either creates a new address or, when the arguments carry an
 * address_data map, displays an existing one that can be edited, deleted or picked for an order.
 * The label of the confirm view decides what a tap does: submit, delete, update or use address.
 * Country, state and address type lists are fetched over REST and chosen from a list dialog;
 * picking a country fetches that country's states. Requests that use this fragment as listener set
 * the shared type field first, and parseResponse reads it to decide how to handle the reply.
 * Addresses chosen for an order are written to the session as formatted shipping or billing text.
 */
package com.solbenia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.payment.OrderSummary;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its form views and as the completion listener for the country,
 * state, submit, update and delete requests.
 */
public class AddAddress extends Fragment implements OnClickListener, AsyncTaskCompleteListener {
    SessionManager session;
    AlertManager alertManager;
    InternetReachability internet;
    HashMap<String, String> userInfo;
    /**
     * Countries from the last successful country reply, each a map with id_countries and name;
     * cleared and refilled on every such reply.
     */
    ArrayList<HashMap<String, String>> countryData = new ArrayList<>();
    /**
     * States of the last picked country, each with country_id, name and id; empty until a country
     * has been picked in the dialog.
     */
    ArrayList<HashMap<String, String>> stateyData = new ArrayList<>();
    /**
     * Address types, each with id and type; filled on the first tap of the address type view and
     * reused after that instead of fetched again.
     */
    ArrayList<HashMap<String, String>> AddressTypeData = new ArrayList<>();
    /**
     * Form values sent to the server; isFormValid copies the text fields in, while str_Country_id
     * comes from the country picker or from appendData.
     */
    String str_fullName, str_City, str_State, str_AddressLine1, str_AddressLine2, str_Pincode, str_Mobile, str_Country_id;
    EditText full_name, city, pincode, addressLine1, addressLine2, mobile,landmark;
    String strLandmark;
    TextView country, state;
    TextView addressType, confirm;
    CheckBox is_billing, is_shipping;
    /**
     * strAddressType holds the id of the chosen type, not its display name; address_ID is set only
     * by appendData and forms the update and delete URLs.
     */
    String strAddressType, address_ID;
    // Pending request: 1 countries, 2 states, 6 update, 8 delete, 10 submit
    int type;
    TextView title;
    /**
     * Shown while an existing address is only being viewed and hidden once editing starts.
     */
    RelativeLayout layCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Header views are static fields on MainActivity, so each screen sets them itself when its
        // view is created.
        MainActivity.title.setText("ADD ADDRESS");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);
        MainActivity.cancel.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.add_edit_address, null);
        init(view);
        // Runs on every creation and also loads userInfo; doDeleteAddress relies on that because
        // it does not reload it.
        doGetCountries();
        // getArguments() must not be null here, so a screen for a new address still needs a
        // bundle, even an empty one.
        if (getArguments().containsKey("address_data")) {
            MainActivity.title.setText("ADDRESS DETAILS");
            // The address_type key marks that the address was opened to be chosen for an order, so
            // confirm becomes USE ADDRESS; without it the only action offered is DELETE.
            if (getArguments().containsKey("address_type")) {
                confirm.setText("USE ADDRESS");
                layCheck.setVisibility(View.VISIBLE);
            } else {
                confirm.setText("DELETE");
                layCheck.setVisibility(View.VISIBLE);
            }

            // Pickers are detached in view mode; the listeners set in init are replaced, so taps
            // on them no longer reach onClick.
            addressType.setOnClickListener(null);
            country.setOnClickListener(null);
            state.setOnClickListener(null);

            // The map must hold every key appendData reads; addressLine2, landmark, is_billing and
            // is_shipping are dereferenced directly.
            appendData((HashMap<String, String>) getArguments().getSerializable("address_data"));

            MainActivity.bookmark.setVisibility(View.GONE);
            MainActivity.cancel.setVisibility(View.VISIBLE);
            MainActivity.cancel.setText("Edit");
            title.setVisibility(View.GONE);
            // The header button toggles between Edit and Cancel, and its label is the state: Edit
            // means the form is read-only.
            MainActivity.cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (MainActivity.cancel.getText().toString().equals("Edit")) {
                        MainActivity.cancel.setText("Cancel");
                        layCheck.setVisibility(View.GONE);
                        // Editing unlocks the fields and relabels confirm to UPDATE, which onClick
                        // maps to validation and a PUT.
                        updateUI(true);
                        confirm.setText("UPDATE");
                        addressLine2.setVisibility(View.VISIBLE);
                        landmark.setVisibility(View.VISIBLE);
                        // Picker listeners are created again here because view mode cleared them;
                        // they act like the matching cases in onClick.
                        addressType.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (AddressTypeData.size() > 0) {
                                    showDialog(3);
                                } else {
                                    doGetAddressTypes();
                                }
                            }

                        });
                        country.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog(1);

                            }
                        });
                        state.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog(2);

                            }
                        });
                    } else {
                        // Cancel drops edits by reloading the original argument map, which also
                        // calls updateUI(false) to lock the fields again.
                        MainActivity.cancel.setText("Edit");
                        appendData((HashMap<String, String>) getArguments().getSerializable("address_data"));
                        if (getArguments().containsKey("address_type")) {
                            confirm.setText("USE ADDRESS");
                            layCheck.setVisibility(View.VISIBLE);
                        } else {
                            confirm.setText("DELETE");
                            layCheck.setVisibility(View.VISIBLE);
                        }
                        addressLine2.setVisibility(View.VISIBLE);
                        addressType.setOnClickListener(null);
                        country.setOnClickListener(null);
                        state.setOnClickListener(null);
                    }

                }
            });
        }
        return view;
    }

    /**
     * Replaces the frame_container content with the given fragment and adds the step to the back
     * stack so back returns here. The tag is this class's name, not the new fragment's, and the
     * bundle is attached before the commit.
     */
    public void launchFragment(Fragment title, Bundle bundle) {
        String tag = this.getClass().getName();
        FragmentManager fragmentManager = MainActivity.fragmentManager;
        title.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frame_container, title, tag).addToBackStack(null).commit();
    }

    private void init(View rootView) {
        // All form strings start empty, so a submit without a picker choice sends empty country_id
        // and address_type values instead of null.
        str_Mobile = str_Country_id = str_Pincode = str_State = str_City = str_fullName = strLandmark = str_AddressLine2 = str_AddressLine1 = strAddressType = "";
        alertManager = new AlertManager(getActivity());
        session = new SessionManager(getActivity());
        internet = new InternetReachability(getActivity());
        title = (TextView) rootView.findViewById(R.id.address_title);
        full_name = (EditText) rootView.findViewById(R.id.full_name);
        city = (EditText) rootView.findViewById(R.id.city);
        country = (TextView) rootView.findViewById(R.id.country);
        country.setOnClickListener(this);
        state = (TextView) rootView.findViewById(R.id.state);
        state.setOnClickListener(this);
        pincode = (EditText) rootView.findViewById(R.id.pincode);
        mobile = (EditText) rootView.findViewById(R.id.phone);
        addressLine1 = (EditText) rootView.findViewById(R.id.address1);
        addressLine2 = (EditText) rootView.findViewById(R.id.address2);
        landmark = (EditText) rootView.findViewById(R.id.landmark);
        is_billing = (CheckBox) rootView.findViewById(R.id.use_billing);
        is_shipping = (CheckBox) rootView.findViewById(R.id.use_shipping);
        confirm = (TextView) rootView.findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        addressType = (TextView) rootView.findViewById(R.id.address_type);
        addressType.setOnClickListener(this);
        layCheck = (RelativeLayout) rootView.findViewById(R.id.lay_check);
        layCheck.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id; only views whose listener is still this fragment reach here.
        switch (v.getId()) {
            case R.id.confirm:
                // The confirm label is the mode switch, compared ignoring case, so the labels set
                // in onCreateView must stay in step with these strings.
                if (confirm.getText().toString().equalsIgnoreCase("submit")) {
                    if (isFormValid()) {
                        doSubmitAddress();
                    }
                } else if (confirm.getText().toString().equalsIgnoreCase("delete")) {
                    doDeleteAddress();
                } else if (confirm.getText().toString().equalsIgnoreCase("update")) {
                    if (isFormValid()) {
                        doUpdateAddress();
                    }
                } else if (confirm.getText().toString().equalsIgnoreCase("use address")) {
                    HashMap<String, String> map = (HashMap<String, String>) getArguments().getSerializable("address_data");
                    String address = map.get("fullname").trim() + "\n" + map.get("addressLine1").trim();
                    if (!map.get("addressLine2").isEmpty() && !map.get("addressLine2").equals("null")) {
                        address = address + " " + map.get("addressLine2").trim();
                    }
                    address = address + ", " + map.get("city").trim() + "\n" + map.get("state").trim() + ", " + map.get("countryname").trim() + ", " + map.get("pincode").trim();
                    // An address flagged both billing and shipping fills both session slots;
                    // otherwise address_type in the arguments picks the slot, 1 for shipping and 2
                    // for billing, and any other value saves nothing.
                    if (map.get("is_billing").equals("1") && map.get("is_shipping").equals("1")) {
                        session.saveShippingAddress(address);
                        session.saveBillingAddress(address);
                    } else if (getArguments().getInt("address_type") == 1) {
                        session.saveShippingAddress(address);
                    } else if (getArguments().getInt("address_type") == 2) {
                        session.saveBillingAddress(address);
                    }
                    // These static flags are set for the order summary and address list screens;
                    // the key is removed so the screen no longer counts as opened for choosing.
                    OrderSummary.isAddress = true;
                    MyAddresses.runService = false;
                    getArguments().remove("address_type");
                    // Two pops leave this screen and the one before it.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.country:

                showDialog(1);
                break;
            case R.id.state:

                showDialog(2);
                break;
            case R.id.address_type:
                if (AddressTypeData.size() > 0) {
                    showDialog(3);
                } else {
                    doGetAddressTypes();
                }
                break;
        }
    }

    public boolean isFormValid() {

        boolean isFormValidFlag = false;
        str_fullName = full_name.getText().toString();
        str_City = city.getText().toString();
        str_State = state.getText().toString();
        str_AddressLine1 = addressLine1.getText().toString();
        str_AddressLine2 = addressLine2.getText().toString();
        str_Pincode = pincode.getText().toString();
        str_Mobile = mobile.getText().toString();
        strLandmark = landmark.getText().toString();
        if (str_fullName.equalsIgnoreCase("") || str_City.equalsIgnoreCase("") || str_State.equalsIgnoreCase("") || str_AddressLine1.equalsIgnoreCase("") || str_Pincode.equalsIgnoreCase("") || str_Mobile.equalsIgnoreCase("") || strLandmark.equalsIgnoreCase("")) {
            // One general message covers every empty field, and nothing is sent when this returns
            // false.
            alertManager.showDialog("Please complete above fields.", false, false);
            isFormValidFlag = false;
        } else {
            isFormValidFlag = true;
        }
        return isFormValidFlag;
    }

    /**
     * Uses its own listener rather than this fragment, so it leaves type unchanged and its reply
     * never reaches parseResponse. Status 200 replaces the list with data.items and opens the
     * picker at once; any other status shows data[0].message. JSON that cannot be parsed is only
     * logged.
     */
    private void doGetAddressTypes() {
        userInfo = session.getUserDetails();
        String url = "/api/v1/addresstypes";
        // Check for internet connection
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    try {
                        JSONObject outterobject = new JSONObject(result);
                        if (outterobject.getInt("status") == 200) {
                            AddressTypeData.clear();
                            JSONArray array = outterobject.getJSONObject("data").getJSONArray("items");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", object.get("id").toString());
                                map.put("type", object.get("type").toString());
                                AddressTypeData.add(map);
                            }
                            showDialog(3);
                        } else {
                            alertManager.showAlert("Error!", outterobject.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
            // The session auth key goes with this request, while the country and state lookups
            // pass an empty one.
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    private void doGetCountries() {
        // type is set before the request so parseResponse fills countryData when the reply
        // arrives.
        type = 1;
        userInfo = session.getUserDetails();
        String url = "/api/v1/country";
        // Check for internet connection
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);
            mobileAPI.execute(url, "");
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    private void doGetStates(String country_id) {
        type = 2;
        userInfo = session.getUserDetails();
        // country_id is the id_countries value from the country list, placed in the query string
        // as it is.
        String url = "/api/v1/states?id=" + country_id;
        // Check for internet connection
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);
            mobileAPI.execute(url, "");
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    private void doDeleteAddress() {
        // Delete replies are read as a bare status code, not JSON, which is why parseResponse
        // checks this value before parsing.
        type = 8;
        // address_ID comes from appendData, and DELETE is only offered for an opened existing
        // address.
        String url = "/api/v1/addresses/" + address_ID;
        // Check for internet connection
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "DELETE", this, null);
            // userInfo is not reloaded here; it holds what doGetCountries stored when the view was
            // created.
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    private void doSubmitAddress() {
        type = 10;
        userInfo = session.getUserDetails();
        // The body has the same keys as doUpdateAddress; flags go as "1" or "0" from the
        // checkboxes, and address_type carries the type id, not its name.
        HashMap<String, String> params = new HashMap<>();
        String url = "/api/v1/addresses";
        params.put("fullname", str_fullName);
        params.put("city", str_City);
        params.put("state", str_State);
        params.put("pincode", str_Pincode);
        params.put("country_id", str_Country_id);
        params.put("mobile", str_Mobile);
        params.put("is_shipping", is_shipping.isChecked() ? "1" : "0");
        params.put("is_billing", is_billing.isChecked() ? "1" : "0");
        params.put("address_type", strAddressType);
        params.put("addressLine1", str_AddressLine1);
        params.put("addressLine2", str_AddressLine2);
        params.put("landmark", strLandmark);
        params.put("address_type", strAddressType);
        // Check for internet connection
        if (internet.isConnected()) {
            // POST creates the address; the reply is handled under type 10.
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    private void doUpdateAddress() {
        // type 6 makes parseResponse show the update message and pop back.
        type = 6;
        userInfo = session.getUserDetails();
        HashMap<String, String> params = new HashMap<>();
        // The PUT goes to the address's own URL with the same body keys as a new address.
        String url = "/api/v1/addresses/" + address_ID;
        params.put("fullname", str_fullName);
        params.put("city", str_City);
        params.put("state", str_State);
        params.put("pincode", str_Pincode);
        params.put("country_id", str_Country_id);
        params.put("mobile", str_Mobile);
        params.put("is_shipping", is_shipping.isChecked() ? "1" : "0");
        params.put("is_billing", is_billing.isChecked() ? "1" : "0");
        params.put("address_type", strAddressType);
        params.put("addressLine1", str_AddressLine1);
        params.put("addressLine2", str_AddressLine2);
        params.put("landmark", strLandmark);
        params.put("address_type", strAddressType);
        // Check for internet connection
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "PUT", this, params);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Dispatches on the type set by the last request issued with this fragment as listener, so
     * each reply is read as whichever request set type most recently.
     */
    private void parseResponse(String result) {
        if (type == 8) {
            // For delete the result is a status code string; "204" counts as success and pops
            // back, while e.g. "500" shows the general error.
            int code = Integer.parseInt(result);
            if (code == 204) {
                alertManager.showAlert("Success!", getResources().getString(R.string.address_delete), false, false);
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                alertManager.showAlert("Error!", "Unable to execute your process. Please try after sometime.", false, false);
            }

        } else {
            try {
                JSONObject outterJson = new JSONObject(result);
                if (Integer.parseInt(outterJson.getString("status")) == 200) {
                    if (type == 10) {
                        final JSONObject innerObj = outterJson.getJSONObject("data");
                        // A new address added while choosing one for an order, and flagged both
                        // billing and shipping, is confirmed and stored as both; any other new
                        // address just shows success and pops.
                        if (getArguments().containsKey("address_type") && innerObj.getString("is_billing").equals("1") && innerObj.getString("is_shipping").equals("1")) {
                            showAddressAlert(getResources().getString(R.string.address_success), innerObj);
                        } else {
                            alertManager.showAlert("Success!", getResources().getString(R.string.address_success), false, false);
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } else if (type == 6) {
                        alertManager.showAlert("Success!", getResources().getString(R.string.address_update), false, false);
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {

                        // Only the list for the current type is cleared, so a states reply leaves
                        // the countries intact.
                        if (type == 1) {
                            countryData.clear();
                        } else if (type == 2) {
                            stateyData.clear();
                        }

                        // Both lists arrive as a top-level data array.
                        JSONArray outterArray = outterJson.getJSONArray("data");

                        for (int i = 0; i < outterArray.length(); i++) {
                            JSONObject innerJson = outterArray.getJSONObject(i);
                            if (type == 1) {
                                HashMap<String, String> map = new HashMap<>();
                                // get(...).toString() accepts ids sent as numbers or as strings.
                                map.put("id_countries", innerJson.get("id_countries").toString());
                                map.put("name", innerJson.getString("name"));
                                countryData.add(map);
                            } else if (type == 2) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("country_id", innerJson.get("country_id").toString());
                                map.put("name", innerJson.getString("name"));
                                map.put("id", innerJson.get("id").toString());
                                stateyData.add(map);
                            }
                        }

                    }
                } else {
                    // Non-200 replies are expected to carry data[0].message; a list keeps its old
                    // entries, since clearing only happens on success.
                    alertManager.showDialog(outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskComplete(String result) {
        parseResponse(result);
    }

    /**
     * Shown after a new address flagged both billing and shipping is saved while choosing one for
     * an order; being non-cancelable, only OK closes it.
     */
    public void showAddressAlert(String message, final JSONObject innerObj) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Success!");
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Uses the same text format as the USE ADDRESS branch, built from the server's
                    // copy of the new address, so the reply must include countryname.
                    String address = innerObj.getString("fullname").trim() + "\n" + innerObj.getString("addressLine1").trim();
                    if (!innerObj.getString("addressLine2").isEmpty() && !innerObj.getString("addressLine2").equals("null")) {
                        address = address + " " + innerObj.getString("addressLine2").trim();
                    }
                    address = address + ", " + innerObj.getString("city").trim() + "\n" + innerObj.getString("state").trim() + ", " + innerObj.getString("countryname").trim() + ", " + innerObj.getString("pincode").trim();
                    // Both slots are filled because this path is only taken when both flags are
                    // "1".
                    session.saveBillingAddress(address);
                    session.saveShippingAddress(address);
                    OrderSummary.isAddress = true;
                    MyAddresses.runService = false;
                    getArguments().remove("address_type");
                    getActivity().getSupportFragmentManager().popBackStack();
                    // Pops twice, like USE ADDRESS, to leave this screen and the one before it.
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.show();

    }

    /**
     * General alert: with isFinishActivity true, OK removes frag and pops the back stack; with
     * false, OK only closes the dialog. isCancelable decides whether the back key can close it.
     */
    public void showAlert(final Fragment frag, String title, String message, boolean isCancelable, final boolean isFinishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(isCancelable);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (isFinishActivity) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(frag).commit();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        builder.show();
    }

    /**
     * The type parameter hides the field of the same name and picks the list: 1 countries, 2
     * states, any other value address types. Lists show whatever countryData, stateyData and
     * AddressTypeData hold at that moment, so states stay empty until a country has been picked.
     */
    public void showDialog(final int type) {

        final Dialog mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.fragment_about);
        mDialog.setCanceledOnTouchOutside(true);
        TextView title = (TextView) mDialog.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        if (type == 1) {
            title.setText("Select Country");
        } else if (type == 2) {
            title.setText("Select State");
        } else {
            title.setText("Select Address Type");
        }

        mDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        mDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        ListView dialog_ListView = (ListView) mDialog.findViewById(R.id.list);
        ArrayAdapter<String> adapter = null;
        // Adapters get arrays of display names; ids are found later by matching the chosen name.
        if (type == 1) {
            adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, R.id.textItem, getCountryList());
        } else if (type == 2) {
            adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, R.id.textItem, getStateList());
        } else {
            adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, R.id.textItem, getAddressTypeList());
        }

        dialog_ListView.setAdapter(adapter);
        dialog_ListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (type == 1) {
                    // Picking a country stores its id and requests its states, so the state list
                    // follows the last country picked.
                    country.setText(parent.getItemAtPosition(position).toString());
                    str_Country_id = getCountryId(parent.getItemAtPosition(position).toString());
                    doGetStates(str_Country_id);
                } else if (type == 2) {
                    // Only the state name is kept; it is what isFormValid reads and the requests
                    // send.
                    state.setText(parent.getItemAtPosition(position).toString());
                } else {
                    addressType.setText(parent.getItemAtPosition(position).toString());
                    // The type id looked up by name is what the requests send, while the view
                    // shows the name.
                    strAddressType = getAddressTypeId(parent.getItemAtPosition(position).toString());
                }
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Names come out in countryData order, so dialog positions match list entries.
     */
    public String[] getCountryList() {
        String listContent[] = new String[countryData.size()];
        for (int i = 0; i < countryData.size(); i++) {
            listContent[i] = countryData.get(i).get("name");
        }
        return listContent;
    }

    /**
     * Returns the id of the first country whose name matches ignoring case, or "" when none does,
     * e.g. "abc" matches "ABC".
     */
    public String getCountryId(String countryName) {
        for (int i = 0; i < countryData.size(); i++) {
            if (countryData.get(i).get("name").equalsIgnoreCase(countryName)) {
                return countryData.get(i).get("id_countries");
            }
        }
        return "";
    }

    /**
     * Matches the given text against the type entries ignoring case and returns the first match's
     * id, or "" when none matches.
     */
    public String getAddressTypeId(String countryName) {
        for (int i = 0; i < AddressTypeData.size(); i++) {
            if (AddressTypeData.get(i).get("type").equalsIgnoreCase(countryName)) {
                return AddressTypeData.get(i).get("id");
            }
        }
        return "";
    }

    /**
     * Names come out in stateyData order; an empty list gives an empty array and an empty dialog.
     */
    public String[] getStateList() {
        String listContent[] = new String[stateyData.size()];
        for (int i = 0; i < stateyData.size(); i++) {
            listContent[i] = stateyData.get(i).get("name");
        }
        return listContent;
    }

    /**
     * Type names come out in AddressTypeData order, the order the server sent them.
     */
    public String[] getAddressTypeList() {
        String listContent[] = new String[AddressTypeData.size()];
        for (int i = 0; i < AddressTypeData.size(); i++) {
            listContent[i] = AddressTypeData.get(i).get("type");
        }
        return listContent;
    }

    /**
     * Fills the form from an address map and locks it. id, country_id and address_type are kept in
     * fields so update and delete work without the user picking again. Joining with "" turns a
     * missing pincode or mobile into the text "null".
     */
    public void appendData(HashMap<String, String> data) {
        address_ID = data.get("id");
        str_Country_id = data.get("country_id");
        strAddressType = data.get("address_type");
        full_name.setText(data.get("fullname"));
        city.setText(data.get("city"));
        state.setText(data.get("state"));
        country.setText(data.get("countryname"));
        pincode.setText("" + data.get("pincode"));
        mobile.setText("" + data.get("mobile"));
        addressLine1.setText(data.get("addressLine1"));
        if (data.get("addressLine2").equals("") || data.get("addressLine2").equals("null")) {
            addressLine2.setVisibility(View.GONE);
        } else {
            addressLine2.setText(data.get("addressLine2"));
            addressLine2.setVisibility(View.VISIBLE);
        }
        if (data.get("landmark").isEmpty() || data.get("landmark").equals("null")) {
            landmark.setVisibility(View.GONE);
        } else {
            landmark.setText(data.get("landmark"));
            landmark.setVisibility(View.VISIBLE);
        }
        addressType.setText(data.get("address_typename"));
        // Checkboxes are ticked only for the exact value "1".
        is_billing.setChecked(data.get("is_billing").equals("1"));
        is_shipping.setChecked(data.get("is_shipping").equals("1"));
        // Leaves the form read-only; the Edit button later calls updateUI(true).
        updateUI(false);
    }

    /**
     * true makes the pickers clickable and the text fields focusable; false locks them. Each text
     * field gets both the touch-mode and the plain focus flag.
     */
    private void updateUI(boolean mode) {
        addressType.setClickable(mode);
        state.setClickable(mode);
        country.setClickable(mode);
        full_name.setFocusableInTouchMode(mode);
        full_name.setFocusable(mode);
        city.setFocusableInTouchMode(mode);
        city.setFocusable(mode);
        pincode.setFocusableInTouchMode(mode);
        pincode.setFocusable(mode);
        addressLine1.setFocusableInTouchMode(mode);
        addressLine1.setFocusable(mode);
        addressLine2.setFocusableInTouchMode(mode);
        addressLine2.setFocusable(mode);
        landmark.setFocusableInTouchMode(mode);
        landmark.setFocusable(mode);
        mobile.setFocusableInTouchMode(mode);
        mobile.setFocusable(mode);
    }


}
