/*
 * Keeps an in-memory list of group members' nicknames and thumbnails. The list is loaded once from
 * the database on first use and answers lookups by uid. When a member has no cached thumbnail,
 * getGroupUserInfo requests that user from the server. If the nickname or thumbnail has changed,
 * it saves the row, replaces the member's entry in the list and sends a local broadcast carrying
 * the row. Lookups and the update path share the one static list.
 */
package com.midalia.blquan.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupUserInfo;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.UserInfoRequest;
import com.midalia.blquan.http.response.UserInfoResponse;
import com.midalia.blquan.model.PersonUser;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppEvents;

import java.sql.SQLException;
import java.util.List;

public class GroupUserInfoHelper {

    /**
     * Stays null until a query succeeds. A SQLException leaves it null, so the next call queries
     * again.
     */
    private static List<GroupUserInfo> groupUserList;

    public static List<GroupUserInfo> getGroupUserList() {
        if (groupUserList == null) {
            try {
                // All rows are read once. After that, the list changes only through the update
                // path in getGroupUserInfo below, not through database writes made elsewhere.
                groupUserList = DbHelper.getInstance().getGroupUserInfoDao().queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return groupUserList;
    }

    public static String getGroupUserNickname(int uid) {
        // A uid of 0 or less returns "" without touching the database.
        if (uid > 0) {
            getGroupUserList();
            if (groupUserList != null) {
                // Linear scan in which the first matching row wins. "" is returned for both a
                // missing member and a list that couldn't be loaded.
                for (GroupUserInfo user : groupUserList) {
                    if (user.getFriendUid() == uid) {
                        return user.getNickname();
                    }
                }
            }
        }
        return "";
    }

    public static String getGroupUserThumbnail(int uid) {
        if (uid > 0) {
            getGroupUserList();
            if (groupUserList != null) {
                for (GroupUserInfo user : groupUserList) {
                    if (user.getFriendUid() == uid) {
                        return user.getThumbnail();
                    }
                }
            }
        }
        return "";
    }

    public static void getGroupUserInfo(final int friendJid) {
        String thumbnail = getGroupUserThumbnail(friendJid);
        // The fetch is triggered by an empty thumbnail alone. A member cached with a nickname but
        // no thumbnail is still requested every time.
        if (TextUtils.isEmpty(thumbnail)) {
            UserInfoRequest request = new UserInfoRequest();
            request.type = 0;
            request.reqUid = String.valueOf(friendJid);
            request.send(new HttpListener() {

                @Override
                public void onFail(VolleyError e) {

                }

                @Override
                public void onSuccess(Object o) {
                    if (o != null) {
                        UserInfoResponse resp = (UserInfoResponse) o;
                        PersonUser pu = resp.user;
                        if (pu != null) {
                            // 本地数据库存储 nickname 和 thumbnail
                            GroupUserInfo gu = DbHelper.getInstance().getGroupUserInfo(friendJid);
                            // A new row starts with empty strings, so a server reply that has
                            // neither a nickname nor a thumbnail compares equal and nothing is
                            // saved.
                            if (gu == null) {
                                gu = new GroupUserInfo();
                                gu.setNickname("");
                                gu.setThumbnail("");
                            }
                            // Null or empty server values become "" so the equals calls below
                            // can't hit null and compare like with like.
                            if (TextUtils.isEmpty(pu.nickname)) {
                                pu.nickname = "";
                            }
                            if (TextUtils.isEmpty(pu.thumbnail)) {
                                pu.thumbnail = "";
                            }
                            // Saves only on a change. For example, cached ("a", "") against server
                            // ("a", "x.jpg") differs in the thumbnail and is written.
                            if (! pu.nickname.equals(gu.getNickname()) || ! pu.thumbnail.equals(gu.getThumbnail())) {
                                // 需要更新
                                gu.setFriendUid(Integer.parseInt(pu.uid));
                                gu.setNickname(pu.nickname);
                                gu.setThumbnail(pu.thumbnail);
                                try {
                                    // The database write comes first. A SQLException skips both
                                    // the list update and the broadcast.
                                    DbHelper.getInstance().getGroupUserInfoDao().createOrUpdate(gu);
                                    // The saved row takes the place of the member's cached entry.
                                    if (getGroupUserList() != null) {
                                        // Walks backwards so that removing an item doesn't skip
                                        // the one after it. Every entry with the same uid is
                                        // dropped before the saved row is appended.
                                        for (int i = groupUserList.size() - 1; i >= 0; i--) {
                                            if (groupUserList.get(i).getFriendUid() == gu.getFriendUid()) {
                                                groupUserList.remove(i);
                                            }
                                        }
                                        groupUserList.add(gu);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("groupUserInfo", gu);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    // Receivers registered for this action get the saved row under
                                    // the extra key "groupUserInfo".
                                    intent.setAction(XmppEvents.Message_Action_Update_Group_User_Info);// 告知adapter数据改变
                                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                                            .getInstance(XmppApplication.getInstance());
                                    localBroadcastManager.sendBroadcast(intent);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
