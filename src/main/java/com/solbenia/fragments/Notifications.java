/*
 * Lists the user's notifications and marks one as read when it is tapped. Each start of the
 * fragment fetches the list. Tapping an unread item sends a read request for its id, while tapping
 * a read item just shows its message. Both requests reply to onTaskComplete, so type records which
 * call is outstanding (1 for the list, 2 for a read) and parseResponse combines it with the reply
 * text. data is shared by reference with NotificationAdapter and changed in place before each
 * notifyDataSetChanged.
 */
package com.solbenia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.adapters.NotificationAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.models.Notification;
import com.solbenia.util.CustomAlert;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends Fragment implements AsyncTaskCompleteListener
{
    ListView mNotificationList;
    SessionManager session;
    HashMap<String,String> userInfo;
    InternetReachability internet;
    AlertManager alert;
    CustomAlert mAlert;
    NotificationAdapter adapter;
    /**
     * msg and singleNotification hold the tapped item until the read reply arrives.
     */
    String msg;
    Notification singleNotification;
    TextView noData;
    ArrayList<Notification>  data = new ArrayList<>();
    /**
     * Set to 1 while a list fetch is outstanding and 2 while a read request is.
     */
    int type = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainActivity.title.setText("NOTIFICATIONS");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.fragment_notifications,null);

        init(view);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fetching in onStart rather than onCreateView reloads the list each time the screen comes
        // back into view.
        if(internet.isConnected())
            doGetNotifications();
        else
            alert.showAlert("Alert!",getResources().getString(R.string.no_internet),false,false);
    }

    private void doGetNotifications()
    {
        type = 1;
        String endPoint = "/api/v1/notifications";
        RestAPICall api =  new RestAPICall(getActivity(),"GET",this,null);
        api.execute(endPoint,userInfo.get("auth_key"));
    }

    private void init(View view)
    {
        session = new SessionManager(getActivity());
        mAlert = new CustomAlert(getActivity());
        userInfo = session.getUserDetails();
        internet = new InternetReachability(getActivity());
        alert = new AlertManager(getActivity());

        mNotificationList = (ListView) view.findViewById(R.id.notification_list);
        adapter =  new NotificationAdapter(getActivity(),data);
        mNotificationList.setAdapter(adapter);
        noData = (TextView) view.findViewById(R.id.no_data);

        mNotificationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
            {
                msg = data.get(pos).getMessage();
                singleNotification = data.get(pos);
                // An is_read of 1 shows the message at once. An is_read of 0 first marks it read
                // on the server, and parseResponse then shows it. Any other value does nothing.
                if(data.get(pos).getIsRead() == 1)
                     mAlert.showAlertDialog("Notification",msg,"OK","#000000",false);
                else if(data.get(pos).getIsRead() == 0)
                {
                    if(internet.isConnected())
                            doReadMessage(data.get(pos).getId());
                    else
                        alert.showAlert("Alert!",getResources().getString(R.string.no_internet),false,false);
                }
            }
        });
    }

    @Override
    public void onTaskComplete(String result)
    {
        parseResponse(result);
    }

    private void parseResponse(String result)
    {
        // A reply of exactly 200 is treated as success of the read request. Any other text is
        // parsed as the list JSON.
        if(result.equals("200"))
        {
            if(type == 2)
            {
                // singleNotification is the tapped item, so setIsRead changes its entry in data.
                singleNotification.setIsRead(1);
                adapter.notifyDataSetChanged();
                // This dialog uses a different colour from the one shown for an item that was
                // already read.
                mAlert.showAlertDialog("Notification",msg,"OK","#08afb5",false);
            }
        }
        else
        {
            try
            {
                JSONObject object = new JSONObject(result);

                if(object.getInt("status") == 200)
                {
                    // The list is rebuilt when the fetch was for the list, or whenever the reply
                    // carries data, whatever type says.
                    if(type == 1 || object.has("data")) {

                        data.clear();

                        JSONArray jArray = object.getJSONArray("data");

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject innerObj = jArray.getJSONObject(i);

                            Notification notification = new Notification();
                            // Each item needs msg, id, user_id, is_read and is_delete. A missing
                            // one throws JSONException, which stops the loop before
                            // notifyDataSetChanged runs.
                            notification.setMessage(innerObj.getString("msg"));
                            notification.setId(innerObj.getInt("id"));
                            notification.setUserId(innerObj.getInt("user_id"));
                            notification.setIsRead(innerObj.getInt("is_read"));
                            notification.setIsDelete(innerObj.getInt("is_delete"));

                            data.add(notification);

                        }
                        adapter.notifyDataSetChanged();

                        if (data.size() > 0)
                            noData.setVisibility(View.GONE);
                        else
                            noData.setVisibility(View.VISIBLE);
                    }

                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void doReadMessage(int id)
    {
        type = 2;
        // The id goes in the query string of a PUT that has no body parameters.
        String endPoint = "/api/v1/notifications/read?id=" + id;
        RestAPICall api = new RestAPICall(getActivity(),"PUT",this,null);
        api.execute(endPoint,userInfo.get("auth_key"));
    }
}
