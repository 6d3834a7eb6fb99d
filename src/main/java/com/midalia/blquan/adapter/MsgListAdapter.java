/*
 * Binds MsgList conversation summaries to rows from msg_private_msg_item, keeping each row's child
 * views in a ViewHolder tag. updateData replaces the list reference and redraws, and a null list
 * counts as empty. Each bind sets the badge, preview and time in both branches, so a recycled row
 * carries nothing over from an earlier conversation.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;

import java.util.List;

/**
 * 私聊会话列表：头像、昵称、最后一条消息、时间和未读数
 */
public class MsgListAdapter extends BaseAdapter {

	private List<MsgList> msgListData;
	private LayoutInflater inflater;

	public MsgListAdapter(Context context, List<MsgList> data) {
		this.msgListData = data;
		inflater = LayoutInflater.from(context);
	}

	public void updateData(List<MsgList> data) {
		this.msgListData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return msgListData == null ? 0 : msgListData.size();
	}

	@Override
	public Object getItem(int position) {
		return msgListData == null ? null : msgListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.msg_private_msg_item, parent, false);
			holder = new ViewHolder();
			holder.imgPortrait = (ImageView) view.findViewById(R.id.imgPortrait);
			holder.msgCount = (ImageView) view.findViewById(R.id.msgCount);
			holder.txtMsgCount = (TextView) view.findViewById(R.id.txtMsgCount);
			holder.nickname = (TextView) view.findViewById(R.id.nickname);
			holder.lastMsg = (TextView) view.findViewById(R.id.lastMsg);
			holder.time = (TextView) view.findViewById(R.id.time);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		MsgList item = msgListData.get(position);
		// default_portrait is the image shown for this row when no portrait is loaded.
		ImageloaderHelper.setImage(holder.imgPortrait, item.getPortraitUrl(), R.drawable.default_portrait);
		holder.nickname.setText(item.getNickname());

		// 未读数最多显示99
		if (item.getUnread() > 0) {
			// Counts from 1 to 98 show as they are, while 99 and above show as 99, so 150 shows
			// 99.
			holder.txtMsgCount.setText(String.valueOf(item.getUnread() < 99 ? item.getUnread() : 99));
			holder.txtMsgCount.setVisibility(View.VISIBLE);
			holder.msgCount.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space reserved in the row.
			holder.txtMsgCount.setVisibility(View.INVISIBLE);
			holder.msgCount.setVisibility(View.INVISIBLE);
		}

		// With no last message both texts are cleared, and the timestamp is not formatted.
		if (TextUtils.isEmpty(item.getLastMsg())) {
			holder.lastMsg.setText("");
			holder.time.setText("");
		} else {
			// The preview is built from the last message's type as well as its text, not from the
			// text alone.
			holder.lastMsg.setText(FaceMap.getFaceDescript(item.getLastType(), item.getLastMsg()));
			holder.time.setText(Tools.formatTimeString(item.getLastTimestamp()));
		}
		return view;
	}

	static final class ViewHolder {
		public ImageView imgPortrait;
		public ImageView msgCount;
		public TextView txtMsgCount;
		public TextView nickname;
		public TextView lastMsg;
		public TextView time;
	}
}
