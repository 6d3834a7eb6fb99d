/*
 * Shows a single row with a centered gray message, either the default text or one set through
 * setText, whatever the array holds.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midalia.blquan.util.Tools;

public class NoDataAdapter extends ArrayAdapter<String> {

	private String mText = "暂无内容";
	
	public NoDataAdapter(Context context) {
		super(context, 0);
	}	
	
	public void setText(String text) {
		mText = text;
	}

	@Override
	public int getCount() {
		// Always one row, so the list shows the message even though nothing is ever added to the
		// array.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			// 25dp of vertical padding, converted to pixels for this screen.
			int p = Tools.dip2px(getContext(), 25);
			textView = new TextView(getContext());
			textView.setPadding(0, p, 0, p);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(0xff666666);
			textView.setTextSize(17);
			convertView = textView;
		} else {
			textView = (TextView) convertView;
		}
		// Set on every bind, so a later setText shows up the next time the row is drawn.
		textView.setText(mText);
		return convertView;
	}
}
