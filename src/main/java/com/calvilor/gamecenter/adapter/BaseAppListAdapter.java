/*
 * Backs a ListView with AppItemInfo items that setItems replaces wholesale. Each row uses the
 * platform's two-line layout, with the sname on top and the size below as a readable file size.
 */
package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvilor.gamecenter.model.AppItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists apps: each row shows the name and the size.
 */
public class BaseAppListAdapter extends BaseAdapter {

	/**
	 * The app a download is for.
	 */
	public static class RankAppInfo {
		public String packageName;
	}

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final List<AppItemInfo> mItems = new ArrayList<AppItemInfo>();

	public BaseAppListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setItems(List<? extends Object> items) {
		mItems.clear();
		// Every element must be an AppItemInfo, or the cast throws partway and leaves the list
		// half filled; a null list throws after the old items are already cleared.
		for (Object item : items) {
			mItems.add((AppItemInfo) item);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public AppItemInfo getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids change whenever setItems reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, since every row has the same layout and both texts
		// are overwritten below.
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		AppItemInfo item = mItems.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getSname());
		((TextView) convertView.findViewById(android.R.id.text2))
				.setText(Formatter.formatFileSize(mContext, item.getSize()));
		return convertView;
	}
}
