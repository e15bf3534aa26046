/*
 * Account menu screen that lists a fixed set of labels through MyAccountAdapter. The adapter's
 * click callback reports a type string, and init maps each type to a fragment, an activity or the
 * logout flow. Logout starts with a confirmation dialog; doLogout then posts the user's token. On
 * any reply, onTaskComplete and parseResponse clear the local session, stop the location service
 * and return to the login screen.
 */
package com.solbenia.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quaratra.group.R;
import com.solbenia.LoginActivity;
import com.solbenia.MainActivity;
import com.solbenia.MySettingsActivity;
import com.solbenia.PreferenceActivity;
import com.solbenia.UserProfileActivity;
import com.solbenia.adapters.MyAccountAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.ClickEventListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.services.CoordinateTrack;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAccount extends Fragment implements AsyncTaskCompleteListener {

    ListView            list;
    MyAccountAdapter    adapter;
    /**
     * Replaced in init by the list that getData builds.
     */
    ArrayList<String> data = new ArrayList<String>();

    AlertManager alertManager;
    InternetReachability internet;
    HashMap<String, String> userInfo;
    SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the shared MainActivity title bar for this screen each time its view is created.
        MainActivity.title.setText("MY ACCOUNT");
        MainActivity.left_button.setImageResource(R.drawable.title_nav);
        MainActivity.bookmark.setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.fragment_myaccount, null);
        init(view);
        return view;
    }

    private void init(View view) {
        alertManager = new AlertManager(getActivity());
        session = new SessionManager(getActivity());
        internet = new InternetReachability(getActivity());

        list = (ListView) view.findViewById(R.id.list);

        data = getData();
        adapter = new MyAccountAdapter(0, data, getActivity(), new ClickEventListener() {
            @Override
            public void onEventGenerate(String type) {
                // Only "logout" is compared case-sensitively; the other types are compared
                // ignoring case. Any type that matches none of them, such as "My Categories",
                // opens PreferenceActivity with "inside" set to "0".
                if (type.equals("logout")) {
                    showLogoutDialog();
                } else if (type.equalsIgnoreCase("My Profile")) {
                    launchHelpScreen(new UserProfileActivity(), new Bundle());
                } else if (type.equalsIgnoreCase("My Bookmarked Deals")) {
                    launchHelpScreen(new BookMarkedDeals(), new Bundle());
                } else if (type.equalsIgnoreCase("My Purchase History")) {
                    launchHelpScreen(new MyOrdersHistory(), new Bundle());
                } else if (type.equalsIgnoreCase("My Addresses")) {
                    // The static flag on MyAddresses is set to true each time that screen is
                    // opened from this menu.
                    MyAddresses.runService = true;
                    launchHelpScreen(new MyAddresses(), new Bundle());
                } else if (type.equalsIgnoreCase("My Settings")) {
                    launchHelpScreen(new MySettingsActivity(), new Bundle());
                } else if (type.equalsIgnoreCase("Notifications")) {
                    launchHelpScreen(new Notifications(), new Bundle());
                } else {
                    Intent intent = new Intent(getActivity(), PreferenceActivity.class);
                    intent.putExtra("inside", "0");
                    startActivity(intent);
                }
            }
        });
        list.setAdapter(adapter);
    }

    /**
     * Every menu fragment opens through here, replacing frame_container and adding to the back
     * stack so Back returns to the menu.
     */
    public void launchHelpScreen(Fragment fragment, Bundle bundle) {
        String backStackName = this.getClass().getName();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fragment.setArguments(bundle);
        fm.beginTransaction().replace(
                R.id.frame_container, fragment, backStackName)
                .addToBackStack(null).commit();
    }

    /**
     * The list rows follow the order of these entries.
     */
    private ArrayList<String> getData() {
        ArrayList<String> data = new ArrayList<String>();
        data.add("My Categories");
        data.add("My Bookmarked Deals");
        data.add("My Purchase History");
        data.add("My Profile");
        data.add("My Addresses");
        data.add("My Settings");
        data.add("Notifications");
        data.add("Logout");
        return data;
    }

    /**
     * The token is sent in the body as "access-token", while the second execute argument is left
     * empty. When offline, a dialog is shown and the user stays logged in.
     */
    private void doLogout() {
        userInfo = session.getUserDetails();
        HashMap<String, String> params = new HashMap<String, String>();
        String url = "/api/v1/users/logout";
        params.put("access-token", userInfo.get("auth_key"));

        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
            mobileAPI.execute(url, "");
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * The reply is never read, so local logout happens whatever the server answers. The steps are:
     * blank the saved token, delete the database data, stop the CoordinateTrack service, then open
     * LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and finish this activity.
     */
    private void parseResponse(String result) {
        session.saveToken("");
        new DatabaseHelper(getActivity()).deleteAllData();

        getActivity().stopService(new Intent(getActivity(), CoordinateTrack.class));

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("verify", "");
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onTaskComplete(String result) {
        parseResponse(result);
    }

    /**
     * YES runs doLogout; NO only closes the dialog.
     */
    private void showLogoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Alert!");
        builder.setMessage("Are you sure you want to log out?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doLogout();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
