/*
 * Marks a sent group message as failed when no receipt arrives in time and tells the UI through a
 * local broadcast. A single lazily created instance schedules the timeout check and sends
 * state-update intents carrying the group id, message id and state.
 */
package com.midalia.blquan.xmpp.listener;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppEvents;

public class MessageStateListener {

    private static MessageStateListener instance;

    public static MessageStateListener getInstance() {
        if (instance == null) {
            instance = new MessageStateListener();
        }
        return instance;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on such a thread;
     * the check runs there after MESSAGE_RECEIPT_TIMEOUT seconds.
     */
    public void addGroupMessageStateListener(final int groupId, final String msgId) {
        // 超时后若消息仍未确认，则标记为发送失败
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // State -1 is written to the database, and the failure broadcast follows only when
                // the database reports an update.
                boolean isUpdated = DbHelper.getInstance().updateGroupMsgState(msgId, -1);
                if (isUpdated)
                    broadcastGroupMsgState(groupId, msgId, -1);
            }
        }, AppConfig.MESSAGE_RECEIPT_TIMEOUT * 1000);
    }

    public void broadcastGroupMsgState(int groupId, String msgId, int state) {
        Intent intent = new Intent();
        intent.putExtra("groupId", groupId);
        intent.putExtra("msgId", msgId);
        intent.putExtra("state", state);
        intent.setAction(XmppEvents.Message_Action_Group_Msg_State_Update);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
        localBroadcastManager.sendBroadcast(intent);
    }
}
