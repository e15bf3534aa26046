/*
 * Displays one saved payment card in a fragment, reading its fields from the serialized
 * credit_data map in the fragment arguments, and lets the user either delete the card or pick it
 * for payment. onCreateView inflates the layout, init binds the views and helpers, and appendData
 * fills the views and labels the action button. That label steers onClick: "USE THIS CARD"
 * forwards the card and checkout values to SecurePaymentNow, and any other label sends a DELETE
 * request through RestAPICall. The result of that request reaches parseResponse through
 * onTaskComplete, and on success showAlert removes this fragment once the dialog is confirmed.
 */
package com.solbenia.wallet;

import android.app.AlertDialog;
import android.app.Dialog;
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
import com.solbenia.payment.SecurePaymentNow;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;

public class CardDetailActivity extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {
	TextView cardType, cardNumber, expiry, cvv, nameOnCard;
	TextView delete, edit, barcode, expiryDateTop;
	InternetReachability internet;
	AlertManager alertManager;
	SessionManager session;
	ImageView icon;
	/**
	 * id holds the card's systemToken from credit_data and becomes the last path segment of the
	 * delete URL.
	 */
	String id, isFavourite, cardTypeId;
	ImageLoader imgLoader;
	private Dialog mDialog;
	HashMap<String, String> userInfo, storeDetail;
	@Override
	public View onCreateView(LayoutInflater  inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_card_detail, null);
		init(v);
		// appendData runs after init because it writes into the views that init looks up.
		appendData();
		return v;
	}

	private void init(View v) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		userInfo = session.getUserDetails();
		internet = new InternetReachability(getActivity());
		imgLoader = new ImageLoader(getActivity());
		
		cardType = (TextView) v.findViewById(R.id.cardType);
		edit = (TextView) v.findViewById(R.id.edit);
		edit.setOnClickListener(this);
		cardNumber = (TextView) v.findViewById(R.id.cardNumber);
		nameOnCard = (TextView) v.findViewById(R.id.name);
		expiry = (TextView) v.findViewById(R.id.expiry);
		expiryDateTop = (TextView) v.findViewById(R.id.expirytop);
		cvv = (TextView) v.findViewById(R.id.cvv);
		delete = (TextView) v.findViewById(R.id.delete);
		icon = (ImageView) v.findViewById(R.id.icon);
		barcode = (TextView) v.findViewById(R.id.barcode);
		delete.setOnClickListener(this);
	}

	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}
	
	private void appendData() {
		// Every key read below (cardType, icon, systemToken, expiry, nameOnCard, cardNumber) must
		// be present, since a missing one returns null and the equals checks throw
		// NullPointerException. Empty text and the literal string "null" are both treated as no
		// value.
		if(getArguments().containsKey("credit_data")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> creditDetail = (HashMap<String, String>) getArguments().getSerializable("credit_data");
			cardTypeId = creditDetail.get("cardType");
			cardType.setText(creditDetail.get("cardType"));
			imgLoader.DisplayImage(creditDetail.get("icon"), icon);
			id = creditDetail.get("systemToken");
			
			// expiry feeds two views: the header gets it with an "Exp: " prefix and the detail
			// field gets the bare value, and both are cleared when there is no expiry.
			if(!creditDetail.get("expiry").equals("") && !creditDetail.get("expiry").equals("null")) {
				expiryDateTop.setText("Exp: "+creditDetail.get("expiry"));
			} else { expiryDateTop.setText(""); }
			
			if(!creditDetail.get("nameOnCard").equals("") && !creditDetail.get("nameOnCard").equals("null")) {
				nameOnCard.setText(creditDetail.get("nameOnCard"));
			}
			
			if(!creditDetail.get("cardNumber").equals("") && !creditDetail.get("cardNumber").equals("null")) {
				// Only the last four characters are shown, so "1234567812345678" becomes "****
				// **** **** 5678"; a number shorter than four characters makes substring throw.
				String num = creditDetail.get("cardNumber");
				num = "**** **** **** "+ num.substring(num.length()-4);
				cardNumber.setText(num);
			}
			
			if(!creditDetail.get("expiry").equals("") && !creditDetail.get("expiry").equals("null")) {
				expiry.setText(creditDetail.get("expiry"));
			} else { expiry.setText(""); }
		}
		// This runs even when credit_data is absent, so the credit argument must always be set.
		// Any value containing "use" turns the button into a card picker, and onClick compares
		// this exact label to decide what to do.
		if(getArguments().getString("credit").contains("use")) {
			delete.setText("USE THIS CARD");
		} else {
			delete.setText("DELETE CARD");
		}
	}
	
	private void doDeleteIdCard() {
		// The path ends with the card token, and the session's auth_key goes to RestAPICall as the
		// second argument.
		String url = "/api/v1/paymentcards/" +id;
		if(internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "DELETE", this, null);
			mobileAPI.execute(new String[] {url, userInfo.get("auth_key")});
		} else { alertManager.showAlert("Alert!", 
				getResources().getString(R.string.no_internet), false, false); }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit:
			// Opens the card editor with the same map, then pops this fragment off the back stack
			// so the details screen is not shown again on return.
			startActivity(new Intent(getActivity(), AddCreditCard.class).putExtra(
					"credit_data", getArguments().getSerializable("credit_data")));
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.delete:
			// equalsIgnoreCase matches the "USE THIS CARD" label that appendData sets.
			if(delete.getText().toString().equalsIgnoreCase("Use this Card")) {
				Intent ii = new Intent(getActivity(), SecurePaymentNow.class);
				// Checkout values from this fragment's arguments are passed on unchanged; missing
				// boolean or double keys arrive as false or 0.0, and credit is sent as an empty
				// string.
				ii.putExtra("store_id", getArguments().getString("store_id"));
				ii.putExtra("credit", "");
				ii.putExtra("useLoyalty", getArguments().getBoolean("useLoyalty"));
				ii.putExtra("points", getArguments().getDouble("points"));
				ii.putExtra("value", getArguments().getDouble("value"));
				ii.putExtra("credit_data", getArguments().getSerializable("credit_data"));
				startActivity(ii);
			} else {
				doDeleteIdCard();
			}
			break;
		}
	}
	
	public void launchFragment(Fragment frag, Bundle b) {
		String fragmentTag = this.getClass().getName();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		frag.setArguments(b);
		fragmentManager.beginTransaction()
				.replace(R.id.frame_container, frag, fragmentTag)
				.addToBackStack(null).commit();
	}
	
	
	private void doAddRemoveFavourite(int pos) {
		userInfo = session.getUserDetails();
		HashMap<String, String> param = new HashMap<String, String>();
		String url = "";
		
		if(pos ==1) {
			url = "http://api.example/backend_api/index.php/consumers/AddFavouriteStore";
		} else {
			url = "http://api.example/backend_api/index.php/consumers/DeleteFavoriteStore";
		}
		
		param.put("consumerID", userInfo.get("consumer_id"));
		param.put("storeID", storeDetail.get("storeID"));
		
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, param);
			mobileAPI.execute(new String[] {url});
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet),
					false, false);
		}
	}
	
	private void parseResponse(String result) {
		// The result is parsed as an HTTP status, and only 204 (No Content) counts as a successful
		// delete; text that is not a number throws NumberFormatException.
		if(Integer.parseInt(result) == 204) {
			showAlert(this, "Success!", getResources().getString(R.string.wallet_delete), false, true);
		} else {
			alertManager.showAlert("Error!", "Unable to execute your process. Please try after sometime.", false, false);
		}
	}


	private void refreshView() {
		if(isFavourite.equalsIgnoreCase("No")) {
			delete.setText("Add");
		} else {
			delete.setText("Delete");
		}
	}
	
	private void setData() {
		if(getArguments().getString("credit").contains("use")) {
			delete.setText("USE THIS CARD");
		}
		refreshView();
	}
	
	/**
	 * Builds a plain dialog. When isFinishActivity is true, pressing OK pops the back stack and
	 * also removes frag in its own transaction, which takes the deleted card's screen away.
	 */
	public void showAlert(final Fragment frag, String title, String msg, boolean isCancelable, final boolean isFinishActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(isCancelable);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(isFinishActivity) { 
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager().beginTransaction().remove(frag).commit();
				}
			}
		});
		builder.show();
	}
}
