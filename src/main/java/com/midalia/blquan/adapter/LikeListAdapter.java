/*
 * Binds "like" entries to reusable rows whose look and actions depend on each item's status.
 * Status 0 is locked: the lock icon opens an UnlockChatDialog, and a successful response sets the
 * item to status 1 with its user panel visible before the list redraws. Statuses 1 and 2 are
 * unlocked. There the lock icon toggles the user panel, and the choice is stored in the item's
 * visibility field so it survives view recycling. Status 1 offers a like button sent through
 * XmppService, while status 2 shows a fixed matched label. Items are changed in place, and each
 * change calls notifyDataSetChanged so getView applies it again.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.response.LoveLockResponse;
import com.midalia.blquan.model.LikeListItem;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.widget.RoundImageView;
import com.midalia.blquan.widget.UnlockChatDialog;
import com.midalia.blquan.xmpp.XmppService;

import java.util.List;

public class LikeListAdapter extends BaseAdapter {
    private Context context;
    private List<LikeListItem> likeList;
    private LayoutInflater inflater;

    /**
     * Reassigned on every getView call, so it holds the holder of the row bound last.
     */
    private ViewHolder holder;

    public LikeListAdapter(Context context, List<LikeListItem> likeList) {
        this.context = context;
        this.likeList = likeList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return likeList == null ? 0 : likeList.size();
    }

    @Override
    public Object getItem(int position) {
        return likeList == null ? null : likeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;

        // The item is read before the view is prepared; this assumes likeList is non-null, which
        // holds whenever getCount returned more than zero.
        final LikeListItem item = likeList.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.like_list_item, parent, false);
            holder = new ViewHolder();
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.datetime = (TextView) convertView.findViewById(R.id.datetime);
            holder.lock = (ImageView) convertView.findViewById(R.id.lock);
            holder.layout_user = (LinearLayout) convertView.findViewById(R.id.layout_user);
            holder.portrait = (RoundImageView) convertView.findViewById(R.id.portrait);
            holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
            holder.love = (ImageView) convertView.findViewById(R.id.love);
            holder.matched = (TextView) convertView.findViewById(R.id.matched);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.content.setText(item.content);
        holder.datetime.setText(Tools.formatTimeString(item.date));
        // A status other than 0, 1 or 2 matches no case, so the row keeps whatever a recycled view
        // last showed apart from content and time.
        switch (item.status) {
            // lock
            case 0:
                holder.lock.setImageResource(R.drawable.lock);
                holder.lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog receives the item's uid as a string and reports the server
                        // result to this listener.
                        UnlockChatDialog dialog = new UnlockChatDialog(context, new HttpListener() {
                            @Override
                            public void onSuccess(Object response) {
                                // A null response or one of another type is ignored without any
                                // message.
                                if(response != null && response instanceof LoveLockResponse) {
                                    LoveLockResponse res = (LoveLockResponse) response;
                                    // Only a code equal to the success constant unlocks the item;
                                    // any other code shows the server's message.
                                    if(res.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
                                        // The item is set to status 1 and a visible panel, so the
                                        // redraw shows the unlocked row with its user details
                                        // open.
                                        item.status = 1;
                                        item.visibility = View.VISIBLE;
                                        notifyDataSetChanged();
                                    } else {
                                        Tools.showMessage(context, res.msg);
                                    }
                                }
                            }

                            @Override
                            public void onFail(VolleyError error) {
                                Tools.showMessage(context, R.string.sys_error);
                            }
                        }, 0, String.valueOf(item.uid));
                        dialog.show();
                    }
                });
                // A locked row clears the like listener and always hides the user panel, storing
                // GONE in the item as well.
                holder.love.setOnClickListener(null);
                holder.layout_user.setVisibility(View.GONE);
                item.visibility = View.GONE;
                break;
            case 1:
            case 2:
                holder.lock.setImageResource(R.drawable.unlock);
                holder.lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the stored visibility: an open panel closes, and a closed one
                        // opens with the nickname filled in.
                        if(item.visibility == View.VISIBLE) {
                            holder.layout_user.setVisibility(View.GONE);
                            item.visibility = View.GONE;
                        } else {
                            holder.layout_user.setVisibility(View.VISIBLE);
                            item.visibility = View.VISIBLE;
                            holder.nickname.setText(item.nickname);
                        }
                        // The redraw runs getView again, which applies item.visibility to the
                        // panel, so the stored value is what decides the result.
                        notifyDataSetChanged();
                    }
                });
                // Status 1 shows the like button and hides the matched label; status 2 does the
                // reverse.
                if(item.status == 1) {
                    holder.matched.setVisibility(View.GONE);
                    holder.love.setVisibility(View.VISIBLE);
                    holder.love.setBackgroundResource(R.drawable.encounter_icon_love);
                    holder.love.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends a like to this item's uid and email, with the fixed arguments
                            // 1 and 0.
                            XmppService.singleSendLike(String.valueOf(item.uid), item.email, 1, 0);
                        }
                    });
                } else {
                    holder.matched.setVisibility(View.VISIBLE);
                    holder.matched.setText("已一见钟情");
                    holder.love.setVisibility(View.GONE);
                }
                // Applies the stored per-item visibility, so each row shows its own panel state
                // whatever view it reuses.
                holder.layout_user.setVisibility(item.visibility);
                holder.nickname.setText(item.nickname);
                holder.nickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openProfile(String.valueOf(item.uid), item.status);
                    }
                });
                holder.portrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openProfile(String.valueOf(item.uid), item.status);
                    }
                });
                ImageloaderHelper.setImage(holder.portrait, item.thumbnail);
                break;
        }

        return convertView;
    }

    public void updateData(List<LikeListItem> likeList) {
        this.likeList = likeList;
        notifyDataSetChanged();
    }

    /**
     * Opens a profile page, reusing an existing one through REORDER_TO_FRONT, and adds the "no
     * bottom" extra only for status 1.
     */
    private void openProfile(String jid, int status) {
        Intent intent = new Intent(context, PersonPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("jid", jid);
        intent.putExtra("isFromChat", false);
        intent.putExtra("from", 1);
        if (status == 1) {
            intent.putExtra("no bottom", true);
        }
        context.startActivity(intent);
    }

    /**
     * Caches a row's child views so lookups run only when a row is first inflated.
     */
    static final class ViewHolder {
        private TextView content;
        private TextView datetime;
        private ImageView lock;
        private LinearLayout layout_user;
        private RoundImageView portrait;
        private TextView nickname;
        private ImageView love;
        private TextView matched;
    }
}
