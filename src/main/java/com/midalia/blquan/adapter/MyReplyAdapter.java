/*
 * Binds a list of Bbs replies to rows of the bbs_my_reply_item layout for the adapter's single
 * User. Each row shows the user's portrait and name, or an anonymous placeholder, the creation
 * time, the reply text and an optional replied-to text. Rows are recycled through a ViewHolder in
 * the row tag. The adapter itself handles delete taps and forwards the row position, read from the
 * delete view's tag, to the listener set with setDeleteClickListener. updateData swaps the data
 * without notifying the list.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.List;

public class MyReplyAdapter extends BaseAdapter implements OnClickListener{
	
	private Context context;
	private List<Bbs> bbsList;
	private User user;
	private ViewHolder holder;
	private LayoutInflater inflater;
	
	private OnItemClickListener deleteClickListener;
	public void setDeleteClickListener(OnItemClickListener listener){
		deleteClickListener = listener;
	}
	
	public MyReplyAdapter(Context context, List<Bbs> bbsList, User user){
		this.context = context;
		this.bbsList = bbsList;
		this.user = user;
		inflater = LayoutInflater.from(context);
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
		// The holder field is reset on each call and only serves as scratch space for the row
		// being bound.
		holder = null;
		final Bbs item = bbsList.get(position);
		if(convertView == null){
			convertView = inflater.inflate(R.layout.bbs_my_reply_item, parent, false);
			holder = new ViewHolder();
			holder.portrait = (RoundImageView) convertView.findViewById(R.id.portrait);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.text = (ClickableTextView) convertView.findViewById(R.id.text);			
			holder.reply_text = (TextView) convertView.findViewById(R.id.reply_text);
			holder.deleteView = convertView.findViewById(R.id.delete);
			holder.deleteView.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();					
		}
		// Stored on every bind so a recycled row reports its current position when delete is
		// tapped.
		holder.deleteView.setTag(position);
		// Every state below 1, including -2, is centered here; no state is left out.
		if(item.getState() < 1){			
			holder.text.setGravity(Gravity.CENTER);		
		} else {
			holder.text.setGravity(Gravity.LEFT);
		}
		// An empty header picture or the literal "NONE" uses the default drawable without loading.
		if(TextUtils.isEmpty(user.getHeaderPic()) || user.getHeaderPic().equals("NONE")){
			holder.portrait.setImageResource(R.drawable.default_portrait);
		} else {
			ImageloaderHelper.setImage(holder.portrait, user.getHeaderPic(), R.drawable.default_portrait);
		}
		// Always the creation time, whatever the comment count.
		holder.time.setText(Tools.formatTimeString(item.getCreatedAt()));
		// Placed after the portrait load so the anonymous placeholder replaces the user's picture.
		// Clearing both listeners stops a recycled row from opening the profile it opened before.
		if(item.getIsAnonymity() == 1){
			holder.name.setText("匿名");
			ImageloaderHelper.setImage(holder.portrait, null, R.drawable.default_portrait_nm);
			holder.portrait.setOnClickListener(null);
			holder.name.setOnClickListener(null);	
		} else {
			holder.name.setText(user.getName());
			holder.name.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					openProfile(user.getUid());
				}
			});				
				holder.portrait.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						openProfile(user.getUid());					
					}
				});
		}		
		holder.text.setText(Tools.stringToSpannable(context, item.getText(), false));
		// Hidden when there is no replied-to text, so a recycled row never shows the text of an
		// earlier item.
		if(!TextUtils.isEmpty(item.getReplayText())){
			holder.reply_text.setText(Tools.stringToSpannable(context, item.getReplayText(), false));
			holder.reply_text.setVisibility(View.VISIBLE);
		} else {
			holder.reply_text.setVisibility(View.GONE);
		}		
		return convertView;
	}
	
	private void openProfile(String jid){
		Intent intent = new Intent(context, PersonPage.class);		
		// REORDER_TO_FRONT reuses a PersonPage instance already in the task instead of starting
		// another.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		intent.putExtra("jid", jid);
		intent.putExtra("isFromChat", false);
		intent.putExtra("from", 1);
    	context.startActivity(intent); 
	}

	/**
	 * Replaces the references only; notifyDataSetChanged is left to the caller.
	 */
	public void updateData(List<Bbs> bbsList, User user){
		this.bbsList = bbsList;
		this.user = user;
	}

	@Override
	public void onClick(View v) {
		if(deleteClickListener != null){
			// The tag is the Integer position stored during getView.
			deleteClickListener.onItemClick(v, (Integer) v.getTag());
		}	
	}
		
	static final class ViewHolder {
		private RoundImageView portrait;
		private TextView name, time, reply_text;
		private ClickableTextView text;
		private View deleteView;
	}
}
