/*
 * Asks the user for a server IP or URL after a request gets no response, and stores the entry
 * through SessionManager. showDialog builds a new dialog on each call and keeps its views in
 * fields, which the click listeners then read. Cancel and the cross icon only dismiss it, while
 * save checks the text before storing it.
 */
package com.solbenia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.common.AlertManager;
import com.solbenia.common.SessionManager;

public class DialogManager {
	Context ctx;
	/**
	 * Replaced on every showDialog call, so the listeners act on whichever dialog was built last.
	 */
	Dialog mDialog;
	TextView cancel, save, title, message;
	EditText ipAddress;
	ImageView cross;
	SessionManager session;
	AlertManager dialog;
	
	public DialogManager(Context ctx)
	{
		this.ctx=ctx;
		session=new SessionManager(ctx);
		dialog= new AlertManager(ctx);
	}
	
	public void showDialog()
	{
		// The cast throws ClassCastException unless the Context given to the constructor is an
		// Activity.
		mDialog = new Dialog((Activity) ctx, R.style.DialogSlideAnim);
		mDialog.setCancelable(false);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.dialog_url);
		ipAddress=(EditText) mDialog.findViewById(R.id.ip);
		title=(TextView) mDialog.findViewById(R.id.title);
		message=(TextView) mDialog.findViewById(R.id.message);
		cancel=(TextView) mDialog.findViewById(R.id.cancel);
		cross=(ImageView) mDialog.findViewById(R.id.cross);
		save=(TextView) mDialog.findViewById(R.id.save);
		title.setText("NO RESPONSE");
		message.setText(ctx.getResources().getString(R.string.no_response));
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		cross.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!ipAddress.getText().toString().trim().isEmpty())
				{
					session.saveIP(ipAddress.getText().toString().trim());
					mDialog.dismiss();
				}
				else
				{
					// The input dialog is not dismissed here, so the user can correct the entry
					// and press save again.
					dialog.showAlert("Alert!", "Invalid Ip/url. Please enter valid ip or url.", false, false);
				}
				
			}
		});
		
		mDialog.show();
	}

}
