/*
 * Shows a fixed menu of wallet categories. Tapping any label opens a WalletListActivity fragment
 * in the activity's frame container, with that category's title as its argument. onCreateView
 * first updates the header widgets that MainActivity keeps in static fields, then inflates the
 * layout and lets init bind the views. onClick maps the tapped view id to a title. showWalletList
 * wraps that title in a bundle, and launchCurrentDeals runs the replace transaction and adds it to
 * the back stack.
 */
package com.solbenia;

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
import com.solbenia.common.SessionManager;

@SuppressWarnings("ALL")
public class MyWalletsList extends Fragment implements View.OnClickListener {

	/**
	 * Category labels; init registers this fragment as the click listener on every one of them.
	 */
	TextView creditCards, loyalityCards, idCards, passes, tickets,stamps,myfood,redeemed_passes;

	ImageView back;

	SessionManager session;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// These header widgets are static fields on MainActivity, so that activity must have
		// created them before this fragment's view is built.
		MainActivity.title.setText("MY WALLET");
		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.fragment_mywallet_list, null);
		init(view);
		return view;
	}

	private void init(View view) {
		session = new SessionManager(getActivity());
		back = (ImageView) view.findViewById(R.id.back);
		back.setOnClickListener(this);
		creditCards = (TextView) view.findViewById(R.id.credit_cards);
		creditCards.setOnClickListener(this);
		loyalityCards = (TextView) view.findViewById(R.id.loyality_cards);
		loyalityCards.setOnClickListener(this);
		idCards = (TextView) view.findViewById(R.id.id_cards);
		idCards.setOnClickListener(this);
		passes = (TextView) view.findViewById(R.id.passes);
		passes.setOnClickListener(this);
		redeemed_passes = (TextView) view.findViewById(R.id.redeemed_passes);
		redeemed_passes.setOnClickListener(this);
		tickets = (TextView) view.findViewById(R.id.tickets);
		tickets.setOnClickListener(this);
		stamps= (TextView) view.findViewById(R.id.stamps);
		stamps.setOnClickListener(this);
		myfood= (TextView) view.findViewById(R.id.food);
		myfood.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each case passes the title that the next fragment reads under the key "title"; an id
		// with no case here does nothing.
		switch (v.getId()) {

		case R.id.credit_cards:
			showWalletList("My Credit Cards");
			break;
		case R.id.loyality_cards:
			showWalletList("My Loyalty");
			break;
		case R.id.id_cards:
			showWalletList("My IDs");
			break;
		case R.id.passes:
			showWalletList("My Passes");
			break;
		case R.id.redeemed_passes:
			showWalletList("My Redeemed Passes");
			break;
		case R.id.tickets:
			showWalletList("My Tickets");
			break;
		case R.id.stamps:
			showWalletList("My Stamp Cards");
			break;
		case R.id.food:
			showWalletList("My Food");
			break;
		}
	}
	/**
	 * Creates a new WalletListActivity fragment on every tap, so repeated taps never reuse an old
	 * instance or its state.
	 */
	private void showWalletList(String s){
		Bundle sendBundle = new Bundle();
		sendBundle.putString("title", s);
		launchCurrentDeals(new WalletListActivity(), sendBundle);
	}
	/**
	 * Arguments are attached before the transaction runs, while the fragment is still unattached.
	 * The fragment is tagged with this class's name and pushed onto the back stack with no name,
	 * so pressing back pops it and shows this menu again.
	 */
	public void launchCurrentDeals(Fragment fragment, Bundle arg) {
		String backStateName = this.getClass().getName();
		FragmentManager manager = getFragmentManager();
		fragment.setArguments(arg);
		manager.beginTransaction()
				.replace(R.id.frame_container, fragment, backStateName)
				.addToBackStack(null).commit();
	}

}
