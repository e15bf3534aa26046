/*
 * Shows a static shop screen: it sets the shared MainActivity title to the menu_shop_dynamic
 * string and the left button to the navigation icon, then returns the inflated layout with no
 * listeners or data of its own.
 */
package com.solbenia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratra.group.R;
import com.solbenia.MainActivity;

public class SweetShop extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.title.setText(getResources().getString(R.string.menu_shop_dynamic));
        MainActivity.left_button.setImageResource(R.drawable.title_nav);

        View view = inflater.inflate(R.layout.fragment_sweetshop, null);
        return view;
    }


}
