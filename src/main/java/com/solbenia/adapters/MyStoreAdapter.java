/*
 * Shows store-related records as an alphabetical list with letter headers, where type picks each
 * row's label field (1 nameOnCard, 3 orgName, 5 name, any other storeName). The constructor sorts
 * the labels once, and getView and the click handler find a row's record by scanning for the first
 * label match that ignores case. Type 3 rows also show the brand logo and a star reflecting
 * isSelected, and type 1 rows hide the star. A tap reports the record index through onItemFound
 * for types 1 and 3, and for any other type it opens StoreLocatorDetail with the matching record.
 */
package com.solbenia.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.StoreLocatorDetail;
import com.solbenia.apis.ListItemClickListener;
import com.solbenia.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MyStoreAdapter extends BaseAdapter implements SectionIndexer{

    private Context context;
    private ArrayList<HashMap<String, String>> allStoreData;
    private ArrayList<String> stringArray;
    ImageLoader loader;
    LayoutInflater inflate;

    ListItemClickListener itemClick;
    int type;

    public MyStoreAdapter(Context _context, ArrayList<HashMap<String, String>> allStoreData, int type, ListItemClickListener itemClick) {
        super();
        this.allStoreData = allStoreData;
        // Passes the parameter because this.type is only assigned two lines below.
        stringArray = getNames(type);
        context=_context;
        this.type=type;
        inflate = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loader = new ImageLoader(_context);
        this.itemClick=itemClick;

    }

    @Override
    public int getCount() {
        return stringArray.size();
    }

    @Override
    public Object getItem(int position) {
        return stringArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Every type maps to some field, so the list always has one label per record. The
     * case-insensitive sort keeps labels with the same initial together.
     */
    private ArrayList<String> getNames(int type) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < allStoreData.size(); i++) {

            if (type == 1)
                list.add(allStoreData.get(i).get("nameOnCard"));
            else if (type == 3)
                list.add(allStoreData.get(i).get("orgName"));
            else if (type == 5)
                list.add(allStoreData.get(i).get("name"));
            else
                list.add(allStoreData.get(i).get("storeName"));

        }
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

        return list;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflate.inflate(R.layout.listview_row, null);
            viewHolder.row = (RelativeLayout) convertView.findViewById(R.id.row);
            viewHolder.header = (TextView) convertView.findViewById(R.id.section);
            viewHolder.item = (TextView) convertView.findViewById(R.id.textView);
            viewHolder.img = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.star=(ImageView)convertView.findViewById(R.id.imageView1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // The image is reset to pink_btn on every pass, and the loop does not stop at a match, so
        // with duplicate orgName values each match is applied in turn.
        if(type==3){
            for(int i=0;i<allStoreData.size();i++) {
                viewHolder.img.setImageResource(R.drawable.pink_btn);
                if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("orgName"))) {
                    // An empty or literal "null" logo falls back to pink_btn.
                    if(!allStoreData.get(i).get("brandLogo").equals("") && !allStoreData.get(i).get("brandLogo").equals("null"))
                        loader.DisplayImage(allStoreData.get(i).get("brandLogo"),viewHolder.img);
                    else
                        viewHolder.img.setImageResource(R.drawable.pink_btn);

                }
            }
        }

        // The label's first character is taken directly, with no padding.
        char currentF = stringArray.get(position).charAt(0);

        // Headers follow the same rule as in the loyalty list: a header shows at row 0 or when the
        // initial differs, ignoring case, from the previous row's.
        if (position == 0) {
            viewHolder.header.setVisibility(View.VISIBLE);
            viewHolder.header.setText(("" + currentF).toUpperCase());
        } else {
            char oldF = stringArray.get(position - 1).charAt(0);
            if (!("" + currentF).equalsIgnoreCase(("" + oldF))) {
                viewHolder.header.setVisibility(View.VISIBLE);
                viewHolder.header.setText(("" + currentF).toUpperCase());
            } else {
                viewHolder.header.setVisibility(View.GONE);
                viewHolder.header.setText("");
            }
        }

        viewHolder.item.setText(stringArray.get(position));
        // Runs for every type, but only a row whose label equals some record's nameOnCard loads
        // that record's icon, replacing any image set above.
        for(int i=0;i<allStoreData.size();i++) {
            if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("nameOnCard"))) {
                loader.DisplayImage(allStoreData.get(i).get("icon"),viewHolder.img);
                break;
            }
        }
        // Only type 1 hides the star, and nothing here makes it visible again.
        if(type==1){
            viewHolder.star.setVisibility(View.INVISIBLE);
        }
        if(type==3) {
            for (int j = 0; j < allStoreData.size(); j++) {
                if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(j).get("orgName"))) {
                    // The first record with a matching orgName decides: an isSelected of "1" shows
                    // the highlighted star, and any other value shows the plain one.
                    if(allStoreData.get(j).get("isSelected").equals("1")) {
                        viewHolder.star.setImageResource(R.drawable.star_icn_hover);
                        break;
                    }
                    else {
                        viewHolder.star.setImageResource(R.drawable.star_icn);
                        break;
                    }
                }
            }
        }
        viewHolder.item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(type==1){
                    if(itemClick!=null) {

                        for (int i = 0; i < allStoreData.size(); i++) {
                            if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("nameOnCard"))) {
                                itemClick.onItemFound(i);
                                return;
                            }
                        }
                    }
                }
                else if(type==3) {

                    if(itemClick!=null) {

                        for (int i = 0; i < allStoreData.size(); i++) {
                            if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("orgName"))) {
                                itemClick.onItemFound(i);
                                return;
                            }
                        }
                    }

                }
                else{
                    // The extra is the record whose storeName the sorted row shows.
                    for (int i = 0; i < allStoreData.size(); i++) {
                        if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("storeName"))) {
                            // HashMap is Serializable, so the whole record goes into the Intent
                            // under "locator_detail".
                            context.startActivity(new Intent(context,StoreLocatorDetail.class).putExtra("locator_detail", allStoreData.get(i)));
                            return;
                        }
                    }
                }
            }
        });


        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int arg0) {
        // The section is the raw character code of the first character, not upper-cased.
        return stringArray.get(arg0).charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String item = stringArray.get(i);
            // Matches against the upper-cased initial, so section 66 ('B') returns the first label
            // starting with "b" or "B".
            if (item.toUpperCase().charAt(0) == section)
                return i;
        }
        // -1 when no label starts with that character.
        return -1;
    }

    static final class ViewHolder {
        RelativeLayout row;
        TextView header;
        TextView item;
        ImageView img;
        ImageView star;
    }
}
