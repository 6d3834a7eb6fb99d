package com.midalia.blquan.db;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.midalia.blquan.db.model.GroupMsgHistory;
import com.midalia.blquan.db.model.GroupMsgList;
import com.midalia.blquan.db.model.GroupUserInfo;
import com.midalia.blquan.db.model.MsgHistory;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.model.Group;
import com.midalia.blquan.model.PersonUser;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's one database helper, with the queries the screens and the XMPP layer share. None of
 * its methods throws: a SQLException is logged and the method returns null, an empty list, false
 * or does nothing. Message tables are read for the logged-in user only (their myJid column).
 */
public class DbHelper extends DbBase {
    private static final String TAG = "DbHelper";
    private static DbHelper instance = null;

    private DbHelper(Context context) {
        super(context);
    }

    public static synchronized DbHelper getInstance() {
        if (instance == null) {
            instance = new DbHelper(XmppApplication.getInstance());
        }
        return instance;
    }

    /**
     * The logged-in user's uid; "0" when nobody is logged in.
     */
    private String getMyJid() {
        return XmppService.getMyJid();
    }

    /**
     * The stored profile of the user with this uid, null if there is none. Should the table hold
     * several rows for it, the newest wins.
     */
    public UserInfo getUserInfo(String myJid) {
        try {
            return getUserInfoDao().queryBuilder().orderBy("id", false)
                    .where().eq("myJid", new SelectArg(myJid)).queryForFirst();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return null;
    }

    /**
     * 会话: the logged-in user's conversation with friendJid, or null.
     */
    public MsgList getMsgList(String friendJid) {
        try {
            return getMsgListDao().queryBuilder()
                    .where().eq("myJid", new SelectArg(getMyJid())).and().eq("friendJid", new SelectArg(friendJid)).queryForFirst();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return null;
    }

    /**
     * All conversations of the logged-in user, latest message first, in a list the caller may
     * change.
     */
    public List<MsgList> getAllMsgList() {
        try {
            return new ArrayList<MsgList>(getMsgListDao().queryBuilder().orderBy("lastTimestamp", false)
                    .where().eq("myJid", new SelectArg(getMyJid())).query());
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return new ArrayList<MsgList>();
    }

    public boolean isExistMsg(String msgId) {
        try {
            return getMsgHistoryDao().queryBuilder()
                    .where().eq("myJid", new SelectArg(getMyJid())).and().eq("msgId", new SelectArg(msgId)).countOf() > 0;
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return false;
    }

    public boolean isExistGroupMsg(String msgId) {
        try {
            return getGroupMsgHistoryDao().queryBuilder()
                    .where().eq("myJid", new SelectArg(getMyJid())).and().eq("msgId", new SelectArg(msgId)).countOf() > 0;
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return false;
    }

    /**
     * 群会话: the logged-in user's row for the group, or null.
     */
    public GroupMsgList getGroupMsgList(int groupId) {
        try {
            return getGroupMsgListDao().queryBuilder()
                    .where().eq("myJid", new SelectArg(getMyJid())).and().eq("groupId", groupId).queryForFirst();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return null;
    }

    /**
     * The logged-in user's groups, latest message first.
     */
    public List<GroupMsgList> getMyGroupMsgList() {
        try {
            return new ArrayList<GroupMsgList>(getGroupMsgListDao().queryBuilder().orderBy("lastTimestamp", false)
                    .orderBy("id", false).where().eq("myJid", new SelectArg(getMyJid())).query());
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return new ArrayList<GroupMsgList>();
    }

    /**
     * 群成员资料 by uid, or null. Members are shared by every account on the device.
     */
    public GroupUserInfo getGroupUserInfo(int friendUid) {
        try {
            return getGroupUserInfoDao().queryBuilder().where().eq("friendUid", friendUid).queryForFirst();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return null;
    }

    public List<GroupUserInfo> getGroupUserList() {
        try {
            return getGroupUserInfoDao().queryForAll();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return new ArrayList<GroupUserInfo>();
    }

    /**
     * Sets the send state (isSuccess) of a group message: 1 sent, -1 failed. A failure is only
     * recorded while the message is still sending (0), so a late timeout cannot undo a receipt.
     * Returns whether a row changed.
     */
    public boolean updateGroupMsgState(String msgId, int state) {
        try {
            UpdateBuilder<GroupMsgHistory, Integer> ub = getGroupMsgHistoryDao().updateBuilder();
            ub.updateColumnValue("isSuccess", state);
            if (state == -1) {
                ub.where().eq("myJid", new SelectArg(getMyJid())).and().eq("msgId", new SelectArg(msgId)).and().eq("isSuccess", 0);
            } else {
                ub.where().eq("myJid", new SelectArg(getMyJid())).and().eq("msgId", new SelectArg(msgId));
            }
            return ub.update() > 0;
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return false;
    }

    public void resetGroupMsgUnreadCount(int groupId) {
        try {
            UpdateBuilder<GroupMsgList, Integer> ub = getGroupMsgListDao().updateBuilder();
            ub.updateColumnValue("unread", 0);
            ub.where().eq("myJid", new SelectArg(getMyJid())).and().eq("groupId", groupId);
            ub.update();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }

    public void resetPrivateMsgUnreadCount(String friendJid) {
        try {
            UpdateBuilder<MsgList, Integer> ub = getMsgListDao().updateBuilder();
            ub.updateColumnValue("unread", 0);
            ub.where().eq("myJid", new SelectArg(getMyJid())).and().eq("friendJid", new SelectArg(friendJid));
            ub.update();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }

    /**
     * The newest page of the group's history, in ascending id order.
     */
    public List<GroupMsgHistory> pagingGroupMsgHistoryFirstPage(int groupId) {
        return pagingGroupMsgHistory(groupId, 0);
    }

    /**
     * The page of the group's history just older than minId (every id below it when minId is 0
     * or less), in ascending id order; empty when there is none.
     */
    public List<GroupMsgHistory> pagingGroupMsgHistory(int groupId, int minId) {
        try {
            Where<GroupMsgHistory, Integer> where = getGroupMsgHistoryDao().queryBuilder()
                    .orderBy("id", false).limit((long) AppConfig.MSG_LIST_PAGE_SIZE)
                    .where().eq("myJid", new SelectArg(getMyJid())).and().eq("groupId", groupId);
            if (minId > 0) {
                where.and().lt("id", minId);
            }
            List<GroupMsgHistory> page = new ArrayList<GroupMsgHistory>(where.query());
            Collections.reverse(page);
            return page;
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return new ArrayList<GroupMsgHistory>();
    }

    /**
     * The newest page of the chat with friendJid, in ascending id order.
     */
    public List<MsgHistory> pagingMsgHistoryFirstPage(String friendJid) {
        return pagingMsgHistory(friendJid, 0);
    }

    /**
     * The page of the chat just older than minId (every id below it when minId is 0 or less), in
     * ascending id order; empty when there is none.
     */
    public List<MsgHistory> pagingMsgHistory(String friendJid, int minId) {
        try {
            Where<MsgHistory, Integer> where = getMsgHistoryDao().queryBuilder()
                    .orderBy("id", false).limit((long) AppConfig.MSG_LIST_PAGE_SIZE)
                    .where().eq("myJid", new SelectArg(getMyJid())).and().eq("friendJid", new SelectArg(friendJid));
            if (minId > 0) {
                where.and().lt("id", minId);
            }
            List<MsgHistory> page = new ArrayList<MsgHistory>(where.query());
            Collections.reverse(page);
            return page;
        } catch (SQLException e) {
            LogHelper.e(e);
        }
        return new ArrayList<MsgHistory>();
    }

    /**
     * Copies nickname and thumbnail into the logged-in user's conversation with this user, if any.
     */
    public void updateMsgListUserInfo(PersonUser user) {
        MsgList msgList = getMsgList(user.uid);
        if (msgList == null) {
            return;
        }
        msgList.setNickname(user.nickname);
        msgList.setPortraitUrl(user.thumbnail);
        try {
            getMsgListDao().update(msgList);
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }

    /**
     * Copies nickname and thumbnail into the stored group member, if there is one.
     */
    public void updateGroupUserInfo(PersonUser user) {
        int friendUid;
        try {
            friendUid = Integer.parseInt(user.uid);
        } catch (NumberFormatException e) {
            return;
        }
        GroupUserInfo groupUser = getGroupUserInfo(friendUid);
        if (groupUser == null) {
            return;
        }
        groupUser.setNickname(user.nickname);
        groupUser.setThumbnail(user.thumbnail);
        try {
            getGroupUserInfoDao().update(groupUser);
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }

    /**
     * 更新群信息: writes a group from the server's list into the logged-in user's group rows,
     * adding the row when the group has none yet. Unread count and last message stay.
     */
    public void updateFromGroup(Group group) {
        GroupMsgList list = getGroupMsgList(group.groupId);
        if (list == null) {
            list = new GroupMsgList();
            list.setMyJid(getMyJid());
            list.setGroupId(group.groupId);
        }
        list.setGroupName(group.groupName);
        list.setGroupIcon(group.groupIcon);
        list.setGroupState(group.state);
        list.setGroupType(group.groupType);
        list.setSummary(group.summary);
        list.setActivityId(group.activityId);
        try {
            getGroupMsgListDao().createOrUpdate(list);
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }

    /**
     * Removes the logged-in user's rows and history of every group not in ids ("3,7,9", the
     * groups the server still lists); an empty ids removes them all.
     */
    public void deleteInvalidGroupMsg(String ids) {
        List<Integer> groupIds = new ArrayList<Integer>();
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(",")) {
                try {
                    groupIds.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    LogHelper.e(TAG, "invalid group id: " + id);
                }
            }
        }
        try {
            DeleteBuilder<GroupMsgList, Integer> listDelete = getGroupMsgListDao().deleteBuilder();
            DeleteBuilder<GroupMsgHistory, Integer> historyDelete = getGroupMsgHistoryDao().deleteBuilder();
            if (groupIds.isEmpty()) {
                listDelete.where().eq("myJid", new SelectArg(getMyJid()));
                historyDelete.where().eq("myJid", new SelectArg(getMyJid()));
            } else {
                listDelete.where().eq("myJid", new SelectArg(getMyJid())).and().notIn("groupId", groupIds);
                historyDelete.where().eq("myJid", new SelectArg(getMyJid())).and().notIn("groupId", groupIds);
            }
            listDelete.delete();
            historyDelete.delete();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }

    public void deleteGroupMsgList(int groupId) {
        try {
            DeleteBuilder<GroupMsgList, Integer> db = getGroupMsgListDao().deleteBuilder();
            db.where().eq("myJid", new SelectArg(getMyJid())).and().eq("groupId", groupId);
            db.delete();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }

    public void deleteGroupMsgHistory(int groupId) {
        try {
            DeleteBuilder<GroupMsgHistory, Integer> db = getGroupMsgHistoryDao().deleteBuilder();
            db.where().eq("myJid", new SelectArg(getMyJid())).and().eq("groupId", groupId);
            db.delete();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }

    /**
     * Points a group image message at local files: content becomes path; bigImg becomes bigPath
     * unless bigPath is empty, which keeps the stored big image.
     */
    public void updateGroupMsgHistoryImagePath(int id, String path, String bigPath) {
        try {
            UpdateBuilder<GroupMsgHistory, Integer> ub = getGroupMsgHistoryDao().updateBuilder();
            ub.updateColumnValue("content", new SelectArg(path));
            if (!TextUtils.isEmpty(bigPath)) {
                ub.updateColumnValue("bigImg", new SelectArg(bigPath));
            }
            ub.where().idEq(id);
            ub.update();
        } catch (SQLException e) {
            LogHelper.e(e);
        }
    }
}
