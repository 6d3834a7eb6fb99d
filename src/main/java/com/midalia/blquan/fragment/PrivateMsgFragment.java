package com.midalia.blquan.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.MsgListAdapter;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.Chat;
import com.midalia.blquan.xmpp.XmppApplication;

import java.sql.SQLException;
import java.util.List;

/**
 * 私聊消息列表
 */
public class PrivateMsgFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        AdapterView.OnItemLongClickListener, View.OnTouchListener {

    private View rootView = null;
    private PullableListView list_message = null;
    private PullToRefreshLayout refreshLayout;
    private List<MsgList> list;
    private MsgListAdapter msgListAdapter;
    private InnerReceiver innerReceiver;

    private static final String TAG = "PrivateMsgFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_private_msg, container, false);
            initView();
            registerReceiver();

            new AsyncTask<Boolean, Integer, Boolean>(){
                @Override
                protected void onPreExecute() {
                    Tools.showLoadingDialog(getActivity());
                }

                @Override
                protected Boolean doInBackground(Boolean... params) {
                    loadMsgList();
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (list_message != null) { // null once onDestroy ran
                        list_message.setAdapter(msgListAdapter);
                        refreshLayout.refreshFinish(0);
                    }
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


    private void registerReceiver(){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        innerReceiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter("Message_Action_Receive");
        filter.addAction("Message_Action_Send");
        filter.addAction("Userinfo_Detail_Result");
        filter.addAction(LocalAction.MESSAGE_UNREAD_REFRESH);
        manager.registerReceiver(innerReceiver, filter);
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(innerReceiver);
        innerReceiver = null;

        rootView = null;
        list_message = null;
        refreshLayout = null;
        list = null;
        msgListAdapter = null;
        super.onDestroy();
    }

    /**
     * 初始化view
     */
    private void initView() {
        list_message = (PullableListView) rootView.findViewById(R.id.list_message);
        list_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MsgList msgList = list.get(position);
                String friendJid = msgList.getFriendJid();
                String nickname = msgList.getNickname();
                int unread = msgList.getUnread();
                int chatType = msgList.getChatType();
                int msgType = msgList.getMsgType();

                Intent intent = new Intent(getActivity(), Chat.class);
                intent.putExtra("friendJid", friendJid);
                intent.putExtra("nickname", nickname);
                intent.putExtra("unread", unread);
                intent.putExtra("chatType", chatType);
                intent.putExtra("msgType", msgType);
                intent.putExtra("notifyChatType", SysConstants.CHAT_TYPE_NORMAL);
                startActivity(intent);
            }
        });
        list_message.setOnItemLongClickListener(this);
        list_message.enableAutoLoad(false);
        list_message.setLoadmoreVisible(false);

        refreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                loadMsgList();
                list_message.setAdapter(msgListAdapter);
                refreshLayout.refreshFinish(0);
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(list == null || list.isEmpty()){
            return false;
        }
        final MsgList msgList = list.get(position);

        if(msgList.getFriendJid().equals(AppConfig.XIAO_ER_JID)) return false;  //小二的信息，不给删除

        String items[] = new String[]{"删除"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(msgList.getNickname())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            DbHelper dbHelper = DbHelper.getInstance();

                            //删除会话
                            int deletedLists = dbHelper.getMsgListDao().delete(msgList);
                            //删除聊天记录
                            String sql = "delete from MsgHistory where myJid=? and friendJid=?";
                            int deletedMessages = dbHelper.getMsgHistoryDao().executeRaw(sql, msgList.getMyJid(), msgList.getFriendJid());
                            Log.d("-->", "删除消息："+msgList.getNickname()+", 会话："+deletedLists+", 消息："+deletedMessages);

                            //从列表移除并刷新显示
                            list.remove(msgList);
                            msgListAdapter.notifyDataSetChanged();
                            //发广播进行unread数量计算
                            LocalBroadcastManager.getInstance(XmppApplication.getInstance()).sendBroadcast(new Intent(LocalAction.MESSAGE_UNREAD_REFRESH));
                            //取消Notification
                            NotificationManager nm = (NotificationManager)XmppApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(7303);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
        return true;
    }


    /**
     * 加载消息列表
     */
    private void loadMsgList() {
        try {
            List<MsgList> all = DbHelper.getInstance().getAllMsgList();

            if(msgListAdapter == null){
                msgListAdapter = new MsgListAdapter(getActivity(), all);
            }else{
                msgListAdapter.updateData(all);
            }
            list = all;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.performClick();
        Tools.hideKeyboard(getActivity());
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int notifyChatType = intent.getIntExtra("notifyChatType", -1); //私聊，群聊

            if(action.equals("Message_Action_Receive") || action.equals("Message_Action_Send")){
                MsgList msgList = (MsgList)intent.getExtras().getSerializable("msgList");
                if(msgList != null && list != null){
                    boolean isFound = false;

                    for(int i=0; i<list.size(); i++){
                        if(list.get(i).getFriendJid().equals(msgList.getFriendJid())){
                            isFound = true;
                            list.remove(i);
                            list.add(0, msgList);
                            msgListAdapter.updateData(list);
                            break;
                        }
                    }
                    if(!isFound){
                        list.add(0, msgList);
                        msgListAdapter.updateData(list);
                    }
                }
            }else if(action.equals("Userinfo_Detail_Result")){
                //用户信息详情广播返回
                LogHelper.d(TAG, "消息列表更新用户头像和昵称广播");
                if(list != null){
                    UserInfo userInfo = (UserInfo)intent.getSerializableExtra("usrInfo");  //远程用户信息
                    if(userInfo != null){
                        for(int i = 0; i<list.size(); i++){
                            if(list.get(i).getFriendJid().equals(userInfo.getMyJid())){
                                if(!TextUtils.isEmpty(userInfo.getThumbnail())){
                                    list.get(i).setPortraitUrl(userInfo.getThumbnail());
                                }
                                list.get(i).setNickname(userInfo.getNickname());
                                msgListAdapter.updateData(list);
                                break;
                            }
                        }
                    }
                }
            }else if(action.equals(LocalAction.MESSAGE_UNREAD_REFRESH) && notifyChatType == SysConstants.CHAT_TYPE_NORMAL){
                //未读信息清零
                if(list != null){
                    String friendJid = intent.getStringExtra("friendJid");
                    for(int i=0; i<list.size(); i++){
                        if(list.get(i).getFriendJid().equals(friendJid)){
                            list.get(i).setUnread(0);
                            msgListAdapter.updateData(list);
                            break;
                        }
                    }
                }
            }
        }
    }
}
