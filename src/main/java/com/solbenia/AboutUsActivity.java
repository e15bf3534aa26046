package com.solbenia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratra.group.R;

public class AboutUsActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each time this view is created it rewrites MainActivity's static header title and left
        // icon, so coming back here restores them.
        MainActivity.title.setText(R.string.about_app);
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        View view = inflater.inflate(R.layout.about_us, null);

        return view;
    }
}
