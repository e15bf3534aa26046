/*
 * Builds menu rows from a list of display strings and turns a tap on a row into an event key for
 * the ClickEventListener. Type 0 inflates list_item and sets an icon from images at the same
 * position; any other type uses simple_list_item with no icon. The click handler switches on the
 * row's exact text, so only texts listed in the switch produce an event, and no event is sent when
 * the listener is null.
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
import com.solbenia.apis.ClickEventListener;

import java.util.ArrayList;

public class MyAccountAdapter extends BaseAdapter {
    LayoutInflater inflator;
    ArrayList<String> data;
    Context context;
    ClickEventListener eventListener;
    int type;
    /**
     * Icons are matched to rows by position, so for type 0 the data must follow this order and
     * have at most eight entries.
     */
    int images[]={
            R.drawable.my_category,
            R.drawable.bookmark_deal,
            R.drawable.purchase_history,
            R.drawable.my_profile,
            R.drawable.address,
            R.drawable.my_setting,
            R.drawable.notification,
            R.drawable.logout
    };
    public MyAccountAdapter(int type,ArrayList<String> data, Context context, ClickEventListener eventListener){
        this.type=type;
        this.context=context;
        this.data=data;
        this.eventListener = eventListener;
        inflator = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return data.size ();
    }

    @Override
    public Object getItem(int pos) {
        // Rows are read straight from data in getView, so no item object is returned.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // convertView is ignored, and every call inflates a new view.
        View v;
        if (type==0)//0: list with icons, otherwise list without icons
            v=inflator.inflate (R.layout.list_item,null);
        else
            v=inflator.inflate (R.layout.simple_list_item,null);
        TextView name= (TextView) v.findViewById (R.id.textItem);
        if (type==0){
            ImageView icon= (ImageView) v.findViewById (R.id.icon);
            // position indexes images directly; a ninth row throws ArrayIndexOutOfBoundsException.
            icon.setImageResource (images[position]);
        }


        name.setText (data.get (position));

        // The listener covers the whole row and captures this row's position.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println (data.get ( position ));
                // Matching is exact and case-sensitive. Some texts are renamed before sending, for
                // example "My Categories" becomes "categories", "Terms & Conditions" becomes
                // "Terms" and "Logout" becomes "logout", while the others are sent unchanged.
                switch (data.get (position)) {
                    case "My Categories":
                        if(eventListener!=null)
                            eventListener.onEventGenerate("categories");
                        break;
                    case "My Bookmarked Deals":
                        if(eventListener!=null)
                            eventListener.onEventGenerate("My Bookmarked Deals");
                        break;
                    case "My watch list":
                        if(eventListener!=null)
                            eventListener.onEventGenerate("My watch list");
                        break;
                    case "My Purchase History":
                        if(eventListener!=null)
                            eventListener.onEventGenerate("My Purchase History");
                        break;
                    case "My Addresses":
                        if(eventListener!=null)
                            eventListener.onEventGenerate("My Addresses");
                        break;
                    case "My Settings":
                        if(eventListener!=null)
                            eventListener.onEventGenerate("My Settings");
                        break;
                    case "About iWin":
                        if(eventListener!=null)
                            eventListener.onEventGenerate("About");
                        break;
                    case "Terms & Conditions":
                        if (eventListener != null)
                            eventListener.onEventGenerate( "Terms" );
                        break;
                    case "Privacy Policy":
                        if (eventListener != null)
                            eventListener.onEventGenerate( "Privacy" );
                        break;
                    case "Version Control":
                        if (eventListener != null)
                            eventListener.onEventGenerate( "Version Control" );
                        break;
                    case "Notifications" :
                        if(eventListener!=null)
                            eventListener.onEventGenerate("Notifications");
                        break;
                    case "My Profile" :
                        if(eventListener!=null)
                            eventListener.onEventGenerate("My Profile");
                        break;
                    case "Logout":
                        if(eventListener!=null)
                            eventListener.onEventGenerate("logout");
                        break;
                }

            }
        });
        return v;
    }
}
