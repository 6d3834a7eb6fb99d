/*
 * Tests DbHelper's history paging, unread resets and group message state changes through its DAOs,
 * with uid "100" stored as the logged-in user. Each test empties the four message tables first. It
 * then inserts rows through small helpers that fill only the owner, peer or group, message id and
 * unread fields. The assertions check page sizes and ordering, which conversation a reset touches,
 * and when a failure state may overwrite a group message's state.
 */
package com.midalia.blquan.db;

import com.midalia.blquan.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.midalia.blquan.db.model.GroupMsgHistory;
import com.midalia.blquan.db.model.GroupMsgList;
import com.midalia.blquan.db.model.MsgHistory;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;


public class DbHelperTest extends AppTest {

    private static final String ME = "100";
    private DbHelper db;

    @Before
    public void logIn() throws Exception {
        // Rows owned by the uid "999" are inserted later, and the assertions expect only rows
        // owned by this stored uid to come back.
        PreferenceUtils.setPrefStringByKey(RuntimeEnvironment.getApplication(), "login_info", "user_uid", ME);
        db = DbHelper.getInstance();
        // Emptied before each test so that the ids, counts and pages below depend only on rows
        // this test inserts.
        db.getMsgHistoryDao().deleteBuilder().delete();
        db.getMsgListDao().deleteBuilder().delete();
        db.getGroupMsgHistoryDao().deleteBuilder().delete();
        db.getGroupMsgListDao().deleteBuilder().delete();
    }

    @Test
    public void historyPagesGoBackFromTheNewestInAscendingOrder() throws Exception {
        int pageSize = AppConfig.MSG_LIST_PAGE_SIZE;
        // pageSize + 3 messages in the target chat give one full page and a remainder of 3. With a
        // page size of 10 there would be 13: the first page holds ids[3] to ids[12] and the older
        // page ids[0] to ids[2].
        int[] ids = new int[pageSize + 3];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = privateMsg(ME, "200");
            privateMsg(ME, "300");      // another chat
            privateMsg("999", "200");   // another account on the device
            groupMsg(7, "g" + i);
        }

        List<MsgHistory> first = db.pagingMsgHistoryFirstPage("200");
        assertEquals(pageSize, first.size());
        // The first page is the newest pageSize rows, returned oldest first, so it starts at
        // ids[3] and ends at the newest id.
        assertEquals(ids[3], first.get(0).getId());
        assertEquals(ids[ids.length - 1], first.get(pageSize - 1).getId());
        for (MsgHistory m : first) {
            assertEquals(ME, m.getMyJid());
            assertEquals("200", m.getFriendJid());
        }
        // The oldest id shown is the bound, and it is excluded: the older page is exactly the
        // three rows before it.
        List<MsgHistory> older = db.pagingMsgHistory("200", first.get(0).getId());
        assertEquals(3, older.size());
        assertEquals(ids[0], older.get(0).getId());
        assertEquals(ids[2], older.get(2).getId());
        // Nothing is older than the first message, so paging ends with an empty list.
        assertTrue(db.pagingMsgHistory("200", ids[0]).isEmpty());

        // Group history follows the same paging, keyed by group id. The msgId "g" + i shows
        // insertion order.
        List<GroupMsgHistory> groupFirst = db.pagingGroupMsgHistoryFirstPage(7);
        assertEquals(pageSize, groupFirst.size());
        assertEquals("g3", groupFirst.get(0).getMsgId());
        assertEquals("g" + (ids.length - 1), groupFirst.get(pageSize - 1).getMsgId());
        // Group paging is bounded by the row id (getId), not by the msgId string.
        List<GroupMsgHistory> groupOlder = db.pagingGroupMsgHistory(7, groupFirst.get(0).getId());
        assertEquals(3, groupOlder.size());
        assertEquals("g0", groupOlder.get(0).getMsgId());
    }

    @Test
    public void resettingUnreadClearsOnlyThatConversation() throws Exception {
        msgList("200", 3);
        msgList("300", 2);
        // Only the named peer's row is reset; the other conversation's count of 2 must stay.
        db.resetPrivateMsgUnreadCount("200");
        assertEquals(0, db.getMsgList("200").getUnread());
        assertEquals(2, db.getMsgList("300").getUnread());

        groupList(7, 4);
        groupList(8, 1);
        db.resetGroupMsgUnreadCount(7);
        assertEquals(0, db.getGroupMsgList(7).getUnread());
        assertEquals(1, db.getGroupMsgList(8).getUnread());
    }

    @Test
    public void aGroupMessageFailsOnlyWhileStillSending() throws Exception {
        groupMsg(7, "acked");
        groupMsg(7, "lost");

        // updateGroupMsgState reports whether a row changed, which the next assertion relies on.
        assertTrue(db.updateGroupMsgState("acked", 1));
        // the receipt timeout fires after the receipt came: the message stays sent
        assertFalse(db.updateGroupMsgState("acked", -1));
        assertEquals(1, groupState("acked"));

        // The "lost" message never had its state changed, so it can still be marked failed.
        assertTrue(db.updateGroupMsgState("lost", -1));
        assertEquals(-1, groupState("lost"));
    }

    private int privateMsg(String myJid, String friendJid) throws Exception {
        MsgHistory m = new MsgHistory();
        m.setMyJid(myJid);
        m.setFriendJid(friendJid);
        m.setContent("hi");
        db.getMsgHistoryDao().create(m);
        return m.getId();
    }

    private void groupMsg(int groupId, String msgId) throws Exception {
        GroupMsgHistory m = new GroupMsgHistory();
        m.setMyJid(ME);
        m.setGroupId(groupId);
        m.setMsgId(msgId);
        db.getGroupMsgHistoryDao().create(m);
    }

    private int groupState(String msgId) throws Exception {
        // Looks up by the msgId column and reads the first match; each msgId is inserted once per
        // test.
        return db.getGroupMsgHistoryDao().queryForEq("msgId", msgId).get(0).getIsSuccess();
    }

    private void msgList(String friendJid, int unread) throws Exception {
        MsgList l = new MsgList();
        l.setMyJid(ME);
        l.setFriendJid(friendJid);
        l.setUnread(unread);
        db.getMsgListDao().create(l);
    }

    private void groupList(int groupId, int unread) throws Exception {
        GroupMsgList l = new GroupMsgList();
        l.setMyJid(ME);
        l.setGroupId(groupId);
        l.setUnread(unread);
        db.getGroupMsgListDao().create(l);
    }
}
