/*
 * Shows a paged list of deals from a REST API, with a keyword search panel and a category filter
 * panel above it. Each request sets the type field before RestAPICall runs, and parseResponse uses
 * type to read the reply as categories, a view reset or deal items. Deal items are copied as
 * string maps into data, which is the list the adapter is bound to. The categories reply becomes a
 * three-level tree in mainList, drawn as nested checkbox rows that write edits back into mainList,
 * and printJson flattens that tree into the body sent when a filter is applied.
 */
package com.solbenia.fragments;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.PreferenceActivity;
import com.solbenia.adapters.MyDealAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.AutoLoad;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.models.Items;
import com.solbenia.util.CustomAlert;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks from the search, category and filter buttons through onClick. It also receives
 * every API reply through onTaskComplete, because each RestAPICall is created with this fragment
 * as its listener.
 */
public class MyDeals extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

    /**
     * Public and static, so it belongs to the class rather than to one fragment instance.
     * parseResponse sets it after each deal-list reply to say whether another page exists.
     */
    public static boolean hasMore = false;
    /**
     * Bound to data in init. parseResponse changes data in place and then notifies this adapter
     * through mHandler.
     */
    MyDealAdapter adaper;
    ListView myDealList;
    TextView noData;
    AlertManager alertManager;
    SessionManager session;
    HashMap<String, String> userInfo;
    InternetReachability internet;
    /**
     * Deal rows, one string map per deal, keyed by JSON field names. The adapter holds this same
     * list, so it must be changed in place rather than replaced by a new list.
     */
    ArrayList<HashMap<String, String>> data = new ArrayList<>();
    TextView search, category, btnSearch, btnTopApply, btnTopClearAll, btnTopSetCategories, btnBottomApply, btnBottomClearAll, btnBottomSetCategories;
    RelativeLayout laySearch, layCategory, top_layout;
    EditText searchKeywords;
    private LinearLayout mLinearListView;
    /**
     * Editable category tree. Entries are replaced with new Items objects whenever a checkbox
     * changes, so listeners read the current entry through mainList.get, using a row index stored
     * as a view tag.
     */
    private ArrayList<Items> mainList = new ArrayList<>();
    /**
     * Shared expand flags. When appendData or addSecondLevelViews builds rows, these decide
     * whether the new rows start expanded. The arrow listeners set them on expand and clear them
     * on collapse.
     */
    boolean isFirstViewClick = false;
    boolean isSecondViewClick = false;
    /**
     * Raw categories reply, one map per top-level category. Its subcategories stay as an unparsed
     * JSON string under "subCategory" until getUserPreferences reads them.
     */
    ArrayList<HashMap<String, String>> categoryData = new ArrayList<>();
    /**
     * Flat list of {id, isSelected} maps that printJson builds from mainList. Callers clear it
     * first so that it reflects only the current tree.
     */
    ArrayList<HashMap<String, String>> selected = new ArrayList<>();
    /**
     * printJson sets this to true when at least one entry in the array it builds is selected.
     * doApplyDeals and doUpdatePreferencesList send their request only when it is true.
     */
    boolean isCategorySelected = false;
    /**
     * Tag of the latest request. Only one value is kept, so parseResponse reads each reply by the
     * value set last. The values used are "" for the normal list, "autoload", "search", "category"
     * and "update".
     */
    String type = "";
    /**
     * Last page requested. It is reset to 1 when the view is built and raised by one on each
     * autoload.
     */
    int page = 1;
    private static final int REFRESH_DEAL_LIST = 0;
    /**
     * Created in init on the main looper. refreshDealList can therefore be called from any thread,
     * and the adapter is still notified on the main thread.
     */
    Handler mHandler;
    /**
     * Request code for the storage permission. onRequestPermissionsResult reacts only to results
     * that carry this code.
     */
    int STORAGE_PERMISSION_CODE = 152;

    /**
     * Passed to the adapter in init, which calls it to fetch the next page. Because type ends as
     * "autoload", parseResponse appends that page to data instead of replacing the rows.
     */
    AutoLoad interfac = new AutoLoad() {
        @Override
        public void onAutoLoadEventFire() {
            page++;
            doReceiveDeals(page);
            // doReceiveDeals resets the type, so the request is marked as autoload afterwards
            type = "autoload";
        }
    };

    /**
     * Forwards an activity result to the adapter. adaper is created only in init, so this must not
     * be called before onCreateView has run.
     */
    public void deals(Intent i) {
        adaper.onActivityResult(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after init has run, hence the null check.
        if (adaper != null) {
            adaper.onRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the host activity's shared static title-bar views for this screen. These statics
        // must already be assigned when the view is created.
        MainActivity.title.setText("MY DEALS");
        MainActivity.left_button.setImageResource(R.drawable.title_nav);
        MainActivity.bookmark.setVisibility(View.VISIBLE);
        // Clears the adapter's static flag before init creates the adapter.
        MyDealAdapter.isBookmarkedDeals = false;
        View view = inflater.inflate(R.layout.fragment_mydeals, null);
        init(view);
        page = 1;
        // On Android 6.0 (API 23) and later, the first load waits for the storage permission. If
        // the permission is missing, the list is fetched only from onRequestPermissionsResult once
        // it is granted, and a denial leaves the list empty. Older versions load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
            } else {
                // page is set back to 1 above, so a recreated view fetches the list from the
                // first page.
                doReceiveDeals(page);
            }
        } else {
            doReceiveDeals(page);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_CODE) {
            // Only a non-empty result whose first entry is a grant triggers the load. A cancelled
            // dialog gives an empty array and loads nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                doReceiveDeals(page);
            }
        }
    }

    /**
     * Binds views and listeners. It must run before any request, because the request methods and
     * parseResponse use the session, internet, alertManager and views set here.
     */
    private void init(View view) {
        alertManager = new AlertManager(getActivity());
        session = new SessionManager(getActivity());
        internet = new InternetReachability(getActivity());
        myDealList = (ListView) view.findViewById(R.id.dealList);
        // The adapter receives data itself and the interfac callback, so it can ask for the next
        // page. The last argument is null.
        adaper = new MyDealAdapter(getActivity(), data, interfac,null);
        myDealList.setAdapter(adaper);
        noData = (TextView) view.findViewById(R.id.no_data);

        search = (TextView) view.findViewById(R.id.search);
        search.setOnClickListener(this);

        category = (TextView) view.findViewById(R.id.category);
        category.setOnClickListener(this);

        layCategory = (RelativeLayout) view.findViewById(R.id.lay_categories);
        laySearch = (RelativeLayout) view.findViewById(R.id.lay_search);
        top_layout = (RelativeLayout) view.findViewById(R.id.top_layout);
        top_layout.setOnClickListener(this);

        // Search Keywords
        searchKeywords = (EditText) view.findViewById(R.id.search_keywords);
        btnSearch = (TextView) view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        // Category
        mLinearListView = (LinearLayout) view.findViewById(R.id.linear_ListView);
        // The top and bottom rows hold the same three actions, and onClick handles each pair in
        // the same way.
        btnTopApply = (TextView) view.findViewById(R.id.btn_apply);
        btnTopClearAll = (TextView) view.findViewById(R.id.btn_clear_all);
        btnTopSetCategories = (TextView) view.findViewById(R.id.btn_set);
        btnBottomApply = (TextView) view.findViewById(R.id.btn_apply_bot);
        btnBottomClearAll = (TextView) view.findViewById(R.id.btn_clear_all_bot);
        btnBottomSetCategories = (TextView) view.findViewById(R.id.btn_set_bot);
        btnTopApply.setOnClickListener(this);
        btnTopClearAll.setOnClickListener(this);
        btnTopSetCategories.setOnClickListener(this);
        btnBottomApply.setOnClickListener(this);
        btnBottomClearAll.setOnClickListener(this);
        btnBottomSetCategories.setOnClickListener(this);

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only REFRESH_DEAL_LIST is acted on; messages with other codes do nothing beyond
                // the base handling.
                switch (msg.what) {
                    case REFRESH_DEAL_LIST:
                        adaper.notifyDataSetChanged();
                        break;
                }
            }
        };

    }

    /**
     * Every reply from any RestAPICall started here arrives at this method, whatever endpoint it
     * came from. The current type then decides how the reply is read.
     */
    @Override
    public void onTaskComplete(String result) {
        parseResponse(result);
    }

    /**
     * Loads one page of the default deal list with a GET request, sending the session's auth_key
     * with it. With no connection, only a dialog is shown.
     */
    private void doReceiveDeals(int page) {
        // Clearing type makes parseResponse treat the reply as a fresh list that replaces data
        // when it has items. The autoload callback sets its own type after this call so that its
        // rows are kept.
        type = "";
        userInfo = session.getUserDetails();
        String endPoint = "/api/v1/deals?expand=workorderpopup,dealstore&page=" + page;

        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(getActivity(), "GET", this, null);
            connection.execute(endPoint, userInfo.get("auth_key"));
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Posts the keyword as the form parameter "keyword". The "search" type makes an empty result
     * show the search-specific alert and forces hasMore to false, so search results never load
     * further pages.
     */
    private void doSearchDeals(String keywords) {
        type = "search";
        userInfo = session.getUserDetails();
        String endPoint = "/api/v1/deal/searchkeyword?expand=workorderpopup,dealstore";
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", keywords);
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
            mobileAPI.execute(endPoint, userInfo.get("auth_key"));
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Sends the category choices held in mainList to the category search endpoint.
     */
    private void doApplyDeals() {
        type = "search";
        // Both are reset first because printJson appends to selected and only ever sets
        // isCategorySelected to true. Without the reset, values from an earlier call would carry
        // over.
        isCategorySelected = false;
        selected.clear();
        userInfo = session.getUserDetails();
        String endPoint = "/api/v1/deal/search?expand=workorderpopup,dealstore";
        HashMap<String, String> params = new HashMap<>();
        try {
            // Argument 1 gives the {"categories":[{category_id,status}]} form. If printJson
            // throws, the parameter is left out and isCategorySelected can stay false, which leads
            // to the alert below.
            params.put("categories", printJson(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request goes out only if at least one category, subcategory or item is selected.
        if (isCategorySelected) {
            if (internet.isConnected()) {
                RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
                mobileAPI.execute(endPoint, userInfo.get("auth_key"));
            } else {
                alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
            }
        } else {
            alertManager.showAlert("Alert!", "Please select the categories you are interested in so you only get the information you want to get.", false, false);
        }
    }

    /**
     * Any reply whose status is not 200 shows the server's message. A missing key or a malformed
     * body throws JSONException, which is caught and printed, and parsing ends at that point.
     */
    private void parseResponse(String result) {
        try {
            JSONObject outterJson = new JSONObject(result);
            if (outterJson.getInt("status") == 200) {
                if (type.equals("category")) {
                    // Each category keeps its subCategory array as a string for getUserPreferences
                    // to parse later.
                    JSONArray outterArray = outterJson.getJSONArray("data");
                    categoryData.clear();
                    for (int i = 0; i < outterArray.length(); i++) {
                        JSONObject innerObject = outterArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", innerObject.getString("id"));
                        map.put("name", innerObject.getString("name"));
                        map.put("isSelected", innerObject.getString("isSelected"));
                        map.put("subCategory", innerObject.get("subCategory").toString());
                        categoryData.add(map);
                    }
                    // Builds mainList and appends its rows to mLinearListView. The category click
                    // has already removed the old rows.
                    setCategories();
                } else {
                    if (type.equals("update")) {
                        if (laySearch.getVisibility() == View.VISIBLE) {
                            laySearch.setVisibility(View.GONE);
                        }
                        if (layCategory.getVisibility() == View.VISIBLE) {
                            layCategory.setVisibility(View.GONE);
                        }
                        // Detaching and then reattaching this fragment destroys and recreates its
                        // view. onCreateView therefore runs again and reloads page 1.
                        getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
                    } else {
                        JSONObject innerObj = outterJson.getJSONObject("data");
                        JSONArray outterArray = innerObj.getJSONArray("items");
                        // A reply that is not an autoload replaces data only when it contains
                        // items. An empty reply keeps the old rows and shows an alert instead.
                        if (outterArray.length() > 0) {
                            if (!type.equals("autoload")) {
                                data.clear();
                            }
                            if (laySearch.getVisibility() == View.VISIBLE) {
                                laySearch.setVisibility(View.GONE);
                            }
                            // The search box is cleared after any non-empty result, whatever the
                            // request type was.
                            searchKeywords.setText("");
                            if (layCategory.getVisibility() == View.VISIBLE) {
                                layCategory.setVisibility(View.GONE);
                            }
                        } else {
                            if (type.equals("search")) {
                                alertManager.showAlert("Alert!", "There are currently no Deal available for the search term. Please search for another deal. Thanks", false, false);
                            } else {
                                alertManager.showAlert("Alert!", "There are currently no deals found for you. To find deals please add more categories in My Account or check back later.", false, false);
                            }
                        }
                        // hasMore is true only when pageCount > currentPage. For example,
                        // pageCount 3 and currentPage 2 give true. On the last page, or for any
                        // "search" response, it is false.
                        if (!type.equals("search") && innerObj.getJSONObject("_meta").getInt("pageCount") > innerObj.getJSONObject("_meta").getInt("currentPage")) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                        // Each deal becomes one flat map. Keys from the nested workorderpopup
                        // object are copied up beside the deal's own keys. advertiserName,
                        // storebdayOffer and userbdayOffer are added only when present, and the
                        // two offers are stored as their JSON text.
                        for (int i = 0; i < outterArray.length(); i++) {
                            JSONObject innerObject = outterArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", innerObject.getString("id"));
                            if (innerObject.has("advertiserName")){
                                map.put("advertiserName",innerObject.getString("advertiserName"));
                            }
                            if (innerObject.has("storebdayOffer")){
                                map.put("storebdayOffer",innerObject.get("storebdayOffer").toString());
                            }
                            if (innerObject.has("userbdayOffer")){
                                map.put("userbdayOffer",innerObject.get("userbdayOffer").toString());
                            }
                            map.put("workorder_id", innerObject.getString("workorder_id"));
                            map.put("store_id", innerObject.getString("store_id"));
                            map.put("photo", innerObject.getJSONObject("workorderpopup").getString("photo"));
                            // The video key, video image and browser-check values are trimmed; the
                            // other strings are stored exactly as received.
                            map.put("dealvideokey", innerObject.getString("dealvideokey").trim());
                            map.put("dealvideoImage", innerObject.getString("dealvideoImage").trim());
                            map.put("dealbrowsercheck", innerObject.getString("dealbrowsercheck").trim());
                            map.put("videokey", innerObject.getJSONObject("workorderpopup").getString("videokey").trim());
                            map.put("videoImage", innerObject.getJSONObject("workorderpopup").getString("videoImage"));
                            map.put("browsercheck", innerObject.getJSONObject("workorderpopup").get("browsercheck").toString());
                            map.put("logo", innerObject.getJSONObject("workorderpopup").getString("logo"));
                            map.put("offerwas", innerObject.getJSONObject("workorderpopup").getString("offerwas"));
                            map.put("offernow", innerObject.getJSONObject("workorderpopup").getString("offernow"));
                            map.put("mainPhotoUpload", innerObject.getString("mainPhotoUpload"));
                            map.put("additionalPhotoUpload", innerObject.getString("additionalPhotoUpload"));
                            map.put("colorOptions", innerObject.getString("colorOptions"));
                            map.put("size", innerObject.getString("size"));
                            map.put("type", innerObject.getString("type"));
                            map.put("text", innerObject.getString("text"));
                            map.put("bulletPoints", innerObject.getString("bulletPoints"));
                            // The boolean bookmark flag is stored as "yes" or "no".
                            map.put("is_bookmark", innerObject.getBoolean("is_bookmark") ? "yes" : "no");
                            map.put("passUrl", innerObject.getJSONObject("workorderpopup").getString("passUrl"));
                            map.put("offerTitle", innerObject.getJSONObject("workorderpopup").getString("offerTitle"));
                            map.put("offerText", innerObject.getJSONObject("workorderpopup").getString("offerText"));
                            map.put("logoUpload", innerObject.getString("logoUpload"));
                            map.put("dealTitle", innerObject.getString("dealTitle"));
                            // buynow always starts as "0"; the server reply does not set it.
                            map.put("buynow", "0");
                            map.put("readTerms",innerObject.getJSONObject("workorderpopup").getString("readTerms"));
                            // Inserting at data.size() appends, so each autoload page follows the
                            // rows already shown.
                            data.add(data.size(), map);
                        }
                        // The adapter is notified once, after all rows of the page have been
                        // added.
                        refreshDealList();
                    }
                }
            } else {
                alertManager.showDialog(outterJson.getString("message"), false, false);
            }
            // Reset after every parsed reply, so the next apply or update starts from false.
            isCategorySelected = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void refreshDealList() {
        // The message comes from the handler's pool and is delivered back to the same handler.
        Message msg = mHandler.obtainMessage(REFRESH_DEAL_LIST);
        msg.sendToTarget();
    }

    /**
     * Rebuilds mainList from categoryData, which discards any checkbox edits not yet sent, and
     * then draws the tree.
     */
    private void setCategories() {
        mainList = getUserPreferences();
        appendData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                // Only one of the two panels is open at a time: opening either one hides the
                // other.
                if (layCategory.getVisibility() == View.VISIBLE) {
                    layCategory.setVisibility(View.GONE);
                }
                if (laySearch.getVisibility() == View.GONE) {
                    laySearch.setVisibility(View.VISIBLE);
                } else {
                    laySearch.setVisibility(View.GONE);
                    // Closing the search panel also clears the typed keywords.
                    searchKeywords.setText("");
                }
                break;
            case R.id.btn_search:
                // Only an empty field is rejected. A field holding only spaces passes and is sent
                // as the keyword.
                if (searchKeywords.getText().toString().length() > 0) {
                    doSearchDeals(searchKeywords.getText().toString());
                } else {
                    alertManager.showAlert("Alert!", "Please type search keywords first.", false, false);
                }
                break;
            case R.id.category:
                // Old rows are removed on every toggle, and the categories are fetched again each
                // time the panel opens. The tree therefore starts from the selections the server
                // returns.
                if (mLinearListView.getChildCount() > 0) {
                    mLinearListView.removeAllViews();
                }
                if (laySearch.getVisibility() == View.VISIBLE) {
                    laySearch.setVisibility(View.GONE);
                }
                if (layCategory.getVisibility() == View.GONE) {
                    layCategory.setVisibility(View.VISIBLE);
                    doGetPreferencesList();
                } else {
                    layCategory.setVisibility(View.GONE);
                }
                break;
            // The top and bottom apply buttons run the same steps.
            case R.id.btn_apply:
                isCategorySelected = false;
                type = "";
                doApplyDeals();
                break;
            case R.id.btn_clear_all:
                isCategorySelected = false;
                if (mLinearListView.getChildCount() > 0) {
                    mLinearListView.removeAllViews();
                }
                // Rebuilds the tree from categoryData with every level unchecked. Nothing is sent
                // to the server until apply is pressed.
                mainList = clearAllPreferences();
                appendData();
                break;
            case R.id.btn_set:
                // Opens the preferences screen with the extra "inside" set to "0".
                Intent intent = new Intent(getActivity(), PreferenceActivity.class);
                intent.putExtra("inside", "0");
                startActivity(intent);
                break;
            case R.id.btn_apply_bot:
                isCategorySelected = false;
                type = "";
                doApplyDeals();
                break;
            case R.id.btn_clear_all_bot:
                isCategorySelected = false;
                if (mLinearListView.getChildCount() > 0) {
                    mLinearListView.removeAllViews();
                }
                mainList = clearAllPreferences();
                appendData();
                break;
            case R.id.btn_set_bot:
                Intent intent2 = new Intent(getActivity(), PreferenceActivity.class);
                intent2.putExtra("inside", "0");
                startActivity(intent2);
                break;
        }
    }

    /**
     * The "category" type makes parseResponse fill categoryData and draw the tree. The offline
     * message here uses CustomAlert instead of alertManager.
     */
    private void doGetPreferencesList() {
        type = "category";
        userInfo = session.getUserDetails();
        String url = "/api/v1/categories";
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            new CustomAlert(getActivity()).showAlertDialog("Alert!", getResources().getString(R.string.no_internet), "OK", "", false);
        }
    }

    /**
     * Saves the current tree to the updatebatch endpoint in printJson's bare-array form (argument
     * 0), with id and isSelected keys. As in doApplyDeals, nothing is sent unless at least one
     * entry is selected.
     */
    private void doUpdatePreferencesList() {
        selected.clear();
        userInfo = session.getUserDetails();
        String url = "/api/v1/categories/updatebatch";
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("categories", printJson(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isCategorySelected) {
            if (internet.isConnected()) {
                RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
                mobileAPI.execute(url, userInfo.get("auth_key"));
            } else {
                alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
            }
        } else {
            alertManager.showAlert("Alert!", "Please select the categories you are interested in so you only get the information you want to get.", false, false);
        }
    }

    /**
     * Parses categoryData into Items three levels deep: the category, its subcategories from the
     * subCategory string, and items from each subcategory's own subCategory array. An isSelected
     * of "1" becomes true and any other value false. Example: subCategory
     * "[{"id":"7","name":"A","isSelected":"1"}]" gives one checked SubCategory with an empty item
     * list.
     */
    public ArrayList<Items> getUserPreferences() {
        ArrayList<Items> listDataHeader = new ArrayList<>();

        ArrayList<Items.SubCategory> subcat = null;
        ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;
        for (int i = 0; i < categoryData.size(); i++) {
            try {
                JSONArray outterArr = new JSONArray(categoryData.get(i).get("subCategory"));
                subcat = new ArrayList<>();
                for (int j = 0; j < outterArr.length(); j++) {
                    JSONObject ob = outterArr.getJSONObject(j);
                    // A subcategory without its own subCategory key gets an empty item list.
                    if (!ob.has("subCategory")) {
                        subArrayListItem = new ArrayList<>();
                    } else {
                        String val = ob.getJSONArray("subCategory").toString();
                        try {
                            JSONArray innerArr = new JSONArray(val);
                            subArrayListItem = new ArrayList<>();
                            for (int k = 0; k < innerArr.length(); k++) {
                                JSONObject inob = innerArr.getJSONObject(k);
                                subArrayListItem.add(k, new Items.SubCategory.ItemList(inob.getString("id"), inob.getString("name"), inob.getString("isSelected").equals("1") ? true : false));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    subcat.add(j, new Items.SubCategory(ob.getString("id"), ob.getString("name"), subArrayListItem, ob.getString("isSelected").equals("1") ? true : false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listDataHeader.add(i, new Items(categoryData.get(i).get("id"), categoryData.get(i).get("name"), subcat, categoryData.get(i).get("isSelected").equals("1") ? true : false));
        }
        return listDataHeader;
    }

    /**
     * Walks the data the same way as getUserPreferences, but builds every level unchecked and
     * ignores isSelected. categoryData itself is left untouched.
     */
    public ArrayList<Items> clearAllPreferences() {
        ArrayList<Items> listDataHeader = new ArrayList<>();
        ArrayList<Items.SubCategory> subcat = null;
        ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;
        for (int i = 0; i < categoryData.size(); i++) {
            try {
                JSONArray outterArr = new JSONArray(categoryData.get(i).get("subCategory"));
                subcat = new ArrayList<>();
                for (int j = 0; j < outterArr.length(); j++) {
                    JSONObject ob = outterArr.getJSONObject(j);
                    if (!ob.has("subCategory")) {
                        subArrayListItem = new ArrayList<>();
                    } else {
                        String val = ob.getJSONArray("subCategory").toString();
                        try {
                            JSONArray innerArr = new JSONArray(val);
                            subArrayListItem = new ArrayList<>();
                            for (int k = 0; k < innerArr.length(); k++) {
                                JSONObject inob = innerArr.getJSONObject(k);
                                subArrayListItem.add(k, new Items.SubCategory.ItemList(inob.getString("id"), inob.getString("name"), false));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    subcat.add(j, new Items.SubCategory(ob.getString("id"), ob.getString("name"), subArrayListItem, false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listDataHeader.add(i, new Items(categoryData.get(i).get("id"), categoryData.get(i).get("name"), subcat, false));
        }
        return listDataHeader;
    }


    /**
     * Inflates one cat_row_first row per mainList entry into mLinearListView without removing
     * existing rows, so callers clear the container first.
     */
    public void appendData() {
        // Reset so that every top-level row starts collapsed with the plus icon.
        isFirstViewClick = false;
        for (int i = 0; i < mainList.size(); i++) {
            View mLinearView = ((LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cat_row_first, null);
            final TextView mProductName = (TextView) mLinearView.findViewById(R.id.textViewName);
            final RelativeLayout mLinearFirstArrow = (RelativeLayout) mLinearView.findViewById(R.id.linearFirst);
            final ImageView mImageArrowFirst = (ImageView) mLinearView.findViewById(R.id.imageFirstArrow);
            final LinearLayout mLinearScrollSecond = (LinearLayout) mLinearView.findViewById(R.id.linear_scroll);
            final CheckBox chkBox = (CheckBox) mLinearView.findViewById(R.id.checkBox);
            final ArrayList<Items.SubCategory> subCatData = mainList.get(i).getmSubCategoryList();
            final Items item = mainList.get(i);
            if (!isFirstViewClick) {
                mLinearScrollSecond.setVisibility(View.GONE);
                mImageArrowFirst.setBackgroundResource(R.drawable.white_plus);
            } else {
                mLinearScrollSecond.setVisibility(View.VISIBLE);
                mImageArrowFirst.setBackgroundResource(R.drawable.white_minus);
            }
            // The row index is kept as a tag because the listeners look up the entry in mainList,
            // where it gets replaced on checkbox changes.
            mLinearFirstArrow.setTag(i);
            mLinearFirstArrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Expanding rebuilds the second level from the current entry. Collapsing only
                    // hides it, and it also clears isSecondViewClick so that the next expansion
                    // draws the subcategory rows collapsed.
                    if (mLinearScrollSecond.getVisibility() != View.VISIBLE) {
                        isFirstViewClick = true;
                        mImageArrowFirst.setBackgroundResource(R.drawable.white_minus);
                        mLinearScrollSecond.setVisibility(View.VISIBLE);
                        if (mLinearScrollSecond.getChildCount() > 0) {
                            mLinearScrollSecond.removeAllViews();
                        }
                        addSecondLevelViews(mLinearScrollSecond, mainList.get((int) mLinearFirstArrow.getTag()));
                    } else {
                        isFirstViewClick = false;
                        isSecondViewClick = false;
                        mImageArrowFirst.setBackgroundResource(R.drawable.white_plus);
                        mLinearScrollSecond.setVisibility(View.GONE);
                    }

                }
            });
            mProductName.setText(item.getpName());
            // setChecked runs before the listener is attached, so restoring the saved state does
            // not trigger the cascade below.
            chkBox.setChecked(item.isChecked());
            chkBox.setTag(i);
            // Checking or unchecking a category passes the same value down to all its
            // subcategories and their items by building new objects. It then stores the new entry
            // in mainList and redraws the second level, which stays hidden if the row is
            // collapsed. For two subcategories of three items each, one tap writes nine new
            // states.
            chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ArrayList<Items.SubCategory> subCatDataCopy = new ArrayList<>();
                    if (mLinearScrollSecond.getChildCount() > 0) {
                        mLinearScrollSecond.removeAllViews();
                    }
                    for (int l = 0; l < subCatData.size(); l++) {
                        Items.SubCategory model = subCatData.get(l);
                        ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<>();
                        for (int j = 0; j < model.getmItemListArray().size(); j++) {
                            Items.SubCategory.ItemList il = model.getmItemListArray().get(j);
                            itemList.add(j, new Items.SubCategory.ItemList(il.getId(), il.getItemName(), isChecked));
                        }
                        subCatDataCopy.add(l, new Items.SubCategory(model.getId(), model.getpSubCatName(), itemList, isChecked));
                    }
                    mainList.set((int) mLinearFirstArrow.getTag(), new Items(item.getId(), item.getpName(), subCatDataCopy, isChecked));
                    addSecondLevelViews(mLinearScrollSecond, mainList.get((int) chkBox.getTag()));
                }
            });
            mLinearListView.addView(mLinearView);
        }
    }

    /**
     * Adds one cat_row_second row per subcategory of mainItem. The local categoryData here is
     * mainItem's subcategory list, not the field of the same name.
     */
    public void addSecondLevelViews(final LinearLayout mLinearScrollSecond, final Items mainItem) {
        final ArrayList<Items.SubCategory> categoryData = mainItem.getmSubCategoryList();
        for (int j = 0; j < categoryData.size(); j++) {
            LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View mLinearView2 = inflater2.inflate(R.layout.cat_row_second, null);
            final TextView mSubItemName = (TextView) mLinearView2.findViewById(R.id.textViewTitle);
            final RelativeLayout mLinearSecondArrow = (RelativeLayout) mLinearView2.findViewById(R.id.linearSecond);
            final ImageView mImageArrowSecond = (ImageView) mLinearView2.findViewById(R.id.imageSecondArrow);
            final LinearLayout mLinearScrollThird = (LinearLayout) mLinearView2.findViewById(R.id.linear_scroll_third);
            final CheckBox chkBox2 = (CheckBox) mLinearView2.findViewById(R.id.checkBox);
            // Callers pass the object taken from mainList, so indexOf returns its position. The
            // listeners use that position to replace the entry.
            chkBox2.setTag(mainList.indexOf(mainItem));
            // When isSecondViewClick is set, new rows open at once with their items already drawn.
            if (!isSecondViewClick) {
                mLinearScrollThird.setVisibility(View.GONE);
                mImageArrowSecond.setBackgroundResource(R.drawable.white_plus);
            } else {
                mLinearScrollThird.setVisibility(View.VISIBLE);
                mImageArrowSecond.setBackgroundResource(R.drawable.white_minus);
                addThirdLevelView(mLinearScrollThird, mainItem, categoryData.get(j));
            }
            final Items.SubCategory subCat = categoryData.get(j);
            mLinearSecondArrow.setTag(j);
            mLinearSecondArrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mLinearScrollThird.getVisibility() != View.VISIBLE) {
                        isSecondViewClick = true;
                        mImageArrowSecond.setBackgroundResource(R.drawable.white_minus);
                        mLinearScrollThird.setVisibility(View.VISIBLE);
                        if (mLinearScrollThird.getChildCount() > 0) {
                            mLinearScrollThird.removeAllViews();
                        }
                        // Stores the entry again with the same subcategory list before drawing, so
                        // the third level works from the entry now held in mainList.
                        mainList.set((int) chkBox2.getTag(), new Items(mainItem.getId(), mainItem.getpName(), categoryData, mainItem.isChecked()));
                        final ArrayList<Items.SubCategory> subCatData2 = mainList.get((int) chkBox2.getTag()).getmSubCategoryList();
                        addThirdLevelView(mLinearScrollThird, mainList.get((int) chkBox2.getTag()), subCatData2.get((int) mLinearSecondArrow.getTag()));
                    } else {
                        isSecondViewClick = false;
                        mImageArrowSecond.setBackgroundResource(R.drawable.white_plus);
                        mLinearScrollThird.setVisibility(View.GONE);
                    }
                }
            });
            // For a subcategory with no items, the arrow image is hidden, though the row's click
            // listener stays attached.
            if (subCat.getmItemListArray().size() == 0) {
                mImageArrowSecond.setVisibility(View.GONE);
            }
            mSubItemName.setText(subCat.getpSubCatName());
            // As at the first level, the saved state is applied before the listener exists.
            chkBox2.setChecked(subCat.isChecked());
            chkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<>();
                    if (mLinearScrollThird.getChildCount() > 0) {
                        mLinearScrollThird.removeAllViews();
                    }
                    for (int j = 0; j < subCat.getmItemListArray().size(); j++) {
                        Items.SubCategory.ItemList il = subCat.getmItemListArray().get(j);
                        itemList.add(subCat.getmItemListArray().indexOf(il), new Items.SubCategory.ItemList(il.getId(), il.getItemName(), isChecked));
                    }
                    categoryData.set((int) mLinearSecondArrow.getTag(), new Items.SubCategory(subCat.getId(), subCat.getpSubCatName(), itemList, isChecked));
                    mainList.set((int) chkBox2.getTag(), new Items(mainItem.getId(), mainItem.getpName(), categoryData, mainItem.isChecked()));
                    final ArrayList<Items.SubCategory> subCatData2 = mainList.get((int) chkBox2.getTag()).getmSubCategoryList();
                    addThirdLevelView(mLinearScrollThird, mainList.get((int) chkBox2.getTag()), subCatData2.get((int) mLinearSecondArrow.getTag()));
                }
            });
            mLinearScrollSecond.addView(mLinearView2);
        }
    }

    /**
     * Adds one cat_row_third row per item of parent. Each change writes through three levels: a
     * new ItemList into the item list, a new SubCategory into the category's subcategory list, and
     * a new Items into mainList. The local data here is parent's item list, not the deal list
     * field.
     */
    public void addThirdLevelView(LinearLayout mLinearScrollThird, final Items items, final Items.SubCategory parent) {
        final ArrayList<Items.SubCategory.ItemList> data = parent.getmItemListArray();
        for (int k = 0; k < data.size(); k++) {
            LayoutInflater inflater3 = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            final View mLinearView3 = inflater3.inflate(R.layout.cat_row_third, null);
            final TextView mItemName = (TextView) mLinearView3.findViewById(R.id.textViewItemName);
            final CheckBox chkBox3 = (CheckBox) mLinearView3.findViewById(R.id.checkBox);
            final Items.SubCategory.ItemList il = data.get(k);
            mItemName.setText(il.getItemName());
            // The three tags hold the item's position in its list, the category's position in
            // mainList and the subcategory's position within the category. The listeners use these
            // positions as write-back indexes.
            mItemName.setTag((data.indexOf(il)));
            mLinearView3.setTag((mainList.indexOf(items)));
            chkBox3.setChecked(il.isChecked());
            chkBox3.setTag((items.getmSubCategoryList().indexOf(parent)));
            mItemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the name toggles the box, which also fires the checkbox listener
                    // below. Both listeners write the same state.
                    chkBox3.toggle();
                    data.set((int) mItemName.getTag(), (new Items.SubCategory.ItemList(il.getId(), il.getItemName(), chkBox3.isChecked())));
                    items.getmSubCategoryList().set((int) chkBox3.getTag(), new Items.SubCategory(parent.getId(), parent.getpSubCatName(), data, parent.isChecked()));
                    mainList.set((int) mLinearView3.getTag(), new Items(items.getId(), items.getpName(), items.getmSubCategoryList(), items.isChecked()));
                }
            });
            chkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.set((int) mItemName.getTag(), (new Items.SubCategory.ItemList(il.getId(), il.getItemName(), chkBox3.isChecked())));
                    items.getmSubCategoryList().set((int) chkBox3.getTag(), new Items.SubCategory(parent.getId(), parent.getpSubCatName(), data, parent.isChecked()));
                    mainList.set((int) mLinearView3.getTag(), new Items(items.getId(), items.getpName(), items.getmSubCategoryList(), items.isChecked()));
                }
            });

            mLinearScrollThird.addView(mLinearView3);
        }
    }

    /**
     * Walks mainList depth-first and adds one {id, isSelected} map per category, subcategory and
     * item to selected. Duplicates are skipped by map equality, so an id appears twice only with
     * two different states. The parameter type shadows the field type. Argument 1 returns a
     * "categories" object; any other value returns a bare array.
     */
    public String printJson(int type) throws JSONException {
        for (int i = 0; i < mainList.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("id", mainList.get(i).getId());
            map.put("isSelected", mainList.get(i).isChecked() ? "1" : "0");
            if (!selected.contains(map)) {
                selected.add(map);
            }
            ArrayList<Items.SubCategory> subCatData = mainList.get(i).getmSubCategoryList();
            for (int j = 0; j < subCatData.size(); j++) {
                HashMap<String, String> map2 = new HashMap<>();
                map2.put("id", subCatData.get(j).getId());
                map2.put("isSelected", subCatData.get(j).isChecked() ? "1" : "0");
                if (!selected.contains(map2)) {
                    selected.add(map2);
                }
                ArrayList<Items.SubCategory.ItemList> itemList = subCatData.get(j).getmItemListArray();
                for (int k = 0; k < itemList.size(); k++) {
                    HashMap<String, String> map3 = new HashMap<>();
                    map3.put("id", itemList.get(k).getId());
                    map3.put("isSelected", itemList.get(k).isChecked() ? "1" : "0");
                    if (!selected.contains(map3)) {
                        selected.add(map3);
                    }
                }
            }
        }
        //my outer array
        JSONArray arr = new JSONArray();
        // Example: category 5 checked, subcategory 7 unchecked and item 9 checked give selected
        // [{5,1},{7,0},{9,1}]. Argument 1 then yields
        // {"categories":[{"category_id":"5","status":"1"},{"category_id":"7","status":"0"},{"category_id":"9","status":"1"}]},
        // with key order inside each object possibly varying, and isCategorySelected becomes true.
        if (type == 1) {
            for (int i = 0; i < selected.size(); i++) {
                JSONObject ob = new JSONObject();
                ob.put("category_id", selected.get(i).get("id"));
                ob.put("status", selected.get(i).get("isSelected"));
                arr.put(ob);
            }
            for (int i = 0; i < arr.length(); i++) {
                // The scan stops at the first selected entry. It never sets the flag back to
                // false, so callers clear it beforehand.
                if (arr.getJSONObject(i).get("status").equals("1")) {
                    isCategorySelected = true;
                    break;
                }
            }
        } else {
            for (int i = 0; i < selected.size(); i++) {
                JSONObject ob = new JSONObject();
                ob.put("id", selected.get(i).get("id"));
                ob.put("isSelected", selected.get(i).get("isSelected"));
                arr.put(ob);
            }

            for (int i = 0; i < arr.length(); i++) {
                if (arr.getJSONObject(i).get("isSelected").equals("1")) {
                    isCategorySelected = true;
                    break;
                }
            }
        }

        String s;
        if (type == 1) {
            JSONObject object = new JSONObject();
            object.put("categories", arr);
            s = object.toString();
        } else {
            s = arr.toString();
        }
        return s;
    }

    /**
     * Toggles a map in selected: adds it when no equal map is present, and otherwise removes one
     * equal map.
     */
    public void addValues(HashMap<String, String> map) {
        if (!selected.contains(map))
            selected.add(map);
        else {
            selected.remove(map);
        }
    }
}
