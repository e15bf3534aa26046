/*
 * Shows one help question and its answer as a fragment inside MainActivity, first pointing the
 * host's shared title and left button at this screen.
 */
package com.solbenia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaratra.group.R;

/**
 * One help topic: the question from the "header" argument and its answer from "answer".
 */
public class HelpActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // MainActivity's static title and left button are set on every view creation, so the host
        // bar matches this screen again after returning to it.
        MainActivity.title.setText("HELP");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        // Inflated with no parent; the fragment's container attaches the view after it is
        // returned.
        View view = inflater.inflate(R.layout.fragment_help_answer, null);
        ((TextView) view.findViewById(R.id.header)).setText(getArguments().getString("header"));
        ((TextView) view.findViewById(R.id.answer)).setText(getArguments().getString("answer"));
        return view;
    }
}
