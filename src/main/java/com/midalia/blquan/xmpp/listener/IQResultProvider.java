/*
 * Smack IQ provider that builds no IQ. It re-serialises the incoming child element, up to the
 * closing response tag, into a string. It looks up a broadcast action for the element's namespace
 * in XmppEvents.eventMap and sends the string locally with any request id. Two actions get extra
 * work: group-chat receipts update stored message state and notify MessageStateListener, and
 * user-detail responses are parsed into UserInfo, saved to preferences and the database, and
 * rebroadcast. The helper parsers read the serialised string back with a new pull parser.
 */
package com.midalia.blquan.xmpp.listener;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Xml;

import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupUserInfo;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.model.MessageReceipt;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppBroadcastReceiver;
import com.midalia.blquan.xmpp.XmppEvents;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IQResultProvider implements IQProvider {

    private static final String TAG = "IQResultProvider";

    public IQResultProvider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Every result leaves through local broadcasts, so the IQ returned to Smack is null.
        broadcastResponseContent(parser);
        return null;
    }

    private void broadcastResponseContent(XmlPullParser parser) {
        StringBuffer buf = new StringBuffer();
        boolean done = false;
        try {
            // Uses the namespace of the element the parser is positioned on. If the namespace has
            // no mapping, the element is still consumed but nothing is broadcast.
            String eventName = XmppEvents.eventMap.get(parser.getNamespace());
            String requestId = "";
            // The request id is whatever the first attribute holds, whatever its name.
            if (parser.getAttributeCount() > 0)
                requestId = parser.getAttributeValue(0);

            // The opening tag is written without attributes. For example, a start element named
            // response with id="7" becomes "<response>", and "7" travels only as the requestId
            // extra.
            buf.append("<").append(parser.getName()).append(">");
            // Reading stops at the first closing tag named response, so the parser is left just
            // past it for Smack to continue.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    buf.append("<").append(parser.getName());
                    int attrCount = parser.getAttributeCount();
                    if (attrCount > 0) {
                        for (int i = 0; i < attrCount; i++) {
                            // Attribute values are re-escaped because the parser returns them
                            // decoded; attribute names are copied as they are.
                            buf.append(" ").append(parser.getAttributeName(i)).append("=\"").append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append("\"");
                        }
                    }
                    buf.append(">");
                }
                // getText is null on tag events, so only character data is appended here. The
                // parser hands it back with entities decoded, so it is escaped again.
                if (!TextUtils.isEmpty(parser.getText()))
                    buf.append(StringUtils.escapeForXML(parser.getText()));
                if (eventType == XmlPullParser.END_TAG) {
                    buf.append("</").append(parser.getName()).append(">");
                    if (parser.getName().equals("response")) {
                        done = true;
                    }
                }
            } // end while

            String response = buf.toString();
            if (!TextUtils.isEmpty(eventName)) {
                Intent i = new Intent();
                i.setAction(eventName);
                i.putExtra("result", response);
                if (!TextUtils.isEmpty(requestId))
                    i.putExtra("requestId", requestId);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
                // The generic result broadcast is queued before any type-specific handling below,
                // whatever that handling does.
                localBroadcastManager.sendBroadcast(i);

                switch (eventName) {
                    case XmppEvents.Message_Receive_Receipt:
                        MessageReceipt messageReceipt = getMessageReceiptInfo(response);
                        if(messageReceipt.type.equals("chat")) {

                        } else if(messageReceipt.type.equals("groupchat")) {
                            // The stored group message state is set to 1 before listeners are
                            // notified, so a listener reading the database sees the new state.
                            DbHelper.getInstance().updateGroupMsgState(messageReceipt.msgId, 1);
                            LogHelper.d("debug_log", "开始收广播");
                            MessageStateListener.getInstance().broadcastGroupMsgState(messageReceipt.groupId, messageReceipt.msgId, 1);
                        }
                        break;
                    case XmppEvents.Userinfo_Detail:
                        // Null when the response has no userInfo element, in which case nothing is
                        // saved or rebroadcast.
                        UserInfo userInfo = getUserInfo(response);
                        if(userInfo != null) {
                            updateLocalUserInfo(userInfo);
                            Bundle bundle = new Bundle();
                            // Receivers must read the key exactly as spelled here, "usrInfo"; the
                            // uid extra carries the user's jid.
                            bundle.putSerializable("usrInfo", userInfo);
                            Intent intentUserInfo = new Intent();
                            intentUserInfo.setAction(XmppEvents.Userinfo_Detail_Result);
                            intentUserInfo.putExtra("uid", userInfo.getMyJid());
                            intentUserInfo.putExtras(bundle);
                            LocalBroadcastManager userInfoBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
                            userInfoBroadcastManager.sendBroadcast(intentUserInfo);
                        }
                        break;
                    default:

                        break;
                }

            }
        } catch (Exception ex) {
            // Any failure in parsing, storage or broadcasting ends up here and is only logged.
            LogHelper.e(ex.getStackTrace().toString());
        }

    }

    /**
     * Reparses the serialised response and hands element reading to
     * XmppBroadcastReceiver.getUserInfo. It stops at the first userInfo element or at the closing
     * response tag. Any exception leaves the result as it was, null if it fails before that
     * element.
     */
    private static UserInfo getUserInfo(String xml) {
        UserInfo userInfo = null;

        XmlPullParser parser = Xml.newPullParser();
        try {
            // Encoded and parsed as UTF-8 on both sides, so non-ASCII text survives the round
            // trip.
            InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            parser.setInput(in, "UTF-8");

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("userInfo")) {
                        userInfo = XmppBroadcastReceiver.getUserInfo(parser);
                        done = true;
                    }
                }
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals("response")) {
                    done = true;
                }
            }
        } catch (Exception e) {

        }
        return userInfo;
    }

    /**
     * Updates up to three places for the given user: the own-profile preferences, database row and
     * broadcast when the jid is the logged-in user's; the matching message-list entry; and the
     * matching group member record.
     */
    private static void updateLocalUserInfo(UserInfo userInfo) {
        /**
         * 更新本地自己的个人资料
         */
        if(userInfo.getMyJid().equals(XmppService.getMyJid())) {
            PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_status", String.valueOf(userInfo.getState()));
            PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_portrait_url", userInfo.getThumbnail());
            PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_sex", userInfo.getSex());
            try {
                DbHelper.getInstance().getUserInfoDao().createOrUpdate(userInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction(XmppEvents.Userinfo_UpdateMyUserInfo);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
            localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * 更新对应会话的个人资料
         */
        MsgList msgList = DbHelper.getInstance().getMsgList(userInfo.getMyJid());
        // Only an existing conversation entry is updated; none is created for a user without one.
        if(msgList != null) {
            LogHelper.d(TAG, "更新本地用户个人资料");
            msgList.setNickname(userInfo.getNickname());
            msgList.setPortraitUrl(userInfo.getThumbnail());
            try {
                DbHelper.getInstance().getMsgListDao().createOrUpdate(msgList);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The jid must be numeric here; otherwise parseInt throws. The exception reaches the catch
        // in broadcastResponseContent after the earlier updates, and the Userinfo_Detail_Result
        // broadcast is skipped.
        GroupUserInfo groupUserInfo = DbHelper.getInstance().getGroupUserInfo(Integer.parseInt(userInfo.getMyJid()));

        if(groupUserInfo != null) {
            groupUserInfo.setNickname(userInfo.getNickname());
            groupUserInfo.setThumbnail(userInfo.getThumbnail());
            try {
                DbHelper.getInstance().getGroupUserInfoDao().createOrUpdate(groupUserInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills type, msgId and groupId from the matching elements. Absent elements leave their
     * defaults, and a parse error returns whatever was read before it.
     */
    private static MessageReceipt getMessageReceiptInfo(String xml) {
        MessageReceipt messageReceipt = new MessageReceipt();

        XmlPullParser parser = Xml.newPullParser();
        try {
            InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            parser.setInput(in, "UTF-8");

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("type")) {
                        messageReceipt.type = parser.nextText();
                    } else if(parser.getName().equals("msgId")){
                        messageReceipt.msgId = parser.nextText();
                    } else if(parser.getName().equals("groupId")) {
                        // The groupId text must be an integer; a parse failure lands in the catch
                        // below and leaves groupId at its default.
                        messageReceipt.groupId = Integer.parseInt(parser.nextText());
                    }
                }
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals("response")) {
                    done = true;
                }
            }
        } catch (Exception e) {

        }
        return messageReceipt;
    }
}
