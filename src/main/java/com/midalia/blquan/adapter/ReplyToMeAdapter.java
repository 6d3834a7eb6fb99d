/*
 * Binds Bbs replies to rows from bbs_reply_to_me_item: the replier's name and avatar open their
 * profile, the reply text is built as a spannable, and the replied-to text is prefixed with the
 * current user's name. The quick reply button passes the row position to the listener set through
 * setReplyClickListener. Anonymous replies and replies without a user show a fixed name and
 * avatar, with the profile clicks removed.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.User;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.widget.ClickableTextView;
import com.midalia.blquan.widget.RoundImageView;

import java.util.ArrayList;

/**
 * 对我的回复：每行是别人的一条回复，下面是被回复的我的原文；点“回复”回复对方
 */
public class ReplyToMeAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Bbs> bbsList;
	/** 当前用户(被回复的人) */
	private User user;
	/**
	 * Shared by all getView calls; each call reassigns it to the current row's holder.
	 */
	private ViewHolder holder;
	private LayoutInflater inflater;

	/**
	 * May be null, and quick reply taps do nothing until a listener is set.
	 */
	private OnItemClickListener replyClickListener;

	public void setReplyClickListener(OnItemClickListener listener) {
		replyClickListener = listener;
	}

	public ReplyToMeAdapter(Context context, ArrayList<Bbs> bbsList, User user) {
		this.context = context;
		this.bbsList = bbsList;
		this.user = user;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 只替换数据，由调用者notifyDataSetChanged
	 */
	public void updateData(ArrayList<Bbs> bbsList, User user) {
		this.bbsList = bbsList;
		this.user = user;
	}

	@Override
	public int getCount() {
		return bbsList == null ? 0 : bbsList.size();
	}

	@Override
	public Object getItem(int position) {
		return bbsList == null ? null : bbsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		final Bbs item = bbsList.get(position);
		final User replyUser = item.getUser();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bbs_reply_to_me_item, parent, false);
			holder = new ViewHolder();
			holder.portrait = (RoundImageView) convertView.findViewById(R.id.portrait);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.text = (ClickableTextView) convertView.findViewById(R.id.text);
			holder.replay_text = (TextView) convertView.findViewById(R.id.replay_text);
			holder.quick_reply = convertView.findViewById(R.id.reply_comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 已删除等状态(state<1)的内容居中显示
		if (item.getState() < 1) {
			// Gravity is set in both branches so a recycled row does not keep the previous item's
			// alignment.
			holder.text.setGravity(Gravity.CENTER);
		} else {
			holder.text.setGravity(Gravity.LEFT);
		}
		if (item.getIsAnonymity() == 1 || replyUser == null) {
			holder.name.setText("匿名");
			holder.portrait.setImageResource(R.drawable.default_portrait_nm);
			// Cleared because a recycled row may still carry the previous replier's profile click.
			holder.portrait.setOnClickListener(null);
			holder.name.setOnClickListener(null);
		} else {
			holder.name.setText(replyUser.getName());
			// One listener serves both the name and the avatar and captures this row's reply user;
			// the uid is passed to the profile as the jid extra.
			View.OnClickListener profileListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openProfile(replyUser.getUid());
				}
			};
			holder.name.setOnClickListener(profileListener);
			holder.portrait.setOnClickListener(profileListener);
			// A header picture of NONE is treated like an empty one and shows the default avatar.
			if (!TextUtils.isEmpty(replyUser.getHeaderPic()) && !replyUser.getHeaderPic().equals("NONE")) {
				ImageloaderHelper.setImage(holder.portrait, replyUser.getHeaderPic(), R.drawable.default_portrait);
			} else {
				holder.portrait.setImageResource(R.drawable.default_portrait);
			}
		}
		holder.time.setText(Tools.formatTimeString(item.getCreatedAt()));
		holder.text.setText(Tools.stringToSpannable(context, item.getText(), false));
		holder.text.setMovementMethod(ClickableTextView.LocalLinkMovementMethod.getInstance());

		// 被回复的原文前加上我的名字
		if (!TextUtils.isEmpty(item.getReplayText())) {
			SpannableStringBuilder replayText = Tools.stringToSpannable(context, item.getReplayText(), false);
			if (user != null && !TextUtils.isEmpty(user.getName())) {
				// For example, a user named Li replying to hello shows Li：hello; without a current
				// user name only the original text appears.
				replayText.insert(0, user.getName() + "：");
			}
			holder.replay_text.setText(replayText);
			holder.replay_text.setVisibility(View.VISIBLE);
		} else {
			holder.replay_text.setVisibility(View.GONE);
		}
		// A new listener on each bind captures this row's position, so a recycled button reports
		// the row it now shows.
		holder.quick_reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (replyClickListener != null) {
					replyClickListener.onItemClick(v, position);
				}
			}
		});
		return convertView;
	}

	private void openProfile(String jid) {
		Intent intent = new Intent(context, PersonPage.class);
		intent.putExtra("jid", jid);
		intent.putExtra("isFromChat", false);
		intent.putExtra("from", 1);
		context.startActivity(intent);
	}

	static final class ViewHolder {
		private RoundImageView portrait;
		private TextView name;
		private TextView time;
		private ClickableTextView text;
		private TextView replay_text;
		private View quick_reply;
	}
}
