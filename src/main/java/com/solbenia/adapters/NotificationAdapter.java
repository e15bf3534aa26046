/*
 * Shows each Notification's message in a list_item row, with a background colour that depends on
 * the read flag. A new view is inflated for every row, and the icon in that layout is hidden.
 */
package com.solbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.models.Notification;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context ctx;
    ArrayList<Notification> data;

    public NotificationAdapter(Context ctx, ArrayList<Notification> data) {
        this.ctx = ctx;
        this.data = data;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows read straight from data, so no item object is returned.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // convertView is ignored, so every call inflates a fresh view.
        View notifView = inflater.inflate(R.layout.list_item, null);
        RelativeLayout lay = (RelativeLayout) notifView.findViewById(R.id.lay);
        TextView item = (TextView) notifView.findViewById(R.id.textItem);
        ImageView imageView1 = (ImageView) notifView.findViewById(R.id.imageView1);

        // A getIsRead of 1 gives grey_background, and any other value gives grey_inner.
        if (data.get(i).getIsRead() == 1)
            lay.setBackgroundColor(ctx.getResources().getColor(R.color.grey_background));
        else
            lay.setBackgroundColor(ctx.getResources().getColor(R.color.grey_inner));

        // The shared list_item layout includes this image, so it is hidden for notifications.
        imageView1.setVisibility(View.GONE);
        item.setText(data.get(i).getMessage());
        return notifView;
    }
}
