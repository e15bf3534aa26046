/*
 * Lists one store's food orders, one row per Orders entry, each showing order number, items,
 * quantity, total and creation date. Rows are recycled through a ViewHolder kept in each view's
 * tag, and every field is rewritten on each bind.
 */
package com.solbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.models.Orders;

import java.util.List;

/**
 * One store's food orders, one row per entry of the list it is given, kept by reference so a
 * tap's position indexes the same list.
 */
public class FoodOrderHistoryAdapter extends BaseAdapter {

    private List<Orders> data;
    private Context context;
    LayoutInflater inflate;

    public FoodOrderHistoryAdapter(Context _context, List<Orders> data) {
        this.data = data;
        context = _context;
        inflate = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Only a new row is inflated and has its five views looked up. A recycled row gets them
        // back from its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflate.inflate(R.layout.row_food_order_history, null);
            viewHolder.orderId = (TextView) convertView.findViewById(R.id.row_food_order_history_order_id);
            viewHolder.items = (TextView) convertView.findViewById(R.id.row_food_order_history_items);
            viewHolder.qty = (TextView) convertView.findViewById(R.id.row_food_order_history_qty);
            viewHolder.total = (TextView) convertView.findViewById(R.id.row_food_order_history_total);
            viewHolder.date = (TextView) convertView.findViewById(R.id.row_food_order_history_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Orders order = data.get(position);
        // Order number and quantity are passed as format arguments to string resources, so the
        // surrounding wording lives in the resources.
        viewHolder.orderId.setText(context.getString(R.string.row_order_number, order.getOrderId()));
        viewHolder.items.setText(order.getMenuitem());
        viewHolder.qty.setText(context.getString(R.string.row_order_quantity, order.getQty()));
        // The grand total string is parsed as a double and shown with two decimals, e.g. "12"
        // becomes "$12.00".
        viewHolder.total.setText("$" + String.format("%.2f", Double.parseDouble(order.getGrandTotal())));
        // The creation date is shown as the text received, without reformatting.
        viewHolder.date.setText(order.getCreatedAt());

        return convertView;
    }

    static final class ViewHolder {
        TextView orderId;
        TextView items;
        TextView qty;
        TextView total;
        TextView date;
    }
}
