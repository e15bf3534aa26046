/*
 * Loads a three-level category tree (category, subcategory, item) from a REST API, shows it as
 * expandable checkbox rows, and posts the user's choices back. The GET request is sent from
 * onCreate. Every request reports to onTaskComplete, and the type field tells parseResponse which
 * request answered: "get" turns the response into the data maps, then into mainList, and then into
 * views. Every checkbox and expand handler replaces mainList entries with new model objects, and
 * some of them redraw the whole list from it. The apply buttons flatten mainList into
 * id/isSelected pairs and send them only when at least two top-level categories are checked.
 */
package com.solbenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.models.Items;
import com.solbenia.models.Items.SubCategory;
import com.solbenia.models.Items.SubCategory.ItemList;
import com.solbenia.util.CustomAlert;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceActivity extends Activity implements View.OnClickListener,AsyncTaskCompleteListener {
	
	private LinearLayout mLinearListView;//Main Linear head
	TextView btnViewDeals,applyCategory,clear,pref_title;
	ImageView back;
	SessionManager session;
	HashMap<String, String> userInfo;
	CustomAlert alert;
	InternetReachability internet;
	/**
	 * Names the request that is in flight so parseResponse can route its answer: "get" on start,
	 * "update" after an apply button, "logout" after doLogout.
	 */
	String type="get";
	Resources res;
	RelativeLayout topLay;
	/**
	 * Current state of the tree that the views are drawn from; appendData reads it and the row
	 * listeners replace its entries in place by index.
	 */
	private ArrayList<Items> mainList=new ArrayList<Items>();
	/**
	 * Raw top-level rows from the GET response; the subCategory value is kept as JSON text and is
	 * parsed again each time the model is built, so Clear can rebuild from it without a new
	 * request.
	 */
	ArrayList<HashMap<String, String>> data=new ArrayList<HashMap<String, String>>();
	/**
	 * Id/flag pairs sent to the server. Pairs match only when both id and flag are equal; the list
	 * is rebuilt from mainList on each printJson call.
	 */
	ArrayList<HashMap<String, String>> selected=new ArrayList<HashMap<String, String>>();
	/**
	 * Set only as a side effect of printJson, so it is read after printJson has run.
	 */
	boolean isCategorySelected=false;
	/**
	 * Scratch flags overwritten by each row build and each click; they only carry a value within
	 * one handler and never across rows.
	 */
	boolean isFirstViewClick=false;
	boolean isSecondViewClick=false;
	
	
	
	
    /**
     * Sets the layout before init looks up its views, then starts the category download; the tree
     * appears only after the response arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        init();
        
        doGetPreferencesList();
    
    }
    
    /**
     * An "inside" extra switches to the in-app layout: the title is hidden, the top bar and top
     * apply button are shown, and the bottom button is relabelled to apply.
     */
    public void init(){
    	alert=new CustomAlert(this);
        session=new SessionManager(this);
        internet=new InternetReachability(this);
        userInfo=session.getUserDetails();
		res=getResources();
        mLinearListView = (LinearLayout) findViewById(R.id.linear_ListView);
        btnViewDeals=(TextView) findViewById(R.id.btn_view_deal);
        back=(ImageView) findViewById(R.id.back);
        topLay=(RelativeLayout) findViewById(R.id.top_lay);
        applyCategory=(TextView) findViewById(R.id.btn_apply_top);
        pref_title=(TextView) findViewById(R.id.pref_title);
        clear=(TextView) findViewById(R.id.clear);
        if(getIntent().hasExtra("inside")){
        	pref_title.setVisibility(View.GONE);
        	topLay.setVisibility(View.VISIBLE);
        	applyCategory.setVisibility(View.VISIBLE);
        	btnViewDeals.setText(getResources().getString(R.string.btn_apply_cat));
        }
        initListeners();
    }
    
    private void initListeners(){
    	btnViewDeals.setOnClickListener(this);
    	back.setOnClickListener(this);
    	applyCategory.setOnClickListener(this);
    	clear.setOnClickListener(this);
    }
    
	/**
	 * Callback from RestAPICall with the raw response text; all responses, including the logout
	 * response, go through parseResponse.
	 */
	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
		
	}
    
  
    
    //OnClicks
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		// Resets every checkbox and expansion to off from the cached data and redraws; nothing is
		// sent until an apply button is pressed.
		case R.id.clear:
			if (mLinearListView.getChildCount() > 0){
				mLinearListView.removeAllViews();
			}
			mainList=clearAllPreferences();
			appendData();
			break;
		// Both apply buttons do the same thing; type is set before the request so the response
		// takes the update branch.
		case R.id.btn_apply_top:
			type="update";
			doUpdatePreferencesList();
			break;
		case R.id.btn_view_deal:
			type="update";
			doUpdatePreferencesList();
			break;
		}
	}
	//LogOut Dailog
		private void showLogoutDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Alert!");
			builder.setMessage("Are you sure you want to log out?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doLogout();
				}
		    });
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
	}
		
	// Logout API
		private void doLogout(){
			// Setting type first makes parseResponse go to the login screen whatever the response
			// body holds; logout sends no auth_key.
			type="logout";
			HashMap<String, String> params = new HashMap<String, String>();
			String url ="/api/v1/users/logout";
			params.put("consumerID", userInfo.get("id"));
			if (internet.isConnected()){
				RestAPICall mobileAPI = new RestAPICall(this, "POST", this,params);
				mobileAPI.execute(new String[]{url,""});
			}
			else{
				alert.showAlertDialog("Alert!", getResources().getString(R.string.no_internet), "OK", "", false);
			}
		}
    
	//Update Preference API
	private void doUpdatePreferencesList(){
		
		// Session details are read again so the request uses the auth_key currently stored.
		userInfo=session.getUserDetails();
		String url ="/api/v1/categories/updatebatch";
		HashMap<String, String> params=new HashMap<String, String>();
		// printJson must run before the check below, because it is what sets isCategorySelected;
		// if it throws, the categories parameter is missing and the flag keeps its earlier value.
		try {
			params.put("categories",printJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Example: with three top-level categories of which two are checked, count is 2 and the
		// request is sent; with only one checked, the alert is shown instead.
		if(isCategorySelected){ 
			if (internet.isConnected()){
				RestAPICall mobileAPI = new RestAPICall(this, "POST", this,params);
				mobileAPI.execute(new String[]{url,userInfo.get("auth_key")});
			}
			else{
				alert.showAlertDialog("Alert!", getResources().getString(R.string.no_internet), "OK", "", false);
			}	
		}else{      // alert for selected category shows  up
			alert.showAlertDialog("Alert!", "Please select at least two categories you are interested in so you only get information you want to receive.", "OK", "", false);
		}
		
	}
	//Listing Preferences List
		private void doGetPreferencesList(){
			// Sends no parameters; the stored auth_key goes as the second argument, as it does for
			// the update request.
			userInfo=session.getUserDetails();
			String url ="/api/v1/categories";		
			if (internet.isConnected()){
				RestAPICall mobileAPI = new RestAPICall(this, "GET", this,null);
				mobileAPI.execute(new String[]{url,userInfo.get("auth_key")});
			}
			else{
				alert.showAlertDialog("Alert!", getResources().getString(R.string.no_internet), "OK", "",  false);
			}
		}

		
    // Parse response
    	private void parseResponse(String result) {
    		// A logout reply is not parsed at all; the login screen is opened with CLEAR_TOP and
    		// this screen is closed.
    		if(type.equalsIgnoreCase("logout")){
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
			    finish();
			    
			}else{
				try {
					JSONObject outterJson=new JSONObject(result);
					 // Any status other than 200 falls to the alert below, which shows the message
					 // of the first entry in the response's data array.
					 if(outterJson.getInt("status")==200){
					 	if(type.equals("get")){
					 		// Rows are appended to data; each row keeps id, name and isSelected as
					 		// strings.
					 		JSONArray outterArray=outterJson.getJSONArray("data");
						 	for(int i=0;i<outterArray.length();i++){
						 		JSONObject innerObject=outterArray.getJSONObject(i);
						 		HashMap<String, String> map=new HashMap<String, String>();
						 		map.put("id",innerObject.getString("id"));
						 		map.put("name", innerObject.getString("name"));
						 		map.put("isSelected", innerObject.getString("isSelected"));
						 		// The nested array is stored as its JSON text and is parsed again
						 		// in getUserPreferences and clearAllPreferences.
						 		map.put("subCategory", innerObject.get("subCategory").toString());
						 		data.add(map);
						 	 }
						 	setAdapter();
					 	}else{
					 		// Any non-get success is treated as a saved update and recorded in the
					 		// session.
					 		session.savePreferences(true);
					 		// First-run users see a confirmation dialog and stay on this screen;
					 		// otherwise the "inside" extra decides where to go.
					 		if(getIntent().hasExtra("first_time")){
					 			alert.showAlertDialog(res.getString(R.string.pref_title),res.getString(R.string.pref_message), res.getString(R.string.pref_btn), "#f81d7b", true);
							}else{
								// When the screen was opened from the current-deal view, it simply
								// closes; any other "inside" value is saved as the position, and
								// MainActivity is opened with CLEAR_TOP.
								if(getIntent().getStringExtra("inside").equals("current_deal")){
									finish();
								}else{
									runOnUiThread(new Runnable() {
									@Override
									public void run() {
										session.savePosition(getIntent().getStringExtra("inside"));
									}
							    	});
									Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        startActivity(intent);
							        finish();
								}
							}
					 	}
					 
					}else{
						// Example: for {"status":401,"data":[{"message":"x"}]} the alert text is
						// "x"; if data is missing, the JSONException is only printed.
						alert.showAlertDialog("Alert!", outterJson.getJSONArray("data").getJSONObject(0).getString("message"), "OK", "", false);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		   }
		}
    
    	//set preferences list
    	private void setAdapter() {
    		mainList=getUserPreferences();
    		 appendData();
    	}
    
    	
    	/**
    	 * Builds fresh Items objects from data, using the server's isSelected values, with all
    	 * rows collapsed (last constructor argument false). Only the exact text "1" counts as
    	 * checked; "0" or any other value means unchecked.
    	 */
    	public ArrayList<Items> getUserPreferences(){
    		 
    		 ArrayList<Items> listDataHeader = new ArrayList<Items>();
    		 ArrayList<SubCategory> subcat=null;
    		 ArrayList<ItemList> subArrayListItem = null;
    		 for(int i=0; i<data.size();i++){
    			 try {
    					// Each category's subCategory text is parsed into subcategories; each
    					// subcategory's own optional subCategory array becomes its item list.
    					JSONArray outterArr=new JSONArray(data.get(i).get("subCategory"));
    					subcat=new ArrayList<SubCategory>();
    					for(int j=0;j<outterArr.length();j++){
    						JSONObject ob=outterArr.getJSONObject(j);
    						// A subcategory without a nested array gets an empty item list, which
    						// later hides its expand arrow.
    						if(ob.has("subCategory")){
	    					    String val=ob.getJSONArray("subCategory").toString();
	    						try{
		    					    JSONArray innerArr=new JSONArray(val);
		    					    subArrayListItem=new ArrayList<ItemList>();
		    						for(int k=0;k<innerArr.length();k++){
		    							JSONObject inob=innerArr.getJSONObject(k);
		    							// Items are added at index k, so they keep the server's
		    							// order.
		    							subArrayListItem.add(k, new ItemList(inob.getString("id"),inob.getString("name"), (inob.getString("isSelected").equals("1"))? true : false));
		    						}
	    						}catch(JSONException e){
	    							  e.printStackTrace();
	    						}
    						}else{
    							subArrayListItem=new ArrayList<ItemList>();
    						}
    						subcat.add(j,new SubCategory(ob.getString("id"),ob.getString("name"), subArrayListItem,(ob.getString("isSelected").equals("1"))? true : false,false));
    					}
    				
    						
    				} catch (JSONException e) {
    						e.printStackTrace();
    				}
    			
    				// Example: a row {"id":"5","name":"Food","isSelected":"1"} becomes a checked,
    				// collapsed Items with id "5".
    				listDataHeader.add(i,new Items(data.get(i).get("id"),data.get(i).get("name"),subcat,(data.get(i).get("isSelected").equals("1"))? true : false,false));
    	    }
    		 return listDataHeader;
    	}
    	
    	//Default
    	public ArrayList<Items> clearAllPreferences(){
    		 // Same walk as getUserPreferences, but every category, subcategory and item is built
    		 // unchecked and collapsed, whatever the server said.
    		 ArrayList<Items> listDataHeader = new ArrayList<Items>();
    		 ArrayList<SubCategory> subcat=null;
    		 ArrayList<ItemList> subArrayListItem = null;
    		 for(int i=0; i<data.size();i++){
    			 try {
    					JSONArray outterArr=new JSONArray(data.get(i).get("subCategory"));
    					subcat=new ArrayList<SubCategory>();
    					for(int j=0;j<outterArr.length();j++){
    						JSONObject ob=outterArr.getJSONObject(j);
    						if(ob.has("subCategory")){
	    					    String val=ob.getJSONArray("subCategory").toString();
	    						try{
		    					    JSONArray innerArr=new JSONArray(val);
		    					    subArrayListItem=new ArrayList<ItemList>();
		    						for(int k=0;k<innerArr.length();k++){
		    							JSONObject inob=innerArr.getJSONObject(k);
		    							subArrayListItem.add(k, new ItemList(inob.getString("id"),inob.getString("name"), false));
		    						}
	    						}catch(JSONException e){
	    							  e.printStackTrace();
	    						}
    						}else{
    							subArrayListItem=new ArrayList<ItemList>();
    						}
    						subcat.add(j,new SubCategory(ob.getString("id"),ob.getString("name"), subArrayListItem,false,false));
    					}
    				
    						
    				} catch (JSONException e) {
    						e.printStackTrace();
    				}
    				listDataHeader.add(i,new Items(data.get(i).get("id"),data.get(i).get("name"),subcat,false,false));
    	    }
    		 return listDataHeader;
    	}

		//Adding data to views
	    @SuppressWarnings({ "deprecation" })
		public void appendData(){
			   
		       // Each pass adds one row per mainList entry to mLinearListView, so callers remove
		       // the existing views first or the rows would be doubled.
		       for (int i=0;i<mainList.size(); i++) {
		           LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		           final View mLinearView = inflater.inflate(R.layout.row_first, null);
		           final TextView mProductName = (TextView) mLinearView.findViewById(R.id.textViewName);
		           final RelativeLayout mLinearFirstArrow = (RelativeLayout) mLinearView.findViewById(R.id.linearFirst);
		           final ImageView mImageArrowFirst = (ImageView) mLinearView.findViewById(R.id.imageFirstArrow);
		           final LinearLayout mLinearScrollSecond = (LinearLayout) mLinearView.findViewById(R.id.linear_scroll);
		           final CheckBox chkBox = (CheckBox) mLinearView.findViewById(R.id.checkBox);
		           // Captured for the initial draw only; the listeners below look up the live
		           // entry through the row's tag, because handlers replace mainList entries with
		           // new objects.
		           final Items item=mainList.get(i);
		           final ArrayList<SubCategory> subCatData=item.getmSubCategoryList();
		           isFirstViewClick=item.isVisible();
					if(!isFirstViewClick){
						mLinearScrollSecond.setVisibility(View.GONE);
						mImageArrowFirst.setBackgroundResource(R.drawable.plus_icn);	
					}else{
						mLinearScrollSecond.setVisibility(View.VISIBLE);
						mImageArrowFirst.setBackgroundResource(R.drawable.minus_icn);
					}
					// The index tag lets the handlers reach this row's current mainList entry.
					mLinearFirstArrow.setTag(i);
		            mLinearScrollSecond.setVisibility((item.isVisible())?View.VISIBLE:View.GONE); //set parent visibility
		           // An expanded category draws its subcategory rows at once, so a rebuild keeps
		           // the expansion state stored in the model.
		           if(item.isVisible()) addSecondLevelViews(mLinearScrollSecond ,mainList.get((Integer) mLinearFirstArrow.getTag())); 
		           
		           mLinearFirstArrow.setOnClickListener(new View.OnClickListener() {
		        	    
						@Override
		        	    public void onClick(View v) {
							// Toggles expansion using the stored visible flag, not the icon, so
							// the model and the view stay in step after rebuilds.
							isFirstViewClick=mainList.get((Integer) mLinearFirstArrow.getTag()).isVisible();
							if(!isFirstViewClick){
								isFirstViewClick=true;
								mImageArrowFirst.setBackgroundResource(R.drawable.minus_icn);	
								mLinearScrollSecond.setVisibility(View.VISIBLE);
								if (mLinearScrollSecond.getChildCount() > 0){
									mLinearScrollSecond.removeAllViews();
								}
	                            // Rewrites the entry with visible set to true, keeping its id,
	                            // name, subcategories and checked state, and then draws the
	                            // subcategory rows from it.
	                            mainList.set((Integer) mLinearFirstArrow.getTag(), new Items(mainList.get((Integer) mLinearFirstArrow.getTag()).getId(), mainList.get((Integer) mLinearFirstArrow.getTag()).getpName(), mainList.get((Integer) mLinearFirstArrow.getTag()).getmSubCategoryList(),mainList.get((Integer) mLinearFirstArrow.getTag()).isChecked(),isFirstViewClick));
								addSecondLevelViews(mLinearScrollSecond,mainList.get((Integer) mLinearFirstArrow.getTag()));
								
							}else{
								isFirstViewClick=false;
		        	            mImageArrowFirst.setBackgroundResource(R.drawable.plus_icn);
								mLinearScrollSecond.setVisibility(View.GONE);
								// On collapse, every subcategory is copied with visible set to
								// false, so reopening the category shows its subcategories
								// collapsed.
								ArrayList<SubCategory> subCatDataCopy = new ArrayList<SubCategory>();
								for(int l=0; l<mainList.get((Integer) mLinearFirstArrow.getTag()).getmSubCategoryList().size(); l++){
									final SubCategory model = mainList.get((Integer) mLinearFirstArrow.getTag()).getmSubCategoryList().get(l);
									ArrayList<ItemList> itemList = new ArrayList<ItemList>();
									subCatDataCopy.add(l, new SubCategory(model.getId(), model.getpSubCatName(), model.getmItemListArray(),model.isChecked(),isFirstViewClick));
								}
								mainList.set((Integer) mLinearFirstArrow.getTag(), new Items(mainList.get((Integer) mLinearFirstArrow.getTag()).getId(), mainList.get((Integer) mLinearFirstArrow.getTag()).getpName(), subCatDataCopy,mainList.get((Integer) mLinearFirstArrow.getTag()).isChecked(),isFirstViewClick));
							}
								
		        	    }
		        	});
		           
		           mProductName.setText(item.getpName());
				   // The checked state is set before the listener is attached, so drawing a row
				   // does not fire the cascade below.
				   chkBox.setChecked(item.isChecked());
				   chkBox.setTag(i);
				 
					// Checking or unchecking a category sets every subcategory and item under it
					// to the same value. The entry is also written with visible equal to
					// isChecked, so checking expands the category and unchecking collapses it.
					chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							ArrayList<SubCategory> subCatDataCopy = new ArrayList<SubCategory>();
							  if (mLinearScrollSecond.getChildCount() > 0){
								  mLinearScrollSecond.removeAllViews();
							  }
							  
							  for(int l=0; l<subCatData.size(); l++){
								  final SubCategory model = subCatData.get(l);
								  ArrayList<ItemList> itemList = new ArrayList<ItemList>();
								  for(int j=0;j<model.getmItemListArray().size(); j++){
									  ItemList il=model.getmItemListArray().get(j);
									  itemList.add(j, new ItemList(il.getId(),il.getItemName(), isChecked));
								  }
								  subCatDataCopy.add(l, new SubCategory(model.getId(), model.getpSubCatName(), itemList, isChecked,model.isVisible()));
							  }
							  mainList.set((Integer) mLinearFirstArrow.getTag(), new Items(mainList.get((Integer) mLinearFirstArrow.getTag()).getId(), mainList.get((Integer) mLinearFirstArrow.getTag()).getpName(),subCatDataCopy,isChecked,isChecked));
							  if(isChecked){
								  isFirstViewClick=true;
								  mImageArrowFirst.setBackgroundResource(R.drawable.minus_icn);	
								  mLinearScrollSecond.setVisibility(View.VISIBLE);
								  addSecondLevelViews(mLinearScrollSecond,mainList.get((Integer) chkBox.getTag()));
							  }else{
								  isFirstViewClick=false;
								  mImageArrowFirst.setBackgroundResource(R.drawable.plus_icn);	
								  mLinearScrollSecond.setVisibility(View.GONE);
							  }
							  
						}
						
					});
                   mLinearListView.addView(mLinearView);

		       }

	   }
		
		
		/**
		 * Draws one row per subcategory of mainItem. Callers pass an element taken from mainList,
		 * so indexOf finds its position, which is stored on each subcategory checkbox for the
		 * handlers.
		 */
		@SuppressWarnings("deprecation")
		public void addSecondLevelViews(LinearLayout mLinearScrollSecond, final Items mainItem){
			final ArrayList<SubCategory> data= mainItem.getmSubCategoryList();
			   for (int j=0; j<data.size(); j++) {
				   
				   final LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            final View  mLinearView2 = inflater2.inflate(R.layout.row_second, null);
				   
				        final TextView mSubItemName = (TextView) mLinearView2.findViewById(R.id.textViewTitle);
				        final RelativeLayout mLinearSecondArrow = (RelativeLayout) mLinearView2.findViewById(R.id.linearSecond);
				        final ImageView mImageArrowSecond = (ImageView) mLinearView2.findViewById(R.id.imageSecondArrow);
				        final LinearLayout mLinearScrollThird = (LinearLayout) mLinearView2.findViewById(R.id.linear_scroll_third);
				 		final CheckBox chkBox2 = (CheckBox) mLinearView2.findViewById(R.id.checkBox);
				 		// Index of the owning category, read back by the handlers to replace that
				 		// mainList entry.
				 		chkBox2.setTag(mainList.indexOf(mainItem));
				 		final SubCategory subCat=data.get(j);
				 		isSecondViewClick=subCat.isVisible();
						if(!isSecondViewClick){
							mLinearScrollThird.setVisibility(View.GONE);
		    	            mImageArrowSecond.setBackgroundResource(R.drawable.plus_icn);	
						}else{
							mLinearScrollThird.setVisibility(View.VISIBLE);
							mImageArrowSecond.setBackgroundResource(R.drawable.minus_icn);
						}
						// Position of this subcategory within the category's list.
						mLinearSecondArrow.setTag(j);
						mLinearScrollThird.setVisibility((subCat.isVisible())?View.VISIBLE:View.GONE);
						if(subCat.isVisible()) addThirdLevelView(mLinearScrollThird, mainList.get((Integer) chkBox2.getTag()),mainList.get((Integer) chkBox2.getTag()).getmSubCategoryList().get((Integer) mLinearSecondArrow.getTag()));
						
						// Toggles the subcategory's visible flag and writes a new SubCategory into
						// data. Expanding also writes the parent with visible true, while
						// collapsing keeps the parent's visibility as it was.
						mLinearSecondArrow.setOnClickListener(new View.OnClickListener() {
		           	    
		           	    @SuppressWarnings("deprecation")
						@Override
		           	    public void onClick(View v) {
		           	    	
		   	            	isSecondViewClick=data.get((Integer) mLinearSecondArrow.getTag()).isVisible();
		   	            	if(!isSecondViewClick){
		   	            		isSecondViewClick=true;
		           	            mImageArrowSecond.setBackgroundResource(R.drawable.minus_icn);	
		           	            mLinearScrollThird.setVisibility(View.VISIBLE);
		           	            if (mLinearScrollThird.getChildCount() > 0){
									mLinearScrollThird.removeAllViews();
								}
		           	            data.set((Integer) mLinearSecondArrow.getTag(), new Items.SubCategory(data.get((Integer) mLinearSecondArrow.getTag()).getId(), data.get((Integer) mLinearSecondArrow.getTag()).getpSubCatName(), data.get((Integer) mLinearSecondArrow.getTag()).getmItemListArray(),data.get((Integer) mLinearSecondArrow.getTag()).isChecked(),isSecondViewClick));
		           	            mainList.set((Integer) chkBox2.getTag(), new Items(mainItem.getId(), mainItem.getpName(), data,mainItem.isChecked(),isSecondViewClick));
		   		            	final ArrayList<SubCategory> subCatData2= mainList.get((Integer) chkBox2.getTag()).getmSubCategoryList();
		   		            	addThirdLevelView(mLinearScrollThird,mainList.get((Integer) chkBox2.getTag()), subCatData2.get((Integer) mLinearSecondArrow.getTag()));
		   	            	}else{
		   	            		isSecondViewClick=false;
		           	            mImageArrowSecond.setBackgroundResource(R.drawable.plus_icn);	
		           	            mLinearScrollThird.setVisibility(View.GONE);
		           	         	data.set((Integer) mLinearSecondArrow.getTag(), new Items.SubCategory(data.get((Integer) mLinearSecondArrow.getTag()).getId(), data.get((Integer) mLinearSecondArrow.getTag()).getpSubCatName(), data.get((Integer) mLinearSecondArrow.getTag()).getmItemListArray(),data.get((Integer) mLinearSecondArrow.getTag()).isChecked(),isSecondViewClick));
		           	         	mainList.set((Integer) chkBox2.getTag(), new Items(mainItem.getId(), mainItem.getpName(), data,mainItem.isChecked(),mainItem.isVisible()));
		   	            	}
		           	      } 
		           		});
		           	  // Subcategories with no items get no expand arrow, since there is nothing to
		           	  // show under them.
		           	  if(subCat.getmItemListArray().size()==0) mImageArrowSecond.setVisibility(View.GONE);
		           	  mSubItemName.setText(subCat.getpSubCatName());
		   		      chkBox2.setChecked(subCat.isChecked());
					  // Sets every item of the subcategory to the new state and marks the
					  // subcategory checked and expanded together. The category is then checked
					  // when any of its subcategories is checked, so checking one subcategory
					  // checks the category, and unchecking the last checked one unchecks it.
					  chkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,boolean isChecked) {
							ArrayList<ItemList> itemList = new ArrayList<ItemList>();
							  if (mLinearScrollThird.getChildCount() > 0){
								  mLinearScrollThird.removeAllViews();
							  }
							  for(int j=0;j<subCat.getmItemListArray().size(); j++){
								  ItemList il= subCat.getmItemListArray().get(j);
								  itemList.add(subCat.getmItemListArray().indexOf(il), new ItemList(il.getId(),il.getItemName(), isChecked));
							  }
							  data.set((Integer) mLinearSecondArrow.getTag(), new Items.SubCategory(data.get((Integer) mLinearSecondArrow.getTag()).getId(), data.get((Integer) mLinearSecondArrow.getTag()).getpSubCatName(), itemList, isChecked,isChecked));
							  //Top 
							  boolean isCheckMiddle = false;
							  for(int i=0;i<mainList.get((Integer) chkBox2.getTag()).getmSubCategoryList().size();i++){ 
								  if(mainList.get((Integer) chkBox2.getTag()).getmSubCategoryList().get(i).isChecked()){
									  isCheckMiddle = true;
									  break;
								  }
							  }
							  mainList.set((Integer) chkBox2.getTag(),new Items(mainItem.getId(), mainItem.getpName(),data, isCheckMiddle,mainItem.isVisible()));
							  if(isChecked){
								  isSecondViewClick=true;
								  mImageArrowSecond.setBackgroundResource(R.drawable.minus_icn);	
								  mLinearScrollThird.setVisibility(View.VISIBLE);
							  }else{
								  isSecondViewClick=true;
								  mImageArrowSecond.setBackgroundResource(R.drawable.plus_icn);	
								  mLinearScrollThird.setVisibility(View.GONE);
							  }
							  //rebuild the whole list
							  mLinearListView.removeAllViews();
							  // The whole tree is redrawn so the category checkbox shows its new
							  // value; during the redraw the checked state is applied before the
							  // listeners are attached, so no cascade runs.
							  appendData();
						}
					});
				  mLinearScrollSecond.addView(mLinearView2);

			   }
			  
		}

		/**
		 * Draws one checkbox row per item. The tags store the item's index in the list, the
		 * category's index in mainList and the subcategory's index in the category, and the
		 * handler uses them to write changes back up the tree.
		 */
		@SuppressWarnings("deprecation")
		public void addThirdLevelView(LinearLayout mLinearScrollThird,final Items items,final Items.SubCategory parent){
			 final ArrayList<ItemList> data= parent.getmItemListArray();
			 for (int k=0; k<data.size();k++) {
		        	
		        	 LayoutInflater inflater3 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		             final View mLinearView3 = inflater3.inflate(R.layout.row_third, null);
		             final TextView mItemName = (TextView) mLinearView3.findViewById(R.id.textViewItemName);
		             final CheckBox chkBox3 = (CheckBox) mLinearView3.findViewById(R.id.checkBox);
		             final ItemList il=data.get(k);
		             mItemName.setText(il.getItemName());
		             mItemName.setTag(data.indexOf(il));
		             mLinearView3.setTag(mainList.indexOf(items));
		             chkBox3.setChecked(il.isChecked());
		             chkBox3.setTag(items.getmSubCategoryList().indexOf(parent));
		             // Changing an item updates the whole path upward. The subcategory is checked
		             // when any of its items is checked, and the category is checked when any of
		             // its subcategories is; both are written with visible true so the redraw
		             // keeps them open. Example: with items A checked and B unchecked, unchecking
		             // A unchecks the subcategory, and if no other subcategory is checked, the
		             // category too.
		             chkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							data.set((Integer) mItemName.getTag(), new Items.SubCategory.ItemList(il.getId(),il.getItemName(), isChecked));
							boolean isCheckMiddle = false;
							for(int i=0;i<data.size();i++){
								if(data.get(i).isChecked()){
									isCheckMiddle=true;
									break;
								}
							}
							items.getmSubCategoryList().set((Integer) chkBox3.getTag(), new Items.SubCategory(parent.getId(), parent.getpSubCatName(), data, isCheckMiddle,true));
							//top level
							boolean isCheckTop = false;
							for(int i=0;i<items.getmSubCategoryList().size();i++){
								if(items.getmSubCategoryList().get(i).isChecked()){
									isCheckTop=true;
									break;
								}
							}
							mainList.set((Integer) mLinearView3.getTag(), new Items(items.getId(), items.getpName(),items.getmSubCategoryList(),isCheckTop,true));
							//finally append data to linear list
							mLinearListView.removeAllViews();
							// The full redraw shows the new parent checkbox states that were
							// derived above.
							appendData();
						}
					});
		             
		  mLinearScrollThird.addView(mLinearView3);
		        	 
		  }
			 

	   }
		
		//Print json on press view deals
		public String printJson() throws JSONException{
			// Walks mainList depth-first and emits each category, then its subcategories, then
			// their items, in order, as {"id","isSelected"} objects with flags "1" or "0". Only
			// checked top-level categories add to count. Example: category 5 (checked) with one
			// unchecked subcategory 51 gives
			// [{"id":"5","isSelected":"1"},{"id":"51","isSelected":"0"}] and count 1.
			int count=0;
			selected.clear();
			for(int i=0;i<mainList.size();i++){
				if(mainList.get(i).isChecked()) count++;
				
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("id", mainList.get(i).getId());
				map.put("isSelected", (mainList.get(i).isChecked())? "1":"0");
				if(!selected.contains(map)){
					selected.add(map);
				}
				ArrayList<SubCategory> subCatData=mainList.get(i).getmSubCategoryList();
				for(int j=0;j<subCatData.size();j++){
					HashMap<String, String> map2=new HashMap<String, String>();
					map2.put("id", subCatData.get(j).getId());
					map2.put("isSelected", (subCatData.get(j).isChecked())? "1":"0");
					if(!selected.contains(map2)){
						selected.add(map2);
					}
					ArrayList<ItemList> itemList = subCatData.get(j).getmItemListArray();
					for(int k=0;k<itemList.size();k++){
						HashMap<String, String> map3=new HashMap<String, String>();
						map3.put("id", itemList.get(k).getId());
						map3.put("isSelected", (itemList.get(k).isChecked())? "1":"0");
						if(!selected.contains(map3)){
							selected.add(map3);
						}
					}
				}
			}
			JSONArray arr=new JSONArray();
			for(int i=0;i<selected.size();i++){
				JSONObject ob=new JSONObject();
				ob.put("id", selected.get(i).get("id"));
				ob.put("isSelected", selected.get(i).get("isSelected"));
				arr.put(ob);
			}
			isCategorySelected=count>=2;
			return arr.toString();
		}
		
		/**
		 * Toggles one pair in selected: adds it when no equal pair is present, and removes it when
		 * one is.
		 */
		public void addValues(HashMap<String,String> map){
			if(!selected.contains(map)){
				selected.add(map);
			}else{
				selected.remove(map);
			}
		}
		
}
