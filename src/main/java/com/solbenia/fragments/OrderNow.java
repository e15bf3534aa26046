/*
 * Shows one store's ordering screen and passes that store on to the next screen. onCreateView sets
 * the shared MainActivity header, then init fills the logo, the name colour, the name, the address
 * and the favourite star from the fragment arguments. A tap on continue_menu or myorder goes
 * through prepareFragment, which copies the store data into a new Bundle, then launchScreen, which
 * swaps the new fragment into frame_container. Arguments must be set before this fragment is
 * shown, because getArguments() is read here with no null check.
 */
package com.solbenia.fragments;

import android.graphics.Color;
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
import com.solbenia.MainActivity;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;

public class OrderNow extends Fragment implements View.OnClickListener {

    AlertManager alertManager;
    InternetReachability internet;
    SessionManager session;

    boolean isFavourite;
    ImageView favourite, icon;
    TextView ContinueMenu, myOrders, storeName, address;
    HashMap<String, String> userInfo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // title, left_button and bookmark are static views on MainActivity, so they must already
        // exist when this fragment is created; this screen hides the bookmark.
        MainActivity.title.setText("ORDER NOW");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.frag_order_now, null);
        init(view);
        return view;
    }

    private void init(View view) {
        alertManager = new AlertManager(getActivity());
        session = new SessionManager(getActivity());
        internet = new InternetReachability(getActivity());

        icon = (ImageView) view.findViewById(R.id.icon);
        ContinueMenu = (TextView) view.findViewById(R.id.continue_menu);
        ContinueMenu.setOnClickListener(this);
        favourite = (ImageView) view.findViewById(R.id.favourite);

        myOrders = (TextView) view.findViewById(R.id.myorder);
        myOrders.setOnClickListener(this);

        storeName = (TextView) view.findViewById(R.id.name);
        address = (TextView) view.findViewById(R.id.address);


        // A logo is loaded only when the argument is neither empty nor the literal text "null";
        // otherwise the pink_btn drawable is shown.
        try {
            if (!getArguments().getString("brandLogo").equals("") && !getArguments().getString("brandLogo").equals("null")) {
                new ImageLoader(getActivity()).DisplayImage(getArguments().getString("brandLogo"), icon);
            } else
                icon.setImageResource(R.drawable.pink_btn);

            // Color.parseColor takes forms like "#RRGGBB", so "#FF0000" turns the name red; text
            // it cannot parse throws IllegalArgumentException, which the catch below logs, and the
            // name keeps its layout colour.
            if (!getArguments().getString("foregroundHexColour").equals("") && !getArguments().getString("foregroundHexColour").equals("null"))
                storeName.setTextColor(Color.parseColor(getArguments().getString("foregroundHexColour")));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        storeName.setText(getArguments().getString("name"));
        address.setText(getArguments().getString("store_address"));

        // The flag defaults to false when the key is absent and is kept in a field so that
        // prepareFragment can forward it unchanged.
        isFavourite = getArguments().getBoolean("isFavourite", false);

        if (isFavourite)
            favourite.setImageResource(R.drawable.star_icn_hover);
        else
            favourite.setImageResource(R.drawable.star_icn);
    }

    /**
     * Both tappable views share this listener, and the clicked view's id picks the next screen.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.continue_menu:

                // Stores an empty string as the session's temporary order data before the menu
                // opens, replacing what was saved there.
                session.saveTempOrderData("");
                prepareFragment(new Menu(),"");
                break;

            case R.id.myorder:

                prepareFragment(new OrderHistory(),"0");

                break;
        }
    }


    /**
     * Passes this store's data on to the next screen. Name and address are read from the views,
     * not the arguments, so the text that was on screen is forwarded. The type is "" for Menu and
     * "0" (pending orders) for OrderHistory.
     */
    private void prepareFragment(Fragment frag, String type){
            // The address is put with putSerializable, but because it is a String the receiver can
            // still read it with getString under the same key.
            Bundle bundle2 = new Bundle();
            bundle2.putSerializable("store_address", address.getText().toString());
            bundle2.putString("name", storeName.getText().toString());
            bundle2.putBoolean("isFavourite", isFavourite);
            // The id, logo and both colour keys are copied straight from this fragment's own
            // arguments, so the next screen gets exactly what this one received, null or "null"
            // included.
            bundle2.putString("id", getArguments().getString("id"));
            bundle2.putString("type", type);

            bundle2.putString("brandLogo", getArguments().getString("brandLogo"));
            bundle2.putString("foregroundHexColour", getArguments().getString("foregroundHexColour"));
            bundle2.putString("backgroundHexColour", getArguments().getString("backgroundHexColour"));

            launchScreen(frag, bundle2);
    }


    /**
     * Replaces whatever is in frame_container and adds the transaction to the back stack, so Back
     * returns to this screen; the tag given to the new fragment is this class's name.
     */
    public void launchScreen(Fragment fragment, Bundle bundle) {
        String backStateName = this.getClass().getName();

        FragmentManager fragmentManager = getFragmentManager();
        // Arguments are set before the transaction is committed, since a fragment cannot take new
        // arguments once it has been added.
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();
    }
}
