/*
 * Shows the bundled privacy policy HTML from the app's assets in a WebView, and pops itself off
 * the fragment back stack when Done is tapped. It also updates the header widgets that
 * MainActivity keeps in static fields.
 */
package com.solbenia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaratra.group.R;

public class PrivacyPolicy extends Fragment implements View.OnClickListener {

	private WebView web;
	private TextView done;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		MainActivity.title.setText("Privacy Policy");
		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.privacy, null);

		web = (WebView) view.findViewById(R.id.textView1);
		web.loadUrl("file:///android_asset/privacypolicy1.html");

		done = (TextView) view.findViewById(R.id.done);

		done.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.purple_cow_tv:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.example/"));
			startActivity(browserIntent);
			break;
		case R.id.done:
			// Popping returns to the previous fragment, which requires that this one was added
			// with addToBackStack.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
}
