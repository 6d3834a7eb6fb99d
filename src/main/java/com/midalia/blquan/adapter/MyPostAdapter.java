/*
 * Binds a list of Bbs posts to rows of the bbs_my_post_item layout, and every row shows the one
 * User the adapter holds. getView reuses rows through a ViewHolder kept in the row's tag. It then
 * fills in the portrait, name, time and body text, which can carry a tappable trend prefix, and up
 * to three thumbnails. The adapter is also the click listener for every row's delete view. Each
 * bind stores the row position in that view's tag, so onClick can pass the position to the
 * listener given to setDeleteClickListener.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.Image;
import com.midalia.blquan.model.bbs.User;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.BBS_Trend;
import com.midalia.blquan.view.ImageViewer;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.widget.ClickableTextView;
import com.midalia.blquan.widget.ClickableTextView.LocalLinkMovementMethod;
import com.midalia.blquan.widget.ImageViewGroup;
import com.midalia.blquan.widget.NoLineClickSpan;
import com.midalia.blquan.widget.RoundImageView;

import java.util.List;

public class MyPostAdapter extends BaseAdapter implements OnClickListener{

	private Context context;
	private List<Bbs> bbsList;
	private User user;
	/**
	 * Overwritten at the start of every getView call, so it only ever holds the holder of the row
	 * bound last.
	 */
	private ViewHolder holder;
	private LayoutInflater inflater;
	
	/**
	 * Receives delete taps together with the row position; while it is null, onClick ignores the
	 * tap.
	 */
	private OnItemClickListener deleteClickListener;
	public void setDeleteClickListener(OnItemClickListener listener){
		deleteClickListener = listener;
	}
	
	public MyPostAdapter(Context context, List<Bbs> bbsList, User user){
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
		// Returns null for a null list, but getView reads bbsList directly and depends on getCount
		// returning 0 in that case.
		return bbsList == null ? null : bbsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;			
		final Bbs item = bbsList.get(position);			
		// Child views are looked up and the shared delete listener is attached only when a row is
		// first inflated. Recycled rows get their holder back from the tag.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.bbs_my_post_item, parent, false);
			holder = new ViewHolder();
			holder.portrait = (RoundImageView) convertView.findViewById(R.id.portrait);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.text = (ClickableTextView) convertView.findViewById(R.id.text);
			holder.images = (LinearLayout) convertView.findViewById(R.id.images);
			holder.deleteView = convertView.findViewById(R.id.delete);
			holder.deleteView.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();					
		}			
		// Re-tagged on every bind because a recycled row may now stand at another position;
		// onClick casts this tag to Integer.
		holder.deleteView.setTag(position);
		// States below 1 are centered, except -2, which stays left-aligned. For example, 0 and -1
		// center the text, while -2 and 1 align it left.
		if(item.getState() < 1  && item.getState() != -2){			
			holder.text.setGravity(Gravity.CENTER);			
		} else {
			holder.text.setGravity(Gravity.LEFT);
		}
		// An empty header picture, or the literal "NONE", shows the default drawable and skips the
		// image loader.
		if(TextUtils.isEmpty(user.getHeaderPic()) || user.getHeaderPic().equals("NONE")){
			holder.portrait.setImageResource(R.drawable.default_portrait);
		} else {
			ImageloaderHelper.setImage(holder.portrait, user.getHeaderPic(), R.drawable.default_portrait);
		}
		// For anonymous posts, the portrait load started just above is cancelled for the anonymous
		// placeholder and both click listeners are cleared. This keeps a recycled row from still
		// opening the profile it had before, so this block must stay after the portrait load.
		if(item.getIsAnonymity() == 1){			
			holder.name.setText("匿名");
			ImageloaderHelper.setImage(holder.portrait, null, R.drawable.default_portrait_nm);
			holder.portrait.setOnClickListener(null);
			holder.name.setOnClickListener(null);	
		} else {
			// Both listeners are recreated on each bind and open the profile of the adapter's
			// single user.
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
		// The prefix "# " + trend_text + " #  " is placed before the post text. For trend_text
		// "abc" the prefix is 9 characters long, so the span covers indices 0 to 8 and the post
		// text starts at 9.
		if(item.getTrend() != null && !TextUtils.isEmpty(item.getTrend().trend_text)){
			final String trendTitle = "# " + item.getTrend().trend_text + " #  ";
			SpannableStringBuilder spannableString = Tools.stringToSpannable(context, trendTitle + item.getText(), false);
			NoLineClickSpan span = new NoLineClickSpan(new SpannableString(trendTitle)){
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(context, BBS_Trend.class);	
					intent.putExtra("trend_id", item.getTrend().trend_id);
					context.startActivity(intent);
				}
			};
			// The span only covers the prefix's length measured from index 0 of the converted
			// text, so only the prefix opens BBS_Trend with the trend id.
			spannableString.setSpan(span, 0, trendTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
			holder.text.setText(spannableString);
		} else {
			holder.text.setText(Tools.stringToSpannable(context, item.getText(), false));
		}		
		// Clickable spans such as the trend prefix only get taps through a link-handling movement
		// method, so it is set on every bind.
		holder.text.setMovementMethod(LocalLinkMovementMethod.getInstance());
					
		// Hidden first; it is shown again below only when the post has images.
		holder.images.setVisibility(View.GONE);
		// Once a post has comments, the time shown is the latest comment time with a reply suffix;
		// otherwise it is the creation time with a posted suffix.
		if(item.getCommentsCount() > 0){
			holder.time.setText(Tools.formatTimeString(item.getCommentAt()) + " 回复");
		} else {
			holder.time.setText(Tools.formatTimeString(item.getCreatedAt()) + " 发表");
		}		
		if(item.getImages() != null && item.getImages().size() > 0){
			// Clears the thumbnails a recycled row still holds before ImageViewGroup fills the
			// container again.
			holder.images.removeAllViews();
			holder.images.setVisibility(View.VISIBLE);
			int n = item.getImages().size();
			// At most three images are used. For example, n = 5 gives m = 3, so only the first
			// three reach both the thumbnails and the viewer, while n = 2 gives m = 2.
			final int m = (n > 3) ? 3 : n;
			Image[] array = new Image[m];
			// Original-picture URLs, captured by the click listener. The viewer gets the whole
			// array plus the index of the tapped thumbnail.
			final String[] urlArray = new String[m];
			for(int i = 0;i < 3 && i < n; i++){
				urlArray[i] = item.getImages().get(i).getOriginalPic();
				array[i] = item.getImages().get(i);
			}
			ImageViewGroup imgGroup = new ImageViewGroup(holder.images, array);
			imgGroup.setListener(new OnItemClickListener() {								
				public void onItemClick(View itemView, int idx) {
					Intent intent = new Intent(context,ImageViewer.class);
					intent.putExtra("array", urlArray);
					intent.putExtra("index", idx);
					context.startActivity(intent);					
				}
			});
		} else {
			holder.images.setVisibility(View.GONE);
		}			
		return convertView;
	}
	
	private void openProfile(String jid){
		Intent intent = new Intent(context, PersonPage.class);		
		// REORDER_TO_FRONT brings a PersonPage already in the task to the front instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		intent.putExtra("jid", jid);
		intent.putExtra("isFromChat", false);
		intent.putExtra("from", 1);
    	context.startActivity(intent); 
	}	
	
	/**
	 * Only swaps the references; the caller must call notifyDataSetChanged to redraw.
	 */
	public void updateData(List<Bbs> bbsList, User user){
		this.bbsList = bbsList;
		this.user = user;
	}

	@Override
	public void onClick(View v) {
		if(deleteClickListener != null){
			deleteClickListener.onItemClick(v, (Integer) v.getTag());
		}		
	}
		
	/**
	 * Caches a row's child views so that rebinding avoids repeated findViewById lookups.
	 */
	static final class ViewHolder {
		private RoundImageView portrait;
		private TextView name, time;
		private ClickableTextView text;
		private LinearLayout images;
		private View deleteView;
	}
}
