/*
 * Stores incoming and outgoing XMPP chat messages, both one-to-one and group, then raises a
 * status-bar notification and sends local broadcasts for them. processPacket handles received
 * packets and calls savePrivateMsgHistory or saveGroupMsgHistory with isOut 0. The same two
 * methods are public, so sending code can pass isOut 1 and a local file path. Each save reads
 * typed extensions, builds a history record and updates the conversation list row, creating it if
 * absent. It then decides whether to notify through msgNotify, writes both objects to the database
 * and broadcasts the result. The static date format and the last-notification time are shared by
 * every call.
 */
package com.midalia.blquan.xmpp.listener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupMsgHistory;
import com.midalia.blquan.db.model.GroupMsgList;
import com.midalia.blquan.db.model.MsgHistory;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.fragment.GroupChatFragment;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.util.GroupUserInfoHelper;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.MessageReceiptHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.BBS_ReplyToMe;
import com.midalia.blquan.view.Chat;
import com.midalia.blquan.view.GroupChatHome;
import com.midalia.blquan.view.LikeList;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppEvents;
import com.midalia.blquan.xmpp.XmppService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.MessageExtension;
import org.jivesoftware.smack.util.XmppDateTime;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

public class MessageListener implements PacketListener {

    private static final String TAG = "MessageListener";

    /**
     * Shared by both save methods to fill a record's chatDate, the date header placed before a
     * message; it gives month, day and 24-hour time, such as 03月07日 14:05.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());

    /**
     * Time in milliseconds of the most recent msgNotify call; it is static so that it spans every
     * message and lets bursts within one second be silenced.
     */
    private static long lastNotifyTime = 0;

    /**
     * Casts every packet to Message and stores only chat and groupchat types, dropping all others;
     * these are received packets, so isOut is 0 and there is no local file.
     */
    @Override
    public void processPacket(Packet packet) {

        Message message = (Message) packet;

        if (message.getType() == Message.Type.chat) {
            // 处理普通消息
            savePrivateMsgHistory(packet, 0, "");
        } else if (message.getType() == Message.Type.groupchat) {
            // 处理群消息
            saveGroupMsgHistory(packet, 0, "");
        }
    }

    /**
     * Builds and posts the app's notification for a received message. nickname is the title, and
     * friendJid is the peer id or, for groups, the group id as decimal text. groupUserUid is the
     * sender's uid inside the group and is used only to prefix the sender's group nickname.
     * Tapping opens the group home, the like list, the forum reply list or the chat screen,
     * depending on isGroupChat, msgType and chatType.
     */
    private static void msgNotify(String nickname, String friendJid, int unread, String content, int chatType, int msgType, int itemType, boolean isGroupChat, int groupUserUid) {

        XmppApplication xmppApplication = XmppApplication.getInstance();
        NotificationManager nm = (NotificationManager) xmppApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(xmppApplication);

        // Lights are always on; sound and vibration are added only when their preferences are
        // enabled, and both default to true when unset.
        int defaults = Notification.DEFAULT_LIGHTS;

        if (PreferenceUtils.getBool(xmppApplication,"state_voice", true))
            defaults |= Notification.DEFAULT_SOUND;

        if (PreferenceUtils.getBool(xmppApplication, "state_vibrate", true))
            defaults |= Notification.DEFAULT_VIBRATE;

        // 一秒内的连续通知不再响铃和震动
        long time = System.currentTimeMillis();
        // If the previous notification was under 1000 ms ago, sound and vibration are dropped.
        // Example: calls at 10000 and 10600 ms give 600 < 1000, so the second only blinks the
        // light. Because the time is stored on every call, messages arriving every 600 ms stay
        // silent after the first.
        if (time - lastNotifyTime < 1000) {
            defaults = Notification.DEFAULT_LIGHTS;
        }

        lastNotifyTime = time;

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(defaults); // 声音，震动，呼吸灯
        builder.setAutoCancel(true); // 自动关闭
        builder.setContentTitle(nickname);

        // Turns the content into display text according to itemType; the same text serves as the
        // ticker and, in the one-to-one branch, as the body.
        CharSequence contentText = FaceMap.getFaceDescript(itemType, content, true);

        builder.setTicker(contentText); // 通知栏弹出的信息

        builder.setSmallIcon(R.drawable.icon_notify_small); // 通知栏显示的图标

        builder.setLargeIcon(BitmapFactory.decodeResource(xmppApplication.getResources(), R.drawable.icon_notify_large)); // 通知中显示的图标

        PendingIntent pendingIntent = null;

        if (isGroupChat) {
            Intent intent = new Intent(xmppApplication, GroupChatHome.class);
            Bundle bundle = new Bundle();
            // The group id goes back to the group home screen as an int extra parsed from
            // friendJid.
            bundle.putInt("groupId", Integer.parseInt(friendJid));
            bundle.putString("groupName", nickname);
            bundle.putInt("state", 0);
            bundle.putInt("unread", unread);
            // 公共字段
            bundle.putInt("notifyChatType", 3);
            // If the group chat screen already shows this group, the existing activity is brought
            // forward instead of a new task being started.
            if (GroupChatFragment.groupId > 0 && GroupChatFragment.groupId == Integer.parseInt(friendJid)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtras(bundle);
            // With request code 303 and FLAG_UPDATE_CURRENT, a later notification for the same
            // activity class reuses the pending intent and replaces its extras, so the newest
            // group id and unread count win.
            pendingIntent = PendingIntent.getActivity(xmppApplication, 303, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 获取群昵称
            String groupNickname = GroupUserInfoHelper.getGroupUserNickname(groupUserUid);
            // When the sender's group nickname is known, the body reads nickname:content;
            // otherwise it shows just the content.
            if (!TextUtils.isEmpty(groupNickname)) {
                SpannableStringBuilder builderS = new SpannableStringBuilder(contentText);

                builderS.insert(0, groupNickname + ":");

                builder.setContentText(builderS);
            } else {
                builder.setContentText(contentText);
            }

            builder.setContentIntent(pendingIntent);
        } else {
            // msgType 1 with chatType 2 is a like and msgType 3 is a forum reply; both open their
            // list screens without extras, while every other private message opens the chat with
            // this peer.
            if (msgType == 1 && chatType == 2) {
                Intent intent = new Intent(xmppApplication, LikeList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent = PendingIntent.getActivity(xmppApplication, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (msgType == 3) {
                Intent intent = new Intent(xmppApplication, BBS_ReplyToMe.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent = PendingIntent.getActivity(xmppApplication, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent intent = new Intent(xmppApplication, Chat.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("friendJid", friendJid);
                intent.putExtra("nickname", nickname);
                intent.putExtra("unread", unread);
                intent.putExtra("chatType", 0);
                intent.putExtra("msgType", 0);

                // 公共字段
                intent.putExtra("notifyChatType", 0);

                // Chat.friendJid is compared with the sender; on a match the flags are replaced by
                // REORDER_TO_FRONT so the open chat screen is reused.
                if (Chat.friendJid != null && Chat.friendJid.equals(friendJid)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                pendingIntent = PendingIntent.getActivity(xmppApplication, 303, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.setContentText(contentText);
            builder.setContentIntent(pendingIntent);
        }
        // The fixed id 7303 means each new notification replaces the previous one, so only the
        // latest message shows in the status bar.
        nm.notify(7303, builder.build());

    }

    /**
     * 处理（发送和接收）单聊消息
     *
     * @param packet   消息包
     * @param isOut    是否是发出去的消息
     * @param filePath 若发图片／语音消息，filePath为本地路径（原图或原语音文件的本地路径）
     */
    public static void savePrivateMsgHistory(Packet packet, int isOut, String filePath) {

        Message message = (Message) packet;

        // Only chat-type packets are processed; anything else returns with no effect.
        if (message.getType() == Message.Type.chat) {
            String msgId = message.getPacketID();

            // 判断是否已接收到该消息
            if (isOut == 0 && !TextUtils.isEmpty(msgId) && DbHelper.getInstance().isExistMsg(msgId)) return;

            // The raw stanza is written to the chat log before any parsing.
            LogHelper.logChatFile(packet.toXML().toString());
            // A missing extension defaults to the text 0 and an unparsable value falls back to 0,
            // so msgType, chatType and itemType always hold a number.
            int msgType = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("msgType", "msgType"), String.valueOf(0)), 0);
            int chatType = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("chatType", "chatType"), String.valueOf(0)), 0);
            int itemType = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("itemType", "itemType"), String.valueOf(0)), 0);

            String myJid, friendJid;

            // For outgoing messages the local user is the sender and the peer is the recipient.
            // For incoming ones the recipient address is the local user and the sender is the
            // peer. Both are reduced from full JIDs by parseJidServerToJid.
            if (isOut == 1) {
                myJid = XmppService.getMyJid();
                friendJid = Tools.parseJidServerToJid(packet.getTo());
            } else {
                myJid = Tools.parseJidServerToJid(packet.getTo());
                friendJid = Tools.parseJidServerToJid(packet.getFrom());
            }

            Date dt;
            // The local clock is the default timestamp; it is replaced below for delayed messages.
            long milliseconds = System.currentTimeMillis();
            dt = new Date(milliseconds);

            // 离线消息使用延迟信息中的时间
            boolean isOffline = false;
            DelayInformation delay = null;
            // A delay stamp is looked up first under jabber:x:delay and then under urn:xmpp:delay.
            // Finding either marks the message as offline, and an exception while reading leaves
            // it treated as live.
            try {
                delay = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
                if (delay == null)
                    delay = (DelayInformation) packet.getExtension("delay", "urn:xmpp:delay");

                if (delay != null)
                    isOffline = true;
            } catch (Exception ex) {
            }
            // Offline messages take both the Date and the millisecond timestamp from the stamp
            // carried in the packet instead of the arrival time.
            if (isOffline) {
                dt = delay.getStamp();
                milliseconds = dt.getTime();
            }

            MsgHistory record = new MsgHistory();
            record.setMyJid(myJid);
            record.setFriendJid(friendJid);
            record.setIsOut(isOut);
            record.setMsgType(msgType);
            record.setChatType(chatType);
            record.setItemType(itemType);

            // itemType 4 is an image. When sending with a local file, a smaller copy is saved
            // locally as the content and the original path is kept as bigImg.
            if (itemType == 4) {
                if (isOut == 1 && !TextUtils.isEmpty(filePath)) {
                    String smallImgFilePath = ImageHelper.saveImageToLocal(filePath, myJid, friendJid);
                    record.setContent(smallImgFilePath);
                    record.setBigImg(filePath);
                } else {
                    // Otherwise the body is split on a comma. For example, "a.jpg,b.jpg" gives
                    // content a.jpg and bigImg b.jpg, while "a.jpg" alone leaves bigImg unset.
                    String[] imgList = message.getBody().split(",");
                    record.setContent(imgList[0]);
                    if (imgList.length > 1) {
                        record.setBigImg(imgList[1]);
                    }
                }
            } else if (itemType == 3) {
                // itemType 3 is voice. Sent voice keeps its local path; received voice comes
                // base64-encoded in the body and is decoded into a newly generated file, whose
                // path becomes the content.
                if (isOut == 1 && !TextUtils.isEmpty(filePath)) {
                    // 若是发出去的信息，可直接获取本地路径
                    record.setContent(filePath);
                } else {
                    // 若是收到的信息，则需要将base64格式解码，并保存成amr的路径
                    filePath = Tools.generateVoiceFilePath(myJid, friendJid);
                    Tools.decodeBase64ToFile(message.getBody(), filePath);
                    record.setContent(filePath);
                }
                // Received voice is flagged unread on the record itself, separately from the
                // conversation's unread count.
                if (isOut == 0) {
                    record.setUnread(1);
                }
                // The AMR file's duration, divided by 1000, is stored as text in ext; if reading
                // the file throws IOException, the record is still saved without it.
                try {
                    // 将语音时长作为扩展信息保存
                    record.setExt(String.valueOf((int) Math.ceil(Tools.getAmrDuration(new File(filePath)) / 1000L)));
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            } else {
                record.setContent(message.getBody());
            }
            record.setTimestamp(milliseconds);

            // The default title is the peer's nickname; below it is replaced by the stored
            // nickname for an existing conversation or by fixed text for a new one.
            String title = Tools.parseJidToNickname(friendJid);
            MsgList list = DbHelper.getInstance().getMsgList(friendJid);
            // With no conversation row yet, a new one is created with one unread for an incoming
            // message, and this first message always gets a date header; msgType 2 takes its title
            // from a string resource.
            if (list == null) {
                list = new MsgList();
                list.setNickname(title);
                if (msgType == 2) {
                    title = XmppApplication.getInstance().getResources().getString(R.string.chat_match_title);
                } else {
                    title = "新消息";
                }
                if (isOut == 0) {
                    list.setUnread(1);
                }

                record.setChatDate(format.format(dt));
            } else {
                // For an existing conversation, each incoming message adds one to the unread
                // count.
                if (isOut == 0) {
                    list.setUnread(list.getUnread() + 1);
                }
                title = list.getNickname();
                long time = list.getLastTimestamp();
                // A date header is added only if more than five whole minutes passed since the
                // conversation's last message. A gap of 360000 ms gives 6 and gets a header;
                // 359000 ms gives 5 and does not.
                if ((milliseconds - time) / (1000 * 60) > 5) {
                    record.setChatDate(format.format(dt));
                }
            }

            // Likes always get the like title, whichever branch ran above.
            if (msgType == 1 && chatType == 2) {
                title = "有人喜欢你";
            }

            list.setMyJid(myJid);
            list.setFriendJid(friendJid);
            // In the list row, msgType 2 and 4 are stored as 0 and other values are kept.
            list.setMsgType((msgType == 2 || msgType == 4) ? 0 : msgType);
            list.setChatType(chatType);

            // 为会话消息列表显示准备数据
            if (itemType == 4) {
                list.setLastMsg("[图片]");
            } else if (itemType == 3) {
                list.setLastMsg("[语音]");
            } else {
                // Text messages show at most their first 100 characters in the list.
                list.setLastMsg(subContent(message.getBody()));
            }

            // 为信息通知栏显示准备数据
            String notifyContent = message.getBody();
            // The notification shows the full body for text but placeholders for images and voice.
            if (itemType == 4) {
                notifyContent = "[图片]";
            } else if (itemType == 3) {
                notifyContent = "[语音]";
            }

            list.setLastType(itemType);
            list.setLastTimestamp(milliseconds);

            // chatType 0 with msgType 4 never produces a notification.
            boolean isContactMsg = chatType == 0 && msgType == 4;

            // 若当前会话窗口已打开，则设置为已读，仅在未聊天时通知
            if (!TextUtils.isEmpty(Chat.friendJid) && Chat.friendJid.equals(friendJid)) {
                // With the chat screen open for this peer, unread is reset to 0 before saving. A
                // notification is raised only when Chat.isChatting is false for an incoming,
                // notifiable message, and the unread value passed is then 0.
                list.setUnread(0);
                if (!Chat.isChatting && isOut == 0 && !isContactMsg) {
                    msgNotify(title, friendJid, list.getUnread(), notifyContent, chatType, msgType, itemType, false, 0);
                }
            } else {
                // Otherwise every incoming, notifiable message notifies with the updated unread
                // count.
                if (isOut == 0 && !isContactMsg) {
                    msgNotify(title, friendJid, list.getUnread(), notifyContent, chatType, msgType, itemType, false, 0);
                }
            }
            try {
                // Likes and forum replies are not written to history or the list; a per-user
                // preference flag is set instead. For likes, a broadcast is sent and the flag is 1
                // only when the like list screen isn't running.
                if (msgType == 1 && chatType == 2) {
                    // 广播赞
                    Intent intent = new Intent();
                    intent.setAction(XmppEvents.Message_Action_Be_Like);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
                    localBroadcastManager.sendBroadcast(intent);
                    if (!LikeList.isRunning) {
                        PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "LIKE", "LIKE_NEW_" + XmppService.getMyJid(), "1");
                    } else {
                        PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "LIKE", "LIKE_NEW_" + XmppService.getMyJid(), "0");
                    }
                } else if (msgType == 3) {
                    // A forum reply marks new forum activity for the current user.
                    PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "BBS", "BBS_NEW_" + XmppService.getMyJid(), "1");
                } else {
                    // Every other message saves a history row with the packet id, the value that
                    // the duplicate check gives to isExistMsg, and inserts or updates the list
                    // row.
                    record.setMsgId(msgId);
                    DbHelper.getInstance().getMsgHistoryDao().create(record);
                    DbHelper.getInstance().getMsgListDao().createOrUpdate(list);
                    // 更新未读取信息的总数，更新session列表
                    LocalBroadcastManager.getInstance(XmppApplication.getInstance()).sendBroadcast(new Intent(LocalAction.MESSAGE_UNREAD_REFRESH));
                    Log.d(TAG, "成功保存消息记录,开始发送广播");
                    // Receivers get the saved record and list row as serializable extras under
                    // msgHistory and msgList.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("msgHistory", record);
                    bundle.putSerializable("msgList", list);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    // The action tells receivers whether the message was received or sent.
                    intent.setAction(isOut == 0 ? XmppEvents.Message_Action_Receive : XmppEvents.Message_Action_Send);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
                    localBroadcastManager.sendBroadcast(intent);
                }

            } catch (SQLException ex) {
                // A database failure is only printed; any notification has already been shown by
                // this point.
                ex.printStackTrace();
            }

            // If the conversation has no portrait URL, the peer's user details are requested; this
            // runs for every message type, likes and forum replies included.
            if (TextUtils.isEmpty(list.getPortraitUrl())) {
                XmppService.getUserInfoDetail(friendJid, 1);
            }
        }
    }

    /**
     * 处理（发送和接收）群聊消息
     *
     * @param packet   消息包
     * @param isOut    是否是发出去的消息
     * @param filePath 若发图片／语音消息，filePath为本地路径（原图或原语音文件的本地路径）
     */
    public static void saveGroupMsgHistory(Packet packet, int isOut, String filePath) {

        Message message = (Message) packet;

        // Only groupchat-type packets are processed.
        if (message.getType() == Message.Type.groupchat) {
            String msgId = message.getPacketID();
            // detailId is the id used for the receipt sent back for this message, and groupId
            // names the group; both default to 0 when missing or unparsable.
            int detailId = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("detailId", "detailId"), "0"), 0);
            int groupId = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("groupId", "groupId"), "0"), 0);

            // 判断是否已接收到该消息
            if (isOut == 0 && !TextUtils.isEmpty(msgId) && DbHelper.getInstance().isExistGroupMsg(msgId)) {
                // 如果消息已存在，则重试发送已接受回执
                MessageReceiptHelper.addGroupMessageReceipt(detailId);
                // A duplicate incoming message is not stored again, but its receipt is queued once
                // more before returning.
                return;
            }

            LogHelper.logChatFile(packet.toXML().toString());
            // The state extension controls notifications, which only 0 allows; for an existing
            // conversation, an incoming message also saves it as the group's state.
            int notifyState = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("state", "state"), String.valueOf(0)), 0);
            int msgType = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("msgType", "msgType"), String.valueOf(0)), 0);
            int chatType = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("chatType", "chatType"), String.valueOf(0)), 0);
            int itemType = parseIntOrDefault(Tools.getMessageExtensionValue((MessageExtension) message.getExtension("itemType", "itemType"), String.valueOf(0)), 0);
            // sendTime carries the sender's timestamp, and the local current time is used when it
            // is absent or unparsable; unlike private messages, no delay element is read.
            String sendTime = Tools.getMessageExtensionValue((MessageExtension) message.getExtension("sendTime", "sendTime"), "");

            Date dt = new Date();
            if (!TextUtils.isEmpty(sendTime)) {
                try {
                    dt = XmppDateTime.parseDate(sendTime);
                } catch (ParseException e) {
                }
            }

            long milliseconds = dt.getTime();

            // The local JID always comes from the service here, whatever the direction.
            String myJid = XmppService.getMyJid();

            // 0代表是自己
            int friendJid = 0;
            // friendJid holds the numeric sender uid, and outgoing messages keep 0 to mean the
            // local user; incoming sender addresses are reduced and parsed as an int.
            if (isOut != 1) {
                friendJid = Integer.parseInt(Tools.parseJidServerToJid(message.getFrom()));
            }

            GroupMsgHistory record = new GroupMsgHistory();
            record.setMyJid(myJid);
            record.setFriendJid(friendJid);
            record.setGroupId(groupId);
            record.setIsOut(isOut);
            record.setMsgType(msgType);
            record.setChatType(chatType);
            record.setItemType(itemType);
            // Outgoing group messages start as not yet successful (0) and keep their full stanza
            // XML; received ones are marked successful with empty XML.
            record.setIsSuccess(isOut == 1 ? 0 : 1);
            record.setMsgXml(record.getIsSuccess() == 1 ? "" : message.toXML().toString());

            if (itemType == 4) {
                if (isOut == 1 && !TextUtils.isEmpty(filePath)) {
                    // Image handling matches the private case, with the sender uid as text used to
                    // name the local copy.
                    String smallImgFilePath = ImageHelper.saveImageToLocal(filePath, myJid, String.valueOf(friendJid));

                    record.setContent(smallImgFilePath);
                    record.setBigImg(filePath);
                } else {
                    String[] imgList = message.getBody().split(",");
                    record.setContent(imgList[0]);
                    if (imgList.length > 1) {
                        record.setBigImg(imgList[1]);
                    }
                }
            } else if (itemType == 3) {
                if (isOut == 1 && !TextUtils.isEmpty(filePath)) {
                    // 若是发出去的信息，可直接获取本地路径
                    record.setContent(filePath);
                } else {
                    // 若是收到的信息，则需要将base64格式解码，并保存成amr的路径
                    filePath = Tools.generateVoiceFilePath(myJid, String.valueOf(groupId));
                    // Received voice files are named by group id instead of by sender.
                    Tools.decodeBase64ToFile(message.getBody(), filePath);
                    record.setContent(filePath);
                }
                if (isOut == 0) {
                    record.setUnread(1);
                }
                try {
                    // 将语音时长作为扩展信息保存
                    record.setExt(String.valueOf((int) Math.ceil(Tools.getAmrDuration(new File(filePath)) / 1000L)));
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            } else {
                record.setContent(message.getBody());
            }
            record.setTimestamp(milliseconds);

            // The conversation row is looked up by group id.
            GroupMsgList list = DbHelper.getInstance().getGroupMsgList(groupId);
            String title;
            if (list == null) {
                list = new GroupMsgList();

                // A new row starts with an empty name and summary and state 0, so the notification
                // title falls back to fixed group text.
                list.setGroupName("");
                list.setSummary("");
                list.setGroupState(0);
                title = "群消息";

                if (isOut == 0) {
                    list.setUnread(1);
                }

                // The first message of a new conversation always gets a date header.
                record.setChatDate(format.format(milliseconds));
            } else {
                // Only incoming messages add to unread and overwrite the stored group state with
                // this message's state.
                if (isOut == 0) {
                    list.setUnread(list.getUnread() + 1);

                    list.setGroupState(notifyState);
                }
                title = list.getGroupName();
                long time = list.getLastTimestamp();
                // The same five-minute header rule applies as for private messages.
                if ((milliseconds - time) / (1000 * 60) > 5) {
                    record.setChatDate(format.format(milliseconds));
                }
            }
            list.setMyJid(myJid);
            list.setGroupId(groupId);
            list.setMsgType(msgType);
            list.setChatType(chatType);
            // lastUid records who sent the last message, or 0 when it was the local user.
            list.setLastUid(friendJid);

            // 为会话消息列表显示准备数据
            if (itemType == 4) {
                list.setLastMsg("[图片]");
            } else if (itemType == 3) {
                list.setLastMsg("[语音]");
            } else {
                list.setLastMsg(subContent(message.getBody()));
            }

            // 为信息通知栏显示准备数据
            String notifyContent = message.getBody();
            if (itemType == 4) {
                notifyContent = "[图片]";
            } else if (itemType == 3) {
                notifyContent = "[语音]";
            }

            list.setLastType(itemType);
            list.setLastTimestamp(milliseconds);

            // 若当前群会话窗口已打开，则设置为已读，仅在未聊天时通知
            if (GroupChatFragment.groupId > 0 && GroupChatFragment.groupId == groupId) {
                // When this group's chat screen is open, unread is reset to 0 and a notification
                // appears only if GroupChatFragment.isChatting is false. In both branches,
                // outgoing messages and non-zero states never notify.
                list.setUnread(0);
                if (!GroupChatFragment.isChatting && isOut == 0 && notifyState == 0) {
                    msgNotify(title, String.valueOf(groupId), list.getUnread(), notifyContent, chatType, msgType, itemType, true, friendJid);
                }
            } else {
                if (isOut == 0 && notifyState == 0) {
                    msgNotify(title, String.valueOf(groupId), list.getUnread(), notifyContent, chatType, msgType, itemType, true, friendJid);
                }
            }

            try {
                // 记录信息
                record.setMsgId(msgId);
                // Unlike private chat, every group message type is stored; the packet id is the
                // value isExistGroupMsg later receives for duplicate detection.
                DbHelper.getInstance().getGroupMsgHistoryDao().create(record);
                DbHelper.getInstance().getGroupMsgListDao().createOrUpdate(list);

                // 更新未读取信息的总数，更新session列表
                Intent intent = new Intent(LocalAction.MESSAGE_UNREAD_REFRESH);
                // The unread refresh broadcast carries the group's id, name, state and unread
                // count, so receivers get them with the event.
                Bundle bundleData = new Bundle();
                bundleData.putInt("groupId", groupId);
                bundleData.putString("groupName", list.getGroupName());
                bundleData.putInt("state", list.getGroupState());
                bundleData.putInt("unread", list.getUnread());
                intent.putExtras(bundleData);
                LocalBroadcastManager.getInstance(XmppApplication.getInstance()).sendBroadcast(intent);
                Log.d(TAG, "成功保存 群聊天消息记录,开始发送广播");
                Bundle bundle = new Bundle();
                bundle.putSerializable("groupMsgHistory", record);
                bundle.putSerializable("groupMsgList", list);
                Intent i = new Intent();
                i.putExtras(bundle);
                // Receivers tell received from sent group messages by the action and find the
                // objects under groupMsgHistory and groupMsgList.
                i.setAction(isOut == 0 ? XmppEvents.Message_Action_Receive_Group_Msg : XmppEvents.Message_Action_Send_Group_Msg);

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
                localBroadcastManager.sendBroadcast(i);
            } catch (SQLException ex) {
                // A database failure is only printed; the receipt below is still queued.
                ex.printStackTrace();
            }

            // Receipts and member lookups apply only to incoming messages, and a sender uid of 0
            // is skipped for the lookup.
            if (isOut == 0) {
                // 添加信息回执
                MessageReceiptHelper.addGroupMessageReceipt(detailId);

                // 看数据库里面是否存在群成员信息
                if (friendJid > 0)
                    GroupUserInfoHelper.getGroupUserInfo(friendJid);
            }
        }
    }

    /**
     * Returns defaultValue for null or non-numeric text, since Integer.parseInt throws
     * NumberFormatException in both cases; for example, "12" gives 12 and "x" with default 0 gives
     * 0.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Cuts text to its first 100 characters, so a 250-character body yields 100; null, empty or
     * short text is returned unchanged.
     */
    private static String subContent(String content) {
        if (!TextUtils.isEmpty(content) && content.length() > 100)
            return content.substring(0, 100);

        return content;
    }
}
