/*
 * Shows a saved identity document in a fragment, using the serialized id_data map in its
 * arguments. It hides each caption whose value is empty or the text "null", and loads the icon and
 * the front and back photos through ImageLoader. onCreateView runs init to bind the views and
 * helpers, then appendData to fill them. Edit reopens the entry in AddIDActivity, and delete sends
 * a DELETE request for the document's id through RestAPICall. The returned status reaches
 * parseResponse through onTaskComplete, and on 204 showAlert removes this fragment once OK is
 * pressed.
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

public class IdInfoActivity extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

	TextView cardType, cardNumber, expiryDate, delete, nameOnCard, edit;
	ImageView frontPhoto, backPhoto, icon;
	InternetReachability internet;
	AlertManager alertManager;
	SessionManager session;
	/**
	 * id comes from the id_data map and becomes the last segment of the delete URL.
	 */
	String id, cardTypeId;
	ImageView back;
	TextView txtExpiry, txtNameOncard, txtCardNumber, txtFront, txtBack, expiryDateTop;
	ImageLoader imgLoader;
	int type = 0;
	HashMap<String, String> userInfo, cardData = new HashMap<String, String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_id_info, null);
		init(v);
		appendData();
		return v;
	}
	
	@SuppressWarnings({ "unchecked" })
	private void appendData() {
		// Without id_data nothing is filled and id stays null. With it, every key read below must
		// exist, since a missing key gives null and the equals checks throw NullPointerException.
		if(getArguments().containsKey("id_data")) {
			HashMap<String, String> cardDetail = (HashMap<String, String>) getArguments().getSerializable("id_data");
			cardTypeId = cardDetail.get("cardType");
			// The title shows the document's name, while cardTypeId keeps its cardType value.
			cardType.setText(cardDetail.get("name"));
			imgLoader.DisplayImage(cardDetail.get("icon"), icon);
			id = cardDetail.get("id");
			
			if(!cardDetail.get("expiry").equals("") && !cardDetail.get("expiry").equals("null")) {
				expiryDateTop.setText("Exp: "+cardDetail.get("expiry"));
			} else { expiryDateTop.setText(""); }
			
			// An absent name or number hides both the caption and the value view instead of
			// leaving them blank.
			if(!cardDetail.get("nameOnCard").equals("") && !cardDetail.get("nameOnCard").equals("null")) {
				nameOnCard.setText(cardDetail.get("nameOnCard"));
			}else {
				txtNameOncard.setVisibility(View.GONE);
				nameOnCard.setVisibility(View.GONE);
			}
			
			if(!cardDetail.get("cardNumber").equals("") && !cardDetail.get("cardNumber").equals("null")) {
				cardNumber.setText(cardDetail.get("cardNumber"));
			} else {
				txtCardNumber.setVisibility(View.GONE);
				cardNumber.setVisibility(View.GONE);
			}
			
			if(!cardDetail.get("expiry").equals("") && !cardDetail.get("expiry").equals("null")) {
				expiryDate.setText(cardDetail.get("expiry"));
			}else {
				// For a missing expiry only the caption is hidden; the value view stays but is
				// emptied.
				txtExpiry.setVisibility(View.GONE);
				expiryDate.setText("");
			}
			
			// A photo is loaded and made visible only when its URL exists; otherwise only its
			// caption is hidden.
			if(!cardDetail.get("front").equals("") && !cardDetail.get("front").equals("null")) {
				imgLoader.DisplayImage(cardDetail.get("front"), frontPhoto);
				frontPhoto.setVisibility(View.VISIBLE);
			}else {
				txtFront.setVisibility(View.GONE);
			}
			
			if(!cardDetail.get("back").equals("") && !cardDetail.get("back").equals("null")) {
				imgLoader.DisplayImage(cardDetail.get("back"), backPhoto);
				backPhoto.setVisibility(View.VISIBLE);
			}else {
				txtBack.setVisibility(View.GONE);
			}
		}
	}

	private void init(View v) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		imgLoader = new ImageLoader(getActivity());
		userInfo = session.getUserDetails();
		
		back = (ImageView) v.findViewById(R.id.back);
		back.setOnClickListener(this);
		cardType = (TextView) v.findViewById(R.id.card_type_name);
		
		expiryDate = (TextView) v.findViewById(R.id.expiry);
		expiryDateTop = (TextView) v.findViewById(R.id.expirytop);
		nameOnCard = (TextView) v.findViewById(R.id.nameOnCard);
		cardNumber = (TextView) v.findViewById(R.id.cardNumber);
		txtExpiry = (TextView) v.findViewById(R.id.txt_expiry);
		txtNameOncard = (TextView) v.findViewById(R.id.txt_nameoncard);
		txtCardNumber = (TextView) v.findViewById(R.id.txt_cardnumber);
		
		
		delete = (TextView) v.findViewById(R.id.id_delete);
		delete.setOnClickListener(this);
		
		edit = (TextView) v.findViewById(R.id.edit);
		edit.setOnClickListener(this);
		
		txtFront = (TextView) v.findViewById(R.id.txt_front);
		frontPhoto = (ImageView) v.findViewById(R.id.img_front);
		txtBack = (TextView) v.findViewById(R.id.txt_back);
		backPhoto = (ImageView) v.findViewById(R.id.img_back);
		icon = (ImageView) v.findViewById(R.id.icon);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit:
			// Hands the same map to AddIDActivity for editing, then pops this fragment so it is
			// not shown again on return.
			startActivity(new Intent(getActivity(), AddIDActivity.class).putExtra(
					"id_data", getArguments().getSerializable("id_data")));
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.id_delete:
			doDeleteIdCard();
			break;
		}
	}
	
	public void launchFragment(Fragment frag, Bundle b) {
		String fragmentTag = this.getClass().getName();
		FragmentManager fragmentManager = getFragmentManager();
		frag.setArguments(b);
		fragmentManager.beginTransaction()
				.replace(R.id.frame_container, frag, fragmentTag)
				.addToBackStack(null).commit();
	}

	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}

	private void parseResponse(String result) {
		// The result is parsed as an HTTP status: 204 (No Content) means the delete succeeded,
		// anything else shows a generic error, and text that is not a number throws
		// NumberFormatException.
		if(Integer.parseInt(result) == 204) {
			showAlert(this, "Success!", getResources().getString(R.string.wallet_delete), false, true);
		} else {
			alertManager.showAlert("Error!", "Unable to execute your process. Please try after sometime.", false, false);
		}
	}
	
	private void doDeleteIdCard() {
		// The path ends with the document id, and the session's auth_key goes to RestAPICall as
		// the second argument.
		String url = "/api/v1/ids/" +id;
		if(internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "DELETE", this, null);
			mobileAPI.execute(new String[] {url, userInfo.get("auth_key")});
		} else { alertManager.showAlert("Alert!", 
				getResources().getString(R.string.no_internet), false, false); }
	}
	
	/**
	 * When isFinishActivity is true, pressing OK pops the back stack and removes frag in a
	 * separate transaction, which closes the screen of the deleted document.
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
