package com.midalia.blquan.fragment;

import static com.midalia.blquan.view.ForumJobsTest.comment;
import static com.midalia.blquan.view.ForumJobsTest.member;
import static com.midalia.blquan.view.ForumJobsTest.post;
import static com.midalia.blquan.view.ForumJobsTest.row;
import static com.midalia.blquan.view.ForumJobsTest.rows;
import static com.midalia.blquan.view.ForumJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.model.bbs.Trend;
import com.midalia.blquan.stub.Store;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.view.BBS_Trend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeSet;

public class BbsJobsTest extends AppTest {

    /** Page pos of the forum tab: 0 hot, 1 topics, 2 latest. */
    static Fragment page(Activity main, int pos) {
        Fragment forum = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_bbs));
        return forum.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + pos);
    }

    static ListView feed(Activity main, int pos) {
        return (ListView) page(main, pos).getView().findViewById(R.id.refresh_list_view);
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Activity topic(int trendId) {
        return start(BBS_Trend.class, new Intent(RuntimeEnvironment.getApplication(), BBS_Trend.class).putExtra("trend_id", trendId));
    }

    @Test
    public void mineHubShowsMeAndLeadsOn() throws Exception {
        member("ann15@acme.example", "Ann15").phoneNum = "13800000015";
        Activity main = login("ann15@acme.example", "abc123");
        main.findViewById(R.id.tab_mine).performClick();
        waitFor(() -> texts(main).contains("Ann15") && texts(main).contains("13800000015"));
        int[] entries = {R.id.my_post, R.id.reply_me, R.id.key_rule, R.id.like_list, R.id.game, R.id.binding_mobile, R.id.setting};
        String opened = "";
        for (int id : entries) {
            main.findViewById(id).performClick();
            opened += next().getComponent().getShortClassName() + " ";
        }
        assertEquals(".view.BBS_MyPost .view.BBS_ReplyToMe .view.KeyRule .view.LikeList .view.GameCenter .view.BindingMobile .view.AppSetting ", opened);
        View mine = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_mine)).getView();
        mine.findViewById(R.id.title_bar_operate).performClick();
        assertEquals(AppConfig.XIAO_ER_JID, next().getStringExtra("friendJid"));
        mine.findViewById(R.id.invitefriend).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.store.release(9999, "http://127.0.0.1/app.apk", "新版本15", false);
        try {
            mine.findViewById(R.id.version).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            server.store.releases.clear();
        }
    }

    @Test
    public void browseTheFeedHotAndLatest() throws Exception {
        Store.User ann = member("ann16@acme.example", "Ann");
        Store.Post older = post(ann, "较早的帖子16", 0, null);
        post(ann, "较新的帖子16", 0, null);
        server.store.addComment(older, ann.uid, "顶", 0, 0, null);
        Activity main = login("ann16@acme.example", "abc123");
        ListView hot = feed(main, 0);
        waitFor(() -> rows(hot).contains("较新的帖子16"));
        assertTrue(rows(hot), rows(hot).indexOf("较早的帖子16") < rows(hot).indexOf("较新的帖子16"));
        main.findViewById(R.id.latest).performClick();
        ListView latest = feed(main, 2);
        waitFor(() -> rows(latest).contains("较早的帖子16"));
        assertTrue(rows(latest).indexOf("较新的帖子16") < rows(latest).indexOf("较早的帖子16"));
    }

    @Test
    public void openBanners() throws Exception {
        Store.Post p = post(member("ann17@acme.example", "Ann"), "横幅帖子17", 0, "横幅话题17");
        server.store.banner(1, String.valueOf(p.id), "");
        server.store.banner(2, String.valueOf(p.trendId), "");
        server.store.banner(3, "http://127.0.0.1/page17", "");
        try {
            Activity main = login("ann17@acme.example", "abc123");
            ViewPager banners = (ViewPager) page(main, 0).getView().findViewById(R.id.viewPager);
            waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3);
            banners.setCurrentItem(1);
            idleFor(100);
            TreeSet<String> opened = new TreeSet<String>();
            for (int c = 0; c < banners.getChildCount(); c++) {
                banners.getChildAt(c).findViewById(R.id.bannerImg).performClick();
                Intent intent = next();
                opened.add(intent.getComponent().getShortClassName() + " "
                        + intent.getExtras().get(intent.hasExtra("bbs_id") ? "bbs_id" : intent.hasExtra("trend_id") ? "trend_id" : "url"));
            }
            assertEquals("[.browser.Browser http://127.0.0.1/page17, .view.BBS_Trend " + p.trendId + ", .view.NoteDetail " + p.id + "]", opened.toString());
        } finally {
            server.store.banners.clear();
        }
    }

    @Test
    public void browseTopicsReadOneAndPostIntoIt() throws Exception {
        post(member("ann18@acme.example", "Ann"), "第一本书18", 0, "读书18");
        member("bob18@acme.example", "Bob");
        Activity main = login("bob18@acme.example", "abc123");
        main.findViewById(R.id.all_trend).performClick();
        ListView topics = (ListView) page(main, 1).getView().findViewById(R.id.list);
        waitFor(() -> topics.getAdapter().getCount() > 0 && "读书18".equals(((Trend) topics.getAdapter().getItem(0)).trend_text));
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        Activity topic = startNext();
        assertEquals(BBS_Trend.class, topic.getClass());
        ListView list = (ListView) topic.findViewById(R.id.refresh_list_view);
        waitFor(() -> rows(list).equals("第一本书18|"));
        topic.findViewById(R.id.sendPost).performClick();
        Activity publish = startNext();
        assertTrue(!publish.findViewById(R.id.topic).isEnabled());
        ((EditText) publish.findViewById(R.id.content)).setText("第二本书18");
        publish.findViewById(R.id.publish).performClick();
        waitFor(() -> publish.isFinishing());
        waitFor(() -> rows(list).equals("第二本书18|第一本书18|"));
    }

    @Test
    public void quickCommentFromTheFeed() throws Exception {
        Store.Post p = post(member("ann21@acme.example", "Ann"), "求推荐餐厅21", 0, null);
        member("bob21@acme.example", "Bob");
        Activity main = login("bob21@acme.example", "abc123");
        ListView hot = feed(main, 0);
        comment(page(main, 0).getChildFragmentManager(), row(hot, "求推荐餐厅21").findViewById(R.id.reply), "楼下那家21");
        waitFor(() -> server.store.comments.stream().anyMatch(c -> c.bbsId == p.id && c.text.equals("楼下那家21")));
        waitFor(() -> "1".equals(((TextView) row(hot, "求推荐餐厅21").findViewById(R.id.reply)).getText().toString()));
    }

    @Test
    public void moderateAPost() throws Exception {
        Store.User ann = member("ann23@acme.example", "Ann");
        server.store.admins.add(member("bob23@acme.example", "Bob").uid);
        Store.Post ad = post(ann, "广告23", 0, null);
        Store.Post dull = post(ann, "无聊23", 0, null);
        Activity main = login("bob23@acme.example", "abc123");
        ListView hot = feed(main, 0);
        String[] texts = {"广告23", "无聊23"};
        for (int which = 0; which < 2; which++) {
            View row = row(hot, texts[which]);
            int pos = hot.getPositionForView(row);
            hot.getOnItemLongClickListener().onItemLongClick(hot, row, pos, pos);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String gone = texts[which];
            waitFor(() -> !rows(hot).contains(gone));
        }
        assertEquals(-1, ad.state);
        assertEquals(-2, dull.state);
    }

    @Test
    public void topicPagingEndsWithAShortPage() throws Exception {
        Store.User ann = member("annP@acme.example", "Ann");
        int trendId = post(ann, "跑步第1天", 0, "跑步P").trendId;
        for (int i = 2; i <= 12; i++) {
            post(ann, "跑步第" + i + "天", 0, "跑步P");
        }
        login("annP@acme.example", "abc123");
        Activity topic = topic(trendId);
        ListView list = (ListView) topic.findViewById(R.id.refresh_list_view);
        waitFor(() -> rows(list).split("\\|").length == 10);
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight());
            idleFor(50);
        }
        waitFor(() -> rows(list).split("\\|").length == 12);
        assertTrue(rows(list).endsWith("跑步第2天|跑步第1天|"));
        TextView footer = (TextView) list.findViewById(R.id.loadstate_tv);
        assertEquals(topic.getString(R.string.load_finished), footer.getText().toString());
    }

    @Test
    public void anonymousPostsHideTheirAuthor() throws Exception {
        Store.Post p = post(member("annA@acme.example", "AnnSecret"), "悄悄话A", 1, "树洞A");
        member("bobA@acme.example", "Bob");
        login("bobA@acme.example", "abc123");
        Activity topic = topic(p.trendId);
        ListView list = (ListView) topic.findViewById(R.id.refresh_list_view);
        View row = row(list, "悄悄话A");
        assertEquals("匿名", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(!texts(topic).contains("AnnSecret"));
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity detail = startNext();
        waitFor(() -> texts(detail).contains("悄悄话A"));
        assertTrue(texts(detail).contains("匿名") && !texts(detail).contains("AnnSecret"));
    }
}
