/*
 * Lists the user's entries fetched from "/api/v1/loyaltypoints", with prefix filtering by brand
 * name and a letter side bar that jumps through the list. onStart refetches on every start. The
 * JSON reply is parsed into data, copied into copyOfData and bound through setAdapter. Typing in
 * the search box rebuilds data from copyOfData and binds a fresh adapter. The add button opens an
 * activity chosen by the "title" argument. Every request sent here, including the keyword search
 * and card-type requests, registers this fragment as the listener, so all replies pass through the
 * single parseResponse.
 */
package com.solbenia.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.adapters.LoyaltyAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.ListItemClickListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.util.SideBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyList extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener{

	ImageView back;
	ListView list;
	TextView wallet_title, noData;
	InternetReachability internet;
	SessionManager session;
	HashMap<String, String> userInfo;
	AlertManager alertManager;
	EditText searchKeywords, etSearchbox;
	SideBar indexBar;
	/**
	 * Message code the main-thread handler answers with adapter.notifyDataSetChanged.
	 */
	private static final int REFRESH_WALLET_LIST = 0;
	/**
	 * Rows bound to the adapter. The search filter clears and refills this list, so it may hold
	 * only a subset of copyOfData.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	int type = 1;
	LoyaltyAdapter adapter;
	
	Handler handler;
	
	String contentType = "";
	/**
	 * Full list from the last successful load and the source for every filter pass. A reload
	 * replaces it with a new list instead of clearing it.
	 */
	ArrayList<HashMap<String, String>> copyOfData = new ArrayList<HashMap<String, String>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	          @Nullable Bundle savedInstanceState) {		
		// Writes straight into static views of MainActivity, so those views must already exist
		// before this fragment inflates.
		MainActivity.title.setText("MY WALLET");
		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);
		
		View view = inflater.inflate(R.layout.activity_loyalty_list, null);
		init(view);
	  
	 return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Clears the "search" marker set by the search button, then refetches, so each return to
		// this fragment loads the list again.
		contentType = "";
		doGetLoyaltyList();
	}	
	
	public void hideSoftKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchKeywords.getWindowToken(), 0); 
	}
	
	private void init(View view) {

		back = (ImageView) view.findViewById(R.id.back);
		back.setOnClickListener(this);
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		userInfo = session.getUserDetails();
		list = (ListView) view.findViewById(R.id.myListView);
		noData = (TextView) view.findViewById(R.id.no_data);

		wallet_title = (TextView) view.findViewById(R.id.wallet_title);
		// The "title" argument is required: it sets this header and decides which add activity
		// wallet_add opens.
		wallet_title.setText(this.getArguments().getString("title"));
		
		searchKeywords = (EditText) view.findViewById(R.id.search_keywords);		
		indexBar = (SideBar) view.findViewById(R.id.sideBar);
		
		
		indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The touched letter's first character is mapped to a list position. A result of
                // -1, or a null adapter before the first load, leaves the scroll position
                // unchanged.
                int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
                if(position != -1){
                    list.setSelection(position);
                }

            }
        });
		
		
		etSearchbox = (EditText) view.findViewById(R.id.search);
		etSearchbox.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			    // Filtering is a case-insensitive prefix match. Typing "ac" keeps "Acme", because
			    // "Ac" equalsIgnoreCase "ac", and drops "Bacon".
			    String strSearch = etSearchbox.getText().toString();
			    int strLength = strSearch.length();

				// Keep only the entries whose name starts with the typed text
				data.clear();
			    for (int i = 0; i < copyOfData.size(); i++) {
			        String str = copyOfData.get(i).get("brandName");
			        // Names shorter than the typed text cannot match and are skipped, which also
			        // keeps substring within range.
			        if (strLength <= str.length()) {
			            if (strSearch.equalsIgnoreCase( str.substring(0, strLength))) {
			            	data.add(copyOfData.get(i));
			            }
			        }

			    }
			    // A new adapter is built on each keystroke instead of notifying the existing one;
			    // an empty result shows the no-data text.
			    setAdapter();
			}
			@Override
			public void afterTextChanged(Editable s) { }			
		});
	
		// Bound to the main looper, so refreshList can be called from any thread and the adapter
		// is still notified on the UI thread.
		handler = new Handler(Looper.getMainLooper()) {
		     @Override
		     public void handleMessage(Message msg) {
		           super.handleMessage(msg);
		           switch (msg.what) {
		           case REFRESH_WALLET_LIST:
		        	   adapter.notifyDataSetChanged();
		               break;
		           }
		     }
		};
	}
	
	private void doSearchIds(String keywords) {
		
		// Rereads the session before searching, so the latest auth key is sent with the POSTed
		// keyword.
		userInfo = session.getUserDetails();
		
		String url = "/api/v1/id/searchkeyword?expand=cardtype";
			
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("keyword", keywords);
		
		if(internet.isConnected()){			
			RestAPICall connection = new RestAPICall(getActivity(), "POST", this, params);
			connection.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		
		case R.id.butn_search:
			
			contentType = "search";
			hideSoftKeyboard();
			
			if(searchKeywords.getText().toString().length() > 0){
				doSearchIds(searchKeywords.getText().toString());
			} else {
				alertManager.showAlert("Alert!", "Please type search keywords first.", false, false);
			}
			
			break;

		case R.id.wallet_add:
			// Titles must match exactly. For example, "My Loyalty" opens AddLoyaltyActivity, and
			// any other title does nothing.
			if(this.getArguments().getString("title").equals("My Credit Cards")){
				startActivity(new Intent(getActivity(), AddCreditCard.class));				
			} else if(this.getArguments().getString("title").equals("My Loyalty")){
				startActivity(new Intent(getActivity(), AddLoyaltyActivity.class));
			} else if(this.getArguments().getString("title").equals("My IDs")){
				// Sends the rows currently shown, which may be filtered, as the "card_types"
				// extra.
				startActivity(new Intent(getActivity(), AddIDActivity.class)
					.putExtra("card_types", data).putExtra("list", ""));
			}			
			
			break;			
		default:
			break;
		}	    	
	}	
	
	/**
	 * Runs the same replace-and-add-to-back-stack transaction as launchIDInfo.
	 */
	public void launchCurrentDeals(Fragment fragment, Bundle b){
		String backStateName =  getClass().getName();
		FragmentManager fragmentManager = getFragmentManager();
		fragment.setArguments(b);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment,backStateName).addToBackStack(null).commit();
	}
	

	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}
	
	private void doGetLoyaltyList(){	
		String url = "/api/v1/loyaltypoints";
		if(internet.isConnected()){			
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	/**
	 * Uppercases only the first character, e.g. "acme" becomes "Acme". An empty input stays empty.
	 */
	public String makeFirstLetterCapitel(String input) {
        return input.isEmpty() ? input : Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }
	
	private void parseResponse(String result) {
		try {
			// The status comes from the JSON body. A 200 reply rebuilds the list, a 404 reply
			// shows the server message as the empty text, and any other status pops a dialog.
			JSONObject outterJson = new JSONObject(result);
			
			if((outterJson.getInt("status"))==200){
				JSONArray outterArray = outterJson.getJSONArray("data");
				data.clear();
				
				for (int i = 0; i < outterArray.length(); i++) {
					JSONObject innerObject = outterArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// A missing key makes getString throw JSONException. The catch below then
					// skips setAdapter, so data may be left partly filled.
					map.put("brandLogo", innerObject.getString("brandLogo"));
					map.put("brandName", makeFirstLetterCapitel(innerObject.getString("brandName")));
					map.put("loyaltypoints", innerObject.getString("loyaltypoints"));
					map.put("loyaltystatus", innerObject.getString("loyaltystatus"));
					data.add(map);
				}
				// A shallow list copy, so later data.clear calls in the filter leave the full list
				// intact.
				copyOfData = new ArrayList<HashMap<String, String>>(data);
				
				setAdapter();
			}  
			else if((outterJson.getInt("status"))==404){
				// On 404, data and the adapter are left as they were; only the side bar and the
				// no-data text change.
				indexBar.setVisibility(View.GONE);
				noData.setVisibility(View.VISIBLE);
				noData.setText(outterJson.getString("message"));								
			}
			else {
				alertManager.showDialog(outterJson.getString("message"), false, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public void launchIDInfo(Fragment fragment, Bundle b){
		String backStateName =  getClass().getName();
		FragmentManager fragmentManager = getFragmentManager();
		fragment.setArguments(b);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment,backStateName).addToBackStack(null).commit();
	}
	
	private void setAdapter(){
		
		adapter = new LoyaltyAdapter(getActivity(), 1, data, new ListItemClickListener() {
			@Override
			public void onItemFound(int position) {
			}
		});
		
		list.setAdapter(adapter);		
		// An empty list hides the side bar and shows the no-data text; otherwise the reverse.
		if(data.size() == 0){
			indexBar.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);		
		} else {
			noData.setVisibility(View.GONE);
			indexBar.setVisibility(View.VISIBLE);			
		}
	}
	
	private void doGetIdCard(String cardTypeId){	
		// For card type "7" the path is "/api/v1/cardtypes/7?expand=myids".
		String url = "/api/v1/cardtypes/" + cardTypeId +
				"?expand=myids";
		
		if(internet.isConnected()){			
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	 public void refreshList() {
		 Message msg = handler.obtainMessage(REFRESH_WALLET_LIST);
		 msg.sendToTarget();
	 }
}
