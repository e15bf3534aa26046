/*
 * Backs a list of food orders with a sorted private copy and puts a letter header above each run
 * of rows with the same initial. Rows are built and filled by OrderAdapter's shared static
 * helpers, so this class only decides the header. The section methods use the upper-cased first
 * character's code as the section number, so getSectionForPosition and getPositionForSection agree
 * on that value.
 */
package com.solbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.quaratra.group.R;
import com.solbenia.models.Orders;
import com.solbenia.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The wallet's food orders, sorted by store name and headed by the name's initial letter, so
 * that the side bar can jump to a letter.
 */
public class FoodOrderAdapter extends BaseAdapter implements SectionIndexer {

    private List<Orders> allOrders;
    private Context context;
    LayoutInflater inflate;
    ImageLoader loader;

    public FoodOrderAdapter(Context _context, List<Orders> allOrders) {
        // A sorted copy, so the caller's list keeps the server's order.
        this.allOrders = new ArrayList<Orders>(allOrders);
        Collections.sort(this.allOrders, new Comparator<Orders>() {
            @Override
            public int compare(Orders first, Orders second) {
                // The comparison ignores case, so "alpha" sorts before "Bistro". A null name
                // compares as "", which sorts first. Collections.sort is stable, so equal names
                // keep the server's order.
                return getLabel(first).compareToIgnoreCase(getLabel(second));
            }
        });
        context = _context;
        inflate = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loader = new ImageLoader(_context);
    }

    private static String getLabel(Orders order) {
        return order.getName() == null ? "" : order.getName();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout and holder come from OrderAdapter, so both order lists recycle the same
        // kind of row.
        OrderAdapter.ViewHolder viewHolder = OrderAdapter.getHolder(inflate, convertView);
        Orders order = allOrders.get(position);
        String label = getLabel(order);

        // A header shows on the first row and wherever the initial differs from the previous row.
        String current = label.length() > 0 ? label.substring(0, 1).toUpperCase() : "";
        // Stays "" for the first row or when the previous name is empty.
        String previous = "";
        if (position > 0 && getLabel(allOrders.get(position - 1)).length() > 0) {
            previous = getLabel(allOrders.get(position - 1)).substring(0, 1).toUpperCase();
        }
        // With "Aroma", "alpha", "Bistro", row 0 shows A, row 1 shows no header (also "A") and row
        // 2 shows B. A row with an empty name never gets a header.
        if (current.length() > 0 && (position == 0 || !current.equals(previous))) {
            viewHolder.header.setVisibility(View.VISIBLE);
            viewHolder.header.setText(current);
        } else {
            viewHolder.header.setVisibility(View.GONE);
        }

        OrderAdapter.showOrder(context, loader, viewHolder, order, label);
        return viewHolder.row;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        String label = getLabel(allOrders.get(position));
        // The section is the character code, e.g. "cafe" gives 'C', which is 67. An empty name
        // gives 0.
        return label.length() > 0 ? label.toUpperCase().charAt(0) : 0;
    }

    /**
     * The first row whose upper-cased initial equals section, or -1 when none does.
     */
    @Override
    public int getPositionForSection(int section) {
        // A linear scan from the top of the sorted copy, so the first row with that initial is
        // returned.
        for (int i = 0; i < getCount(); i++) {
            String label = getLabel(allOrders.get(i));
            if (label.length() > 0 && label.toUpperCase().charAt(0) == section)
                return i;
        }
        return -1;
    }

}
