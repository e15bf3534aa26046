/*
 * Gives the pager one BeaconPopup page per offer map in the list, and passes each map under the
 * "data" key that BeaconPopup reads. The list is held by reference, so getCount follows its
 * current size.
 */
package com.solbenia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class BeaconPopupAdapter extends FragmentPagerAdapter {

    ArrayList<HashMap<String, String>> data;


    public BeaconPopupAdapter(FragmentManager fm, ArrayList<HashMap<String, String>> data) {
        super(fm);
        this.data = data;
    }

    @Override
    public Fragment getItem(int position) {

        Bundle bundle = new Bundle();
        System.out.println(data.size());
        System.out.println(data.get(position));
        bundle.putSerializable("data", data.get(position));

        Fragment fragment = new BeaconPopup();
        fragment.setArguments(bundle);
        System.out.println(data.get(position));
        return fragment;
    }

    @Override
    public int getCount() {
        return data.size();
    }


}
