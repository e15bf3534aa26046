/*
 * Binds store maps to rows showing the "storename", "address" and "distance" values as given. Each
 * bind sets a click listener that captures the row's position and passes it to a
 * ListItemClickListener, which may be null. Recycled rows keep their three text views in a tagged
 * ViewHolder.
 */
package com.solbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.ListItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stores near the user, in the order they are given. A row tap reports the row's index in that
 * list.
 */
public class StoreLocatorAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> allStoreData;
    LayoutInflater inflate;
    ListItemClickListener itemClick;

    public StoreLocatorAdapter(Context _context, ArrayList<HashMap<String, String>> allData, ListItemClickListener itemClick) {
        // No copy is made, so a position passed to the listener indexes the caller's own list.
        allStoreData = allData;
        inflate = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemClick = itemClick;
    }

    @Override
    public int getCount() {
        return allStoreData.size();
    }

    @Override
    public Object getItem(int position) {
        return allStoreData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflate.inflate(R.layout.row_store_locator, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.row_store_locator_name);
            viewHolder.address = (TextView) convertView.findViewById(R.id.row_store_locator_address);
            viewHolder.distance = (TextView) convertView.findViewById(R.id.row_store_locator_distance);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, String> map = allStoreData.get(position);
        viewHolder.name.setText(map.get("storename"));
        viewHolder.address.setText(map.get("address"));
        // Distance is shown exactly as stored, with no units or rounding added here.
        viewHolder.distance.setText(map.get("distance"));

        // A new listener is set on every bind, so a recycled row reports the position it shows now
        // rather than the one it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With no listener given, a tap does nothing.
                if (itemClick != null) {
                    itemClick.onItemFound(position);
                }
            }
        });

        return convertView;
    }

    static final class ViewHolder {
        TextView name;
        TextView address;
        TextView distance;
    }
}
