/*
 * Shows the signed-in user's stores in a list with a letter index bar, and lets the user narrow
 * the list by keyword search or by a three-level category tree of checkboxes. Every request goes
 * through RestAPICall with the session's auth_key and this fragment as the listener, so all
 * replies arrive in one handler. That handler, parseResponse, uses the type field, set just before
 * each request, to decide whether the reply is a category tree or a store list. Category replies
 * are kept as raw maps in categoryData, turned into an Items tree in mainList, and drawn by
 * appendData, addSecondLevelViews and addThirdLevelView, whose checkbox listeners write edits back
 * into mainList. Applying the filter flattens mainList through printJson into the JSON that is
 * posted, and store replies fill the static data list behind the adapter.
 */
package com.solbenia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.solbenia.StoreInfoActivity;
import com.solbenia.adapters.MyStoreAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.ListItemClickListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.models.Items;
import com.solbenia.util.CustomAlert;
import com.solbenia.util.SideBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from the search, category, apply, clear-all and set buttons, and network results
 * through onTaskComplete.
 */
public class MyStores extends Fragment implements View.OnClickListener , AsyncTaskCompleteListener {

    /**
     * Static, so it can outlive one view. onDestroyView nulls it, and the index bar listener and
     * onStart both check for null before using it. setAdapter rebuilds it on every store reply.
     */
    public static MyStoreAdapter adapter;
    AlertManager alertManager;
    InternetReachability internet;
    SessionManager session;
    ListView list;
    SideBar indexBar;
    TextView category, search, noData;
    EditText searchKeywords;
    RelativeLayout layCategory, laySearch;
    HashMap<String, String> userInfo;
    TextView btnSearch, btnTopApply, btnTopClearAll, btnTopSetCategories,
            btnBottomApply, btnBottomClearAll, btnBottomSetCategories;
    private ArrayList<Items> mainList = new ArrayList<>();
    /**
     * Shared expansion flags for the tree. Once any row at a level is opened, rows built later at
     * that level start expanded. Collapsing any first-level row clears both flags.
     */
    boolean isFirstViewClick = false, isSecondViewClick = false;
    /**
     * Store rows for the adapter, each map holding id, orgName, isSelected, brandLogo and the two
     * hex colours. Static, so it keeps its contents across instances of this fragment.
     * launchStoreInfo reads ids from it by position.
     */
    public static ArrayList<HashMap<String, String>> data = new ArrayList<>();
    /**
     * Raw category rows from the categories reply: id, name, isSelected, and the subCategory array
     * kept as JSON text. getUserPreferences and clearAllPreferences parse that text again.
     */
    ArrayList<HashMap<String, String>> categoryData = new ArrayList<>();
    /**
     * Id/isSelected pairs collected by printJson or toggled by addValues. Callers clear it before
     * building a request body so an earlier selection is not mixed in.
     */
    ArrayList<HashMap<String, String>> selected = new ArrayList<>();
    /**
     * Set by printJson when at least one collected pair is marked 1. Requests that post categories
     * are only sent while it is true.
     */
    boolean isCategorySelected = false;
    /**
     * Container that appendData fills with one row per top-level category.
     */
    private LinearLayout mLinearListView;
    /**
     * Tags the next reply for parseResponse as category, search or update; an empty value means
     * the plain store list. onStart resets it to empty.
     */
    String type = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The title bar views are static fields on MainActivity, so this fragment relabels them
        // directly and hides the bookmark button.
        MainActivity.title.setText("MY STORES");
        MainActivity.left_button.setImageResource(R.drawable.title_nav);
        MainActivity.bookmark.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.fragment_mystore, null);
        init(view);
        // Loads the store list as soon as the view exists. The reply is read as a store list while
        // type is empty.
        doGetStores();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws rows if an adapter still exists, because data is static and may have changed
        // while the fragment was stopped.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // After this reset, any reply not tagged by a later request is read as a plain store list.
        type = "";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static adapter keeps the index bar and onStart from reaching an adapter
        // bound to a destroyed ListView.
        adapter = null;
    }

    private void init(View view) {
        alertManager = new AlertManager(getActivity());
        session = new SessionManager(getActivity());
        internet = new InternetReachability(getActivity());
        list = (ListView) view.findViewById(R.id.myListView);
        indexBar = (SideBar) view.findViewById(R.id.sideBar);
        indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The bar can be touched before the first store reply has built an adapter.
                if (adapter == null) {
                    return;
                }
                // Only the first character of the touched letter is used. A returned position of
                // -1 is treated as no match, and the list does not move.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    list.setSelection(position);
                }
            }
        });

        search = (TextView) view.findViewById(R.id.search);
        search.setOnClickListener(this);
        category = (TextView) view.findViewById(R.id.category);
        category.setOnClickListener(this);

        layCategory = (RelativeLayout) view.findViewById(R.id.lay_categories);
        laySearch = (RelativeLayout) view.findViewById(R.id.lay_search);
        searchKeywords = (EditText) view.findViewById(R.id.search_keywords);
        btnSearch = (TextView) view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        mLinearListView = (LinearLayout) view.findViewById(R.id.linear_ListView);

        // Top and bottom copies of apply, clear all and set share one handler in onClick and
        // behave alike.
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
    }

    @Override
    public void onTaskComplete(String result) {
        parseResponse(result);
    }

    /**
     * Fetches the user's stores with a GET and does not change type. Without a connection it only
     * shows an alert.
     */
    private void doGetStores() {
        userInfo = session.getUserDetails();
        String endPoint = "/api/v1/stores";
        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(getActivity(), "GET", this,
                    null);
            // Arguments are passed in order: endpoint first, then the auth_key from the session
            // details.
            connection.execute(new String[]{endPoint, userInfo.get("auth_key")});
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    // parse the response and display
    private void parseResponse(String result) {
        // Only status 200 is processed; any other status shows the server's Response Message. A
        // JSONException stops the rest of the parse and is only logged, so a store loop cut short
        // leaves data partly refilled without rebuilding the adapter.
        try {
            JSONObject outterJson = new JSONObject(result);
            if(outterJson.getInt("status") == 200) {
                // For a category reply, each row keeps its nested subCategory as JSON text via
                // toString, so getUserPreferences can parse it later.
                if (type.equals("category")) {
                    JSONArray outterArray = outterJson.getJSONArray("data");
                    // Cleared first, so reopening the category panel replaces rows instead of
                    // appending them.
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
                    setCategories();
                } else if (type.equals("update")) {
                    if (laySearch.getVisibility() == View.VISIBLE) {
                        laySearch.setVisibility(View.GONE);
                    }
                    if (layCategory.getVisibility() == View.VISIBLE) {
                        layCategory.setVisibility(View.GONE);
                    }
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .detach(this).attach(this).commit();
                } else {
                    JSONArray outterArray = outterJson.getJSONArray("data");
                    // A non-empty reply replaces the old rows, empties the search box and closes
                    // both panels. An empty reply keeps the current rows and only shows an alert,
                    // worded for a search or for the default list.
                    if (outterArray.length() > 0) {
                        data.clear();
                        if (laySearch.getVisibility() == View.VISIBLE) {
                            laySearch.setVisibility(View.GONE);
                        }
                        searchKeywords.setText("");
                        if (layCategory.getVisibility() == View.VISIBLE) {
                            layCategory.setVisibility(View.GONE);
                        }
                    } else {
                        // type is search after both a keyword search and an applied category
                        // filter, so both get the search wording.
                        if (type.equals("search"))
                            alertManager.showAlert("Alert!", "There are currently no store available for the search term. Please search for another deal. Thanks", false, false);
                        else
                            alertManager.showAlert("Alert!", "There are currently no store found for you. To find deals please add more categories in My Account or check back later.", false, false);
                    }
                    for (int i = 0; i < outterArray.length(); i++) {
                        JSONObject innerObject = outterArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", innerObject.getString("id"));
                        // Only the first character is uppercased; the rest is kept as sent. For
                        // example, adidas becomes Adidas.
                        map.put("orgName", makeFirstLetterCapitel(innerObject.getString("orgName")));
                        map.put("isSelected", innerObject.getString("isSelected"));

                        // Logo and colours are optional in the reply. Absent keys become empty
                        // strings so every map has the same keys.
                        if (innerObject.has("brandLogo")) {
                            map.put("brandLogo", innerObject.getString("brandLogo"));
                        } else {
                            map.put("brandLogo", "");
                        }

                        if (innerObject.has("foregroundHexColour")) {
                            map.put("foregroundHexColour", innerObject.getString("foregroundHexColour"));
                        } else {
                            map.put("foregroundHexColour", "");
                        }

                        if (innerObject.has("backgroundHexColour")) {
                            map.put("backgroundHexColour", innerObject.getString("backgroundHexColour"));
                        } else {
                            map.put("backgroundHexColour", "");
                        }
                        data.add(map);
                    }
                    // Also reached for an empty reply, which binds a new adapter over the
                    // unchanged data.
                    setAdapter();
                }

            } else {
                // The error text is read from a key whose name contains a space. If that key is
                // absent, getString throws and the catch below logs it.
                alertManager.showDialog(outterJson.getString("Response Message"),false , false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setAdapter() {
        // A new adapter is built for each reply, with the number 3 and the listener passed to
        // MyStoreAdapter. The int its callback hands back is used by launchStoreInfo as an index
        // into data.
        adapter = new MyStoreAdapter(getActivity(),data, 3,new ListItemClickListener() {
            @Override
            public void onItemFound(int id) {
                launchStoreInfo(id);
            }
        });
        list.setAdapter(adapter);
    }


    private void setCategories() {
        // Rebuilds the whole Items tree from categoryData, dropping any unsent checkbox edits,
        // then draws it.
        mainList = getUserPreferences();
        appendData();
    }

    /**
     * Builds the three-level tree Items, SubCategory and ItemList from categoryData, marking a
     * node checked only when its isSelected string equals 1. Example: a category whose subCategory
     * text holds one entry with id 7, name A, isSelected 1 and no nested subCategory becomes one
     * Items holding one checked SubCategory with an empty ItemList.
     */
    public ArrayList<Items> getUserPreferences() {
        ArrayList<Items> listDataHeader = new ArrayList<>();
        // subcat and subArrayListItem are declared outside the loops, so after a parse failure
        // they still hold what the previous pass left in them.
        ArrayList<Items.SubCategory> subcat = null;
        ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;
        for(int i = 0; i < categoryData.size(); i++) {
            try {
                JSONArray outterArr = new JSONArray(categoryData.get(i).get("subCategory"));
                subcat = new ArrayList<>();
                for(int j=0; j<outterArr.length(); j++) {
                    JSONObject ob = outterArr.getJSONObject(j);
                    String val;
                    // A second-level entry without its own subCategory gets an empty item list, so
                    // later code can take its size without a null check.
                    if(!ob.has("subCategory")) {
                        subArrayListItem = new ArrayList<>();
                    } else {
                        val = ob.getJSONArray("subCategory").toString();
                        try {
                            JSONArray innerArr = new JSONArray(val);
                            subArrayListItem = new ArrayList<>();
                            for (int k = 0; k < innerArr.length(); k++) {
                                JSONObject inob = innerArr.getJSONObject(k);
                                // add at index k appends, because k always equals the list's
                                // current size here.
                                subArrayListItem.add(k, new Items.SubCategory.ItemList(inob.getString("id"),
                                        inob.getString("name"), inob.getString("isSelected").equals("1")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    subcat.add(j, new Items.SubCategory(ob.getString("id"), ob.getString("name"),
                            subArrayListItem, ob.getString("isSelected").equals("1")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listDataHeader.add(i, new Items(categoryData.get(i).get("id"), categoryData.get(i).get("name"),
                    subcat, categoryData.get(i).get("isSelected").equals("1")));
        }
        return listDataHeader;
    }

    /**
     * Precondition: the input needs at least one character for charAt(0).
     */
    public String makeFirstLetterCapitel(String input) {
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    @Override
    public void onClick(View v) {
        // The search and category panels exclude each other: opening one hides the other.
        switch (v.getId()) {
            case R.id.search:
                if (layCategory.getVisibility() == View.VISIBLE) {
                    layCategory.setVisibility(View.GONE);
                }
                // Closing the search panel with this toggle also clears the keywords.
                if (laySearch.getVisibility() == View.GONE) {
                    laySearch.setVisibility(View.VISIBLE);
                } else {
                    laySearch.setVisibility(View.GONE);
                    searchKeywords.setText("");
                }
                break;

            case R.id.btn_search:
                // Empty input is rejected locally. Any non-empty text, including only spaces, is
                // posted.
                if(searchKeywords.getText().toString().length() > 0) {
                    doSearchDeals(searchKeywords.getText().toString());
                } else {
                    alertManager.showAlert("Alert!", "Please type search keywords first.", false, false);
                }
                break;

            case R.id.category:
                // Old tree rows are removed on every tap, so when the panel opens the tree is
                // drawn only from the fresh categories reply.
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

            // Clears the selection flag and type here; doApplyDeals then sets type to search
            // before posting.
            case R.id.btn_apply:
                isCategorySelected = false;
                type = "";
                doApplyDeals();
                break;

            case R.id.btn_apply_bot:
                isCategorySelected = false;
                type = "";
                doApplyDeals();
                break;

            case R.id.btn_clear_all:
                // Clear all only resets the checkboxes on screen, by rebuilding mainList from
                // categoryData with every flag false. Nothing is sent until apply.
                isCategorySelected = false;
                if (mLinearListView.getChildCount() > 0) {
                    mLinearListView.removeAllViews();
                }

                mainList = clearAllPreferences();
                appendData();
                break;

            case R.id.btn_clear_all_bot:
                isCategorySelected = false;
                if (mLinearListView.getChildCount() > 0) {
                    mLinearListView.removeAllViews();
                }

                mainList = clearAllPreferences();
                appendData();
                break;

            // Both set buttons open PreferenceActivity with the extra inside set to 1.
            case R.id.btn_set:
                Intent intent = new Intent(getActivity(), PreferenceActivity.class);
                intent.putExtra("inside", "1");
                startActivity(intent);
                break;

            case R.id.btn_set_bot:
                Intent intent2 = new Intent(getActivity(), PreferenceActivity.class);
                intent2.putExtra("inside", "1");
                startActivity(intent2);
                break;

            default:
                break;
        }
    }

    /**
     * Opens the store detail screen for the row at position, passing that row's store id from data
     * as the id argument. The detail fragment replaces frame_container's content, tagged with this
     * class name, and is added to the back stack. Going back recreates this view, which reloads
     * the stores.
     */
    public void launchStoreInfo(int position) {
        String backStateName =  this.getClass().getName();
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new StoreInfoActivity();
        Bundle bundle = new Bundle();
        bundle.putSerializable("id", data.get(position).get("id"));
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();
    }

    /**
     * Posts the tree as a bare JSON array of id/isSelected objects to the batch update endpoint.
     * It only sends when printJson found a checked entry; otherwise it shows an alert.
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
        if(isCategorySelected) {
            if (internet.isConnected()) {
                RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
                mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
            } else {
                alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
            }
        } else {
            alertManager.showAlert("Alert!", "Please select the categories you are interested in so you only get the information you want to get.",
                    false, false);
        }
    }

    /**
     * Flattens mainList depth first into selected: category, then each subcategory, then each
     * item, one pair per node, skipping pairs equal by content. The parameter shadows the type
     * field and only picks the format. Format 1 gives a categories object of category_id/status
     * entries; any other value gives a bare array of id/isSelected entries. Example for 1: checked
     * category 5 with unchecked subcategory 8 gives categories [{category_id 5, status 1},
     * {category_id 8, status 0}].
     */
    public String printJson(int type) throws JSONException {
        for (int i = 0; i < mainList.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("id", mainList.get(i).getId());
            map.put("isSelected", mainList.get(i).isChecked() ? "1" : "0");
            if(!selected.contains(map)) {
                selected.add(map);
            }

            ArrayList<Items.SubCategory> subCatData = mainList.get(i).getmSubCategoryList();

            for(int j=0; j<subCatData.size(); j++) {
                HashMap<String, String> map2 = new HashMap<>();
                map2.put("id", subCatData.get(j).getId());
                map2.put("isSelected", subCatData.get(j).isChecked() ? "1" :"0");
                if(!selected.contains(map2)) {
                    selected.add(map2);
                }

                ArrayList<Items.SubCategory.ItemList> itemList = subCatData.get(j).getmItemListArray();

                for(int k=0; k<itemList.size(); k++) {
                    HashMap<String, String> map3= new HashMap<>();
                    map3.put("id", itemList.get(k).getId());
                    map3.put("isSelected", itemList.get(k).isChecked() ? "1" : "0");
                    if(!selected.contains(map3)) {
                        selected.add(map3);
                    }
                }
            }
        }

        JSONArray arr = new JSONArray();

        if(type == 1) {
            for(int i=0; i<selected.size(); i++) {
                JSONObject ob = new JSONObject();
                ob.put("category_id", selected.get(i).get("id"));
                ob.put("status", selected.get(i).get("isSelected"));
                arr.put(ob);
            }

            // This flag is only ever set here, never cleared, so callers reset isCategorySelected
            // before calling printJson.
            for(int i=0; i<arr.length(); i++) {
                if(arr.getJSONObject(i).get("status").equals("1")) {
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
        if(type == 1) {
            JSONObject object = new JSONObject();
            object.put("categories", arr);
            s = object.toString();
        } else {
            s = arr.toString();
        }
        return s;
    }

    /**
     * Toggles a pair in selected: it is added when absent and removed when an equal map is
     * present. Equality is by map contents, so the same id with a different isSelected value
     * counts as a separate entry.
     */
    public void addValues(HashMap<String, String> map) {
        if(!selected.contains(map)) {
            selected.add(map);
        } else {
            selected.remove(map);
        }
    }

    /**
     * Adds one cat_row_first row per entry in mainList to mLinearListView without clearing it
     * first, so callers remove old rows beforehand. Each row's arrow toggles a nested container
     * that addSecondLevelViews fills, and the row's checkbox pushes its state down the whole
     * branch.
     */
    public void appendData() {
        for (int i = 0; i < mainList.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View mLinearView = inflater.inflate(R.layout.cat_row_first, null);
            final TextView mProductName = (TextView) mLinearView.findViewById(R.id.textViewName);
            final RelativeLayout mLinearFirstArrow = (RelativeLayout) mLinearView.findViewById(R.id.linearFirst);
            final ImageView mImageArrowFirst = (ImageView) mLinearView.findViewById(R.id.imageFirstArrow);
            final LinearLayout mLinearScrollSecond = (LinearLayout) mLinearView.findViewById(R.id.linear_scroll);
            final CheckBox chkBox = (CheckBox) mLinearView.findViewById(R.id.checkBox);
            final ArrayList<Items.SubCategory> subCatData = mainList.get(i).getmSubCategoryList();
            final Items item = mainList.get(i);
            // New rows open already expanded while the shared isFirstViewClick flag is set.
            if (isFirstViewClick == false) {
                mLinearScrollSecond.setVisibility(View.GONE);
                mImageArrowFirst.setBackgroundResource(R.drawable.white_plus);
            } else {
                mLinearScrollSecond.setVisibility(View.VISIBLE);
                mImageArrowFirst.setBackgroundResource(R.drawable.white_minus);
                addSecondLevelViews(mLinearScrollSecond, item);
            }

            // The row index is stored as a tag so listeners can fetch the current Items from
            // mainList, whose entries the checkbox listeners replace with new objects.
            mLinearFirstArrow.setTag(i);
            mLinearFirstArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLinearScrollSecond.getVisibility() != View.VISIBLE) {
                        isFirstViewClick = true;
                        mImageArrowFirst.setBackgroundResource(R.drawable.white_minus);
                        mLinearScrollSecond.setVisibility(View.VISIBLE);
                        // Existing children are cleared before refilling, because the container
                        // may still hold rows from an earlier expansion or checkbox change.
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
            chkBox.setChecked(item.isChecked());
            chkBox.setTag(i);
            // Checking a category copies its branch with every subcategory and item set to the
            // same state, stores the new Items in mainList at this row's index, and redraws the
            // second level even while it is collapsed. Example: unchecking a category with two
            // subcategories of three items each stores two unchecked SubCategory objects holding
            // three unchecked items each.
            chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ArrayList<Items.SubCategory> subCatDataCopy = new ArrayList<>();
                    if (mLinearScrollSecond.getChildCount() > 0) {
                        mLinearScrollSecond.removeAllViews();
                    }
                    for(int l=0; l<subCatData.size(); l++) {
                        Items.SubCategory model = subCatData.get(l);
                        ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<>();

                        for(int j=0; j<model.getmItemListArray().size(); j++) {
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
     * Fills a category's container with one cat_row_second row per subcategory. The local
     * categoryData shadows the field and is the subcategory list of mainItem itself. Each checkbox
     * tag holds mainItem's position in mainList, looked up with indexOf when the row is built.
     */
    public void addSecondLevelViews(LinearLayout mLinearScrollSecond, final Items mainItem) {
        final ArrayList<Items.SubCategory> categoryData = mainItem.getmSubCategoryList();
        for (int j = 0; j < categoryData.size(); j++) {
            LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View mLinearView2 = inflater2.inflate(R.layout.cat_row_second, null);
            final TextView mSubItemName = (TextView) mLinearView2.findViewById(R.id.textViewTitle);
            final RelativeLayout mLinearSecondArrow = (RelativeLayout) mLinearView2.findViewById(R.id.linearSecond);
            final ImageView mImageArrowSecond = (ImageView) mLinearView2.findViewById(R.id.imageSecondArrow);
            final LinearLayout mLinearScrollThird = (LinearLayout) mLinearView2.findViewById(R.id.linear_scroll_third);
            final CheckBox chkBox2 = (CheckBox) mLinearView2.findViewById(R.id.checkBox);
            chkBox2.setTag(mainList.indexOf(mainItem));
            // Like the first level, new rows start expanded while isSecondViewClick is set.
            if (isSecondViewClick == false) {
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
                @Override
                public void onClick(View v) {
                    // Expanding stores a new Items wrapping the same subcategory list back into
                    // mainList. It then draws the third level for the subcategory at this row's
                    // index.
                    if (mLinearScrollThird.getVisibility() != View.VISIBLE) {
                        isSecondViewClick = true;
                        mImageArrowSecond.setBackgroundResource(R.drawable.white_minus);
                        mLinearScrollThird.setVisibility(View.VISIBLE);
                        if (mLinearScrollThird.getChildCount() > 0) {
                            mLinearScrollThird.removeAllViews();
                        }
                        mainList.set((int) chkBox2.getTag(), new Items(mainItem.getId(),
                                mainItem.getpName(), categoryData, mainItem.isChecked()));
                        ArrayList<Items.SubCategory> subCatData2 = mainList.get((int) chkBox2.getTag()).getmSubCategoryList();
                        addThirdLevelView(mLinearScrollThird, mainList.get((int) chkBox2.getTag()), subCatData2.get((int) mLinearSecondArrow.getTag()));
                    } else {
                        isSecondViewClick = false;
                        mImageArrowSecond.setBackgroundResource(R.drawable.white_plus);
                        mLinearScrollThird.setVisibility(View.GONE);
                    }
                }
            });

            // A subcategory with no items hides its arrow image, but its row still has the click
            // listener set above.
            if (subCat.getmItemListArray().size() == 0)
                mImageArrowSecond.setVisibility(View.GONE);

            mSubItemName.setText(subCat.getpSubCatName());
            chkBox2.setChecked(subCat.isChecked());
            // Checking a subcategory sets each of its items to the same state, replaces that
            // subcategory in the shared list at this row's index, rewraps the parent Items in
            // mainList, and redraws the item rows. The parent category's own checked flag is left
            // unchanged.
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
                    ArrayList<Items.SubCategory> subCatData2 = mainList.get((int) chkBox2.getTag()).getmSubCategoryList();
                    addThirdLevelView(mLinearScrollThird, mainList.get((int) chkBox2.getTag()), subCatData2.get((int) mLinearSecondArrow.getTag()));
                }
            });
            mLinearScrollSecond.addView(mLinearView2);

        }
    }

    /**
     * Adds one cat_row_third row per item of parent; the local data shadows the static store list.
     * Tags record three indexes: the item in data, the subcategory in items, and items in
     * mainList. The listeners use them to replace each level with a new object carrying the new
     * checked state.
     */
    public void addThirdLevelView(LinearLayout mLinearScrollThird, final Items items, final Items.SubCategory parent) {
        final ArrayList<Items.SubCategory.ItemList> data = parent.getmItemListArray();
        for (int k = 0; k < data.size(); k++) {
            LayoutInflater inflater3 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View mLinearView3 = inflater3.inflate(R.layout.cat_row_third, null);
            final TextView mItemName = (TextView) mLinearView3.findViewById(R.id.textViewItemName);
            final CheckBox chkBox3 = (CheckBox) mLinearView3.findViewById(R.id.checkBox);

            final Items.SubCategory.ItemList il = data.get(k);
            mItemName.setText(il.getItemName());
            mItemName.setTag(data.indexOf(il));
            mLinearView3.setTag(mainList.indexOf(items));
            chkBox3.setChecked(il.isChecked());
            chkBox3.setTag(items.getmSubCategoryList().indexOf(parent));

            mItemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle also fires the checked-change listener below, so the same three
                    // writes run twice with identical values.
                    chkBox3.toggle();

                    data.set((int) mItemName.getTag(), new Items.SubCategory.ItemList(il.getId(), il.getItemName(), chkBox3.isChecked()));
                    // Only the item flag changes; the subcategory and category keep their own
                    // checked flags.
                    items.getmSubCategoryList().set((int) chkBox3.getTag(), new Items.SubCategory(parent.getId(), parent.getpSubCatName(), data, parent.isChecked()));
                    mainList.set((int) mLinearView3.getTag(), new Items(items.getId(), items.getpName(), items.getmSubCategoryList(), items.isChecked()));

                }
            });

            chkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.set((int) mItemName.getTag(), new Items.SubCategory.ItemList(il.getId(), il.getItemName(), chkBox3.isChecked()));
                    items.getmSubCategoryList().set((int) chkBox3.getTag(), new Items.SubCategory(parent.getId(), parent.getpSubCatName(), data, parent.isChecked()));
                    mainList.set((int) mLinearView3.getTag(), new Items(items.getId(), items.getpName(), items.getmSubCategoryList(), items.isChecked()));
                }
            });
            mLinearScrollThird.addView(mLinearView3);

        }
    }

    /**
     * Builds the same tree as getUserPreferences, but every category, subcategory and item flag is
     * false whatever isSelected says. Clear all draws this unchecked tree.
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
                    String val;
                    if (!ob.has("subCategory")) {
                        subArrayListItem = new ArrayList<>();
                    } else {
                        val = ob.getJSONArray("subCategory").toString();
                        try {
                            JSONArray innerArr = new JSONArray(val);
                            subArrayListItem = new ArrayList<>();
                            for (int k = 0; k < innerArr.length(); k++) {
                                JSONObject inob = innerArr.getJSONObject(k);
                                subArrayListItem.add(k, new Items.SubCategory.ItemList(inob.getString("id"),
                                        inob.getString("name"), false));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    subcat.add(j, new Items.SubCategory(ob.getString("id"), ob.getString("name"),
                            subArrayListItem, false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listDataHeader.add(i, new Items(categoryData.get(i).get("id"), categoryData.get(i).get("name"),
                    subcat, false));
        }

        return listDataHeader;
    }

    /**
     * Posts the tree in the categories-wrapper format to the category search endpoint. type is set
     * to search first so the reply is read as a store list with search wording. selected and
     * isCategorySelected are reset before printJson, so the check reflects only the current tree;
     * if nothing is checked, only an alert is shown.
     */
    private void doApplyDeals() {
        type = "search";
        isCategorySelected = false;
        selected.clear();
        userInfo = session.getUserDetails();
        String endPoint = "/api/v1/store/searchcategories";
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("categories", printJson(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(isCategorySelected) {
            if (internet.isConnected()) {
                RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
                mobileAPI.execute(new String[]{endPoint, userInfo.get("auth_key")});
            } else {
                alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
            }
        } else {
            alertManager.showAlert("Alert!", "Please select the categories you are interested in so you only get the information you want to get.",
                    false, false);
        }
    }

    /**
     * Requests the category tree. Setting type to category makes parseResponse fill categoryData
     * and draw the tree. When offline it uses CustomAlert instead of AlertManager.
     */
    private void doGetPreferencesList() {
        type = "category";
        userInfo = session.getUserDetails();
        String url = "/api/v1/categories";
        if(internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else {
            new CustomAlert(getActivity()).showAlertDialog("Alert!", getResources().getString(R.string.no_internet),
                    "OK", "", false);
        }
    }

    /**
     * Posts the typed keyword. The reply is read as a store list with search wording; a non-empty
     * reply also empties the search box and closes both panels.
     */
    private void doSearchDeals(String keywords) {
        type = "search";
        userInfo = session.getUserDetails();
        String endPoint = "/api/v1/store/searchkeyword";
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", keywords);
        if(internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
            mobileAPI.execute(new String[]{endPoint, userInfo.get("auth_key")});
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }
}
