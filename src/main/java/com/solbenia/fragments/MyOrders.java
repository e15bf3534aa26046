/*
 * Shows the user's food orders in a list and drives the dialogs that view, edit, finalize, pay for
 * or cancel one order. The orders response is parsed into allOrders as three server groups, tagged
 * 'A', 'B' and 'C' in that order, followed by the orders read from the local database; tapping a
 * row chooses a path from its order type and status. The list, detail and finalize requests share
 * onTaskComplete, and the int field type records which of them was sent last so parseResponse
 * knows how to read the answer. The order detail JSON is kept in jsonData and feeds the detail,
 * item edit, cart and payment steps. mDialog holds whichever dialog is open, and each step
 * dismisses it before opening the next.
 */
package com.solbenia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.adapters.OrderAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.models.Option;
import com.solbenia.models.Orders;
import com.solbenia.models.Product;
import com.solbenia.payment.OrderSummary;
import com.solbenia.payment.SelectPayment;
import com.solbenia.services.GPSTracker;
import com.solbenia.util.ImageLoader;
import com.solbenia.util.RoundedImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrders extends Fragment implements AsyncTaskCompleteListener {
    ListView orderList;
    TextView noData;
    /**
     * Orders read from the database in init; parseResponse appends them after the server orders,
     * and the adapter is built with both this list and allOrders.
     */
    ArrayList<Orders> data = new ArrayList<>();
    OrderAdapter adapter;
    /**
     * type tells the shared callback how to parse: 1 is the orders list, 3 is finalize and 4 is
     * order detail, set just before each request. index is the list position of the last tapped
     * order and is what a successful cancel removes from allOrders.
     */
    int type, index;
    AlertManager alertManager;
    InternetReachability internet;
    /**
     * Reused by each dialog method, so it always refers to the most recently built dialog; the
     * close handlers test isShowing before dismissing.
     */
    Dialog mDialog;
    SessionManager session;
    HashMap<String, String> userInfo;
    ImageLoader imgLoader;
    /**
     * orderID, storeID and status are copied from the detail response when its dialog opens
     * (showDialog sets orderID again). jsonData is that whole response. outterStatus is the status
     * of the tapped list row, which can differ from the detail's status.
     */
    String status, orderID, storeID, jsonData, outterStatus, loyaltyData;
    DatabaseHelper dbHelper;
    GPSTracker gps;
    /**
     * Read once in onCreateView when the tracker can get a location and sent with finalize;
     * otherwise both stay 0 and are sent as "0.0".
     */
    double longitude, latitude;
    /**
     * Rows the list shows; cleared and rebuilt on every successful orders response, and click
     * positions index into it.
     */
    List<Orders> allOrders = new ArrayList<>();
    /**
     * Order totals recomputed by calculateQtyAndTotal after an item edit and sent in the update
     * request. editIndex is the slot of the edited item in the detail's item array.
     */
    double editGrandTotal = 0;
    int ediQty = 0, editIndex;
    /**
     * HTML body shown in the terms web view of the payment dialog, taken from the detail's
     * brandDescription.
     */
    String brandDesc = "";
    /**
     * Per-unit sum of the prices of the added options, rewritten by appendExtraPrice and
     * multiplied by qty in the quantity buttons.
     */
    double extPrice;
    int qty;

    /**
     * Sets the shared toolbar in MainActivity, builds the view and starts the orders request.
     * hasBack is reset after use, so the back arrow appears only for the one opening that asked
     * for it and later openings show the navigation icon. The location read here is what
     * doFinalizeOrder later sends.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.title.setText("MY ORDERS");
        if (MainActivity.hasBack) {
            MainActivity.left_button.setImageResource(R.drawable.back_arrow);
            MainActivity.hasBack = false;
        } else {
            MainActivity.left_button.setImageResource(R.drawable.title_nav);
        }
        MainActivity.bookmark.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.fragment_myorders, null);

        init(view);
        doGetOrders();
        if (gps.canGetLocation() == true) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
        return view;
    }

    /**
     * Creates the helper objects and binds the list. data is replaced by the database orders
     * before the adapter is built, so the adapter receives that list rather than the empty one the
     * field starts with.
     */
    private void init(View view) {
        alertManager = new AlertManager(getActivity());
        internet = new InternetReachability(getActivity());
        session = new SessionManager(getActivity());
        userInfo = session.getUserDetails();
        gps = new GPSTracker(getActivity());
        imgLoader = new ImageLoader(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        orderList = (ListView) view.findViewById(R.id.orderList);
        data = dbHelper.getOrders();
        noData = (TextView) view.findViewById(R.id.no_data);
        adapter = new OrderAdapter(getActivity(), data, allOrders);
        orderList.setAdapter(adapter);

        // Routes a tap by order type and status. Type "1" with status 0, 1 or 4 fetches the order
        // detail for the dialog; type "1" with 2, 6 or 7, and type "0" with 2 or 4, open
        // OrderSummary for collection. Any other type opens OrderSummary with only the store id,
        // and any other status does nothing.
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (allOrders.get(position).getOrderType().equals("1")) {
                    if (allOrders.get(position).getStatus().equals("0") || allOrders.get(position).getStatus().equals("1") || allOrders.get(position).getStatus().equals("4")) {
                        // Saved before the asynchronous detail request because showUserOrderDetail
                        // reads outterStatus and a later cancel removes the row at index.
                        index = position;
                        outterStatus = allOrders.get(position).getStatus();
                        doGetOrderDetail(allOrders.get(position).getFoodOrderID());
                    } else if (allOrders.get(position).getStatus().equals("2") || allOrders.get(position).getStatus().equals("6") || allOrders.get(position).getStatus().equals("7")) {
                        // Collectable orders go to the summary screen with the server order id and
                        // the "collect" mode flag.
                        Bundle bundle = new Bundle();
                        bundle.putString("store_id", allOrders.get(position).getStoreID());
                        bundle.putString("order_id", allOrders.get(position).getOrderId());
                        bundle.putString("orders", "collect");
                        launchDetailFragment(new OrderSummary(), bundle);
                    }
                } else if (allOrders.get(position).getOrderType().equals("0")) {
                    if (allOrders.get(position).getStatus().equals("2") || allOrders.get(position).getStatus().equals("4")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("store_id", allOrders.get(position).getStoreID());
                        bundle.putString("order_id", allOrders.get(position).getOrderId());
                        bundle.putString("orders", "collect");
                        launchDetailFragment(new OrderSummary(), bundle);
                    }
                } else {
                    // Only store_id is passed here; OrderSummary receives no order id on this
                    // path.
                    Bundle bundle = new Bundle();
                    bundle.putString("store_id", allOrders.get(position).getStoreID());
                    launchDetailFragment(new OrderSummary(), bundle);
                }
            }
        });
    }

    /**
     * Replaces the content of frame_container with the given fragment and its arguments. The
     * transaction is added to the back stack, so back returns to this list; "orderList" is only
     * the fragment's tag, and the back stack entry has no name.
     */
    private void launchDetailFragment(Fragment detailFragment, Bundle bundle) {
        String backStackName = "orderList";
        FragmentManager fm = getActivity().getSupportFragmentManager();
        detailFragment.setArguments(bundle);
        fm.beginTransaction()
                .replace(R.id.frame_container, detailFragment, backStackName)
                .addToBackStack(null)
                .commit();
    }

    /**
     * type is set before the request so the shared callback parses the answer as the orders list.
     * With no connection only an alert is shown and the list keeps its current rows.
     */
    private void doGetOrders() {
        type = 1;
        final String endPoint = "/api/v1/foodorders/allorder";
        if (internet.isConnected()) {
            RestAPICall api = new RestAPICall(getActivity(), "GET", this, null);
            api.execute(endPoint, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Shared callback for the list, detail and finalize requests; the other requests in this class
     * pass their own listeners.
     */
    @Override
    public void onTaskComplete(String result) {
        parseResponse(result);
    }

    /**
     * Only a status of 200 is acted on, by type: 4 opens the detail dialog with the whole
     * response, 3 means finalize succeeded and opens the payment dialog from the stored jsonData,
     * and anything else is read as the orders list. A JSONException is only printed, so rows
     * parsed before it stay in allOrders and notifyDataSetChanged is not reached.
     */
    private void parseResponse(String result) {
        try {
            JSONObject outterObject = new JSONObject(result);
            if (outterObject.getInt("status") == 200) {
                if (type == 4) {
                    showUserOrderDetail(outterObject.toString());
                } else if (type == 3) {
                    showDialog();
                } else {
                    // data.item holds three arrays, pendingFoodOrder, OrderTobeCollected and
                    // completedOrder, appended in that order with first characters 'A', 'B' and
                    // 'C'.
                    JSONObject itemObject = outterObject.getJSONObject("data").getJSONObject("item");
                    JSONArray foodOrderArray = itemObject.getJSONArray("pendingFoodOrder");
                    allOrders.clear();
                    for (int i = 0; i < foodOrderArray.length(); i++) {
                        JSONObject orderObj = foodOrderArray.getJSONObject(i);
                        Orders order = new Orders();
                        order.setFirstChar('A');
                        order.setFoodOrderID(orderObj.getString("food_order_id"));
                        // Pending entries carry no server order id, so "0" is stored, and their
                        // item text comes from "menuitem" rather than "name".
                        order.setOrderId("0");
                        order.setStoreID(orderObj.getString("storeID"));
                        order.setImg(orderObj.getString("storeImage"));
                        order.setName(orderObj.getString("storeName"));
                        // The quantity can arrive as a decimal string and is cut at the dot:
                        // "3.00" becomes 3 and "2.5" becomes 2. A value that still is not an
                        // integer throws NumberFormatException, which the JSONException handler
                        // does not catch.
                        String qty = orderObj.getString("qty");
                        if (qty.contains(".")) {
                            qty = qty.substring(0, qty.indexOf("."));
                        }
                        order.setQty(Integer.parseInt(qty));
                        order.setTaxAmount(orderObj.getString("tax_amount"));
                        order.setGrandTotal(orderObj.getString("totalPrice"));
                        order.setDiscount(orderObj.getString("discount"));
                        order.setMenuitem(orderObj.getString("menuitem"));
                        order.setCreatedAt(orderObj.getString("created_at"));
                        order.setStatus(orderObj.getString("status"));
                        order.setOrderType(orderObj.getString("order_type"));
                        allOrders.add(order);
                    }

                    // Orders to be collected carry order_id and take their item text from "name";
                    // a missing discount is stored as "0.0".
                    JSONArray foodorderCompletedArray = itemObject.getJSONArray("OrderTobeCollected");
                    for (int i = 0; i < foodorderCompletedArray.length(); i++) {
                        JSONObject orderObj = foodorderCompletedArray.getJSONObject(i);
                        Orders order = new Orders();
                        order.setFirstChar('B');
                        order.setFoodOrderID(orderObj.getString("food_order_id"));
                        order.setOrderId(orderObj.getString("order_id"));
                        order.setStoreID(orderObj.getString("storeID"));
                        order.setImg(orderObj.getString("storeImage"));
                        order.setName(orderObj.getString("storeName"));
                        String qty = orderObj.getString("qty");
                        if (qty.contains(".")) {
                            qty = qty.substring(0, qty.indexOf("."));
                        }
                        order.setQty(Integer.parseInt(qty));
                        order.setTaxAmount(orderObj.getString("tax_amount"));
                        order.setGrandTotal(orderObj.getString("totalPrice"));
                        if (orderObj.has("discount")) {
                            order.setDiscount(orderObj.getString("discount"));
                        } else {
                            order.setDiscount("0.0");
                        }
                        order.setMenuitem(orderObj.getString("name"));
                        order.setCreatedAt(orderObj.getString("created_at"));
                        order.setStatus(orderObj.getString("status"));
                        order.setOrderType(orderObj.getString("order_type"));
                        allOrders.add(order);
                    }

                    // Completed orders are read exactly like the to-be-collected group, differing
                    // only in the 'C' first character.
                    JSONArray completedArray = itemObject.getJSONArray("completedOrder");
                    for (int i = 0; i < completedArray.length(); i++) {
                        JSONObject orderObj = completedArray.getJSONObject(i);
                        Orders order = new Orders();
                        order.setFirstChar('C');
                        order.setFoodOrderID(orderObj.getString("food_order_id"));
                        order.setOrderId(orderObj.getString("order_id"));
                        order.setStoreID(orderObj.getString("storeID"));
                        order.setImg(orderObj.getString("storeImage"));
                        order.setName(orderObj.getString("storeName"));
                        String qty = orderObj.getString("qty");
                        if (qty.contains(".")) {
                            qty = qty.substring(0, qty.indexOf("."));
                        }
                        order.setQty(Integer.parseInt(qty));
                        order.setTaxAmount(orderObj.getString("tax_amount"));
                        order.setGrandTotal(orderObj.getString("totalPrice"));
                        if (orderObj.has("discount")) {
                            order.setDiscount(orderObj.getString("discount"));
                        } else {
                            order.setDiscount("0.0");
                        }
                        order.setMenuitem(orderObj.getString("name"));
                        order.setCreatedAt(orderObj.getString("created_at"));
                        order.setStatus(orderObj.getString("status"));
                        order.setOrderType(orderObj.getString("order_type"));
                        allOrders.add(order);
                    }

                    // Appending at size() is a plain append; the database orders follow the server
                    // orders. Because allOrders is cleared first, repeated responses do not
                    // duplicate rows.
                    allOrders.addAll(allOrders.size(), data);
                    adapter.notifyDataSetChanged();
                    // The empty-state text shows only when neither the server nor the database
                    // supplied an order.
                    if (allOrders.size() > 0) {
                        noData.setVisibility(View.GONE);
                    } else {
                        noData.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A 422 answer is shown only for finalize, using the server's message under a
                // "Success!" title; other statuses and 422 for other types are ignored.
                if (outterObject.getInt("status") == 422) {
                    if (type == 3) {
                        alertManager.showAlert("Success!", outterObject.getString("message"), false, false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * type 4 is set before the request so parseResponse hands the whole response to
     * showUserOrderDetail; the food order id travels in the query string.
     */
    private void doGetOrderDetail(String foodOrderID) {
        type = 4;
        String endPoint = "/api/v1/foodorders?orderid=" + foodOrderID;
        Log.d("end", endPoint);
        if (internet.isConnected()) {
            RestAPICall api = new RestAPICall(getActivity(), "GET", this, null);
            api.execute(endPoint, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Opens the store's menu so the user can add items to the open order. storeID comes from the
     * last detail dialog. This request has its own listener, so type is neither read nor changed.
     */
    private void doGetStoresDetail() {
        String url = "/api/v1/stores/" + storeID + "?expand=address";
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    try {
                        JSONObject outterJson = new JSONObject(result);
                        if (outterJson.getInt("status") == 200) {
                            JSONObject innerObject = outterJson.getJSONObject("data");
                            JSONObject addressObject = innerObject.getJSONObject("address");

                            // Joins the address parts as "houseNumber street, city, state,
                            // country", for example "12 High St, Town, State, Country".
                            String address = addressObject.getString("houseNumber") + " " + addressObject.getString("street") + ", " + addressObject.getString("city") + ", " + addressObject.getString("state") + ", " + addressObject.getString("country");
                            Bundle bundle2 = new Bundle();
                            bundle2.putSerializable("store_address", address);
                            bundle2.putString("name", innerObject.getString("orgName"));
                            // The store counts as a favourite only when isSelected is exactly "1";
                            // brandLogo and both colours are read from the address object, not
                            // from data.
                            boolean isFavourite = innerObject.getString("isSelected").equals("1") ? true : false;
                            bundle2.putBoolean("isFavourite", isFavourite);
                            bundle2.putString("id", innerObject.getString("id"));
                            bundle2.putString("type", "");
                            bundle2.putString("brandLogo", addressObject.getString("brandLogo"));
                            bundle2.putString("foregroundHexColour", addressObject.getString("foregroundHexColour"));
                            bundle2.putString("backgroundHexColour", addressObject.getString("backgroundHexColour"));
                            launchFragment(new Menu(), bundle2);

                        } else {
                            // A non-200 answer shows the server message; a JSON error is only
                            // printed and nothing opens.
                            alertManager.showDialog(outterJson.getString("message"), false, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Builds the order detail dialog from a detail or update response and keeps that JSON in
     * jsonData, which the item edit, cart and payment steps reuse. The button texts depend on
     * outterStatus and the detail status, and the item rows and total come from the same JSON.
     */
    private void showUserOrderDetail(String json) {
        jsonData = json;
        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_your_order);
        ImageView close = (ImageView) mDialog.findViewById(R.id.close);
        TextView price = (TextView) mDialog.findViewById(R.id.newPrice);
        TextView readTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
        TextView finalize_order = (TextView) mDialog.findViewById(R.id.finalize_order);
        TextView cancel_order = (TextView) mDialog.findViewById(R.id.cancel_order);
        LinearLayout lay_items = (LinearLayout) mDialog.findViewById(R.id.lay_items);
        TextView add_another = (TextView) mDialog.findViewById(R.id.add_another);

        // If parsing fails, orderID, storeID and status keep whatever values they held before this
        // call.
        try {
            JSONObject obj = new JSONObject(json);
            orderID = obj.getJSONObject("data").getString("order_id");
            storeID = obj.getJSONObject("data").getString("store_id");
            status = obj.getJSONObject("data").getString("status");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });

        // A list status of "4" turns the main button into a reorder button and hides add and
        // cancel. Otherwise detail status "0" shows finalize with add-another, "1" shows pay, and
        // any other status keeps the layout's own text.
        if (outterStatus.equals("4")) {
            finalize_order.setText("QUICK REORDER");
            add_another.setVisibility(View.GONE);
            cancel_order.setVisibility(View.GONE);
        } else {
            if (status.equals("0")) {
                finalize_order.setText("FINALIZE MY ORDER");
                add_another.setVisibility(View.VISIBLE);
            } else if (status.equals("1")) {
                finalize_order.setText("PAY FOR ORDER");
                add_another.setVisibility(View.GONE);
            }
        }

        finalize_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // The action depends only on the detail status, not on the label: "0" posts
                // finalize, whose success opens the payment dialog through parseResponse, while
                // every other status, including the reorder case, opens the payment dialog at
                // once.
                if (status.equals("0")) {
                    doFinalizeOrder(orderID);
                } else {
                    showDialog();
                }
            }
        });

        add_another.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // The whole detail JSON is saved to the session before the store lookup opens the
                // menu.
                session.saveTempOrderData(jsonData);
                doGetStoresDetail();
            }
        });

        cancel_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelOrderAlert(orderID);
            }
        });

        readTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });

        // Guarantees an empty item container before the rows for this JSON are added.
        if (lay_items.getChildCount() > 0) {
            lay_items.removeAllViews();
        }
        double totalPrice = 0;
        // Each row shows its item's grand_total and the dialog total is their sum; items of 4.50
        // and 3.25 give "$7.75".
        final List<Product> orderedItems = getOrderedItemDetails(json);
        for (int i = 0; i < orderedItems.size(); i++) {
            View parentView = getActivity().getLayoutInflater().inflate(R.layout.adapter_your_order, null);
            final Product product = orderedItems.get(i);
            TextView name = (TextView) parentView.findViewById(R.id.name);
            name.setText(product.getName());
            ImageView icon = (ImageView) parentView.findViewById(R.id.icon);
            imgLoader.DisplayImage(product.getImage(), icon);
            TextView itemPrice = (TextView) parentView.findViewById(R.id.price_item);
            double actualPrice = Double.valueOf(product.getGrandTotal());
            itemPrice.setText("$" + String.format("%.2f", actualPrice));
            totalPrice += actualPrice;
            final TextView edit = (TextView) parentView.findViewById(R.id.edit);
            // The row index is stored as a String tag and parsed back into editIndex on click, so
            // the edited item replaces the right slot of the item array.
            edit.setTag("" + i);

            // Items cannot be edited once the detail status is "1".
            if (status.equals("1")) {
                edit.setVisibility(View.GONE);
            } else {
                edit.setVisibility(View.VISIBLE);
            }

            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editIndex = Integer.parseInt((String) edit.getTag());
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // The Product passed here comes from this dialog's parse of jsonData, so edits
                    // apply to that object only until the update is sent.
                    showItemDetail(product, 2);
                }
            });
            lay_items.addView(parentView);
        }

        price.setText("$" + String.format("%.2f", totalPrice));
        price.setTextSize(22);
        mDialog.show();
    }

    /**
     * type 3 is set so the shared callback opens the payment dialog on 200 or shows the message on
     * 422. The longitude is sent under the key "lang"; both coordinates are those read in
     * onCreateView.
     */
    private void doFinalizeOrder(String orderId) {
        type = 3;
        final String endPoint = "/api/v1/foodorders/finalize";
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        params.put("lat", "" + latitude);
        params.put("lang", "" + longitude);
        if (internet.isConnected()) {
            RestAPICall api = new RestAPICall(getActivity(), "POST", this, params);
            api.execute(endPoint, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Sums the prices of options whose added flag is set into extPrice as a per-unit amount, then
     * stores qty times that on the product. Options of 0.50 and 1.00 added with qty 2 give
     * extPrice 1.50 and an extra price of "3.0".
     */
    private void appendExtraPrice(List<Option> childs, Product p) {
        extPrice = 0;
        for (int i = 0; i < childs.size(); i++) {
            Option mChild = childs.get(i);
            if (mChild.isAdded()) {
                double actPr = Double.parseDouble(mChild.getPrice());
                extPrice = extPrice + actPr;
            }
        }
        double totalExtPrice = qty * extPrice;
        p.setExtItemPrice(String.valueOf(totalExtPrice));
    }

    /**
     * Opens the edit dialog for one ordered item. The unit price is the item's grand_total divided
     * by its quantity; toggling an option moves the unit price by that option's price, and the
     * quantity buttons multiply the unit price into the total. Update sends the rebuilt order and
     * reopens the detail with the server's answer.
     */
    private void showItemDetail(final Product p, int finalIndex) {
        // The quantity comes from the parsed item; a quantity of "0" would make the unit price
        // below a division by zero, giving Infinity.
        qty = Integer.parseInt(p.getQty());
        extPrice = 0;
        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_menu_items);
        ImageView close = (ImageView) mDialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // Closing returns to the detail rebuilt from jsonData, which parses fresh Product
                // objects, so changes that were not sent are dropped.
                showUserOrderDetail(jsonData);
            }
        });

        RoundedImageView icon = (RoundedImageView) mDialog.findViewById(R.id.icon);
        imgLoader.DisplayImage(p.getImage(), icon);
        TextView title = (TextView) mDialog.findViewById(R.id.title);
        title.setText(p.getName());
        final TextView price = (TextView) mDialog.findViewById(R.id.price);
        final TextView totalPrice = (TextView) mDialog.findViewById(R.id.newPrice);
        final TextView qtyPlus = (TextView) mDialog.findViewById(R.id.qty_plus);
        final TextView qtyMinus = (TextView) mDialog.findViewById(R.id.qty_minus);
        final TextView itemQty = (TextView) mDialog.findViewById(R.id.qty);

        itemQty.setText("" + qty);
        // A grand_total of 9.00 with qty 3 shows a unit price of $3.00. The unit price is
        // formatted with Locale.US because the option handler parses it back after stripping "$";
        // the total uses the default locale.
        final double grandPrice = Double.parseDouble(p.getGrandTotal());
        double affectedPrice = grandPrice / qty;
        price.setText("$" + String.format(Locale.US, "%.2f", affectedPrice));
        totalPrice.setText("$" + String.format("%.2f", grandPrice));

        LinearLayout layExtra = (LinearLayout) mDialog.findViewById(R.id.lay_extra);
        RelativeLayout lay_add_remove = (RelativeLayout) mDialog.findViewById(R.id.lay_add_remove);

        // The add/remove section is shown only for items that have options.
        if (p.getChilds().size() > 0) {
            lay_add_remove.setVisibility(View.VISIBLE);
        } else {
            lay_add_remove.setVisibility(View.GONE);
        }

        if (layExtra.getChildCount() > 0) {
            layExtra.removeAllViews();
        }

        // This is the product's own option list, so each toggle changes the objects that
        // appendProdect later serialises.
        final ArrayList<Option> childs = p.getChilds();
        for (int i = 0; i < childs.size(); i++) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.menu_child, null);
            TextView heading = (TextView) view.findViewById(R.id.text);
            TextView text_child_price = (TextView) view.findViewById(R.id.text_child_price);
            final Option option = childs.get(i);
            char currentF = option.getFirstChar();

            // A heading is shown where the option group changes from included to extra options
            if (i == 0) {
                heading.setVisibility(View.GONE);
                heading.setText("");
            } else {
                char oldF = childs.get(i - 1).getFirstChar();
                if (!(("" + currentF).equalsIgnoreCase("" + oldF))) {
                    heading.setVisibility(View.VISIBLE);
                    heading.setText("Choose ingredients to add/remove:");
                } else {
                    heading.setVisibility(View.GONE);
                    heading.setText("");
                }
            }

            final TextView textChild = (TextView) view.findViewById(R.id.text_child);

            // The initial checkbox state mirrors each option's added flag from the server.
            if (option.isAdded()) {
                textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox, 0, 0, 0);
            } else {
                textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox_unselected, 0, 0, 0);
            }

            // Running this on each pass recomputes the full sum every time, so after the loop
            // extPrice and the product's extra price reflect all options added at the opening
            // quantity.
            appendExtraPrice(childs, p);
            // The int tag is the option's index in childs, used by the click handler to find it
            // again.
            textChild.setTag(i);
            textChild.setText(option.getTitle());

            // Included options hide their price text, though it is still formatted below.
            if (option.isDefault()) {
                text_child_price.setVisibility(View.GONE);
            } else {
                text_child_price.setVisibility(View.VISIBLE);
            }

            text_child_price.setText("$" + String.format("%.2f", Double.parseDouble(option.getPrice())));

            // Toggles one option and adjusts the unit price by its price: with a unit price of
            // $3.00, adding a $0.50 option gives $3.50 and a total of $7.00 at qty 2; removing it
            // gives $3.00 again. The checkbox drawable is chosen from the added flag before it is
            // flipped.
            textChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (option.isAdded()) {
                        textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox_unselected, 0, 0, 0);
                    } else {
                        textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox, 0, 0, 0);
                    }

                    // oneP is the same object as option, so setting it back into childs changes
                    // nothing; its qty and qty-times-price amount are recorded on it.
                    Option oneP = childs.get((int) textChild.getTag());
                    oneP.setQty(qty);
                    double itemprice = qty * Double.parseDouble(oneP.getPrice());
                    oneP.setAffectedPrice(String.valueOf(itemprice));
                    childs.set((int) textChild.getTag(), oneP);
                    String proPrc = price.getText().toString();
                    // The unit price is read back from the view, so it must keep the "$" prefix
                    // this dialog writes.
                    double _proPrc = Double.parseDouble(proPrc.substring(1, proPrc.length()));
                    double finalPrice = 0;

                    if (option.isAdded()) {
                        // Multiplying by qty and dividing again leaves the single option price,
                        // which is what moves the unit price.
                        itemprice = itemprice / qty;
                        finalPrice = _proPrc - itemprice;
                        oneP.setIsAdded(false);
                    } else {
                        itemprice = itemprice / qty;
                        finalPrice = _proPrc + itemprice;
                        oneP.setIsAdded(true);
                    }

                    price.setText("$" + String.format(Locale.US, "%.2f", finalPrice));
                    // The new unit price is stored on the product for the quantity buttons and the
                    // update; the product's grand total is not changed here, but appendProdect
                    // sends qty times this price.
                    p.setAffectedPrice("" + finalPrice);
                    double actPrice = Double.parseDouble(p.getAffectedPrice());
                    double affectedPrice = qty * actPrice;
                    totalPrice.setText("$" + String.format("%.2f", affectedPrice));
                    appendExtraPrice(childs, p);
                }
            });
            layExtra.addView(view);
        }

        // Raises the quantity with no upper limit, then writes the new total, the extra option
        // total and the quantity back to the product, all derived from the stored unit price.
        qtyPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String actualPrice = p.getAffectedPrice();
                double actPrice = Double.parseDouble(actualPrice);
                qty++;
                double affectedPrice = qty * actPrice;
                double affectedExtPrice = qty * extPrice;
                itemQty.setText("" + qty);
                price.setText("$" + String.format(Locale.US, "%.2f", actPrice));
                totalPrice.setText("$" + String.format("%.2f", affectedPrice));
                p.setGrandTotal("" + affectedPrice);
                p.setExtItemPrice("" + affectedExtPrice);
                p.setQty("" + qty);
            }
        });

        // Lowers the quantity but not below 1; at 1 a click rewrites the same values.
        qtyMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String actualPrice = p.getAffectedPrice();
                double actPrice = Double.parseDouble(actualPrice);
                if (qty > 1) {
                    qty--;
                }
                double affectedPrice = qty * actPrice;
                double affectedExtPrice = qty * extPrice;
                itemQty.setText("" + qty);
                price.setText("$" + String.format(Locale.US, "%.2f", actPrice));
                totalPrice.setText("$" + String.format("%.2f", affectedPrice));
                p.setGrandTotal("" + affectedPrice);
                p.setExtItemPrice("" + affectedExtPrice);
                p.setQty("" + qty);
            }
        });

        // Sends the edited order as a PUT to the order's own endpoint. getParameters runs while
        // the call is built, before execute, and it recomputes the order totals. On 200 the detail
        // reopens from the response, which becomes the new jsonData; any other answer leaves the
        // edit dialog open with no message.
        TextView addOrder = (TextView) mDialog.findViewById(R.id.add_order);
        addOrder.setText("UPDATE MY ORDER");
        addOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String endPoint = "/api/v1/foodorders/" + orderID;
                if (internet.isConnected()) {
                    RestAPICall api = new RestAPICall(getActivity(), "PUT", new AsyncTaskCompleteListener() {
                        @Override
                        public void onTaskComplete(String result) {
                            try {
                                JSONObject job = new JSONObject(result);
                                if (job.getInt("status") == 200) {
                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                    showUserOrderDetail(job.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, getParameters(p));
                    api.execute(endPoint, userInfo.get("auth_key"));
                } else {
                    alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
                }
            }
        });

        // Returns to the detail built from jsonData without sending the edit.
        TextView finalizeOrder = (TextView) mDialog.findViewById(R.id.finalize_order);
        finalizeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                showUserOrderDetail(jsonData);
            }
        });

        TextView continueBrowsing = (TextView) mDialog.findViewById(R.id.continue_browsing);
        continueBrowsing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });

        mDialog.show();
    }

    /**
     * Resets the order totals and sums every item's grand_total and qty from the given order JSON;
     * items (9.00, qty 3) and (4.50, qty 1) give 13.5 and 4. If parsing fails part way, the totals
     * hold the partial sums.
     */
    private void calculateQtyAndTotal(String jsonitem) {
        editGrandTotal = 0.0;
        ediQty = 0;
        try {
            JSONArray outterArray = new JSONObject(jsonitem).getJSONObject("data").getJSONArray("item");
            for (int i = 0; i < outterArray.length(); i++) {
                JSONObject innerObj = outterArray.getJSONObject(i);
                editGrandTotal = editGrandTotal + Double.parseDouble(innerObj.getString("grand_total"));
                ediQty = ediQty + Integer.parseInt(innerObj.getString("qty"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "item" entry must be built first: appendProdect recomputes editGrandTotal and ediQty,
     * which the next two entries read. The item value is the whole order JSON with the edited item
     * in place; tax, discount and status are fixed values.
     */
    private HashMap<String, String> getParameters(Product p) {
        HashMap<String, String> params = new HashMap<>();
        params.put("item", appendProdect(p).toString());
        params.put("grand_total", "" + editGrandTotal);
        params.put("tax_amount", "0.0");
        params.put("qty", "" + ediQty);
        params.put("discount", "0");
        params.put("status", "");
        params.put("foodorders", "1");
        params.put("store_id", storeID);
        return params;
    }

    /**
     * Serialises the edited product into an item object and puts it at editIndex in a copy parsed
     * from jsonData, replacing the old entry. The returned value is the whole order JSON; jsonData
     * itself stays as it was until the server answers.
     */
    private JSONObject appendProdect(Product p) {
        JSONObject existingJson = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("description", p.getDescription());
            jsonObject.put("thumb", p.getThumb());
            jsonObject.put("is_added", "1");
            jsonObject.put("sku", p.getSku());
            jsonObject.put("price", p.getPrice());
            jsonObject.put("image", p.getImage());
            jsonObject.put("product_id", p.getProduct_id());
            jsonObject.put("qty", p.getQty());
            jsonObject.put("p_type", p.getP_type());
            jsonObject.put("name", p.getName());
            jsonObject.put("sub_item_total_price", "" + p.getExtItemPrice());
            int pQty = Integer.parseInt(p.getQty());
            double pAffPrice = Double.parseDouble(p.getAffectedPrice());
            // Both item_total_price and grand_total are the unit price times the quantity, for
            // example 3.50 times 2 gives "7.0"; sub_item_total_price carries the extra option
            // total.
            double itemTotalPrice = pAffPrice * pQty;
            jsonObject.put("item_total_price", "" + itemTotalPrice);
            double combinedPrice = Double.parseDouble(p.getExtItemPrice()) + Double.parseDouble(p.getAffectedPrice());
            jsonObject.put("grand_total", "" + itemTotalPrice);

            ArrayList<Option> childs = p.getChilds();
            JSONArray jsonArray = new JSONArray();
            for (int j = 0; j < childs.size(); j++) {
                Option child = childs.get(j);
                JSONObject innerObject = new JSONObject();
                innerObject.put("id", child.getId());
                // Included options map to is_included "1"; added options take the product's
                // quantity, others keep the qty they were parsed with.
                innerObject.put("is_included", child.isDefault() ? "1" : "0");
                innerObject.put("is_added", child.isAdded() ? "1" : "0");
                innerObject.put("price", child.getPrice());
                innerObject.put("product_id", child.getProduct_id());
                if (child.isAdded()) {
                    innerObject.put("qty", p.getQty());
                } else {
                    innerObject.put("qty", child.getQty());
                }
                innerObject.put("title", child.getTitle());
                jsonArray.put(innerObject);
            }
            jsonObject.put("options", jsonArray);
            // Replace the edited item in the stored order and recompute the order totals
            existingJson = new JSONObject(jsonData);
            existingJson.getJSONObject("data").getJSONArray("item").put(editIndex, jsonObject);
            calculateQtyAndTotal(existingJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return existingJson;
    }

    /**
     * A non-cancelable confirmation; only OK sends the delete, and Cancel only closes this alert.
     */
    private void showCancelOrderAlert(final String orderID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Alert!");
        builder.setMessage("Do you want to cancel this order?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doCancelOrder(orderID);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The callback reads the result as a bare status code, so a non-numeric result throws
     * NumberFormatException. Only 204 counts as success: the row at index is removed and the list
     * refreshed, and the success alert's OK also closes the detail dialog.
     */
    private void doCancelOrder(String orderID) {
        String endPoing = "/api/v1/foodorders/" + orderID;
        RestAPICall apiCall = new RestAPICall(getActivity(), "DELETE", new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                int value = Integer.parseInt(result);
                if (value == 204) {
                    allOrders.remove(index);
                    adapter.notifyDataSetChanged();
                    showLoyaltyAlert(getResources().getString(R.string.order_delete));
                } else {
                    alertManager.showAlert("Error!", "Unable to execute your process. Please try after sometime.", false, false);
                }
            }
        }, null);
        apiCall.execute(endPoing, userInfo.get("auth_key"));
    }

    /**
     * Pressing OK also dismisses mDialog, so after a cancel the detail dialog closes, and after an
     * offline payment the payment dialog closes with the alert.
     */
    private void showLoyaltyAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Success!");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Parses data.item into Product objects with a unit price of grand_total divided by qty and an
     * extra price of "0.0". An item without is_added counts as checked. Options with is_included
     * "1" get first character 'A' and the rest 'B', which the edit dialog uses for its heading. On
     * a JSON error the items finished so far are returned and the partly parsed item is skipped.
     */
    private List<Product> getOrderedItemDetails(String jsonitem) {
        List<Product> orderedItems = new ArrayList<>();
        try {
            JSONObject outterObj = new JSONObject(jsonitem);
            JSONArray outterArray = outterObj.getJSONObject("data").getJSONArray("item");
            for (int i = 0; i < outterArray.length(); i++) {
                JSONObject innerObj = outterArray.getJSONObject(i);
                Product product = new Product();
                product.setName(innerObj.getString("name"));
                product.setPrice(innerObj.getString("price"));
                product.setGrandTotal(innerObj.getString("grand_total"));
                int Qty = Integer.parseInt(innerObj.getString("qty"));
                double grandPrice = Double.parseDouble(innerObj.getString("grand_total"));
                double affectedPrice = grandPrice / Qty;
                product.setAffectedPrice("" + affectedPrice);
                product.setExtItemPrice("0.0");

                if (innerObj.has("is_added")) {
                    product.setChecked(innerObj.get("is_added").toString().equals("1") ? true : false);
                } else {
                    product.setChecked(true);
                }

                product.setQty(innerObj.getString("qty"));
                product.setProduct_id(innerObj.get("product_id").toString());
                product.setImage(innerObj.getString("image"));
                product.setSku(innerObj.getString("sku"));
                product.setDescription(innerObj.getString("description"));
                product.setThumb(innerObj.getString("thumb"));
                product.setItem_total_price(innerObj.getString("item_total_price"));
                product.setSub_item_total_price(innerObj.getString("sub_item_total_price"));
                product.setP_type(innerObj.getString("p_type"));
                ArrayList<Option> childs = new ArrayList<>();
                JSONArray innerArray = innerObj.getJSONArray("options");
                for (int j = 0; j < innerArray.length(); j++) {
                    JSONObject productObj = innerArray.getJSONObject(j);
                    Option child = new Option();

                    if (productObj.getString("is_included").equals("1")) {
                        child.setFirstChar('A');
                    } else {
                        child.setFirstChar('B');
                    }

                    child.setDefault(productObj.getString("is_included").equals("1"));
                    child.setId(productObj.getString("id"));
                    child.setTitle(productObj.getString("title"));
                    child.setPrice(productObj.getString("price"));
                    child.setIsAdded(productObj.get("is_added").toString().equals("1") ? true : false);
                    child.setQty(Integer.parseInt(productObj.get("qty").toString()));
                    child.setProduct_id(productObj.get("product_id").toString());
                    childs.add(child);
                }

                product.setChilds(childs);
                orderedItems.add(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderedItems;
    }


    /**
     * Builds the payment dialog from jsonData after closing any open dialog. It offers payment in
     * the app through a cart request, a terms overlay with the brand description, and an in-store
     * form that reports an offline payment with seller PIN, amount and transaction id.
     */
    private void showDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_finalize_order);
        ImageView close = (ImageView) mDialog.findViewById(R.id.close);
        ImageView webview_close = (ImageView) mDialog.findViewById(R.id.webview_close);
        TextView ItemName = (TextView) mDialog.findViewById(R.id.itemName);
        TextView newPrice = (TextView) mDialog.findViewById(R.id.newPrice);
        TextView btnTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
        ImageView imgBarcode = (ImageView) mDialog.findViewById(R.id.img_barcode);
        TextView buyInStore = (TextView) mDialog.findViewById(R.id.buy_instore);
        TextView buyInApp = (TextView) mDialog.findViewById(R.id.buy_inapp);
        ImageView offline_close = (ImageView) mDialog.findViewById(R.id.offline_close);
        final RelativeLayout layTerms = (RelativeLayout) mDialog.findViewById(R.id.lay_terms);
        final RelativeLayout layOffline = (RelativeLayout) mDialog.findViewById(R.id.layout_offline);
        final WebView mWebView = (WebView) mDialog.findViewById(R.id.webView);
        final EditText selletPin = (EditText) mDialog.findViewById(R.id.seller_pin);
        final EditText amount = (EditText) mDialog.findViewById(R.id.amount);
        final EditText transaction_id = (EditText) mDialog.findViewById(R.id.transaction_id);
        TextView submit = (TextView) mDialog.findViewById(R.id.sellet_confirm);
        LinearLayout lay_items = (LinearLayout) mDialog.findViewById(R.id.lay_items);

        try {
            JSONObject obj = new JSONObject(jsonData);
            JSONObject dataObj = obj.getJSONObject("data");
            orderID = dataObj.getString("order_id");
            ItemName.setText(dataObj.getString("brandName"));
            newPrice.setTextSize(20);
            // This total from data.grand_total is shown first but replaced below by the sum of the
            // item totals.
            newPrice.setText("$" + String.format("%.2f", Double.parseDouble(dataObj.getString("grand_total"))));
            imgLoader.DisplayImage(dataObj.getString("qrurl"), imgBarcode);
            brandDesc = dataObj.getString("brandDescription");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Reformats the typed digits as a dollar amount with two decimals
        amount.addTextChangedListener(new TextWatcher() {
            // Locale.US keeps a dot as the decimal separator, which the submit check relies on
            // when it parses the text after "$".
            final DecimalFormat dec = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that already looks like "$12.34" is left alone; otherwise all non-digits
                // are stripped and the digits are read as cents, so typing 1, 2, 5 gives "125" and
                // "$1.25". Writing the formatted text fires this watcher again, but the new text
                // matches the pattern, so the loop stops. Empty input is left unchanged.
                if (!s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
                    String userInput = "" + s.toString().replaceAll("[^\\d]", "");

                    if (userInput.length() > 0) {
                        Float in = Float.parseFloat(userInput);
                        float dollars = in / 100;
                        amount.setText("$" + dec.format(dollars));
                        amount.setSelection(amount.getText().length());
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });

        // Posts a one-entry cart built from the order. On 200 the session key, client token, cart
        // JSON, order JSON and order id are saved, then SelectPayment opens with the loyalty data;
        // any other status does nothing and a JSON error is only printed.
        buyInApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "/api/v1/carts";
                HashMap<String, String> params = new HashMap<>();
                // The cart value wraps the single entry in two nested arrays.
                params.put("cart", "[[" + makeJsonCart() + "]]");
                params.put("foodorder", "1");

                if (internet.isConnected()) {
                    RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {
                        @Override
                        public void onTaskComplete(String result) {
                            try {
                                JSONObject outterJson = new JSONObject(result);
                                if (outterJson.getInt("status") == 200) {
                                    JSONObject innerObject = outterJson.getJSONObject("data");
                                    session.saveSessionKey(innerObject.getString("session_key"));
                                    session.saveClientToken(innerObject.getString("clientToken"));
                                    loyaltyData = innerObject.get("loyalty").toString();
                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }

                                    // makeJsonCart is called a second time here; it reads the
                                    // unchanged jsonData, so it builds the same entry that was
                                    // posted.
                                    session.saveTempData(makeJsonCart());
                                    session.saveTempItemData(jsonData);
                                    session.saveOrderID(orderID);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("store_id", storeID);
                                    bundle.putString("loyaltyData", innerObject.get("loyalty").toString());
                                    bundle.putString("foodorder", "1");
                                    launchFragment(new SelectPayment(), bundle);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, params);
                    mobileAPI.execute(url, userInfo.get("auth_key"));
                } else {
                    alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
                }
            }
        });

        // Shows the terms overlay and loads the brand description as an HTML body with an empty
        // base URL.
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layTerms.getVisibility() == View.GONE) {
                    layTerms.setVisibility(View.VISIBLE);
                }
                String html = "<html><head></head><body>" + brandDesc + "</body></html>";

                mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
            }
        });

        webview_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layTerms.getVisibility() == View.VISIBLE) {
                    layTerms.setVisibility(View.GONE);
                }
            }
        });

        // The in-store form is an overlay inside the same dialog, hidden again by its own close
        // icon.
        buyInStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layOffline.getVisibility() == View.GONE) {
                    layOffline.setVisibility(View.VISIBLE);
                }
            }
        });

        offline_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layOffline.getVisibility() == View.VISIBLE) {
                    layOffline.setVisibility(View.GONE);
                }
            }
        });

        // Checks in order that the amount has more than the "$" and is at least 1.00 ("$0.99" is
        // refused), that the PIN has at least 6 characters and that a transaction id was entered.
        // The order id is sent as both order_id and foodorderID, and the amount without its "$".
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((amount.getText().length() <= 1) || (Float.parseFloat(amount.getText().toString().substring(1)) < 1.00)) {
                    alertManager.showAlert("Alert!", "Invalid amount. Please enter amount.", false, false);
                } else if (selletPin.getText().length() < 6) {
                    alertManager.showAlert("Alert!", "Please enter your seller 6-digit PIN.", false, false);
                } else if (transaction_id.getText().toString().equals("")) {
                    alertManager.showAlert("Alert!", "Please enter transaction id.", false, false);
                } else {
                    String endPoing = "/api/v1/offlines";
                    HashMap<String, String> params = new HashMap<>();
                    params.put("order_id", orderID);
                    params.put("workorderid", "0");
                    params.put("pin", selletPin.getText().toString());
                    params.put("foodorder", "1");
                    params.put("foodorderID", orderID);
                    params.put("amount", amount.getText().toString().substring(1));
                    params.put("store_id", storeID);
                    params.put("transaction_id", transaction_id.getText().toString());

                    RestAPICall apiCall = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {
                        @Override
                        public void onTaskComplete(String result) {
                            try {
                                JSONObject outterJson = new JSONObject(result);
                                // 200 shows the server message and hides the form, 500 shows a
                                // fixed server error, and any other status shows the server's
                                // message.
                                if (outterJson.getInt("status") == 200) {
                                    showLoyaltyAlert(outterJson.getString("message"));
                                    layOffline.setVisibility(View.GONE);
                                } else if (outterJson.getInt("status") == 500) {
                                    alertManager.showAlert("Error!", "Server not responding! Please try again after sometime.", false, false);
                                } else {
                                    alertManager.showAlert("Error!", outterJson.getString("message"), false, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The PIN field is cleared after every response, including one that
                            // fails to parse.
                            selletPin.setText("");
                        }
                    }, params);
                    apiCall.execute(endPoing, userInfo.get("auth_key"));
                }
            }
        });

        // Items are listed as in the detail dialog but with their edit buttons hidden.
        if (lay_items.getChildCount() > 0) {
            lay_items.removeAllViews();
        }

        double totalPrice = 0;
        final List<Product> orderedItems = getOrderedItemDetails(jsonData);
        for (int i = 0; i < orderedItems.size(); i++) {
            View parentView = getActivity().getLayoutInflater().inflate(R.layout.adapter_your_order, null);
            final Product product = orderedItems.get(i);
            TextView name = (TextView) parentView.findViewById(R.id.name);
            name.setText(product.getName());
            ImageView icon = (ImageView) parentView.findViewById(R.id.icon);
            imgLoader.DisplayImage(product.getImage(), icon);
            TextView itemPrice = (TextView) parentView.findViewById(R.id.price_item);
            double actualPrice = Double.valueOf(product.getGrandTotal());
            itemPrice.setText("$" + String.format("%.2f", actualPrice));
            totalPrice += actualPrice;
            TextView edit = (TextView) parentView.findViewById(R.id.edit);
            edit.setVisibility(View.GONE);
            lay_items.addView(parentView);
        }

        // The displayed total is the sum of the item totals, replacing the value set from
        // data.grand_total above.
        newPrice.setTextSize(22);
        newPrice.setText("$" + String.format("%.2f", totalPrice));
        mDialog.show();
    }

    /**
     * Builds one cart entry from jsonData's order data. orderID and storeID here are locals that
     * hide the fields, so the fields are not changed. If parsing fails, values read before the
     * missing key are kept and the rest stay at their defaults ("0" for qty, empty for the
     * others). The order's grand total fills both total and price; product fields stay empty and
     * type is "0".
     */
    private String makeJsonCart() {
        String orderID = "";
        String qty = "0";
        String grandTotalPrice = "";
        String storeID = "";
        String tax_amount = "";
        String discount = "";
        String logo = "";
        String brandName = "";

        try {
            JSONObject innerObj = new JSONObject(jsonData).getJSONObject("data");
            orderID = innerObj.getString("order_id");
            qty = innerObj.getString("qty");
            grandTotalPrice = innerObj.getString("grand_total");
            storeID = innerObj.getString("store_id");
            tax_amount = innerObj.getString("tax_amount");
            discount = innerObj.getString("discount");
            logo = innerObj.getString("logo");
            brandName = innerObj.getString("brandName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("productName", "");
            obj.put("storeID", storeID);
            obj.put("workOrderID", "0");
            obj.put("productID", "");
            obj.put("quantity", "" + qty);
            obj.put("dealCount", "0");
            obj.put("userID", userInfo.get("id"));
            obj.put("storeImage", logo);
            obj.put("productImage", "");
            obj.put("total", "" + grandTotalPrice);

            obj.put("type", "0");
            obj.put("price", "" + grandTotalPrice);
            obj.put("productPrice", "");
            obj.put("storeName", brandName);
            obj.put("isCombo", "0");
            obj.put("discount", discount);
            obj.put("offerTitle", "0");
            obj.put("tax_amount", tax_amount);
            obj.put("order_id", orderID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Like launchDetailFragment but tags the new fragment with this class's name; used to open the
     * store menu and the payment selection.
     */
    public void launchFragment(Fragment fragment, Bundle bundle) {
        String backStateName = this.getClass().getName();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, fragment, backStateName)
                .addToBackStack(null)
                .commit();
    }
}
