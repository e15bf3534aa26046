/*
 * Shows the details of one card entry passed in the fragment arguments under "loyalty_data", and
 * lets the user edit or delete it. onCreateView looks up the views in init and then fills them in
 * appendData, which hides each labelled row whose value is empty or the literal text "null". Edit
 * hands the same map to AddLoyaltyActivity and pops this screen. Delete sends a DELETE for the id
 * that appendData saved, registering this fragment as the listener whose onTaskComplete receives
 * the reply. A 200 reply shows a success dialog whose OK button pops and removes the fragment.
 */
package com.solbenia.wallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;

public class LoyaltyInfoActivity extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener{
	
	ImageView back, frontPhoto, backPhoto, icon;
	TextView delete, cardType, cardNumber, nameOnCard, expiryDate, expiryDateTop, txtFront, txtBack, edit,
			 txtExpiry, txtNameOncard, txtCardNumber;
	AlertManager alertManager;
	SessionManager session;
	InternetReachability internet;
	HashMap<String, String> userInfo;
	/**
	 * Server id of the shown entry. appendData sets it and doDeleteIdCard uses it to build the
	 * DELETE path; it stays null when the arguments lack "loyalty_data".
	 */
	String id;
	int type = 0;
	HashMap<String, String> cardData = new HashMap<String, String>();
	ImageLoader imgLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	          @Nullable Bundle savedInstanceState) {
	 
	  View view = inflater.inflate(R.layout.activity_loyalty_info, null);
	  
	  // init must run first, because appendData writes into the view and ImageLoader fields that
	  // init assigns.
	  init(view);
	  appendData();
	  
	 return view;
	}
	
	@SuppressWarnings("unchecked")
	private void appendData(){
		// Everything below runs only when the arguments carry "loyalty_data"; otherwise the views
		// keep their layout defaults.
		if(this.getArguments().containsKey("loyalty_data")){
			HashMap<String, String> data = (HashMap<String, String>) this.getArguments().getSerializable("loyalty_data");
			// The header text comes from the "nameOnCard" value, the same value shown in the name
			// row below.
			cardType.setText(data.get("nameOnCard"));
			imgLoader.DisplayImage(data.get("image"), icon);
			id = data.get("id");
			
			// Expiry is checked twice, here for the short "Exp: ..." header and again below for
			// the detail row. The empty string and the text "null" both count as missing.
			if(!data.get("expiry").equals("") && !data.get("expiry").equals("null")){
				expiryDateTop.setText("Exp: " + data.get("expiry"));
			} else {
				expiryDateTop.setText("");
			}
			
			
			if(!data.get("nameOnCard").equals("") && !data.get("nameOnCard").equals("null")){
				nameOnCard.setText(data.get("nameOnCard"));
			} else {
				// Hiding both the label and the value removes the whole row from view.
				txtNameOncard.setVisibility(View.GONE);
				nameOnCard.setVisibility(View.GONE);
			}
			
			if(!data.get("cardNumber").equals("") && !data.get("cardNumber").equals("null")){
				cardNumber.setText(data.get("cardNumber"));				
			} else {
				txtCardNumber.setVisibility(View.GONE);
				cardNumber.setVisibility(View.GONE);
			}
			
			if(!data.get("expiry").equals("") && !data.get("expiry").equals("null")){
				expiryDate.setText(data.get("expiry"));
			} else {
				// Unlike the other rows, only the label is hidden here; the value view stays
				// visible but is emptied.
				txtExpiry.setVisibility(View.GONE);
				expiryDate.setText("");
			}


			// A barcode value ending in "/" or "0", such as ".../images/" or ".../0", counts as
			// having no image, so the back photo and its label are hidden. The empty check runs
			// first, so substring never sees an empty string.
			final String barcode = data.get("data");

			// Show the barcode image only when the value points at an actual image
			if(!barcode.equals("") && !barcode.equals("null") && !barcode.substring(barcode.length() - 1).equals("/") && !barcode.substring(barcode.length() - 1).equals("0")){

				imgLoader.DisplayImage(barcode, backPhoto);
				backPhoto.setVisibility(View.VISIBLE);
				txtBack.setVisibility(View.VISIBLE);
			} else {
				txtBack.setVisibility(View.GONE);
				backPhoto.setVisibility(View.GONE);
			}			
		}
	}
	
	private void init(View view) {
		
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		imgLoader = new ImageLoader(getActivity());
		// The "auth_key" from these session details authorises the DELETE request.
		userInfo = session.getUserDetails();
		
		back = (ImageView) view.findViewById(R.id.back);
		back.setOnClickListener(this);
		
		cardType = (TextView) view.findViewById(R.id.card_type_name);
		expiryDate = (TextView) view.findViewById(R.id.expiry);
		expiryDateTop = (TextView) view.findViewById(R.id.expirytop);
		nameOnCard = (TextView) view.findViewById(R.id.nameOnCard);
		cardNumber = (TextView) view.findViewById(R.id.cardNumber);
		txtExpiry = (TextView) view.findViewById(R.id.txt_expiry);
		txtNameOncard = (TextView) view.findViewById(R.id.txt_nameoncard);
		txtCardNumber = (TextView) view.findViewById(R.id.txt_cardnumber);

		delete = (TextView) view.findViewById(R.id.id_delete);
		delete.setOnClickListener(this);
		edit = (TextView) view.findViewById(R.id.edit);
		edit.setOnClickListener(this);
		
		
		txtFront = (TextView) view.findViewById(R.id.txt_front);
		frontPhoto = (ImageView) view.findViewById(R.id.img_front);
		txtBack = (TextView) view.findViewById(R.id.txt_back);
		backPhoto = (ImageView) view.findViewById(R.id.img_back);
		icon = (ImageView) view.findViewById(R.id.icon);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		
		case R.id.edit:
			// The activity gets the unchanged argument map. The fragment is then popped, so this
			// detail view is gone when the user comes back.
			startActivity(new Intent(getActivity(), AddLoyaltyActivity.class)
				.putExtra("loyalty_data", this.getArguments().getSerializable("loyalty_data")));
			getActivity().getSupportFragmentManager().popBackStack();
			break;
			
		case R.id.id_delete:
			doDeleteIdCard();
			break;	
			
		default:
			break;
		}		
	}
	
	/**
	 * Replaces the frame_container content with the given fragment, tagged with this class name,
	 * and adds the transaction to the back stack with no name so that back returns here.
	 */
	public void launchFragment(Fragment fragment, Bundle b){
		String backStateName =  getClass().getName();
		FragmentManager fragmentManager = getFragmentManager();
		fragment.setArguments(b);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment,backStateName).addToBackStack(null).commit();
	}
	
	@Override
	public void onTaskComplete(String result) {		
		parseResponse(result);
	}

	/**
	 * The DELETE reply is read as a bare status code: "200" leads to the success dialog, and any
	 * other number leads to the generic error alert.
	 */
	private void parseResponse(final String result) {
			if(Integer.parseInt(result) == 200){
				showAlert(LoyaltyInfoActivity.this, "Success!", getResources().getString(R.string.wallet_delete), false, true);
				
			} else{
				alertManager.showAlert("Error!", "Unable to execute your process. Please try after sometime.", false, false);
			}
	}
	
	private void doDeleteIdCard(){
		// For id "42" the path is "/api/v1/loyaltycards/42"; the session auth key goes with the
		// request.
		String url = "/api/v1/loyaltycards/" + id;
		
		if(internet.isConnected()){			
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "DELETE", this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	/**
	 * When isFinishActivity is true, OK pops the back stack and also removes frag; when it is
	 * false, OK only closes the dialog. cancelable decides whether the dialog can be dismissed
	 * without pressing OK.
	 */
	public void showAlert(final Fragment frag, String title, String message, boolean cancelable, final boolean isFinishActivity){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(cancelable);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(isFinishActivity){
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager().beginTransaction().remove(frag).commit();
				}				
			}
		});
		builder.show();
	}
}
