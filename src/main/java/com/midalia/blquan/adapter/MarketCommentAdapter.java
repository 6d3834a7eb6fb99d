/*
 * Binds a list of MarketCommentItem entries to comment rows, reusing inflated rows through a
 * ViewHolder kept as each row's tag. Each row shows the author's name and portrait (or a fixed
 * anonymous label and picture), a formatted time, the comment text and an optional reply text.
 * Tapping the name or portrait opens the author's PersonPage, and tapping the quick-reply view
 * passes the row position to the listener given to setReplyClickListener. updateData swaps in a
 * new list and asks the list view to redraw.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.MarketCommentItem;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.widget.ClickableTextView;
import com.midalia.blquan.widget.RoundImageView;

import java.util.List;

public class MarketCommentAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<MarketCommentItem> list;
    /**
     * Shared across getView calls; it is reset at the start of each call so it only ever points at
     * the row currently being bound.
     */
    private ViewHolder holder;
    private OnItemClickListener mListener;

    public OnItemClickListener getReplyClickListener() {
        return mListener;
    }

    public void setReplyClickListener(OnItemClickListener mListener) {
        this.mListener = mListener;
    }

    public MarketCommentAdapter(Context context, List<MarketCommentItem> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, and getItem likewise returns null instead of throwing.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order and are not tied to a particular
        // comment after updateData.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;
        final MarketCommentItem item = list.get(position);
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
        // A state of 0 or below centers the text (state 0 gives centered, state 1 gives
        // left-aligned); both branches set gravity so a recycled row never keeps the previous
        // item's alignment.
        if (item.state<1) {
            holder.text.setGravity(Gravity.CENTER);
        } else {
            holder.text.setGravity(Gravity.LEFT);
        }
        // Listeners are cleared here because a recycled row may still hold click handlers from an
        // earlier non-anonymous item, which would otherwise open that item's profile.
        if (item.is_anonymity == 1) {
            holder.name.setText("匿名");
            holder.portrait.setImageResource(R.drawable.default_portrait_nm);
            holder.portrait.setOnClickListener(null);
            holder.name.setOnClickListener(null);

        } else {
            holder.name.setText(item.user == null ? "" : item.user.getName());
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.user == null) {
                        Tools.showMessage(context, "用户为空");
                    } else {
                        openProfile(item.user.getUid());
                    }
                }
            });
            holder.portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.user == null) {
                        Tools.showMessage(context, "用户为空");
                    } else {
                        openProfile(item.user.getUid());
                    }
                }
            });
            // A picture URL is loaded only when it is non-empty and not the literal "NONE"; every
            // other case, including a null user, falls back to the default portrait so the
            // recycled view never shows a stale image.
            if (item.user != null && !TextUtils.isEmpty(item.user.getHeaderPic())
                    && !item.user.getHeaderPic().equals("NONE")) {
                ImageloaderHelper.setImage(holder.portrait, item.user.getHeaderPic(),
                        R.drawable.default_portrait);
            } else {
                holder.portrait.setImageResource(R.drawable.default_portrait);
            }
        }
        holder.time.setText(Tools.formatTimeString(item.created_at));
        holder.text.setText(Tools.stringToSpannable(context, item.text, false));
        holder.text.setMovementMethod(ClickableTextView.LocalLinkMovementMethod.getInstance());

        // Visibility is set in both branches so a recycled row does not keep reply text from a
        // previous item.
        if (!TextUtils.isEmpty(item.replay_text)) {
            holder.replay_text.setVisibility(View.VISIBLE);
            holder.replay_text.setText(Tools.stringToSpannable(context, item.replay_text, false));
        } else {
            holder.replay_text.setVisibility(View.GONE);
        }
        // The handler captures this row's position, and mListener is read at click time, so a
        // listener set after binding still receives the click.
        holder.quick_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    mListener.onItemClick(v, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Opens the profile for the given id; when it matches the current user's uid an extra "no
     * bottom" flag is added.
     */
    private void openProfile(String jid) {
        Intent i = new Intent(context, PersonPage.class);
        i.putExtra("jid", jid);
        i.putExtra("isFromChat", false);
        i.putExtra("from", 1);
        if (jid.equals(Tools.getUserUid())) {
            i.putExtra("no bottom", true);
        }
        context.startActivity(i);
    }

    static final class ViewHolder {
        private RoundImageView portrait;
        private TextView name;
        private TextView time;
        private ClickableTextView text;
        private TextView replay_text;
        private View quick_reply;
    }

    /**
     * Stores the passed list as is and triggers notifyDataSetChanged, which makes the list view
     * call getView again for the visible rows.
     */
    public void updateData(List<MarketCommentItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

}
