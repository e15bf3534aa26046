package com.solbenia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.FullScreenVideo;
import com.solbenia.apis.AutoLoad;
import com.solbenia.fragments.BookMarkedDeals;
import com.solbenia.fragments.DealFullInfo;
import com.solbenia.fragments.MyDeals;
import com.solbenia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Deal rows of MyDeals, BookMarkedDeals and CurrentDealsList. A row shows the deal's own fields
 * (mainPhotoUpload, logoUpload, dealTitle, text, dealvideokey); the workorderpopup fields are
 * shown by DealFullInfo, which a row tap opens on that row.
 */
public class MyDealAdapter extends BaseAdapter {

	/**
	 * The deal last opened from a row, read and changed in place by DealFullInfo.
	 */
	public static HashMap<String, String> oneRecord;

	/**
	 * The list of the newest adapter, which is the deal screen showing. DealFullInfo sets and
	 * removes its rows, and FullScreenVideo reports the index of oneRecord in it.
	 */
	public static ArrayList<HashMap<String, String>> data;

	/**
	 * Set by each deal screen. True while the bookmarked list shows, where DealFullInfo removes a
	 * deal that is unbookmarked.
	 */
	public static boolean isBookmarkedDeals = false;

	Context context;
	ArrayList<HashMap<String, String>> dealList;
	LayoutInflater inflator;
	ImageLoader imgLoader;
	AutoLoad mAutoLoadListener;

	/**
	 * frag is the bookmarked list or null. The list kind is told by isBookmarkedDeals.
	 */
	public MyDealAdapter(Context context, ArrayList<HashMap<String, String>> data, AutoLoad autoloadListener, BookMarkedDeals frag) {
		this.context = context;
		dealList = data;
		MyDealAdapter.data = data;
		mAutoLoadListener = autoloadListener;
		imgLoader = new ImageLoader(context);
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return dealList.size();
	}

	@Override
	public Object getItem(int position) {
		return dealList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolderItem {
		ImageView itemImage;
		ImageView logo;
		TextView noBanner;
		TextView play;
		TextView title;
		TextView advertiser;
		TextView text;
		TextView bookmark;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolderItem viewHolder;
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.row_deal, null);
			viewHolder = new ViewHolderItem();
			viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.row_deal_image);
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.row_deal_logo);
			viewHolder.noBanner = (TextView) convertView.findViewById(R.id.row_deal_no_banner);
			viewHolder.play = (TextView) convertView.findViewById(R.id.row_deal_play);
			viewHolder.title = (TextView) convertView.findViewById(R.id.row_deal_title);
			viewHolder.advertiser = (TextView) convertView.findViewById(R.id.row_deal_advertiser);
			viewHolder.text = (TextView) convertView.findViewById(R.id.row_deal_text);
			viewHolder.bookmark = (TextView) convertView.findViewById(R.id.row_deal_bookmark);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		final HashMap<String, String> map = dealList.get(position);

		// The deal photo, else the poster of the deal's video, else the no-banner note. Recycled
		// rows are cleared first.
		viewHolder.itemImage.setImageDrawable(null);
		if (isSet(map.get("mainPhotoUpload"))) {
			imgLoader.DisplayImage(map.get("mainPhotoUpload"), viewHolder.itemImage);
			viewHolder.noBanner.setVisibility(View.GONE);
		} else if (isSet(map.get("dealvideoImage"))) {
			imgLoader.DisplayImage(map.get("dealvideoImage"), viewHolder.itemImage);
			viewHolder.noBanner.setVisibility(View.GONE);
		} else {
			viewHolder.noBanner.setVisibility(View.VISIBLE);
		}

		viewHolder.logo.setImageDrawable(null);
		if (isSet(map.get("logoUpload"))) {
			imgLoader.DisplayImage(map.get("logoUpload"), viewHolder.logo);
		} else if (isSet(map.get("logo"))) {
			imgLoader.DisplayImage(map.get("logo"), viewHolder.logo);
		}

		viewHolder.title.setText(isSet(map.get("dealTitle")) ? map.get("dealTitle") : map.get("offerTitle"));
		viewHolder.advertiser.setText(isSet(map.get("advertiserName")) ? map.get("advertiserName") : "");
		viewHolder.text.setText(isSet(map.get("text")) ? map.get("text") : "");

		if ("yes".equalsIgnoreCase(map.get("is_bookmark"))) {
			viewHolder.bookmark.setVisibility(View.VISIBLE);
		} else {
			viewHolder.bookmark.setVisibility(View.GONE);
		}

		if (isSet(map.get("dealvideokey"))) {
			viewHolder.play.setVisibility(View.VISIBLE);
			viewHolder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playVideo(map);
				}
			});
		} else {
			viewHolder.play.setVisibility(View.GONE);
		}

		// The whole row opens the full deal on this row's record.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oneRecord = map;
				context.startActivity(new Intent(context, DealFullInfo.class));
			}
		});

		// Binding the last row while more pages exist asks the listener for the next page.
		if (MyDeals.hasMore && position == (dealList.size() - 1)) {
			mAutoLoadListener.onAutoLoadEventFire();
		}

		return convertView;
	}

	/**
	 * Plays the deal's own video full screen. oneRecord is set so that FullScreenVideo can hand
	 * this row's position back through MainActivity (request code 1). A browsercheck of "1" opens
	 * the link in whichever app handles it instead.
	 */
	private void playVideo(HashMap<String, String> map) {
		oneRecord = map;
		if ("1".equals(map.get("dealbrowsercheck"))) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("dealvideokey"))));
		} else {
			Intent intent = new Intent(context, FullScreenVideo.class);
			intent.putExtra("video_key", map.get("dealvideokey"));
			if (isSet(map.get("dealvideoImage"))) {
				intent.putExtra("icon", map.get("dealvideoImage"));
			}
			((Activity) context).startActivityForResult(intent, 1);
		}
	}

	/**
	 * Result of FullScreenVideo, which returns only when the player could not open the video. The
	 * row at "list_position" then opens its video in whichever app handles it; -1 means the
	 * record is no longer in the list.
	 */
	public void onActivityResult(Intent i) {
		int position = i.getIntExtra("list_position", -1);
		if (position >= 0 && position < dealList.size()) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dealList.get(position).get("dealvideokey"))));
		}
		notifyDataSetChanged();
	}

	/**
	 * Called when the deal screen resumes, so that rows DealFullInfo changed or removed show.
	 */
	public void onRefresh() {
		notifyDataSetChanged();
	}

	/**
	 * Both "" and the literal "null" from the server mean no value.
	 */
	private static boolean isSet(String value) {
		return value != null && !value.equals("") && !value.equals("null");
	}
}
