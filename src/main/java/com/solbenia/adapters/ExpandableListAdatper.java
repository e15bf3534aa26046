/*
 * Feeds an ExpandableListView a two-level menu: group rows come from the category list, and each
 * group's children are found by looking the category's name up in the product map. Group rows show
 * only the name. Child rows show image, name, description and a price with two decimals. Both
 * levels reuse recycled rows, and the children keep their views in a tag-held holder.
 */
package com.solbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.models.Category;
import com.solbenia.models.Product;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * The food menu: one group per category, its products as children, keyed by category name.
 * Products are selectable, so the menu's child click opens the item.
 */
public class ExpandableListAdatper extends BaseExpandableListAdapter {

    private List<Category> listDataHeader;
    /**
     * Keyed by category name, so two categories with the same name share one product list.
     */
    private HashMap<String, List<Product>> listDataChild;
    LayoutInflater inflate;
    ImageLoader loader;

    public ExpandableListAdatper(Context context, List<Category> listDataHeader, HashMap<String, List<Product>> listChildData) {
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        // The image loader is created per adapter and used only for product images.
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loader = new ImageLoader(context);
    }

    /**
     * A category the server sent without products may map to no list.
     */
    private List<Product> getProducts(int groupPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition).getName());
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Product> products = getProducts(groupPosition);
        // Reporting 0 children for a missing list means the view never asks getChild for that
        // group.
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Has no null check of its own and relies on getChildrenCount having returned 0 for a
        // group with no list.
        return getProducts(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds returns false, so the list does not rely on
        // them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled group row is reused as is, and only its name text is rewritten below.
            convertView = inflate.inflate(R.layout.row_menu_category, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.row_menu_category_name);
        name.setText(listDataHeader.get(groupPosition).getName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A new row is inflated and its four views are cached in a tagged ViewHolder. A recycled
        // row reuses that holder and skips the lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflate.inflate(R.layout.row_menu_product, null);
            viewHolder.img = (ImageView) convertView.findViewById(R.id.row_menu_product_image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.row_menu_product_name);
            viewHolder.description = (TextView) convertView.findViewById(R.id.row_menu_product_description);
            viewHolder.price = (TextView) convertView.findViewById(R.id.row_menu_product_price);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Goes through getChild, so the same name-keyed lookup decides both the count and the
        // bound product.
        Product product = (Product) getChild(groupPosition, childPosition);
        viewHolder.name.setText(product.getName());
        viewHolder.description.setText(product.getDescription());
        // The price string is parsed as a double and shown with two decimals, e.g. "4.5" becomes
        // "$4.50".
        viewHolder.price.setText("$" + String.format("%.2f", Double.parseDouble(product.getPrice())));
        // Both "" and the literal "null" mean no image; a recycled row drops the old one.
        viewHolder.img.setImageDrawable(null);
        if (product.getImage() != null && !product.getImage().equals("") && !product.getImage().equals("null")) {
            loader.DisplayImage(product.getImage(), viewHolder.img);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static final class ViewHolder {
        ImageView img;
        TextView name;
        TextView description;
        TextView price;
    }
}
