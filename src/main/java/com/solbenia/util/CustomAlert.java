/*
 * Shows a non-cancelable, title-less dialog with a given title, message and single button label,
 * optionally tinting the title and button. Pressing the button closes the dialog and, when
 * requested, returns to the main screen.
 */
package com.solbenia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;

public class CustomAlert {
	 Context ctx;

	public CustomAlert(Context ctx) {
		this.ctx=ctx;
	}
	
	public void showAlertDialog(String title, String message,String button,String color,final boolean isFinishable)
	{
		final Dialog mDialog = new Dialog(ctx, R.style.DialogSlideAnim);
		mDialog.setCancelable(false);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.dialog_important_note);
		TextView mTitle=(TextView) mDialog.findViewById(R.id.title);
		mTitle.setText(title);
		TextView mMessage=(TextView) mDialog.findViewById(R.id.message);
		mMessage.setText(message);
		TextView done=(TextView) mDialog.findViewById(R.id.conti);
		done.setText(button);

		// Color must be non-null; an empty string keeps the layout's colors, and any other value
		// must parse with Color.parseColor (e.g. "#FF0000"), which throws IllegalArgumentException
		// otherwise.
		if(!color.equalsIgnoreCase("")) {
			done.setTextColor(Color.parseColor(color));
			mTitle.setTextColor(Color.parseColor(color));
		}

		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mDialog.dismiss();
				if(isFinishable) {
					Intent intent = new Intent(ctx, MainActivity.class);
					// CLEAR_TOP removes the activities above an existing MainActivity rather than
					// stacking another copy; the following cast means isFinishable needs ctx to be
					// an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ctx.startActivity(intent);
					((Activity) ctx).finish();
				}
			}
		});

		mDialog.show();
	}
}
