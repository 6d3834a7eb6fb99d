/*
 * Shows a group's members in a pull-to-refresh list, with the group id taken from the host
 * activity's intent. onCreateView builds the view once and starts a "down" load. Pull-to-refresh
 * sends "down" with extra cleared, and reaching the end of the list sends "up" with the last extra
 * the server returned. Each answer passes through loadData's listener, which records its request
 * type in getType before onSuccess either replaces or appends rows. Tapping a row opens that
 * member's PersonPage.
 */
package com.midalia.blquan.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.GroupUserRequest;
import com.midalia.blquan.http.response.GroupUserResponse;
import com.midalia.blquan.model.GroupUser;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.PersonPage;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberFragment extends BaseFragment implements HttpListener {

    private PullToRefreshLayout rootView;
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private UserListAdapter adapter;
    /**
     * Value copied from each response and sent back with the next request; pull-to-refresh clears
     * it so the next "down" request goes out without one.
     */
    private String extra;
    /**
     * Type of the request whose answer is being applied: "down" makes onSuccess clear the rows
     * first, and "up" appends to them.
     */
    private String getType = "down";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built and loaded once per fragment instance, and later calls reuse the
        // cached tree, so coming back to this fragment does not reload the list.
        if (rootView == null) {
            rootView = (PullToRefreshLayout) inflater.inflate(R.layout.fragment_trend_list, container, false);
            refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_layout);
            listView = (PullableListView) rootView.findViewById(R.id.list);
            initViews();
            loadData("down");
        }
        // A cached view may still be attached to the container from an earlier call, and a view
        // can have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Once rootView is null, onSuccess and onFail do nothing, so an answer that arrives after
        // destruction is ignored.
        rootView = null;
        refreshLayout = null;
        listView = null;
        // The adapter is made with the view, so a fragment never shown has none.
        if (adapter != null) {
            adapter.clear();
        }
        adapter = null;
        super.onDestroy();
    }

    private void initViews() {
        rootView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                extra = "";
                loadData("down");
            }
        });
        listView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(PullableListView pullableListView) {
                loadData("up");
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupUser user = (GroupUser) parent.getItemAtPosition(position);
                Intent intent = new Intent(view.getContext(), PersonPage.class);
                intent.putExtra("jid", user.uid);
                intent.putExtra("from", 1);
                // When the tapped member is the signed-in user, the "no bottom" flag is also put
                // on the intent.
                if (user.uid.equals(Tools.getUserUid())) {
                    intent.putExtra("no bottom", true);
                }
                startActivity(intent);
            }
        });
        // The adapter starts empty and holds this list; onSuccess fills it through clear and
        // addAll.
        ArrayList<GroupUser> list = new ArrayList<>();
        adapter = new UserListAdapter(getActivity(), list);
        listView.setAdapter(adapter);
    }

    private void loadData(final String get_type) {
        GroupUserRequest request = new GroupUserRequest();
        // If the host intent has no groupId extra, 0 is sent.
        request.groupId = getActivity().getIntent().getIntExtra("groupId", 0);
        request.getType = get_type;
        request.extra = extra;
        request.send(new HttpListener() {
            @Override
            public void onSuccess(Object data) {
                // onSuccess reads getType to replace or append, as this answer's own request asked.
                getType = get_type;
                GroupMemberFragment.this.onSuccess(data);
            }

            @Override
            public void onFail(VolleyError error) {
                GroupMemberFragment.this.onFail(error);
            }
        });
    }

    @Override
    public void onSuccess(Object data) {
        if (rootView != null && data != null) {
            GroupUserResponse response = (GroupUserResponse) data;
            extra = response.extra;
            // Rows change only when the answer carries members, but the refresh and load-more
            // indicators are finished either way.
            if (response.list != null && !response.list.isEmpty()) {
                if (getType.equals("down")) {
                    adapter.clear();
                }
                adapter.addAll(response.list);
            }
            refreshLayout.refreshFinish(0);
            listView.loadmoreFinish();
            // A no-more-data code calls finishAll and hides the load-more footer.
            if (response.code.equals(SysConstants.SYS_RESPONSE_NO_MORE_DATA)) {
                listView.finishAll();
                listView.setLoadmoreVisible(false);
            }
        }
    }

    @Override
    public void onFail(VolleyError error) {
        if (rootView != null) {
            // A failure ends both indicators with status 1, against 0 on success, and leaves the
            // rows and extra unchanged.
            refreshLayout.refreshFinish(1);
            listView.loadmoreFinish();
        }
    }

    private static class UserListAdapter extends ArrayAdapter<GroupUser> {
        public UserListAdapter(Context context, List<GroupUser> objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses a
            // default one.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates trend_list_item and caches its four views in the tag, and a
            // recycled row reads them back, so findViewById runs only when a row view is first
            // created.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.trend_list_item, parent, false);
                holder = new ViewHolder();
                holder.porImageView = (ImageView) convertView.findViewById(R.id.portrait);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.textView = (TextView) convertView.findViewById(R.id.trend_text);
                holder.tipsView = (TextView) convertView.findViewById(R.id.trend_tips);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupUser user = getItem(position);
            ImageloaderHelper.setImage(holder.porImageView, user.headIcon, R.drawable.default_portrait);
            // The time field is blanked, the nickname goes in the main text and the job title in
            // the tips line.
            holder.timeView.setText("");
            holder.textView.setText(user.nickName);
            holder.tipsView.setText(user.jobTitle);
            holder.tipsView.setTextSize(13.5f);
            // Sex 1 puts boy_icon to the left of the job title, and sex 0 puts girl_icon there.
            if (user.sex == 1) {
                holder.tipsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.boy_icon, 0, 0, 0);
            } else if (user.sex == 0) {
                holder.tipsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.girl_icon, 0, 0, 0);
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView porImageView;
        TextView timeView;
        TextView textView;
        TextView tipsView;
    }
}
