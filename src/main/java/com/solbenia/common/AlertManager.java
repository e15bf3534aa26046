package com.solbenia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's message boxes with a single OK button.
 *
 */
public class AlertManager {
	Context context;

	public AlertManager(Context context) {
		this.context = context;
	}

	/**
	 * With isFinishActivity true, OK also finishes the Activity that shows the alert. When
	 * isCancelable is false, OK is the only way to close it.
	 */
	public void showAlert(String title, String message, boolean isCancelable, boolean isFinishActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		show(builder, message, isCancelable, isFinishActivity);
	}

	/**
	 * The same alert without a title.
	 */
	public void showDialog(String message, boolean isCancelable, boolean isFinishActivity) {
		show(new AlertDialog.Builder(context), message, isCancelable, isFinishActivity);
	}

	private void show(AlertDialog.Builder builder, String message, boolean isCancelable, final boolean isFinishActivity) {
		builder.setCancelable(isCancelable);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (isFinishActivity && context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		builder.show();
	}
}
