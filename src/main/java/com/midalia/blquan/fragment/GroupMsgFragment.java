/*
 * Lists the user's group conversations, keeps them in step with the server and with local
 * broadcasts, and shows a check notice above the list. On the first onCreateView it creates the
 * Volley queue and Gson, registers InnerReceiver, then runs loadMsgList and showNotice on an
 * AsyncTask behind a loading dialog. loadMsgList fetches the group list, writes each group to
 * DbHelper, deletes messages of groups the server no longer returns, and reads the merged list
 * back from the database. If that fails, loadLocalData shows the database copy alone. The list
 * field is shared by the adapter, the click handler and InnerReceiver, which reorders it as
 * messages are sent or received.
 */
package com.midalia.blquan.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.GroupMsgListAdapter;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupMsgList;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.GroupListRequest;
import com.midalia.blquan.http.response.GroupListResponse;
import com.midalia.blquan.model.GroupNotice;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.GroupChatHome;
import com.midalia.blquan.view.PersonPageEdit;
import com.midalia.blquan.xmpp.XmppService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupMsgFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener {

    static final String TAG = "GroupMsgFragment";

    private View rootView = null;
    private PullToRefreshLayout refreshLayout;
    private PullableListView list_message = null;
    /**
     * Rows shown in the list; the click handler indexes this list by position, so it has to hold
     * the same data the adapter shows.
     */
    private List<GroupMsgList> list;
    private GroupMsgListAdapter msgListAdapter;
    private Gson gson;
    private RequestQueue queue;
    /**
     * Text from the last /group/check answer; handler puts it into the notice view.
     */
    private String noticeContent;
    private InnerReceiver innerReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The queue, the receiver and the first load are set up once per instance; the receiver
        // registered here is unregistered in onDestroy.
        if (rootView == null) {
            gson = new Gson();
            queue = Volley.newRequestQueue(getActivity());
            rootView = inflater.inflate(R.layout.fragment_group_msg, container, false);
            initView();
            registerReceiver();
            // The loading dialog is shown before doInBackground and hidden after it returns.
            // showNotice only queues its Volley request, so the dialog does not wait for the
            // notice answer.
            new AsyncTask<Boolean, Integer, Boolean>() {
                @Override
                protected void onPreExecute() {
                    Tools.showLoadingDialog(getActivity());
                }

                @Override
                protected Boolean doInBackground(Boolean... params) {
                    loadMsgList();
                    showNotice();
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    Tools.hideLoadingDialog();
                }
            }.execute(true);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void registerReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());

        innerReceiver = new InnerReceiver();
        // Both group message actions, the unread refresh, the group refresh and user-info updates
        // are all delivered to InnerReceiver; a sender's action string has to match one of these
        // exactly.
        IntentFilter filter = new IntentFilter("Message_Action_Receive_Group_Msg");
        filter.addAction("Message_Action_Send_Group_Msg");
        filter.addAction(LocalAction.MESSAGE_UNREAD_REFRESH);
        filter.addAction(LocalAction.MESSAGE_GROUP_REFRESH);
        filter.addAction("Message_Action_Update_Group_User_Info");
        manager.registerReceiver(innerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Unregistering first means InnerReceiver cannot reach list after it is cleared below.
        manager.unregisterReceiver(innerReceiver);
        innerReceiver = null;
        rootView = null;
        list_message = null;
        list = null;
        msgListAdapter = null;
        super.onDestroy();
    }


    private void initView() {
        list_message = (PullableListView) rootView.findViewById(R.id.list_message);
        list_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupMsgList msgList = list.get(position);
                // A groupType of 0 shows a toast instead of opening the chat.
                if (msgList.getGroupType() == 0){//如果群未激活
                    Tools.showMessage(getActivity(),"该群还尚未激活！");
                }else{
                    // GroupChatHome receives the group's id, name, state, unread count and
                    // activity id, plus the group chat type.
                    Intent intent = new Intent(getActivity(), GroupChatHome.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("groupId", msgList.getGroupId());
                    bundle.putString("groupName", msgList.getGroupName());
                    bundle.putInt("state", msgList.getGroupState());
                    bundle.putInt("unread", msgList.getUnread());
                    bundle.putInt("activityId", msgList.getActivityId());
                    bundle.putInt("notifyChatType", SysConstants.CHAT_TYPE_GROUP_CHAT);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // The whole group list comes in one answer, so automatic load-more and its footer are
        // turned off and only pull-to-refresh is used.
        list_message.enableAutoLoad(false);
        list_message.setLoadmoreVisible(false);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                loadMsgList();
            }
        });
        // Tapping the notice opens PersonPageEdit.
        rootView.findViewById(R.id.group_msg_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PersonPageEdit.class);
                startActivity(intent);
            }
        });
    }

    /**
     * This Handler binds to the looper of the thread that creates the fragment. That lets
     * setNoticeVisible be called from network callbacks and still update the view there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A notice answered after onDestroy finds no view and is dropped.
            if (rootView == null) {
                return;
            }
            TextView notice = (TextView) rootView.findViewById(R.id.group_msg_notice);
            // arg1 holds View.VISIBLE or View.GONE as chosen by setNoticeVisible; the text is set
            // even when the notice is hidden.
            notice.setVisibility(msg.arg1);
            notice.setText(noticeContent);
        }
    };

    private void setNoticeVisible(boolean isShow) {
        Message msg = new Message();
        // Visibility travels in arg1, so one message type covers both showing and hiding.
        msg.arg1 = isShow ? View.VISIBLE : View.GONE;
        handler.sendMessage(msg);
    }

    private void showNotice() {
        try {
            String url = AppConfig.API_SERVER_URL + "/group/check";
            // A form POST whose only parameter, uid, is supplied by getParams.
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            GroupNotice notice = gson.fromJson(response, GroupNotice.class);
                            noticeContent = notice.checkMsg;
                            // The notice stays hidden only when the code is success and checkMsg
                            // is empty. A success code with checkMsg "x" shows it, and any other
                            // code shows it even when the text is empty.
                            if (notice.code.equals(SysConstants.SYS_RESPONSE_SUCCESS) && TextUtils.isEmpty(notice.checkMsg)) {
                                setNoticeVisible(false);
                            } else {
                                setNoticeVisible(true);
                            }
                        }

                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or server error hides the notice.
                            setNoticeVisible(false);
                        }

                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("uid", XmppService.getMyJid());
                    return map;
                }

            };
            queue.add(request);
        } catch (Exception e) {
            // If building or queuing the request throws, the notice is hidden and the list falls
            // back to the database copy.
            setNoticeVisible(false);
            loadLocalData();
        }
    }

    private void loadMsgList() {
        try {
            GroupListRequest request = new GroupListRequest();
            request.uid = XmppService.getMyJid();
            request.send(new HttpListener() {
                @Override
                public void onSuccess(Object data) {
                    // rootView is null after onDestroy, so a list answered after it is dropped.
                    if (data != null && rootView != null) {
                        GroupListResponse response = (GroupListResponse) data;
                        if (response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
                            if (list == null) {
                                list = new ArrayList<GroupMsgList>();
                            }
                            list.clear();
                            StringBuffer groupIds = new StringBuffer();
                            // Each returned group is saved to the database and its id is joined
                            // into a comma list. For groups 3, 8 and 12 the result is "3,8,12",
                            // with no trailing comma because the last id skips the separator; an
                            // empty answer leaves the string empty.
                            for (int i = 0; i < response.list.size(); i++) {
                                DbHelper.getInstance().updateFromGroup(response.list.get(i));//更新群信息
                                if(i == response.list.size() - 1){
                                    groupIds.append(response.list.get(i).groupId);
                                }else{
                                    groupIds.append(response.list.get(i).groupId).append(",");
                                }
                            }

                            //清理无效的群消息，即服务器返回的消息不含该列表
                            DbHelper.getInstance().deleteInvalidGroupMsg(new String(groupIds));

                            //获取最新的群消息
                            list = DbHelper.getInstance().getMyGroupMsgList();

                            // list now points to the database result, so the first answer creates
                            // the adapter and later answers hand the new list to updateData.
                            if (msgListAdapter == null) {
                                msgListAdapter = new GroupMsgListAdapter(getActivity(), list);
                                list_message.setAdapter(msgListAdapter);
                            } else {
                                msgListAdapter.updateData(list);
                            }
                            refreshLayout.refreshFinish(0);
                        } else {
                            // A non-success code ends the refresh with status 1 and leaves the
                            // rows unchanged.
                            refreshLayout.refreshFinish(1);
                        }
                    }
                }

                @Override
                public void onFail(VolleyError error) {
                    // After onDestroy a failure is dropped without a toast.
                    if (rootView == null) {
                        return;
                    }
                    Tools.showMessage(getActivity(), R.string.sys_network_error);
                    // After the network error toast, the list is rebuilt from the database.
                    loadLocalData();
                }
            });
        } catch (Exception e) {
            loadLocalData();
        }
    }

    private void loadLocalData() {
        // Each call reloads list from the database and sets a new adapter, replacing any earlier
        // one, then ends the refresh as a success.
        list = DbHelper.getInstance().getMyGroupMsgList();
        msgListAdapter = new GroupMsgListAdapter(getActivity(), list);
        list_message.setAdapter(msgListAdapter);
        refreshLayout.refreshFinish(0);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    private class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to -1, so an unread broadcast without notifyChatType never matches the
            // group chat branch.
            int notifyChatType = intent.getIntExtra("notifyChatType", -1);
            if (action.equals("Message_Action_Receive_Group_Msg") || action.equals("Message_Action_Send_Group_Msg")) {
                // The sent or received entry moves to the top. With groups 5, 7 and 9 listed, a
                // message for 7 gives 7, 5, 9 with the new entry replacing the old one; a message
                // for 11 gives 11, 5, 7, 9.
                GroupMsgList msgList = (GroupMsgList) intent.getExtras().getSerializable("groupMsgList");
                // Broadcasts that arrive before loadMsgList or loadLocalData has filled list are
                // ignored.
                if (msgList != null && list != null) {
                    boolean isFound = false;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getGroupId() == msgList.getGroupId()) {
                            isFound = true;
                            list.remove(i);
                            list.add(0, msgList);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                    //如果列表中不存在，就加到最前面
                    if (!isFound) {
                        list.add(0, msgList);
                        notifyDataSetChanged();
                    }
                }
            } else if (action.equals(LocalAction.MESSAGE_UNREAD_REFRESH) && notifyChatType == SysConstants.CHAT_TYPE_GROUP_CHAT) {//更新未读消息数
                if (list != null) {
                    int groupId = intent.getIntExtra("groupId", 0);
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getGroupId() == groupId) {
                            // Only the first entry with the matching group id has its unread count
                            // reset to 0.
                            list.get(i).setUnread(0);
                            if (msgListAdapter != null) {
                                msgListAdapter.updateData(list);//listview也更新数据
                            }
                            break;
                        }
                    }
                }
            } else if (action.equals(LocalAction.MESSAGE_GROUP_REFRESH)) {
                // The list and the notice are fetched again; a positive groupId also deletes that
                // group's list entry and message history from the database.
                loadMsgList();
                showNotice();
                int groupId = intent.getIntExtra("groupId", 0);
                if(groupId > 0){//删除与某个圈子相关的所有信息
                    DbHelper.getInstance().deleteGroupMsgList(groupId);
                    DbHelper.getInstance().deleteGroupMsgHistory(groupId);
                }
            } else if (action.equals("Message_Action_Update_Group_User_Info")) {
                // A user-info change only redraws the current rows.
                notifyDataSetChanged();
            }
        }
    }

    private void notifyDataSetChanged() {
        // With no adapter yet, for example when a message arrives before loadMsgList has set one,
        // an adapter is created over list and attached.
        if(msgListAdapter != null){
            msgListAdapter.notifyDataSetChanged();
        }else{
            msgListAdapter = new GroupMsgListAdapter(getActivity(), list);
            list_message.setAdapter(msgListAdapter);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.performClick();
        Tools.hideKeyboard(getActivity());
        // The touch is not consumed, so it still reaches the view's other handlers after the
        // keyboard is hidden.
        return false;
    }
}
