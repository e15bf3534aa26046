/*
 * Shows the profile menu as a fragment inside MainActivity: it sets the host's title and back
 * arrow, then sends one button to a separate editing activity and the other to a PIN screen
 * swapped into the same container.
 */
package com.solbenia;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratra.group.R;

/**
 * "My Profile" from My Account: edit the profile (EditProfileV2) or change the PIN
 * (ChangePassword, on the same back stack).
 */
public class UserProfileActivity extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.title.setText("MY PROFILE");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        View view = inflater.inflate(R.layout.fragment_user_profile, null);
        view.findViewById(R.id.edit_profile).setOnClickListener(this);
        view.findViewById(R.id.change_pin).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only edit_profile and change_pin get this listener, so any other id here means the PIN
        // button.
        if (v.getId() == R.id.edit_profile) {
            startActivity(new Intent(getActivity(), EditProfileV2.class));
        } else {
            Fragment fragment = new ChangePassword();
            // Replacing frame_container and adding the step to the back stack lets Back return to
            // this profile menu.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment, getClass().getName())
                    .addToBackStack(null).commit();
        }
    }
}
