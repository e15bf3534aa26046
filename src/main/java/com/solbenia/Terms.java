/*
 * Shows the app's bundled legal HTML page in a WebView, with a done button that acts like the back
 * key.
 */
package com.solbenia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.common.AlertManager;

public class Terms extends Activity implements View.OnClickListener {
private WebView mWebview  ; 
private TextView done;
	AlertManager alert;

@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_of_use);
		alert = new AlertManager(this);
		 mWebview = (WebView)findViewById(R.id.textterm);
		 mWebview.loadUrl("file:///android_asset/legal.html");
		 done = (TextView) findViewById(R.id.done);
		 done.setOnClickListener(this);
	}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	// Done simply goes back, which finishes this screen.
	case R.id.done:
		onBackPressed();
		break;

	}
}	
	
  
}
