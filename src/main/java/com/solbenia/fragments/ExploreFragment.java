/*
 * Shows one intro slide, picking its image from ids and the matching title and description strings
 * by a zero-based index from 0 to 5. The index travels in the arguments bundle, and onCreateView
 * reads it back after init has found the views, so the argument, not the constructor's field
 * value, decides the slide.
 */
package com.solbenia.fragments;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;

public class ExploreFragment extends Fragment {

    /**
     * Slide images in display order; position i pairs with the reg_slide(i+1) strings, so index 0
     * gives slide1.
     */
    Integer[] ids = {
            R.drawable.slide1_img,
            R.drawable.slide2_img,
            R.drawable.slide3_img,
            R.drawable.slide4_img,
            R.drawable.slide5_img,
            R.drawable.slide6_img
    };
    TextView title, description;
    private int mIndex;
    ImageView image;
    Resources res;

    /**
     * Used when the system recreates the fragment; the restored arguments then carry the index.
     */
    public ExploreFragment() {

    }

    /**
     * The index is also kept in the arguments, so a fragment the system recreates through the
     * no-arg constructor shows its own slide.
     */
    @SuppressLint("ValidFragment")
    public ExploreFragment(int index) {
        mIndex = index;
        Bundle arguments = new Bundle();
        arguments.putInt("index", index);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, null);
        init(view);
        // A bundle without the index key gives 0, the first slide; an index of 6 or more throws at
        // ids[mIndex] before the switch is reached.
        mIndex = getArguments().getInt("index");

        image.setImageResource(ids[mIndex]);
        switch (mIndex) {
            case 0:
                title.setText(res.getString(R.string.reg_slide1_title));
                description.setText(res.getString(R.string.reg_slide1));
                break;
            case 1:
                title.setText(res.getString(R.string.reg_slide2_title));
                description.setText(res.getString(R.string.reg_slide2));
                break;
            case 2:
                title.setText(res.getString(R.string.reg_slide3_title));
                description.setText(res.getString(R.string.reg_slide3));
                break;
            case 3:
                title.setText(res.getString(R.string.reg_slide4_title));
                description.setText(res.getString(R.string.reg_slide4));
                break;
            case 4:
                title.setText(res.getString(R.string.reg_slide5_title));
                description.setText(res.getString(R.string.reg_slide5));
                break;
            case 5:
                title.setText(res.getString(R.string.reg_slide6_title));
                description.setText(res.getString(R.string.reg_slide6));
                break;
        }
        return view;
    }

    /**
     * res is set here because the switch in onCreateView reads the strings from it.
     */
    private void init(View view) {
        res = getResources();
        title = (TextView) view.findViewById(R.id.title);
        image = (ImageView) view.findViewById(R.id.img);
        description = (TextView) view.findViewById(R.id.description);
    }
}
