package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.album.AlbumListActivity;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupMsgHistory;
import com.midalia.blquan.db.model.MsgHistory;
import com.midalia.blquan.fragment.GroupChatFragment;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.stub.PeopleStore;
import com.midalia.blquan.stub.Store;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.DataBus;
import com.midalia.blquan.util.GroupUserInfoHelper;
import com.midalia.blquan.xmpp.XmppService;
import com.midalia.blquan.xmpp.XmppStatusCheckService;
import com.midalia.blquan.xmpp.listener.MessageListener;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmppDateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChatJobsTest extends AppTest {

    private static Chat chatWith(Store.User friend) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class);
        intent.putExtra("friendJid", friend.uid);
        intent.putExtra("nickname", friend.nickname);
        return start(Chat.class, intent);
    }

    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.txtMessage)).setText(text);
        screen.findViewById(R.id.btnSendMessage).performClick();
    }

    private static Activity messageTab(Activity main, int tab) throws Exception {
        main.findViewById(R.id.tab_message).performClick();
        waitFor(() -> main.findViewById(tab) != null);
        main.findViewById(tab).performClick();
        idleFor(100);
        return main;
    }

    private static void clickRow(Activity main, int position) throws Exception {
        waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() > position);
        ListView list = list(main);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static ListView list(Activity main) {
        return (ListView) visible(main.getWindow().getDecorView(), R.id.list_message);
    }

    /** The shown view with that id (several tabs hold one). */
    private static View visible(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = visible(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens a face tab and picks its first face (text faces go into the message, picture and sound faces are sent). */
    private static void pickFace(Activity chat, int tab) {
        ((RadioButton) chat.findViewById(tab)).setChecked(true);
        idleFor(100);
        ViewPager pager = (ViewPager) chat.findViewById(R.id.pagerFace);
        GridView grid = (GridView) pager.getChildAt(pager.getCurrentItem() < pager.getChildCount() ? pager.getCurrentItem() : 0);
        grid.performItemClick(null, 0, 0);
    }

    /** An AMR recording of that many 20 ms frames. */
    private static byte[] amr(int frames) throws Exception {
        byte[] amr = new byte[6 + frames * 32];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
        for (int i = 6; i < amr.length; i += 32) {
            amr[i] = 0x3c;
        }
        return amr;
    }

    /** Holds the voice button for over a second; the host's recorder writes nothing, so the test writes what it would have. */
    private static void recordVoice(Chat chat, byte[] recording) throws Exception {
        chat.findViewById(R.id.voice).performClick();
        View button = chat.findViewById(R.id.btnVoice);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1500);
        java.lang.reflect.Field path = Chat.class.getDeclaredField("voiceFilePath");
        path.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) path.get(chat))) {
            out.write(recording);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Picks a photo from the album (the album screen hands its choice back through DataBus). */
    private static void pickPhoto(Activity screen) throws Exception {
        screen.findViewById(R.id.btnImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        AlbumListActivity.Photo photo = new AlbumListActivity.Photo();
        photo.data = pngFile(screen.getCacheDir() + "/picked.png");
        DataBus.put("photos_return", new LinkedList<>(Collections.singletonList(photo)));
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent());
    }

    private static String pngFile(String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    /** Jobs 27, 28 and 46: a message written while the friend is away reaches them at login; the reply (text, emoji, a sound face, voice, a photo) comes back. */
    @Test
    public void offlineMessageIsListedWithItsCountAndTheReplyComesBack() throws Exception {
        Store.User amy = newUser("amy@one.example", "abc123", "Amy");
        Store.User bob = newUser("bob@one.example", "abc123", "Bob & Co");
        login("amy@one.example", "abc123");
        send(chatWith(bob), "周五一起吃饭吗");
        waitFor(() -> server.offlineCount(bob.uid) == 1);
        logOut();

        Activity main = messageTab(login("bob@one.example", "abc123"), R.id.normal_chat);
        waitFor(() -> texts(main).contains("周五一起吃饭吗"));
        assertEquals("1", ((TextView) main.findViewById(R.id.unread)).getText().toString());
        waitFor(() -> server.offlineCount(bob.uid) == 0);
        clickRow(main, 0);
        Chat chat = (Chat) startNext();
        assertTrue(texts(chat).contains("周五一起吃饭吗"));
        send(chat, "好啊");
        chat.findViewById(R.id.btnFace).performClick();
        pickFace(chat, R.id.tab_emoji);
        assertTrue(((EditText) chat.findViewById(R.id.txtMessage)).getText().length() > 0);
        chat.findViewById(R.id.btnSendMessage).performClick();
        pickFace(chat, R.id.tab_dou);
        recordVoice(chat, amr(100));
        pickPhoto(chat);
        waitFor(() -> server.offlineCount(amy.uid) == 5);
        logOut();

        Activity amyMain = messageTab(login("amy@one.example", "abc123"), R.id.normal_chat);
        waitFor(() -> texts(amyMain).contains("[图片]") && texts(amyMain).contains("Bob & Co"));
        clickRow(amyMain, 0);
        Chat amyChat = (Chat) startNext();
        assertTrue(texts(amyChat), texts(amyChat).contains("好啊"));
    }

    /** A voice press the system cancels (e.g. a call comes in) ends the recording; after a pause the speaker switch hears the sensor again. */
    @Test
    public void cancelledVoicePressEndsTheRecordingAndAResumeListensToTheSensor() throws Exception {
        Store.User amy = newUser("amy@cancel.example", "abc123", "Amy");
        newUser("bob@cancel.example", "abc123", "Bob");
        login("bob@cancel.example", "abc123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("friendJid", amy.uid);
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, intent).setup();
        Chat chat = controller.get();
        chat.findViewById(R.id.voice).performClick();
        View button = chat.findViewById(R.id.btnVoice);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        assertEquals(View.GONE, chat.findViewById(R.id.record_voice_layout).getVisibility());
        controller.pause().resume();
        assertTrue(shadowOf((SensorManager) chat.getSystemService(Context.SENSOR_SERVICE)).hasListener(chat));
    }

    /** Job 27: a conversation is deleted from the list with its history, also after a pull-down refresh. */
    @Test
    public void conversationIsDeletedByALongPress() throws Exception {
        Store.User amy = newUser("amy@two.example", "abc123", "Amy");
        newUser("bob@two.example", "abc123", "Bob");
        Activity home = login("bob@two.example", "abc123");
        send(chatWith(amy), "在吗");
        Activity main = messageTab(home, R.id.normal_chat);
        waitFor(() -> texts(main).contains("在吗"));
        ListView list = list(main);
        ForumJobsTest.pull((View) list.getParent());
        shadowOf(list).populateItems();
        list.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        idleFor(100);
        assertFalse(texts(main).contains("在吗"));
        assertEquals(0, DbHelper.getInstance().pagingMsgHistoryFirstPage(amy.uid).size());
    }

    /** Job 27: the main screen is closed while the conversation list still loads; the late load only hides its dialog. */
    @Test
    public void conversationListClosedWhileItLoads() throws Exception {
        newUser("amy@twelve.example", "abc123", "Amy");
        login("amy@twelve.example", "abc123");
        synchronized (DbHelper.class) { // a slow database: the list's load waits for it
            ActivityController<MainFragment> controller = Robolectric.buildActivity(MainFragment.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainFragment.class).putExtra("tab_index", 2)).setup();
            controller.pause().stop().destroy();
        }
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The feedback chat from the Mine tab reaches the service account; its conversation cannot be deleted. */
    @Test
    public void feedbackChatFromTheMineTabStaysListed() throws Exception {
        newUser("amy@eleven.example", "abc123", "Amy");
        Activity main = login("amy@eleven.example", "abc123");
        main.findViewById(R.id.tab_mine).performClick();
        idleFor(100);
        visible(main.getWindow().getDecorView(), R.id.title_bar_operate).performClick();
        Activity chat = startNext();
        send(chat, "建议加个夜间模式");
        waitFor(() -> server.offlineCount(AppConfig.XIAO_ER_JID) == 1);
        chat.finish();
        messageTab(main, R.id.normal_chat);
        waitFor(() -> texts(main).contains("建议加个夜间模式"));
        ListView list = list(main);
        shadowOf(list).populateItems();
        assertFalse(list.getChildAt(0).performLongClick());
    }

    /** Job 29: my groups come from /group/list; the notice from /group/check asks for a profile. */
    @Test
    public void myGroupsAreListedWithTheGroupNotice() throws Exception {
        newUser("amy@three.example", "abc123", "Amy").complete = 0;
        newUser("bob@three.example", "abc123", "Bob");
        server.store.companies.put("three.example", "三号公司");
        login("bob@three.example", "abc123");
        logOut();
        Activity main = messageTab(login("amy@three.example", "abc123"), R.id.group_chat);
        waitFor(() -> texts(main).contains("三号公司"));
        waitFor(() -> texts(main).contains("完善个人资料"));

        // a main screen left while its group list and notice are on the way takes the late answers quietly
        ActivityController<MainFragment> left = Robolectric.buildActivity(MainFragment.class).setup();
        left.get().findViewById(R.id.tab_message).performClick();
        waitFor(() -> list(left.get()) != null && list(left.get()).getAdapter() != null);
        synchronized (server.store) {
            left.get().findViewById(R.id.group_chat).performClick();
            idleFor(100);
            left.pause().stop().destroy();
        }
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);
    }

    private ActivityController<GroupChatHome> groupHome;

    private GroupChatHome openGroup(Activity main) throws Exception {
        messageTab(main, R.id.group_chat);
        waitFor(() -> list(main) != null && list(main).getCount() > 0);
        clickRow(main, 0);
        groupHome = Robolectric.buildActivity(GroupChatHome.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        return groupHome.get();
    }

    /** Job 30: a group message reaches the other member (fetched at login) and its state turns delivered. */
    @Test
    public void groupMessageIsDeliveredToTheOtherMember() throws Exception {
        newUser("amy@four.example", "abc123", "Amy");
        newUser("bob@four.example", "abc123", "Bob");
        login("bob@four.example", "abc123");
        logOut();
        GroupChatHome home = openGroup(login("amy@four.example", "abc123"));
        send(home, "大家好");
        waitFor(() -> DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(GroupChatFragment.groupId).get(0).getIsSuccess() == 1);
        home.findViewById(R.id.btnFace).performClick();
        pickFace(home, R.id.tab_dabiaoqing);
        pickPhoto(home);
        int groupId = GroupChatFragment.groupId;
        waitFor(() -> DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(groupId).size() == 3);
        waitFor(() -> DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(groupId).get(2).getIsSuccess() == 1);
        assertFalse(toast(), home.getString(R.string.msg_chat_send_message_error).equals(toast()));
        logOut();

        Activity bobMain = messageTab(login("bob@four.example", "abc123"), R.id.group_chat);
        waitFor(() -> DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(groupId).size() == 3);
        GroupMsgHistory photo = DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(groupId).get(2);
        assertEquals(4, photo.getItemType());
        assertTrue(photo.getContent().startsWith("http"));
        // Bob opens the group, which starts the photo's download, and leaves before the stand-in answers it
        clickRow(bobMain, 0);
        synchronized (server.store) {
            ActivityController<GroupChatHome> bobHome = Robolectric.buildActivity(GroupChatHome.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            assertTrue(texts(bobHome.get()).contains("大家好"));
            // binding the photo row again downloads it on the app's request queue, starting no queue (and threads) of its own
            ListView rows = (ListView) bobHome.get().findViewById(R.id.msgListView);
            long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
            rows.getAdapter().getView(2, null, rows);
            assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count());
            bobHome.pause().stop().destroy();
        }
        waitFor(() -> new File(DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(groupId).get(2).getContent()).length() > 0);
    }

    /** Job 31: the group's members and posts pages, and the notification setting stored by /group/setting. */
    @Test
    public void groupMembersPostsAndSetting() throws Exception {
        Store.User amy = newUser("amy@five.example", "abc123", "Amy");
        Store.User bob = newUser("bob@five.example", "abc123", "Bob");
        server.store.addPost(bob.uid, "周末去爬山", "text", 0, "", new ArrayList<String>());
        login("bob@five.example", "abc123");
        logOut();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        GroupChatHome home = openGroup(login("amy@five.example", "abc123"));
        // the phone at the ear plays in-call; a pause puts the device back to normal, a resume listens again
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        groupHome.pause();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        groupHome.resume();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        home.findViewById(R.id.member).performClick();
        waitFor(() -> texts(home).contains("Bob"));
        home.findViewById(R.id.dynamic).performClick();
        waitFor(() -> texts(home).contains("周末去爬山"));
        home.findViewById(R.id.title_bar_operate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reciever_unnotify).performClick();
        PeopleStore.Group group = PeopleStore.of(server.store).group(GroupChatFragment.groupId);
        waitFor(() -> group.members.get(amy.uid) == 1);
        // back on the chat page the members page is put aside; the phone turns, and the screen is left
        ShadowDialog.getLatestDialog().dismiss();
        home.findViewById(R.id.chat).performClick();
        idleFor(1000);
        groupHome.recreate();
        groupHome.pause().stop().destroy();
    }

    /**
     * Job 46: login starts the services; a dropped connection is made again and the user is back online; a service
     * that ends is started again at once, and so it is on a clock tick and by the status check.
     */
    @Test
    public void droppedConnectionIsMadeAgain() throws Exception {
        Store.User amy = newUser("amy@six.example", "abc123", "Amy");
        login("amy@six.example", "abc123");
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(XmppService.class.getName()));
        assertTrue(started.toString(), started.contains(XmppStatusCheckService.class.getName()));
        waitFor(() -> server.online(amy.uid));
        server.drop(amy.uid);
        waitFor(() -> !server.online(amy.uid));
        waitFor(() -> XmppService.isConnected() && server.online(amy.uid));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(XmppService.class).create().destroy();
        idleFor(10);
        assertEquals(XmppService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idleFor(10);
        assertEquals(XmppService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(XmppStatusCheckService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(XmppService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    // ---- the rules the chat jobs rest on

    /** A message as the server delivers it, handed to the app's listener. */
    private static void incoming(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.next();
        new MessageListener().processPacket(PacketParserUtils.parseMessage(parser));
    }

    private static String chat(String id, Store.User from, Store.User to, String body, String more) {
        return "<message type='chat' id='" + id + "' from='" + from.uid + "@127.0.0.1/x' to='" + to.uid + "@127.0.0.1'>"
                + "<body>" + body + "</body><msgType xmlns='msgType'>0</msgType><chatType xmlns='chatType'>0</chatType>"
                + "<itemType xmlns='itemType'>0</itemType>" + more + "</message>";
    }

    @Test
    public void unreadCountsAddUpAndOpeningAChatClearsItsOwn() throws Exception {
        Store.User amy = newUser("amy@seven.example", "abc123", "Amy");
        Store.User bob = newUser("bob@seven.example", "abc123", "Bob");
        Store.User cat = newUser("cat@seven.example", "abc123", "Cat");
        Activity main = messageTab(login("amy@seven.example", "abc123"), R.id.normal_chat);
        incoming(chat("b-1", bob, amy, "一", ""));
        incoming(chat("b-2", bob, amy, "二", ""));
        incoming(chat("c-1", cat, amy, "三", ""));
        idleFor(100);
        TextView badge = (TextView) main.findViewById(R.id.unread);
        assertEquals("3", badge.getText().toString());
        assertEquals(2, DbHelper.getInstance().getMsgList(bob.uid).getUnread());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("三", shadowOf(nm).getNotification(7303).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        clickRow(main, 1);
        Chat chat = (Chat) startNext();
        incoming(chat("b-3", bob, amy, "四", ""));
        idleFor(100);
        assertEquals(0, DbHelper.getInstance().getMsgList(bob.uid).getUnread());
        assertEquals("1", badge.getText().toString());
        assertEquals(null, shadowOf(nm).getNotification(7303));
        assertTrue(texts(chat).contains("四"));
    }

    @Test
    public void repeatedMessageIdsAreDroppedAndOfflineOnesKeepTheirStamp() throws Exception {
        Store.User amy = newUser("amy@eight.example", "abc123", "Amy");
        Store.User bob = newUser("bob@eight.example", "abc123", "Bob");
        login("amy@eight.example", "abc123");
        String delayed = chat("b-1", bob, amy, "昨天的", "<delay xmlns='urn:xmpp:delay' from='127.0.0.1' stamp='2026-12-16T08:00:00.000Z'/>");
        incoming(delayed);
        incoming(delayed);
        List<MsgHistory> rows = DbHelper.getInstance().pagingMsgHistoryFirstPage(bob.uid);
        assertEquals(1, rows.size());
        assertEquals(XmppDateTime.parseDate("2026-12-16T08:00:00.000Z").getTime(), rows.get(0).getTimestamp());
        assertEquals(1, DbHelper.getInstance().getMsgList(bob.uid).getUnread());
        String group = "<message type='groupchat' id='g-1' from='" + bob.uid + "@127.0.0.1' to='" + amy.uid + "@127.0.0.1'><body>群里</body>"
                + "<detailId xmlns='detailId'>7</detailId><groupId xmlns='groupId'>99</groupId><itemType xmlns='itemType'>0</itemType>"
                + "<state xmlns='state'>1</state></message>";
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        incoming(group);
        incoming(group);
        assertEquals(1, DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(99).size());
        assertEquals(1, DbHelper.getInstance().getGroupMsgList(99).getUnread());
        assertEquals("a group set to receive without notice (state 1) is not notified", null, shadowOf(nm).getNotification(7303));

        // a member's new nickname takes the place of the old one
        int bobUid = Integer.parseInt(bob.uid);
        waitFor(() -> "Bob".equals(GroupUserInfoHelper.getGroupUserNickname(bobUid)));
        bob.nickname = "Bobby";
        incoming(group.replace("g-1", "g-2").replace(">7<", ">8<"));
        waitFor(() -> "Bobby".equals(DbHelper.getInstance().getGroupUserInfo(bobUid).getNickname()));
        assertEquals("Bobby", GroupUserInfoHelper.getGroupUserNickname(bobUid));
    }

    @Test
    public void incomingVoiceIsSavedAsAFileWithItsLength() throws Exception {
        Store.User amy = newUser("amy@twelve.example", "abc123", "Amy");
        Store.User bob = newUser("bob@twelve.example", "abc123", "Bob");
        login("amy@twelve.example", "abc123");
        byte[] amr = amr(100);
        String voice = chat("b-1", bob, amy, Base64.getEncoder().encodeToString(amr), "").replace(">0</itemType>", ">3</itemType>");
        incoming(voice);
        MsgHistory row = DbHelper.getInstance().pagingMsgHistoryFirstPage(bob.uid).get(0);
        assertEquals(amr.length, new File(row.getContent()).length());
        assertEquals("2", row.getExt());
        assertEquals(1, row.getUnread());
        assertEquals("[语音]", DbHelper.getInstance().getMsgList(bob.uid).getLastMsg());
    }

    @Test
    public void historyPagesComeOldestFirstAndOlderPagesGoOnTop() throws Exception {
        Store.User amy = newUser("amy@nine.example", "abc123", "Amy");
        Store.User bob = newUser("bob@nine.example", "abc123", "Bob");
        login("amy@nine.example", "abc123");
        int total = AppConfig.MSG_LIST_PAGE_SIZE + 5;
        for (int i = 1; i <= total; i++) {
            incoming(chat("b-" + i, bob, amy, "第" + i + "条", ""));
        }
        Chat chat = chatWith(bob);
        ListView list = (ListView) chat.findViewById(R.id.msgListView);
        List<String> rows = rows(list);
        assertEquals(AppConfig.MSG_LIST_PAGE_SIZE, rows.size());
        assertEquals("第6条", rows.get(0));
        assertEquals("第" + total + "条", rows.get(rows.size() - 1));
        list.setSelection(0);
        idleFor(10);
        ForumJobsTest.pull(chat.findViewById(R.id.refresh_layout));
        rows = rows(list);
        assertEquals(total, rows.size());
        for (int i = 0; i < total; i++) {
            assertEquals("第" + (i + 1) + "条", rows.get(i));
        }
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof MsgHistory) {
                out.add(((MsgHistory) list.getItemAtPosition(i)).getContent());
            }
        }
        return out;
    }

    @Test
    public void unconfirmedGroupMessageIsMarkedFailedAndResent() throws Exception {
        Store.User amy = newUser("amy@ten.example", "abc123", "Amy");
        newUser("bob@ten.example", "abc123", "Bob");
        login("bob@ten.example", "abc123");
        logOut();
        GroupChatHome home = openGroup(login("amy@ten.example", "abc123"));
        int groupId = GroupChatFragment.groupId;
        PeopleStore people = PeopleStore.of(server.store);
        amy.joinedGroups = false;
        people.leaveGroup(groupId, amy.uid);
        send(home, "有人吗 <3 & 在吗");
        idleFor(AppConfig.MESSAGE_RECEIPT_TIMEOUT * 1000 + 500);
        GroupMsgHistory sent = DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(groupId).get(0);
        assertEquals(-1, sent.getIsSuccess());
        ListView list = (ListView) home.findViewById(R.id.msgListView);
        shadowOf(list).populateItems();
        View state = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(R.id.msgState);
            state = found != null ? found : state;
        }
        assertEquals(View.VISIBLE, state.getVisibility());
        people.joinGroup(groupId, amy.uid);
        state.performClick();
        waitFor(() -> DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(groupId).get(0).getIsSuccess() == 1);
        logOut();
        GroupChatHome bobHome = openGroup(login("bob@ten.example", "abc123"));
        waitFor(() -> texts(bobHome).contains("有人吗 <3 & 在吗"));
    }
}
