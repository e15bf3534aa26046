/*
 * Binds purchase-history maps to rows showing brand logo, brand name, order number, payable amount
 * and date. Each value goes through text(), so a missing value and the string "null" show as
 * empty, and the logo loads only when text() leaves a non-empty value. Rows are recycled via a
 * tagged ViewHolder, and every field is rewritten on each bind.
 */
package com.solbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Purchased orders, one row per map of the list it is given, kept by reference so that the
 * rows follow the caller's in-place changes. Values may be the text "null".
 */
public class OrderHistoryAdapter extends BaseAdapter {

    private List<HashMap<String, String>> data;
    private Context context;
    LayoutInflater inflate;
    ImageLoader loader;

    public OrderHistoryAdapter(Context _context, List<HashMap<String, String>> data) {
        this.data = data;
        context = _context;
        inflate = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loader = new ImageLoader(_context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Both "" and the literal "null" mean no value.
     */
    private static String text(String value) {
        // A missing value and "null" both become "", and "" passes through as "", so callers can
        // test the result against "" alone.
        return value == null || value.equals("null") ? "" : value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflate.inflate(R.layout.row_order_history, null);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.row_order_history_logo);
            viewHolder.brand = (TextView) convertView.findViewById(R.id.row_order_history_brand);
            viewHolder.orderId = (TextView) convertView.findViewById(R.id.row_order_history_order_id);
            viewHolder.payable = (TextView) convertView.findViewById(R.id.row_order_history_payable);
            viewHolder.placedOn = (TextView) convertView.findViewById(R.id.row_order_history_placed_on);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, String> map = data.get(position);

        // Clearing first stops a recycled row from keeping the previous order's logo when this
        // order has none.
        viewHolder.logo.setImageDrawable(null);
        if (!text(map.get("brandlogo")).equals("")) {
            loader.DisplayImage(map.get("brandlogo"), viewHolder.logo);
        }
        viewHolder.brand.setText(text(map.get("brand")));
        viewHolder.orderId.setText(context.getString(R.string.row_order_number, text(map.get("order_id"))));
        // A dollar sign is added only when a value is present, e.g. "25.00" shows "$25.00" while
        // "null" shows nothing. The raw text is used as is, not reformatted to two decimals.
        viewHolder.payable.setText(text(map.get("payable")).equals("") ? "" : "$" + map.get("payable"));
        viewHolder.placedOn.setText(text(map.get("placedOn")));

        return convertView;
    }

    static final class ViewHolder {
        ImageView logo;
        TextView brand;
        TextView orderId;
        TextView payable;
        TextView placedOn;
    }
}
