/*
 * Shows one store's food menu, lets the user build a single order from it, and then hands that
 * order to an in-app payment flow or records an in-store payment. The store comes from the
 * fragment arguments. The menu loads into an expandable list. Tapping a product fetches its
 * detail, and a slide-up dialog edits its options and quantity before the order is created with
 * POST or updated with PUT. Requests that pass `this` as listener all return to `parseResponse`,
 * which relies on the `type` field set just before each request. The latest order JSON is kept in
 * the session temp order data, in `jsonData` and in `singleorderID`, which decides between
 * creating and updating. The finalize dialog reads `listAddedOrders.get(0)`, so an order must be
 * stored there first.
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
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.adapters.ExpandableListAdatper;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.models.Category;
import com.solbenia.models.Option;
import com.solbenia.models.Orders;
import com.solbenia.models.Product;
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

/**
 * Acts as the click listener for the cart total bar and as the shared completion listener for the
 * menu, product-detail and finalize requests; the add, cart, offline and delete requests use their
 * own anonymous listeners instead.
 */
public class Menu extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

    ImageView icon, favourite;
    TextView storeName, address,
            noData,
            itemCount, itemCountPrice;
    /**
     * Menu categories in server order; each category's name is the key into `listDataChild`.
     */
    List<Category> listDataHeader = new ArrayList<>();
    /**
     * Products per category name; two categories with the same name share one key, and the later
     * category's list replaces the earlier one.
     */
    HashMap<String, List<Product>> listDataChild = new HashMap<>();
    /**
     * After any successful add or summary display this holds exactly one order, because it is
     * cleared before the add; the finalize dialog reads index 0.
     */
    List<Orders> listAddedOrders = new ArrayList<>();
    /**
     * Holds only the product from the latest detail fetch, since the type 2 branch clears it
     * first; `getParameters()` sends its contents as the new items.
     */
    List<Product> listAddedProducts = new ArrayList<>();
    List<Product> listSubData;
    ExpandableListAdatper listAdapter;
    ExpandableListView mList;
    ListView orderHistoryList;
    ImageLoader imgLoader;
    AlertManager alertManager;
    InternetReachability internet;
    SessionManager session;
    HashMap<String, String> userInfo;
    /**
     * One reference shared by the item, summary and finalize dialogs; each new dialog overwrites
     * it, so the dismiss checks act on whichever was shown last.
     */
    Dialog mDialog;
    boolean isFavourite;
    /**
     * The menu product tapped most recently; only its id is used to fetch the detail.
     */
    Product product = null;
    /**
     * Empty means no order exists yet, so adding sends POST to create one; any other value makes
     * adding send PUT to that order.
     */
    String singleorderID = "";
    String loyaltyData;

    /**
     * Stay 0.0 when the GPS helper reports no location at view creation, and are then sent as
     * zeros when finalizing.
     */
    double latitude, longitude;
    /**
     * Quantity edited in the item dialog, seeded from the product's qty string and kept at 1 or
     * more by the minus button.
     */
    int qty;
    /**
     * Per-unit sum of the prices of every added option, rebuilt by `appendExtraPrice`; the plus
     * and minus handlers multiply it by `qty`.
     */
    double extPrice;
    double extPriceDefault;
    /*type 1 for product list of the store
    2 if single product detail
    3. if user placed or updated order
    5. Finalize order
    */
    int type;
    /**
     * Order JSON ({"data":{...}}) that is shown or edited; the summary, finalize dialog and
     * `appendProdect` all read it, so it must hold the current order before an update.
     */
    String jsonData;
    String itemJson;
    /**
     * Set after a successful add so further option taps in that dialog change nothing; each new
     * item dialog unlocks it again.
     */
    boolean areOptionsLocked;
    /**
     * -1 means a new item is being added; the summary's Edit button stores the tapped row index so
     * `appendProdect` replaces that line instead of adding to it.
     */
    int editIndex = -1;
    /**
     * Order totals computed by `calculateQtyAndTotal` from the merged JSON and sent by
     * `getParameters(Product)` for PUT.
     */
    double editGrandTotal = 0;
    int ediQty = 0;
    GPSTracker gps;

    /**
     * Sets the activity's shared header for this screen, wires the views, starts the menu download
     * for the store id in the arguments and reads the location once. `getArguments()` must be set,
     * because both the id and the header fields are read from it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.title.setText("MENU");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.frag_menu, null);

        init(view);
        // `init` must run first: it creates the session and connectivity helpers that this request
        // uses.
        doGetFoodOrderList(getArguments().getString("id"));
        // The location is read only here, so a fix that arrives later does not reach the finalize
        // request.
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
        return view;
    }

    /**
     * Creates the helpers and finds the views. It ends with `appendStoreData`, which needs the
     * views just found.
     */
    private void init(View v) {
        alertManager = new AlertManager(getActivity());
        session = new SessionManager(getActivity());
        internet = new InternetReachability(getActivity());
        imgLoader = new ImageLoader(getActivity());

        gps = new GPSTracker(getActivity());

        icon = (ImageView) v.findViewById(R.id.icon);
        orderHistoryList = (ListView) v.findViewById(R.id.mList);
        favourite = (ImageView) v.findViewById(R.id.favourite);
        storeName = (TextView) v.findViewById(R.id.name);
        address = (TextView) v.findViewById(R.id.address);
        mList = (ExpandableListView) v.findViewById(R.id.lvExp);
        noData = (TextView) v.findViewById(R.id.no_data);

        itemCount = (TextView) v.findViewById(R.id.item_count);
        itemCountPrice = (TextView) v.findViewById(R.id.item_total);
        itemCountPrice.setOnClickListener(this);

        // Fills the store header now that `icon`, `storeName`, `address` and `favourite` are
        // bound.
        appendStoreData();
    }

    /**
     * Only the total-price bar registers this listener; tapping it opens the order summary from
     * the order stored in the session.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_total:
                // The count text reads "<qty> Items", so "0 Items" means no order and nothing
                // opens; "3 Items" or "12 Items" opens the summary.
                if (!itemCount.getText().toString().startsWith("0")) {
                    showUserOrderDetail(session.getTempOrderData());
                }

                break;
        }
    }

    /**
     * Copies the store's logo, text colour, name, address and favourite flag from the fragment
     * arguments into the header.
     */
    private void appendStoreData() {
        // `Color.parseColor` throws IllegalArgumentException on a malformed hex string; the catch
        // skips the rest of this block, but the name, address and star below are still set.
        try {
            // The literal text "null" is treated the same as an empty logo URL, so the placeholder
            // drawable is shown instead.
            if (!getArguments().getString("brandLogo").isEmpty() && !getArguments().getString("brandLogo").equals("null")) {
                new ImageLoader(getActivity()).DisplayImage(getArguments().getString("brandLogo"), icon);
            } else {
                icon.setImageResource(R.drawable.pink_btn);
            }
            if (!getArguments().getString("foregroundHexColour").isEmpty() && !getArguments().getString("foregroundHexColour").equals("null")) {
                storeName.setTextColor(Color.parseColor(getArguments().getString("foregroundHexColour")));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        storeName.setText(getArguments().getString("name"));
        address.setText(getArguments().getString("store_address"));
        // Missing flag defaults to false, so the star shows its plain state.
        isFavourite = getArguments().getBoolean("isFavourite", false);
        if (isFavourite)
            favourite.setImageResource(R.drawable.star_icn_hover);
        else
            favourite.setImageResource(R.drawable.star_icn);

    }

    /**
     * Requests the store's menu. `type` is set to 1 first so `parseResponse` reads the reply as a
     * category list.
     */
    private void doGetFoodOrderList(String storeID) {
        type = 1;
        // `userInfo` is assigned only here, and every later request reads its auth_key, so this
        // request must be made before any other.
        userInfo = session.getUserDetails();
        String url = "/api/v1/foodproduct?storeid=" + storeID;
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Requests one product's detail. `type` 2 makes `parseResponse` build a Product with its
     * options and open the item dialog.
     */
    private void doGetFoodOrderExtra(String id) {
        type = 2;
        String endPoint = "/api/v1/foodproduct?pid=" + id;

        if (internet.isConnected()) {
            RestAPICall api = new RestAPICall(getActivity(), "GET", this, null);
            api.execute(new String[]{endPoint, userInfo.get("auth_key")});
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Restores an order saved in the session, such as after returning from another screen. It
     * refreshes the bottom bar and sets `singleorderID`, so the next add updates that order with
     * PUT. Malformed JSON is logged and the screen stays as it was.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!session.getTempOrderData().isEmpty()) {
            try {
                JSONObject dataObj = new JSONObject(session.getTempOrderData()).getJSONObject("data");
                jsonData = session.getTempOrderData();
                singleorderID = dataObj.getString("order_id");
                updateView(dataObj.getString("qty"), dataObj.getString("grand_total"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the stored order before the fragment goes away, so a new menu screen starts with an
     * empty cart in `onStart`.
     */
    @Override
    public void onDestroy() {
        session.saveTempOrderData("");
        super.onDestroy();
    }

    /**
     * Completion callback for requests created with `this`; the reply is routed by the current
     * `type`.
     */
    @Override
    public void onTaskComplete(String result) {
        parseResponse(result);
    }

    /**
     * Parses a reply for the request named by `type`. Status 200 with type 1 fills the menu, type
     * 2 opens the item dialog and type 5 opens the finalize dialog. Status 422 matters only for
     * finalize. Any other status, or type 3 set by the parameter builders, is ignored. A
     * JSONException from a missing key aborts the parse and is only logged.
     */
    private void parseResponse(String result) {
        try {
            JSONObject outterJson = new JSONObject(result);
            if (outterJson.getInt("status") == 200) {

                if (type == 1) {//Getting Order Food list
                    JSONArray outterArray = outterJson.getJSONObject("data").getJSONArray("items");
                    // Only the header list is replaced here; `listDataChild` entries are
                    // overwritten per category name by the `put` below.
                    listDataHeader = new ArrayList<>();
                    for (int i = 0; i < outterArray.length(); i++) {
                        JSONObject innerObject = outterArray.getJSONObject(i);
                        Category productCat = new Category();
                        productCat.setCatID(innerObject.getString("cat_id"));
                        productCat.setName(innerObject.getString("name"));
                        listDataHeader.add(productCat);

                        // A category without a "product" array still gets an empty child list, so
                        // the adapter can show it as an empty group.
                        listSubData = new ArrayList<>();
                        if (innerObject.has("product")) {
                            JSONArray prductArray = innerObject.getJSONArray("product");
                            for (int j = 0; j < prductArray.length(); j++) {
                                JSONObject productObj = prductArray.getJSONObject(j);

                                Product product = new Product();
                                product.setCat_id(innerObject.getString("cat_id"));
                                product.setName(productObj.getString("name"));
                                product.setPrice(productObj.getString("price"));
                                product.setDescription(productObj.getString("description"));
                                // `get(...).toString()` accepts the id whether the server sends it
                                // as a number or a string.
                                product.setProduct_id(productObj.get("product_id").toString());
                                product.setP_type(productObj.getString("p_type"));
                                product.setImage(productObj.getString("image"));
                                // Menu rows start at quantity 1; the quantity actually ordered
                                // comes from the detail reply.
                                product.setQty("1");

                                listSubData.add(product);
                            }
                        }
                        listDataChild.put(innerObject.getString("name"), listSubData);
                    }
                    setAdapter();

                } else if (type == 2) {//get Single product detail
                    // Cleared so the new-order body built by `getParameters()` contains only the
                    // product about to be shown.
                    listAddedProducts.clear();
                    // The raw detail reply is kept in `itemJson`; the order JSON used for editing
                    // lives in `jsonData` instead.
                    itemJson = outterJson.toString();
                    JSONObject innerObj = outterJson.getJSONObject("data");
                    ArrayList<Option> childs = new ArrayList<>();
                    Product product = new Product();
                    product.setName(innerObj.getString("name"));
                    product.setPrice(innerObj.getString("price"));
                    // Affected price starts as the base price and is changed by option toggles;
                    // grand total starts at the base price for one unit, and the option extra
                    // starts at 0.0.
                    product.setAffectedPrice(innerObj.getString("price"));
                    product.setGrandTotal(innerObj.getString("price"));
                    product.setExtItemPrice("0.0");
                    // A missing "is_added" key counts as checked.
                    if (innerObj.has("is_added"))
                        product.setChecked(innerObj.get("is_added").toString().equals("1"));
                    else
                        product.setChecked(true);
                    product.setQty(innerObj.getString("qty"));
                    product.setProduct_id(innerObj.get("product_id").toString());
                    product.setImage(innerObj.getString("image"));
                    product.setSku(innerObj.getString("sku"));
                    product.setDescription(innerObj.getString("description"));
                    product.setThumb(innerObj.getString("thumb"));
                    product.setP_type(innerObj.getString("p_type"));

                    childs.clear();
                    if (innerObj.has("options")) {
                        JSONArray innerArray = innerObj.getJSONArray("options");
                        for (int i = 0; i < innerArray.length(); i++) {
                            JSONObject productObj = innerArray.getJSONObject(i);
                            Option child = new Option();

                            // Included options get 'A' and extra ones 'B'; the item dialog shows
                            // the "add/remove" heading wherever this letter changes between
                            // neighbouring rows.
                            if (productObj.getString("is_included").equals("1")) {
                                child.setFirstChar('A');
                            } else {
                                child.setFirstChar('B');
                            }

                            child.setDefault(productObj.getString("is_included").equals("1"));
                            child.setId(productObj.getString("id"));
                            child.setTitle(productObj.getString("title"));
                            child.setPrice(productObj.getString("price"));
                            child.setIsAdded(productObj.get("is_added").toString().equals("1"));
                            // The option quantity must be an integer string or number; any other
                            // text throws NumberFormatException, which the JSONException catch
                            // does not handle.
                            child.setQty(Integer.parseInt(productObj.get("qty").toString()));
                            child.setProduct_id(productObj.get("product_id").toString());
                            childs.add(child);
                        }
                    }

                    product.setChilds(childs);
                    listAddedProducts.add(product);
                    // Mode 1 opens the dialog for adding a new item.
                    showItemDetail(product, 1);

                } else if (type == 5) {//Finalize order
                    updateView("0", "0");
                    showDialog();
                }

            } else if (outterJson.getInt("status") == 422) {
                if (type == 5) {
                    updateView("0", "0");
                    session.saveTempOrderData("");
                    alertManager.showAlert("Success!", outterJson.getString("message"), false, false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter over the current category and product data and registers the tap
     * handler that fetches product detail.
     */
    private void setAdapter() {
        listAdapter = new ExpandableListAdatper(this.getActivity(), listDataHeader, listDataChild);
        mList.setAdapter(listAdapter);

        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Resolves the tapped row by category name through `listDataChild`, so the row
                // matches the list stored for that name.
                product = listDataChild.get(listDataHeader.get(groupPosition).getName()).get(childPosition);
                doGetFoodOrderExtra(product.getProduct_id());
                // Returning false reports the child click as not consumed.
                return false;
            }
        });

        // Shows the empty-state text only when the reply had no categories.
        if (listDataHeader.size() <= 0) {
            noData.setVisibility(View.VISIBLE);
        } else
            noData.setVisibility(View.GONE);

    }

    /**
     * Sets `extPrice` to the per-unit sum of all added option prices and stores `qty` times that
     * sum as the product's option extra. Example: added options at 1.50 and 0.50 with qty 2 give
     * extPrice 2.0 and an extra of "4.0". `extPriceDefault` only sums options that are both added
     * and included.
     */
    private void appendExtraPrice(final List<Option> childs, Product p) {
        extPrice = 0.0;
        extPriceDefault = 0;
        for (int i = 0; i < childs.size(); i++) {
            final Option mChild = childs.get(i);
            if (mChild.isAdded()) {
                double actPr = Double.parseDouble(mChild.getPrice());
                extPrice += actPr; // only added price join
            }
            if (mChild.isAdded() && mChild.isDefault()) {
                double actPr = Double.parseDouble(mChild.getPrice());
                extPriceDefault += actPr; // default and selected price join
            }
        }
        double totalExtPrice = qty * extPrice;
        p.setExtItemPrice(String.valueOf(totalExtPrice));
    }

    /**
     * Writes the bottom bar; updateView("3", "12.5") shows "3 Items" and "$12.50". `amount` must
     * parse as a double or NumberFormatException is thrown.
     */
    private void updateView(String qty, String amount) {
        itemCount.setText(qty + " Items");
        itemCountPrice.setText("$" + String.format("%.2f", Double.parseDouble(amount)));
    }

    /**
     * Opens the item dialog for product `p`. Mode 1 adds a menu product to the cart. Mode 2 edits
     * a line from the order summary, labels the button "UPDATE ORDER" and reopens the summary on
     * close. Option taps, plus and minus change `p` directly, so the add handler reads the user's
     * final choices from it.
     */
    private void showItemDetail(final Product p, final int type) {
        // A new dialog always starts unlocked, even when a previous one was locked after adding.
        areOptionsLocked = false;
        System.out.println(p.getPrice());
        System.out.println(p.getAffectedPrice());
        System.out.println(p.getQty());
        System.out.println(p.getExtItemPrice());
        // `qty` is shared with the option, plus and minus handlers; it must be an integer string.
        qty = Integer.parseInt(p.getQty());
        extPrice = 0.0;

        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_menu_items);

        ImageView close = (ImageView) mDialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When editing, closing returns to the summary built from `jsonData`, so leaving
                // the edit does not also leave the order view.
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                if (type == 2)
                    showUserOrderDetail(jsonData);
            }
        });

        final RoundedImageView icon = (RoundedImageView) mDialog.findViewById(R.id.icon);
        imgLoader.DisplayImage(p.getImage(), icon);

        final TextView title = (TextView) mDialog.findViewById(R.id.title);
        title.setText(p.getName());

        final TextView price = (TextView) mDialog.findViewById(R.id.price);
        final TextView totalPrice = (TextView) mDialog.findViewById(R.id.newPrice);

        final TextView qtyPlus = (TextView) mDialog.findViewById(R.id.qty_plus);
        final TextView qtyMinus = (TextView) mDialog.findViewById(R.id.qty_minus);
        final TextView itemQty = (TextView) mDialog.findViewById(R.id.qty);
        itemQty.setText(qty + "");

        // The unit line shows the affected price, which already includes toggled options; the
        // total line shows the product's stored grand total.
        double actPrice = Double.parseDouble(p.getAffectedPrice());
        double d = qty * actPrice;

        price.setText("$" + actPrice);
        totalPrice.setText("$" + String.format("%.2f", Double.parseDouble(p.getGrandTotal())));
        final LinearLayout layExtra = (LinearLayout) mDialog.findViewById(R.id.lay_extra);
        final TextView item_count = (TextView) mDialog.findViewById(R.id.item_count);
        final TextView item_count_price = (TextView) mDialog.findViewById(R.id.item_count_price);
        final LinearLayout layFinalize = (LinearLayout) mDialog.findViewById(R.id.layFinalize);
        final LinearLayout layCalc = (LinearLayout) mDialog.findViewById(R.id.calc_lay);
        final LinearLayout layItem = (LinearLayout) mDialog.findViewById(R.id.lay_item);
        // The finalize row stays hidden until an add succeeds.
        layFinalize.setVisibility(View.GONE);

        RelativeLayout lay_add_remove = (RelativeLayout) mDialog.findViewById(R.id.lay_add_remove);

        // The add/remove section appears only for products with options.
        if (p.getChilds().size() > 0)
            lay_add_remove.setVisibility(View.VISIBLE);
        else
            lay_add_remove.setVisibility(View.GONE);
        // Clears rows left from an earlier fill of this layout.
        if (layExtra.getChildCount() > 0)
            layExtra.removeAllViews();

        final ArrayList<Option> childs = p.getChilds();
        for (int i = 0; i < childs.size(); i++) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.menu_child, null);

            TextView heading = (TextView) view.findViewById(R.id.text);
            TextView text_child_price = (TextView) view.findViewById(R.id.text_child_price);

            final Option option = childs.get(i);
            char currentF = option.getFirstChar();
            // The first row never has a heading. Each later row shows one only when its 'A'/'B'
            // letter differs from the previous row's. For letters A, A, B, B the heading appears
            // once, above the third row.
            if (i == 0) {
                heading.setVisibility(View.GONE);
                heading.setText("");
            } else {
                char oldF = childs.get(i - 1).getFirstChar();
                if (!(currentF + "").equalsIgnoreCase(oldF + "")) {
                    heading.setVisibility(View.VISIBLE);
                    heading.setText("Choose ingredients to add/remove:");
                } else {
                    heading.setVisibility(View.GONE);
                    heading.setText("");
                }
            }

            final TextView textChild = (TextView) view.findViewById(R.id.text_child);
            if (option.isAdded())
                textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox, 0, 0, 0);
            else
                textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox_unselected, 0, 0, 0);

            // Runs for every row over the full option list, so `extPrice` and the extra reflect
            // all options before any tap; with no options it stays at the 0.0 set above.
            appendExtraPrice(childs, p);
            // The row index is stored in the tag so the click handler finds the same entry in
            // `childs`.
            textChild.setTag(i);
            textChild.setText(option.getTitle());
            // Included options hide their price, since they belong to the base item.
            if (option.isDefault()) {
                text_child_price.setVisibility(View.GONE);
            } else {
                text_child_price.setVisibility(View.VISIBLE);

            }

            text_child_price.setText("$" + String.format("%.2f", Double.parseDouble(option.getPrice())));

            // Toggles one option and moves its unit price in or out of the product's affected
            // price. The icon is switched by the state before the toggle. Then `itemprice` (qty ×
            // price, divided by qty again) gives the unit price. Example: affected 8.00, an
            // unadded 1.50 option, qty 2 gives affected 9.50 and a total of $19.00.
            textChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!areOptionsLocked) {
                        if (option.isAdded()) {
                            textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox_unselected, 0, 0, 0);
                        } else {
                            textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox, 0, 0, 0);
                        }
                        // `oneP` is the same object as `option`, so the `setIsAdded` calls below
                        // also change what the next tap reads.
                        Option oneP = childs.get((int) textChild.getTag());
                        oneP.setQty(qty);
                        double itemprice = qty * Double.parseDouble(oneP.getPrice());

                        oneP.setAffectedPrice(String.valueOf(itemprice));
                        childs.set((int) textChild.getTag(), oneP);
                        double finalPrice = 0;

                        String proPrc = price.getText().toString();
                        double _proPrc = Double.parseDouble(p.getAffectedPrice());

                        if (option.isAdded()) {
                            itemprice = itemprice / qty;
                            finalPrice = _proPrc - itemprice;
                            oneP.setIsAdded(false);
                        } else {
                            itemprice = itemprice / qty;
                            finalPrice = _proPrc + itemprice;
                            oneP.setIsAdded(true);
                        }

                        price.setText("$" + String.format("%.2f", finalPrice));
                        // Saving the new unit price on `p` lets the plus and minus buttons and the
                        // request builders use it.
                        p.setAffectedPrice("" + finalPrice);
                        // Recomputes `extPrice` and the option extra after the toggle so the
                        // quantity buttons scale the current selection.
                        appendExtraPrice(childs, p);

                        double actPrice = Double.parseDouble(p.getAffectedPrice());
                        double affectedPrice = qty * actPrice;
                        totalPrice.setText("$" + String.format("%.2f", affectedPrice));
                    }
                }
            });

            layExtra.addView(view);


        }


        // Raises the quantity and writes qty × affected price to the total and the grand total.
        // Options are already part of the affected price, so they are not added again. Example:
        // qty 2→3 at 9.50 gives $28.50. The option extra stored on `p` is qty × `extPrice`.
        qtyPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String actualPrice = p.getAffectedPrice();

                double actPrice = Double.parseDouble(actualPrice);
                qty++;
                double affectedPrice = qty * actPrice;
                double affectedExtPrice = qty * extPrice;
                itemQty.setText(qty + "");
                price.setText("$" + String.format("%.2f", actPrice));
                double d = affectedPrice + affectedExtPrice;
                totalPrice.setText("$" + String.format("%.2f", affectedPrice));

                p.setGrandTotal("" + affectedPrice);
                p.setExtItemPrice("" + affectedExtPrice);
                p.setQty("" + qty);
            }
        });
        // Lowers the quantity but never below 1, then recomputes the same totals as the plus
        // button; at qty 1 a tap only rewrites the same values.
        qtyMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String actualPrice = p.getAffectedPrice();
                double actPrice = Double.parseDouble(actualPrice);
                if (qty > 1)
                    qty--;

                double affectedPrice = qty * actPrice;
                double affectedExtPrice = qty * extPrice;
                itemQty.setText(qty + "");
                price.setText("$" + String.format("%.2f", actPrice));
                double d = affectedPrice + affectedExtPrice;
                totalPrice.setText("$" + String.format("%.2f", affectedPrice));

                p.setGrandTotal("" + affectedPrice);
                p.setExtItemPrice("" + affectedExtPrice);
                p.setQty("" + qty);
            }
        });

        final TextView addOrder = (TextView) mDialog.findViewById(R.id.add_order);
        if (type == 2) {
            addOrder.setText("UPDATE ORDER");
        } else {
            addOrder.setText("ADD TO MY CART");
        }
        // Sends the product as a new order (POST) or into the existing one (PUT). On status 200 it
        // saves the reply as the current order and switches the dialog to the finalize/continue
        // choice. It also locks the options, so nothing changed in the dialog after that is sent.
        addOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String endPoint;
                String method;

                // `singleorderID` decides both the method and, further down, which parameter
                // builder runs; both run at click time.
                if (singleorderID.isEmpty()) {
                    endPoint = "/api/v1/foodorders";
                    method = "POST";
                } else {
                    endPoint = "/api/v1/foodorders/" + singleorderID;
                    method = "PUT";
                }

                if (internet.isConnected()) {
                    // This listener does not go through `parseResponse`, so the `type` value set
                    // to 3 by the builders does not route this reply.
                    RestAPICall api = new RestAPICall(getActivity(), method, new AsyncTaskCompleteListener() {

                        @Override
                        public void onTaskComplete(String result) {
                            try {
                                JSONObject job = new JSONObject(result);
                                if (job.getInt("status") == 200) {//success
                                    // Cleared so `listAddedOrders.get(0)` is always the order just
                                    // returned.
                                    listAddedOrders.clear();
                                    JSONObject innerObj = job.getJSONObject("data");
                                    Orders order = getOrder(job);

                                    singleorderID = innerObj.getString("order_id");
                                    jsonData = job.toString();
                                    // Saving the full reply lets `onStart`, the cart total bar,
                                    // `getParameters()` and `makeJsonCart` read the newest order.
                                    session.saveTempOrderData(job.toString());

                                    item_count.setText(innerObj.getString("qty"));
                                    item_count_price.setText("$" + String.format("%.2f", Double.parseDouble(innerObj.getString("grand_total"))));
                                    updateView(innerObj.getString("qty"), innerObj.getString("grand_total"));
                                    listAddedOrders.add(order);

                                    layCalc.setVisibility(View.GONE);
                                    layItem.setVisibility(View.VISIBLE);
                                    addOrder.setVisibility(View.GONE);
                                    layFinalize.setVisibility(View.VISIBLE);
                                    areOptionsLocked = true;

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, singleorderID.isEmpty() ? getParameters() : getParameters(p));
                    api.execute(new String[]{endPoint, userInfo.get("auth_key")});
                } else {
                    alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
                }


            }
        });
        // This button is only visible after a successful add, which has put an order into
        // `listAddedOrders`.
        TextView finalizeOrder = (TextView) mDialog.findViewById(R.id.finalize_order);
        finalizeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();

                showUserOrderDetail(listAddedOrders.get(0).getJson());
            }
        });

        final TextView continueBrowsing = (TextView) mDialog.findViewById(R.id.continue_browsing);
        continueBrowsing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        });
        mDialog.show();


    }

    /**
     * Maps an order reply's "data" object to Orders and keeps the whole reply as JSON for
     * reopening the summary. A missing key throws JSONException to the caller. The qty must be an
     * integer string.
     */
    private Orders getOrder(JSONObject job) throws JSONException {
        JSONObject innerObj = job.getJSONObject("data");
        Orders order = new Orders();
        order.setQr(innerObj.getString("qrurl"));
        order.setQty(Integer.parseInt(innerObj.getString("qty")));
        order.setGrandTotal(innerObj.getString("grand_total"));
        order.setOrderId(innerObj.getString("order_id"));
        order.setJson(job.toString());
        order.setLogo(innerObj.getString("logo"));
        order.setName(innerObj.getString("brandName"));
        order.setDescription(innerObj.getString("brandDescription"));
        return order;
    }

    /**
     * Sets `type` to 5 so `parseResponse` opens the finalize dialog on 200 and resets on 422. The
     * coordinates read at view creation are sent under the keys "lat" and "lang".
     */
    private void doFinalizeOrder(String orderID) {
        type = 5;
        String endPoint = "/api/v1/foodorders/finalize";
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orderID);
        params.put("lat", "" + latitude);
        params.put("lang", "" + longitude);
        if (internet.isConnected()) {
            RestAPICall api = new RestAPICall(getActivity(), "POST", this, params);
            api.execute(new String[]{endPoint, userInfo.get("auth_key")});
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }

    }

    /**
     * Shows the order summary for the given order JSON. Each row totals to its grand total and has
     * an Edit button. Finalize, cancel, add another and terms buttons act on `singleorderID`,
     * which is taken from the same JSON.
     */
    private void showUserOrderDetail(String jsonItem) {
        // The finalize dialog and `appendProdect` read `jsonData`, so they work on the order shown
        // here.
        jsonData = jsonItem;

        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_your_order);


        ImageView close = (ImageView) mDialog.findViewById(R.id.close);
        final TextView price = (TextView) mDialog.findViewById(R.id.newPrice);
        TextView readTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
        TextView finalize_order = (TextView) mDialog.findViewById(R.id.finalize_order);
        TextView cancel_order = (TextView) mDialog.findViewById(R.id.cancel_order);
        final LinearLayout lay_items = (LinearLayout) mDialog.findViewById(R.id.lay_items);
        TextView add_another = (TextView) mDialog.findViewById(R.id.add_another);

        try {
            JSONObject obj = new JSONObject(jsonItem);
            // If the JSON does not parse, the earlier order id and order list are kept and the
            // rows below come out empty.
            singleorderID = obj.getJSONObject("data").getString("order_id");
            // The finalize dialog reads the order shown here, also when it was restored from the session.
            listAddedOrders.clear();
            listAddedOrders.add(getOrder(obj));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        });

        // Dismisses the summary; the finalize reply then opens the payment dialog through
        // `parseResponse`.
        finalize_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();

                doFinalizeOrder(singleorderID);

            }
        });
        cancel_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCancelOrderAlert(singleorderID);
            }
        });

        // Just closes the summary so the user can pick another menu product; the stored order is
        // kept.
        add_another.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();

            }
        });

        readTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        });

        if (lay_items.getChildCount() > 0) {
            lay_items.removeAllViews();
        }

        // Each row shows affected price × qty. Because `getOrderedItemDetails` sets affected price
        // to grand_total ÷ qty, this gives the item's grand total back. Example: grand_total
        // 19.00, qty 2 gives 9.50, then $19.00.
        double totalPrice = 0.0;
        List<Product> existingOrderItem = getOrderedItemDetails(jsonItem);
        for (int i = 0; i < existingOrderItem.size(); i++) {
            final Product order = existingOrderItem.get(i);

            View view = getActivity().getLayoutInflater().inflate(R.layout.adapter_your_order, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(order.getName());

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            imgLoader.DisplayImage(order.getImage(), icon);

            TextView itemPrice = (TextView) view.findViewById(R.id.price_item);
            double actualPrice = Double.valueOf(order.getAffectedPrice());
            int qty = Integer.parseInt(order.getQty());
            actualPrice *= qty;
            itemPrice.setText("$" + String.format("%.2f", actualPrice));
            totalPrice += actualPrice;
            final TextView edit = (TextView) view.findViewById(R.id.edit);
            // The row index is stored as a string tag and parsed back on tap.
            edit.setTag("" + i);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recording the index makes the next update reset this line's old qty and
                    // totals, and `showItemDetail` in mode 2 edits the parsed product.
                    editIndex = Integer.parseInt((String) edit.getTag());
                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                    showItemDetail(order, 2);
                }
            });
            lay_items.addView(view);
        }
        price.setText("$" + String.format("%.2f", totalPrice));
        price.setTextSize(22);
        mDialog.show();
    }

    /**
     * Builds a Product for each element of data.item, with its options, for display and editing. A
     * parse error stops the loop and returns the items parsed so far; an unparsable string returns
     * an empty list.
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
                // Derives the unit price from the stored total. For example a grand_total of 28.5
                // with qty 3 gives 9.5, which the dialogs then multiply back by the quantity.
                double affectedPrice = grandPrice / Qty;

                product.setAffectedPrice(affectedPrice + "");
                product.setExtItemPrice("0.0");
                if (innerObj.has("is_added"))
                    product.setChecked(innerObj.get("is_added").toString().equals("1"));
                else
                    product.setChecked(true);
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
                // Unlike the detail parse, "options" is required here; an item without it throws
                // and ends the parse at that item.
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
                    child.setIsAdded(productObj.get("is_added").toString().equals("1"));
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
     * Builds the POST body for a new order. The items of any order stored in the session for this
     * same store come first, followed by the products in `listAddedProducts`. Quantities and
     * totals are added to the stored ones. The "item" parameter carries the whole
     * {"data":{"item":[...]}} object as a string.
     */
    private HashMap<String, String> getParameters() {
        // Type 3 has no branch in `parseResponse`, so a reply routed there while this value is set
        // is ignored.
        type = 3;
        JSONObject job = null;
        double grandTotalPrice = 0;
        int qty = 0;
        try {
            job = new JSONObject();
            JSONObject jobj = new JSONObject();
            JSONArray productArray;
            if (!session.getTempOrderData().isEmpty()) {
                JSONObject innerObj = new JSONObject(session.getTempOrderData()).getJSONObject("data");
                // A stored order for another store is ignored, and the new order starts with an
                // empty item list and zero totals.
                if (innerObj.getString("store_id").equals(getArguments().get("id"))) {
                    productArray = innerObj.getJSONArray("item");
                    qty = Integer.parseInt(innerObj.getString("qty"));
                    grandTotalPrice = Double.parseDouble(innerObj.getString("grand_total"));
                } else {
                    productArray = new JSONArray();
                }
            } else {
                productArray = new JSONArray();
            }

            for (int i = 0; i < listAddedProducts.size(); i++) {
                Product p = listAddedProducts.get(i);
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

                // The order quantity sums the stored qty and each new product's qty.
                qty += Integer.parseInt(p.getQty());

                jsonObject.put("name", p.getName());
                jsonObject.put("sub_item_total_price", "" + p.getExtItemPrice());
                int pQty = Integer.parseInt(p.getQty());
                double pAffPrice = Double.parseDouble(p.getAffectedPrice());
                // Item total is affected price × qty; options are already in the affected price.
                double itemTotalPrice = pAffPrice * pQty;
                jsonObject.put("item_total_price", "" + itemTotalPrice);
                double d = Double.parseDouble(p.getExtItemPrice()) + Double.parseDouble(p.getAffectedPrice());

                // Each item's "grand_total" records the running order total at that point.
                // Example: stored total 10.00 plus 9.50 × 2 writes "29.0" on the new item and
                // sends 29.0 as grand_total.
                grandTotalPrice += itemTotalPrice;
                jsonObject.put("grand_total", "" + grandTotalPrice);

                ArrayList<Option> childs = p.getChilds();
                JSONArray jsonArray = new JSONArray();
                for (int j = 0; j < childs.size(); j++) {
                    Option child = childs.get(j);
                    JSONObject innerObject = new JSONObject();
                    innerObject.put("id", child.getId());
                    innerObject.put("is_included", child.isDefault() ? "1" : "0");
                    innerObject.put("is_added", child.isAdded() ? "1" : "0");
                    innerObject.put("price", child.getPrice());
                    innerObject.put("product_id", child.getProduct_id());

                    // An added option is sent with the product's quantity; any other option keeps
                    // its own stored quantity.
                    if (child.isAdded()) {
                        innerObject.put("qty", p.getQty());
                    } else {
                        innerObject.put("qty", child.getQty());
                    }

                    innerObject.put("title", child.getTitle());
                    jsonArray.put(innerObject);
                }

                jsonObject.put("options", jsonArray);
                productArray.put(jsonObject);
            }

            jobj.put("item", productArray);
            job.put("data", jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("item", job.toString());

        params.put("grand_total", "" + grandTotalPrice);

        params.put("tax_amount", "0.0");
        params.put("qty", "" + qty);
        params.put("discount", "0");
        params.put("status", "");

        params.put("foodorders", "1");
        params.put("store_id", getArguments().getString("id"));
        return params;
    }

    /**
     * Builds the PUT body for an existing order. The "item" value must be computed first, because
     * `appendProdect` calls `calculateQtyAndTotal`, which fills `editGrandTotal` and `ediQty` read
     * on the next lines.
     */
    private HashMap<String, String> getParameters(Product p) {
        type = 3;

        HashMap<String, String> params = new HashMap<>();
        params.put("item", appendProdect(p).toString());
        params.put("grand_total", "" + editGrandTotal);
        params.put("tax_amount", "0.0");
        params.put("qty", "" + ediQty);
        params.put("discount", "0");
        params.put("status", "");

        params.put("foodorders", "1");
        params.put("order_id", "" + singleorderID);
        params.put("store_id", getArguments().getString("id"));
        return params;
    }

    /**
     * Shows the payment-choice dialog for the order in `listAddedOrders.get(0)` and the items in
     * `jsonData`. From it the user can pay in the app through the cart API, read the terms, or
     * enter an in-store payment with amount, seller PIN and transaction id.
     */
    private void showDialog() {

        // Closes any dialog still open before `mDialog` is pointed at the new one.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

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
        TextView buyInStore = (TextView) mDialog.findViewById(R.id.buy_instore);
        TextView buyInApp = (TextView) mDialog.findViewById(R.id.buy_inapp);
        ImageView imgBarcode = (ImageView) mDialog.findViewById(R.id.img_barcode);
        ImageView offline_close = (ImageView) mDialog.findViewById(R.id.offline_close);
        final RelativeLayout layTerms = (RelativeLayout) mDialog.findViewById(R.id.lay_terms);
        final RelativeLayout layOffline = (RelativeLayout) mDialog.findViewById(R.id.layout_offline);
        final WebView mWebView = (WebView) mDialog.findViewById(R.id.webView);
        final EditText selletPin = (EditText) mDialog.findViewById(R.id.seller_pin);

        final EditText amount = (EditText) mDialog.findViewById(R.id.amount);
        final EditText transaction_id = (EditText) mDialog.findViewById(R.id.transaction_id);
        TextView submit = (TextView) mDialog.findViewById(R.id.sellet_confirm);
        final LinearLayout lay_items = (LinearLayout) mDialog.findViewById(R.id.lay_items);

        final Orders order = listAddedOrders.get(0);
        ItemName.setText(order.getName());
        imgLoader.DisplayImage(order.getQr(), imgBarcode);

        // Formats the amount as dollars while typing. Any text that is not "$", digits with
        // optional comma groups and optional two decimals is reduced to its digits, which are read
        // as cents. Example: "$0.01" plus a typed "2" gives "0012", so 12/100 becomes "$0.12". The
        // reformatted text matches the pattern, so the nested change event stops there.
        amount.addTextChangedListener(new TextWatcher() {
            // US symbols keep the decimal point a dot whatever the device locale.
            DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                if (!arg0.toString().matches(
                        "^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
                    String userInput = ""
                            + arg0.toString().replaceAll("[^\\d]", "");
                    if (userInput.length() > 0) {
                        Float in = Float.parseFloat(userInput);
                        float dollars = (in / 100);
                        amount.setText("$" + (dec.format(dollars)));
                        amount.setSelection(amount.getText().length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        });

        // Posts the order as a cart. On 200 it stores the session key and client token returned,
        // moves the order from temp order data to temp item data, records the order id and opens
        // the payment screen for this store with the loyalty data.
        buyInApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "/api/v1/carts";
                HashMap<String, String> params = new HashMap<>();
                // The single cart entry is wrapped in two levels of brackets for the "cart"
                // parameter.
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
                                    if (mDialog != null && mDialog.isShowing())
                                        mDialog.dismiss();

                                    // `makeJsonCart` must run before the temp order data is
                                    // cleared, because it reads that data; afterwards it would
                                    // return empty fields.
                                    session.saveTempData(makeJsonCart());
                                    session.saveTempItemData(session.getTempOrderData());
                                    session.saveTempOrderData("");
                                    session.saveOrderID(order.getOrderId());

                                    Bundle bundle = new Bundle();
                                    bundle.putString("store_id", getArguments().getString("id"));
                                    bundle.putString("loyaltyData", innerObject.get("loyalty").toString());
                                    bundle.putString("foodorder", "1");
                                    launchFragment(new SelectPayment(), bundle);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, params);
                    mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
                } else {
                    alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
                }

            }
        });
        // Shows the terms panel and renders the brand description as HTML inside the dialog.
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layTerms.getVisibility() == View.GONE)
                    layTerms.setVisibility(View.VISIBLE);

                String html = "<html><head></head><body>" + order.getDescription() + "</body></html>";

                mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
            }
        });
        webview_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layTerms.getVisibility() == View.VISIBLE)
                    layTerms.setVisibility(View.GONE);
            }
        });

        // Reveals the in-store payment form inside the same dialog; closing it hides the form
        // only.
        buyInStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layOffline.getVisibility() == View.GONE)
                    layOffline.setVisibility(View.VISIBLE);
            }
        });
        offline_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layOffline.getVisibility() == View.VISIBLE)
                    layOffline.setVisibility(View.GONE);
            }
        });

        // Checks the in-store payment fields in order and shows the first problem. The amount must
        // be more than "$" and at least 1, so "$0.50" is refused. The PIN must have 6 or more
        // characters and the transaction id must not be empty. The amount is sent without its "$".
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amount.getText().length() <= 1 || (Float.parseFloat(amount.getText().toString().substring(1)) < 1)) {
                    alertManager.showAlert("Alert!", "Invalid amount. Please enter amount.", false, false);
                } else if (selletPin.getText().length() < 6) {
                    alertManager.showAlert("Alert!", "Please enter your seller 6-digit PIN.", false, false);
                } else if (transaction_id.getText().toString().equals("")) {
                    alertManager.showAlert("Alert!", "Please enter transaction id.", false, false);
                } else {
                    String endPoing = "/api/v1/offlines";
                    HashMap<String, String> params = new HashMap<>();
                    params.put("order_id", order.getOrderId());
                    params.put("workorderid", "0");
                    params.put("pin", selletPin.getText().toString());
                    params.put("foodorder", "1");
                    params.put("foodorderID", order.getOrderId());
                    params.put("amount", amount.getText().toString().substring(1));
                    params.put("store_id", getArguments().getString("id"));
                    params.put("transaction_id", transaction_id.getText().toString());


                    RestAPICall apiCall = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {
                        @Override
                        public void onTaskComplete(String result) {
                            try {
                                JSONObject outterJson = new JSONObject(result);
                                if (outterJson.getInt("status") == 200) {
                                    // On success the message is shown in the alert whose OK also
                                    // closes the payment dialog.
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
                            // The PIN is cleared after every reply, success or not.
                            selletPin.setText("");
                        }
                    }, params);
                    apiCall.execute(new String[]{endPoing, userInfo.get("auth_key")});
                }
            }
        });

        if (lay_items.getChildCount() > 0) {
            lay_items.removeAllViews();
        }
        double totalPrice = 0.0;


        // Rows are built from `jsonData`, the order last shown in the summary, with Edit hidden
        // since the order is final here.
        List<Product> orderedItems = getOrderedItemDetails(jsonData);
        for (int i = 0; i < orderedItems.size(); i++) {
            View parentView = getActivity().getLayoutInflater().inflate(R.layout.adapter_your_order, null);

            Product product = orderedItems.get(i);

            TextView name = (TextView) parentView.findViewById(R.id.name);
            name.setText(product.getName());

            ImageView icon = (ImageView) parentView.findViewById(R.id.icon);
            imgLoader.DisplayImage(product.getImage(), icon);

            TextView itemPrice = (TextView) parentView.findViewById(R.id.price_item);
            // Unlike the summary, each row shows the item's stored grand total directly.
            double actualPrice = Double.valueOf(product.getGrandTotal());

            itemPrice.setText("$" + String.format("%.2f", actualPrice));

            totalPrice += actualPrice;

            TextView edit = (TextView) parentView.findViewById(R.id.edit);
            edit.setVisibility(View.GONE);

            lay_items.addView(parentView);
        }
        newPrice.setTextSize(22);
        newPrice.setText("$" + String.format("%.2f", totalPrice));
        mDialog.show();
    }

    /**
     * Builds one cart entry from the order stored in the session. Fields are filled only when that
     * order belongs to this store; otherwise every order field stays an empty string. The user id
     * always comes from `userInfo`. The order total is used both as "total" and as "price".
     */
    private String makeJsonCart() {
        String qty = "";
        String grandTotalPrice = "";
        String orderID = "";
        String storeID = "";
        String tax_amount = "";
        String discount = "";
        String logo = "";
        String brandName = "";
        if (!session.getTempOrderData().isEmpty()) {
            try {
                JSONObject innerObj = new JSONObject(session.getTempOrderData()).getJSONObject("data");
                if (innerObj.getString("store_id").equals(getArguments().get("id"))) {
                    orderID = innerObj.getString("order_id");
                    qty = innerObj.getString("qty");
                    grandTotalPrice = innerObj.getString("grand_total");
                    storeID = innerObj.getString("store_id");
                    tax_amount = innerObj.getString("tax_amount");
                    discount = innerObj.getString("discount");
                    logo = innerObj.getString("logo");
                    brandName = innerObj.getString("brandName");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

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
     * Replaces this fragment in the activity's container and adds the change to the back stack so
     * Back returns to the menu.
     */
    public void launchFragment(Fragment fragment, Bundle bundle) {
        String backStateName = this.getClass().getName();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();
    }

    /**
     * Shows a non-cancellable success message whose OK also closes whichever dialog `mDialog`
     * points to.
     */
    private void showLoyaltyAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Success!");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        });
        builder.show();

    }

    /*Dialog for confirmation of  delete order*/
    private void showCancelOrderAlert(final String orderID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Alert!");
        builder.setMessage("Do you want to cancel this order?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is closed before the delete request starts.
                doCancelOrder(orderID);

            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Deletes the order on the server. The listener here reads the result as a bare status number.
     * On 204 it clears the order id and stored order, resets the bar and confirms; any other
     * number shows an error.
     */
    private void doCancelOrder(String orderID) {
        String endPoing = "/api/v1/foodorders/" + orderID;
        RestAPICall apiCall = new RestAPICall(getActivity(), "DELETE", new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                if (Integer.parseInt(result) == 204) {
                    singleorderID = "";
                    session.saveTempOrderData("");
                    updateView("0", "0");
                    showLoyaltyAlert(getResources().getString(R.string.order_delete));
                } else {
                    alertManager.showAlert("Error!", "Unable to execute your process. Please try after sometime.", false, false);
                }


            }
        }, null);
        apiCall.execute(new String[]{endPoing, userInfo.get("auth_key")});
    }

    /**
     * Returns the current order JSON with product `p` merged in, for the PUT body. It reparses
     * `jsonData` and drops the message, status and some summary fields. An existing line with the
     * same product id gets `p`'s quantity and totals added and its options replaced. Otherwise `p`
     * is appended, or stored at `editIndex` while editing. Order totals are then recomputed.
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
            double itemTotalPrice = pAffPrice * pQty;
            jsonObject.put("item_total_price", "" + itemTotalPrice);
            double d = Double.parseDouble(p.getExtItemPrice()) + Double.parseDouble(p.getAffectedPrice());
            jsonObject.put("grand_total", "" + itemTotalPrice);
            ArrayList<Option> childs = p.getChilds();
            JSONArray jsonArray = new JSONArray();
            for (int j = 0; j < childs.size(); j++) {
                Option child = childs.get(j);
                JSONObject innerObject = new JSONObject();
                innerObject.put("id", child.getId());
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
            // `jsonData` must already hold an order with a data.item array; it is parsed fresh
            // here, so `jsonData` itself stays unchanged.
            existingJson = new JSONObject(jsonData);
            JSONObject dataObj = existingJson.getJSONObject("data");
            if (existingJson.has("message"))
                existingJson.remove("message");
            if (existingJson.has("status"))
                existingJson.remove("status");
            if (dataObj.has("store_id"))
                dataObj.remove("store_id");
            if (dataObj.has("qty"))
                dataObj.remove("qty");
            if (dataObj.has("grand_total"))
                dataObj.remove("grand_total");
            if (dataObj.has("discount"))
                dataObj.remove("discount");
            if (dataObj.has("brandName"))
                dataObj.remove("brandName");

            JSONArray itemArray = dataObj.getJSONArray("item");

            boolean isProductSame = false;
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemObject = itemArray.getJSONObject(i);

                String productID = itemObject.getString("product_id");
                if (productID.equals(p.getProduct_id())) {
                    isProductSame = true;

                    String existQty = itemObject.getString("qty");
                    String sub_item_total_price = itemObject.getString("sub_item_total_price");
                    String item_total_price = itemObject.getString("item_total_price");
                    // While editing, the existing quantity and totals are treated as zero, so the
                    // line takes exactly the edited values; `editIndex` is reset so the next add
                    // accumulates again.
                    if (editIndex != -1) {
                        editIndex = -1;
                        existQty = "0";
                        sub_item_total_price = "0.0";
                        item_total_price = "0.0";
                    }

                    // Example without editing: existing qty 2 with item_total 19.0, plus 1 more at
                    // 9.50, gives qty 3 with item_total and grand_total 28.5.
                    int updatedQty = Integer.parseInt(existQty) + Integer.parseInt(p.getQty());
                    itemObject.put("qty", "" + updatedQty);


                    double updatedSubItemTotal = Double.parseDouble(sub_item_total_price) + Double.parseDouble(p.getExtItemPrice());
                    itemObject.put("sub_item_total_price", "" + updatedSubItemTotal);

                    int outPQty = Integer.parseInt(p.getQty());
                    double outPAffPrice = Double.parseDouble(p.getAffectedPrice());
                    double outItemTotalPrice = outPAffPrice * outPQty;
                    jsonObject.put("item_total_price", "" + outItemTotalPrice);

                    double updatedItemTotal = Double.parseDouble(item_total_price) + outItemTotalPrice;
                    itemObject.put("item_total_price", "" + updatedItemTotal);

                    double combinedTotal = updatedSubItemTotal + updatedItemTotal;
                    itemObject.put("grand_total", "" + updatedItemTotal);

                    // The line always takes the newest option choices, even when quantities were
                    // added together.
                    itemObject.put("options", jsonArray);
                    itemArray.put(i, itemObject);
                    break;
                }
            }
            if (!isProductSame) {
                // A new product is appended. When editing a product not already in the list, it
                // replaces the element at the edited index.
                if (editIndex == -1)
                    dataObj.getJSONArray("item").put(jsonObject);
                else
                    dataObj.getJSONArray("item").put(editIndex, jsonObject);
            }
            // Fills `editGrandTotal` and `ediQty` from the merged JSON before
            // `getParameters(Product)` reads them.
            calculateQtyAndTotal(existingJson.toString());
            return existingJson;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return existingJson;
    }

    /**
     * Sums "grand_total" and "qty" over every element of data.item into `editGrandTotal` and
     * `ediQty`, starting from zero. Example: items with 28.5/3 and 5.0/1 give 33.5 and 4. A parse
     * error keeps the partial sums reached so far.
     */
    private void calculateQtyAndTotal(String jsonitem) {
        editGrandTotal = 0;
        ediQty = 0;
        try {
            JSONObject outterObj = new JSONObject(jsonitem);
            JSONArray outterArray = outterObj.getJSONObject("data").getJSONArray("item");

            for (int i = 0; i < outterArray.length(); i++) {
                JSONObject innerObj = outterArray.getJSONObject(i);
                editGrandTotal += Double.parseDouble(innerObj.getString("grand_total"));
                ediQty += Integer.parseInt(innerObj.getString("qty"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
