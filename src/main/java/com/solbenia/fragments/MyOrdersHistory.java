/*
 * Shows the signed-in user's store orders in a list and opens an order summary when a row is
 * tapped. onCreateView sets the shared title bar, calls init to wire the list to the adapter over
 * the shared data list, and then starts a GET request. RestAPICall later hands the raw reply to
 * onTaskComplete, which parses it into data and refreshes the adapter. init must run before
 * doGetPurchasedOrders, because the request uses session, internet and alert, and the reply uses
 * adapter and noData.
 */
package com.solbenia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.adapters.OrderHistoryAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.payment.OrderSummary;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersHistory extends Fragment implements AsyncTaskCompleteListener
{
    /**
     * These helpers are built in init, so none can be used before onCreateView has run it.
     */
    AlertManager alert;
    InternetReachability internet;
    SessionManager session;
    HashMap<String, String> userInfo;


    ListView orderList;
    OrderHistoryAdapter adapter;
    /**
     * Backing list shared with OrderHistoryAdapter by reference. Rows appear only after it is
     * changed in place and notifyDataSetChanged is called. Each map holds the seven string fields
     * read in parseResponse.
     */
    ArrayList<HashMap<String,String>> data = new ArrayList<>();
    TextView noData;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // MainActivity's title bar views are static and shared by every screen, so this fragment
        // resets them when it is created.
        MainActivity.title.setText("MY ORDERS HISTORY");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.fragment_myorders,null);

        init(view);
        doGetPurchasedOrders();

        return view;
    }

    private void init(View view)
    {
        alert = new AlertManager(getActivity());
        internet = new InternetReachability(getActivity());
        session=new SessionManager(getActivity());
        userInfo = session.getUserDetails();

        noData = (TextView) view.findViewById(R.id.no_data);
        orderList = (ListView) view.findViewById(R.id.orderList);
        adapter = new OrderHistoryAdapter(getActivity(), data);
        orderList.setAdapter(adapter);
        // The position indexes the same data list the adapter draws, so data.get(position) is the
        // tapped order. Its store and order ids go to OrderSummary, with orders set to an empty
        // string.
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Bundle bundle = new Bundle();
                bundle.putString("store_id",data.get(position).get("store_id"));
                bundle.putString("order_id",data.get(position).get("order_id"));
                bundle.putString("orders","");
                launchDetailFragment(new OrderSummary(),bundle);
            }
        });

    }

    private void launchDetailFragment(Fragment fragment, Bundle bundle)
    {
        // The tag names the new fragment, and addToBackStack(null) lets Back return to this list.
        String BackStackName =  "orderList";
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fragment.setArguments(bundle);
        fm.beginTransaction().replace(R.id.frame_container, fragment, BackStackName).addToBackStack(null).commit();
    }

    private void doGetPurchasedOrders()
    {
        // Session details are read again here so the auth_key sent is the one stored when the
        // request is made.
        userInfo = session.getUserDetails();

        // The expand query asks for the store, extra fields and payment to be included with each
        // order.
        String endPoint = "/api/v1/store-orders?expand=store,extrafields,payment";

        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(getActivity(), "GET", this, null);
            // The auth_key travels with the endpoint, and the reply arrives asynchronously in
            // onTaskComplete.
            connection.execute(endPoint, userInfo.get("auth_key"));
        } else {
            alert.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }

    }

    @Override
    public void onTaskComplete(String result)
    {
        parseResponse(result);
    }

    private void parseResponse(String result)
    {
        try {

            // The reply must be an object with a status. On 200, data.items holds the orders;
            // otherwise the message field is shown.
            JSONObject outterJson = new JSONObject(result);

            if(outterJson.getInt("status") == 200) {
                JSONObject mainObject = outterJson.getJSONObject("data");
                JSONArray outterArray = mainObject.getJSONArray("items");

                // Clearing before the refill keeps a second reply from adding duplicate rows.
                if(data.size() > 0) {
                    data.clear();
                }

                for (int i = 0; i < outterArray.length(); i++) {
                    JSONObject innerObject = outterArray.getJSONObject(i);

                    HashMap<String,String> map = new HashMap<>();
                    // Each value is stored as its JSON text via toString, so numbers such as
                    // payable keep the server's formatting. A missing key throws JSONException and
                    // stops the loop, leaving the rows already added.
                    map.put("brand", innerObject.get("brand").toString());
                    map.put("brandlogo", innerObject.get("brandlogo").toString());
                    map.put("payable",innerObject.get("payable").toString());
                    map.put("store_id",innerObject.get("store_id").toString());
                    map.put("order_id",innerObject.get("order_id").toString());
                    map.put("placedOn",innerObject.get("placedOn").toString());
                    map.put("payment",innerObject.get("payment").toString());
                    data.add(map);
                }

                adapter.notifyDataSetChanged();

                // An empty items array leaves data empty and shows the no-data label.
                if(data.size() <= 0)
                    noData.setVisibility(View.VISIBLE);
                else
                    noData.setVisibility(View.GONE);

            }
            else
            {
                alert.showDialog(outterJson.getString("message"),false,false);
            }

        } catch (JSONException e)
        {
            // Parse errors are only logged, and the list shows whatever rows data now holds.
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }

    }
}
