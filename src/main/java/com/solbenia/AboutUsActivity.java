/*
 * Builds the About screen inside the host's frame: it relabels MainActivity's shared title and
 * back button, lists two rows, and routes a row click to either the privacy page or the terms
 * activity.
 */
package com.solbenia;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quaratra.group.R;
import com.solbenia.adapters.MyAccountAdapter;
import com.solbenia.apis.ClickEventListener;

import java.util.ArrayList;

public class AboutUsActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // title and left_button are static fields of MainActivity, so that activity's views must
        // already be assigned when this fragment is created.
        MainActivity.title.setText(R.string.about_app);
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        View view = inflater.inflate(R.layout.about_us, null);
        ArrayList<String> rows = new ArrayList<String>();
        rows.add("Terms & Conditions");
        rows.add("Privacy Policy");
        ((ListView) view.findViewById(R.id.list)).setAdapter(new MyAccountAdapter(1, rows, getActivity(), new ClickEventListener() {
            @Override
            public void onEventGenerate(String type) {
                // Only the exact type "Privacy" opens the policy page; every other type the
                // adapter reports starts Terms.
                if (type.equals("Privacy")) {
                    // Replaces whatever fills frame_container and records the change on the back
                    // stack, so Back returns to this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, new PrivacyPolicy(), AboutUsActivity.this.getClass().getName())
                            .addToBackStack(null).commit();
                } else {
                    startActivity(new Intent(getActivity(), Terms.class));
                }
            }
        }));

        return view;
    }
}
