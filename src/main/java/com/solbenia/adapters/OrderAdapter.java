package com.solbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.models.Orders;
import com.solbenia.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * MyOrders' list: allOrders in order, one row per entry, since a tap indexes allOrders by row
 * position. The local cart rows (data) reach the list only once MyOrders appends them to
 * allOrders. A heading starts each group: pending ('A'), to be collected ('B'), completed
 * ('C'), then the carts (order type "2").
 */
public class OrderAdapter extends BaseAdapter {

    private Context context;
    private List<Orders> allOrders;
    LayoutInflater inflate;
    ImageLoader loader;

    public OrderAdapter(Context _context, ArrayList<Orders> data, List<Orders> allOrders) {
        context = _context;
        this.allOrders = allOrders;
        inflate = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loader = new ImageLoader(_context);
    }

    @Override
    public int getCount() {
        return allOrders.size();
    }

    @Override
    public Object getItem(int position) {
        return allOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private String getSection(Orders order) {
        if ("2".equals(order.getOrderType())) {
            return context.getString(R.string.row_order_cart);
        } else if (order.getFirstChar() == 'B') {
            return context.getString(R.string.row_order_to_collect);
        } else if (order.getFirstChar() == 'C') {
            return context.getString(R.string.row_order_completed);
        }
        return context.getString(R.string.row_order_pending);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = getHolder(inflate, convertView);
        Orders order = allOrders.get(position);

        String section = getSection(order);
        if (position == 0 || !section.equals(getSection(allOrders.get(position - 1)))) {
            viewHolder.header.setVisibility(View.VISIBLE);
            viewHolder.header.setText(section);
        } else {
            viewHolder.header.setVisibility(View.GONE);
        }
        showOrder(context, loader, viewHolder, order, order.getName());
        return viewHolder.row;
    }

    /** The row_order row to reuse, or a new one. */
    static ViewHolder getHolder(LayoutInflater inflate, View convertView) {
        if (convertView != null) {
            return (ViewHolder) convertView.getTag();
        }
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.row = inflate.inflate(R.layout.row_order, null);
        viewHolder.header = (TextView) viewHolder.row.findViewById(R.id.row_order_section);
        viewHolder.img = (ImageView) viewHolder.row.findViewById(R.id.row_order_image);
        viewHolder.name = (TextView) viewHolder.row.findViewById(R.id.row_order_name);
        viewHolder.items = (TextView) viewHolder.row.findViewById(R.id.row_order_items);
        viewHolder.qty = (TextView) viewHolder.row.findViewById(R.id.row_order_qty);
        viewHolder.total = (TextView) viewHolder.row.findViewById(R.id.row_order_total);
        viewHolder.date = (TextView) viewHolder.row.findViewById(R.id.row_order_date);
        viewHolder.row.setTag(viewHolder);
        return viewHolder;
    }

    /** Fills the row with the order under the given store name; its header is the caller's. */
    static void showOrder(Context context, ImageLoader loader, ViewHolder viewHolder, Orders order, String name) {
        // Both "" and the literal "null" mean no store image; a recycled row drops the old one.
        viewHolder.img.setImageDrawable(null);
        if (order.getImg() != null && !order.getImg().equals("") && !order.getImg().equals("null")) {
            loader.DisplayImage(order.getImg(), viewHolder.img);
        }
        viewHolder.name.setText(name);
        viewHolder.items.setText(order.getMenuitem());
        viewHolder.qty.setText(context.getString(R.string.row_order_quantity, order.getQty()));
        viewHolder.total.setText("$" + String.format("%.2f", Double.parseDouble(order.getGrandTotal())));
        viewHolder.date.setText(order.getCreatedAt());
    }

    static final class ViewHolder {
        View row;
        TextView header;
        ImageView img;
        TextView name;
        TextView items;
        TextView qty;
        TextView total;
        TextView date;
    }
}
