/*
 * Placeholder screen that inflates a static layout and, on each view creation, sets MainActivity's
 * shared header: the title "InProgress", a back-arrow left button and a hidden bookmark.
 */
package com.solbenia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratra.group.R;

public class InProgressActivity extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These are static views of MainActivity, so its layout must already exist when this
        // fragment builds its view.
        MainActivity.title.setText("InProgress");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);
        View view=inflater.inflate(R.layout.activity_inprogress,null);

        return view;
    }
}
