/*
 * Binds MarketItem objects to rows inflated from market_item, keeping each row's child views in a
 * ViewHolder tag so they are looked up only when the row is first inflated. updateData swaps in a
 * new list reference and asks the list to redraw, and getCount and getItem treat a null list as
 * empty.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.model.MarketItem;
import com.midalia.blquan.util.ImageloaderHelper;

import java.util.ArrayList;

/**
 * 超值推荐列表：图片、标题、简介、发布人和评论数
 */
public class MarketListAdapter extends BaseAdapter {

	private ArrayList<MarketItem> list;
	private LayoutInflater inflater;

	public MarketListAdapter(Context context, ArrayList<MarketItem> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public void updateData(ArrayList<MarketItem> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing the parent with false lets the row take layout params from the parent
			// without being attached; the list attaches the returned view itself.
			convertView = inflater.inflate(R.layout.market_item, parent, false);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		MarketItem item = list.get(position);
		ImageloaderHelper.setImage(holder.img, item.img, R.drawable.default_src);
		holder.title.setText(item.title);
		holder.desc.setText(item.desc);
		holder.nickname.setText(item.nickname == null ? "" : item.nickname);
		// The count is appended to the label as is, so a count of 5 shows as 评论 5.
		holder.commentCount.setText("评论 " + item.commentCount);
		return convertView;
	}

	static final class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView desc;
		public TextView nickname;
		public TextView commentCount;
	}
}
