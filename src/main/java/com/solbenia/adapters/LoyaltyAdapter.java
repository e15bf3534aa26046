/*
 * Shows loyalty records as an alphabetical list with letter headers, where type picks the field
 * used as each row's label (1 brandName, 2 offerTitle, 3 fullname). The constructor builds a
 * sorted label list once, and getCount, getItem and getView all index that list rather than the
 * records. Sorting breaks the link between row position and record index, so getView and the click
 * handler find a row's record by scanning for the first label match that ignores case. Rows with
 * duplicate labels therefore all resolve to the first matching record, and that record's index is
 * what onItemFound receives.
 */
package com.solbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.ListItemClickListener;
import com.solbenia.util.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class LoyaltyAdapter extends BaseAdapter implements SectionIndexer{

    private Context context;
    /**
     * Each map is one record keyed by field name; the adapter only reads it.
     */
    private ArrayList<HashMap<String, String>> allStoreData;
    /**
     * Sorted labels, one per record for types 1 to 3, and empty for any other type.
     */
    private ArrayList<String> stringArray;
    ImageLoader loader;
    LayoutInflater inflate;
    int type;
    ListItemClickListener itemClick;

    public LoyaltyAdapter(Context _context, int type, ArrayList<HashMap<String, String>> allData, ListItemClickListener itemClick) {
        allStoreData = allData;
        this.type=type;
        // type is assigned on the line above because getNames reads it. With a type other than 1,
        // 2 or 3 no labels are collected and the list has no rows.
        stringArray = getNames();
        context=_context;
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
        // Every row reports id 0.
        return 0;
    }

    private ArrayList<String> getNames() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < allStoreData.size(); i++) {
            if(type==1){
                list.add(allStoreData.get(i).get("brandName"));
            }
            else if(type==2){
                list.add(allStoreData.get(i).get("offerTitle"));
            }
            else if(type==3){
                list.add(allStoreData.get(i).get("fullname"));
            }

        }
        // Labels are sorted ignoring case, so "apple" and "Apple" share one letter group and
        // "apple" comes before "Zara".
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

        return list;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflate.inflate(R.layout.loyalty_row, null);
            viewHolder.row = (RelativeLayout) convertView.findViewById(R.id.row);
            viewHolder.header = (TextView) convertView.findViewById(R.id.section);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.img = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.points=(TextView)convertView.findViewById(R.id.loyalty);
            // Storing the holder in the tag lets a recycled view skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // An empty label, such as a card saved with no name, has a blank initial.
        char currentF = (stringArray.get(position) + " ").charAt(0);


        // A header shows when a row's initial differs, ignoring case, from the previous row's. For
        // example, labels "apple", "Avon", "Zara" give header A at row 0, none at row 1 and Z at
        // row 2.
        if (position == 0) {
            viewHolder.header.setVisibility(View.VISIBLE);
            viewHolder.header.setText(("" + currentF).toUpperCase());
        } else {
            char oldF = (stringArray.get(position - 1) + " ").charAt(0);
            if (!("" + currentF).equalsIgnoreCase(("" + oldF))) {
                viewHolder.header.setVisibility(View.VISIBLE);
                viewHolder.header.setText(("" + currentF).toUpperCase());
            } else {
                // Hidden and cleared because a recycled view may still carry a header from an
                // earlier row.
                viewHolder.header.setVisibility(View.GONE);
                viewHolder.header.setText("");
            }
        }

        viewHolder.name.setText(stringArray.get(position));
        // Scans records for the one whose field equals this row's label. For type 3 the branch is
        // empty, so the image and points views are not set here.
        for (int i = 0; i < allStoreData.size(); i++) {

            if(type==1) {

                if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("brandName"))) {
                    loader.DisplayImage(allStoreData.get(i).get("brandLogo"),viewHolder.img);
                    // A loyaltystatus of "2" shows the expiry with dashes turned into slashes, so
                    // "12-05" becomes "12/05". The literal "null" clears the points text.
                    // Any other status shows loyaltypoints.
                    if (allStoreData.get(i).get ("loyaltystatus").equals("2")){
                        if (!allStoreData.get(i ).get ("expiry" ).equals("null")){
                            if (allStoreData.get(i ).get ("expiry" ).contains ("-" )){
                                viewHolder.points.setText( allStoreData.get(i).get("expiry").replace ("-", "/") );
                            }else {
                                viewHolder.points.setText( allStoreData.get(i).get("expiry") );
                            }
                        } else {
                            viewHolder.points.setText("");
                        }
                    }else {
                        viewHolder.points.setText (  allStoreData.get(i).get("loyaltypoints") );
                    }




                    // Stops at the first matching record.
                    break;
                }
            }
            else if(type==2)
            {
                if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("offerTitle"))) {
                    loader.DisplayImage(allStoreData.get(i).get("brandLogo"),viewHolder.img);
                    // An expire date that getExpiry cannot parse shows as empty text.
                    viewHolder.points.setText(getExpiry(allStoreData.get(i).get("expire date")));
                    break;
                }
            }
            else if(type==3)
            {

            }


        }

        // The listener is set on the name view only, and each bind attaches a new one that
        // captures this row's position.
        viewHolder.name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Without a listener a tap does nothing.
                if(itemClick!=null) {

                    for (int i = 0; i < allStoreData.size(); i++)
                    {
                        if (type == 1)
                        {
                            if(stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("brandName"))) {
                                itemClick.onItemFound(i);
                                return;
                            }
                        } else if (type == 2)
                        {
                            if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("offerTitle"))) {
                                itemClick.onItemFound(i);
                                return;
                            } } else if (type==3)
                        {
                            if (stringArray.get(position).equalsIgnoreCase(allStoreData.get(i).get("fullname")))
                            {
                                itemClick.onItemFound(i);
                                return;
                            }
                        }

                    }
                }
            }
        });


        return convertView;
    }

static final class ViewHolder {
    RelativeLayout row;
    TextView header;
    TextView name;
    TextView points;
    ImageView img;

}
    // Converts a "yyyy-MM-dd" date to "dd/MM"
    public String getExpiry(String current){
        // tempDate stays null when parsing fails, which makes the check below return an empty
        // string.
        Date tempDate = null;
        SimpleDateFormat simpleDate = null ;
        SimpleDateFormat outputDateFormat = null;
        try {
            String inputPattern = "yyyy-MM-dd";
             simpleDate = new SimpleDateFormat(inputPattern);
            tempDate = simpleDate.parse(current);
            outputDateFormat = new SimpleDateFormat("dd/MM");
            System.out.println("Output date is = " + outputDateFormat.format(tempDate));
        } catch (ParseException e) {
            System.out.println("Parse Exception");
        }

        if (tempDate == null)
            return "";
        return ""+outputDateFormat.format(tempDate);
    }
    @Override
    public Object[] getSections() {
        // No section objects are provided.
        return null;
    }

    @Override
    public int getSectionForPosition(int arg0) {
        // The section is the raw character code of the label's first character, not upper-cased,
        // so "apple" gives 97.
        return stringArray.get(arg0).charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String item = stringArray.get(i);
            // Compares the upper-cased initial, so section 65 ('A') finds the first label starting
            // with "a" or "A". The added space gives an empty label a blank initial instead of
            // failing.
            if ((item.toUpperCase() + " ").charAt(0) == section)
                return i;
        }
        // -1 means no label starts with that character.
        return -1;
    }
}
