/*
 * Binds a list of group conversation rows to reusable list item views, looked up once per inflated
 * view and kept in the view's tag through ViewHolder. For each row, getView loads the group icon
 * and shows an unread badge capped at 99. It then shows the last message, prefixed with the
 * sender's nickname when one is known. A group of type 0 shows its summary and gray name; other
 * groups show the last message time, and a state icon appears for states 1 and 2. updateData swaps
 * in a new list and asks the list to redraw.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.db.model.GroupMsgList;
import com.midalia.blquan.db.model.GroupUserInfo;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.util.GroupUserInfoHelper;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

import java.util.List;

/**
 * Adapter whose rows all come from msgListData; groupUserList is declared but this class never
 * assigns or reads it.
 */
public class GroupMsgListAdapter extends BaseAdapter {
    private List<GroupMsgList> msgListData;
    private LayoutInflater inflater = null;
    private Context context = null;
    private List<GroupUserInfo> groupUserList = null;

    /**
     * The list is kept by reference, so later changes to it show up only after
     * notifyDataSetChanged or updateData.
     */
    public GroupMsgListAdapter(Context context, List<GroupMsgList> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.msgListData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never calls getView while no data is set.
        return msgListData == null ? 0 : msgListData.size();
    }

    @Override
    public Object getItem(int i) {
        return msgListData == null ? null : msgListData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.msg_group_msg_item, null);
            holder = new ViewHolder();
            holder.groupIcon = (ImageView) view.findViewById(R.id.groupIcon);
            holder.msgCount = (ImageView) view.findViewById(R.id.msgCount);
            holder.txtMsgCount = (TextView) view.findViewById(R.id.txtMsgCount);
            holder.lastMsg = (TextView) view.findViewById(R.id.lastMsg);
            holder.groupName = (TextView) view.findViewById(R.id.groupName);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.summary = (TextView) view.findViewById(R.id.summary);
            holder.state = (ImageView) view.findViewById(R.id.state);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Assumes msgListData is non-null here, which holds whenever getCount returned more than
        // zero.
        GroupMsgList item = msgListData.get(position);
        // The image directory is built from the current user's jid and the group id, for example
        // "<jid>/group_12" for group 12.
        String directory = XmppService.getMyJid() + "/group_" + item.getGroupId();
        ImageloaderHelper.setImage(holder.groupIcon, item.getGroupIcon(), R.drawable.default_portrait, directory, null);

        // Both badge views are hidden when there are no unread messages, so a recycled row never
        // keeps an older count.
        if (item.getUnread() > 0) {
            // The count is capped for display: 150 unread shows "99", 5 shows "5", and exactly 99
            // shows "99".
            holder.txtMsgCount.setText(String.valueOf(item.getUnread() < 99 ? item.getUnread() : 99));
            holder.txtMsgCount.setVisibility(View.VISIBLE);
            holder.msgCount.setVisibility(View.VISIBLE);
            holder.msgCount.setVisibility(View.VISIBLE);
        } else {
            holder.txtMsgCount.setVisibility(View.INVISIBLE);
            holder.msgCount.setVisibility(View.INVISIBLE);
        }
        // An empty last message clears the text explicitly, because the view may be recycled from
        // a row that had one.
        if (TextUtils.isEmpty(item.getLastMsg())) {
            holder.lastMsg.setText("");
        } else {
            // The raw message and its type go through FaceMap.getFaceDescript, which gives the
            // CharSequence to display.
            CharSequence lastMsg = FaceMap.getFaceDescript(item.getLastType(), item.getLastMsg());
            String nickname = GroupUserInfoHelper.getGroupUserNickname(item.getLastUid());
            if (!TextUtils.isEmpty(nickname)) {
                // Inserting into a SpannableStringBuilder keeps any spans in lastMsg while
                // prefixing the sender, so nickname "Amy" and message "hi" display as "Amy:hi".
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(lastMsg);
                spannableStringBuilder.insert(0, nickname + ":");
                holder.lastMsg.setText(spannableStringBuilder);
            } else {
                holder.lastMsg.setText(lastMsg);
            }
        }
        holder.groupName.setText(item.getGroupName());
        ImageloaderHelper.setImage(holder.groupIcon, item.getGroupIcon(), R.drawable.default_portrait);
        // Type 0 groups show a summary instead of a time and use the gray name color; every other
        // type shows the time only when a last message exists.
        if (item.getGroupType() == 0) {
            holder.time.setVisibility(View.GONE);
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(Tools.toSbcCase(item.getSummary()));
            holder.groupName.setTextColor(context.getResources().getColor(R.color.group_name_gray));
        } else {
            if (TextUtils.isEmpty(item.getLastMsg())) {
                holder.lastMsg.setText("");
                holder.time.setVisibility(View.GONE);
            } else {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setText(Tools.formatTimeString(item.getLastTimestamp()));
            }
            holder.summary.setVisibility(View.GONE);
            holder.groupName.setTextColor(context.getResources().getColor(R.color.group_name_normal));
        }

        // The state icon is made visible first because the default branch hides it, and a recycled
        // view may arrive hidden.
        holder.state.setVisibility(View.VISIBLE);
        switch (item.getGroupState()) {
            case 1:
                holder.state.setImageResource(R.drawable.group_setting_not_notify);
                break;
            case 2:
                holder.state.setImageResource(R.drawable.group_setting_none);
                break;
            default:
                holder.state.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Replaces the list reference without copying it and triggers a redraw of all rows.
     */
    public void updateData(List<GroupMsgList> data) {
        this.msgListData = data;
        notifyDataSetChanged();
    }

    /**
     * Caches the child views of one row so findViewById runs only when a row is first inflated.
     */
    static final class ViewHolder {
        public ImageView groupIcon;
        public ImageView msgCount;
        public TextView txtMsgCount;
        public TextView lastMsg;
        public TextView groupName;
        public TextView time;
        public TextView summary;
        public ImageView state;
    }
}
