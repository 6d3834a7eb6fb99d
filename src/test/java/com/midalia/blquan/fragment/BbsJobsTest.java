/*
 * Drives the forum and "mine" tabs of the main screen end to end under Robolectric. Each test
 * creates users and posts in the server's store, logs in through the real Login screen, and idles
 * the main looper until lists show the expected rows. Most started screens are checked only
 * through their next started intent; startNext brings one up when the test continues there. Tests
 * that change shared store lists (banners, releases, trends) restore them in finally blocks,
 * because one server serves all tests of the class.
 */
package com.midalia.blquan.fragment;

import static com.midalia.blquan.view.ForumJobsTest.*;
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

import com.android.volley.RequestQueue;
import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.model.bbs.Trend;
import com.midalia.blquan.stub.Store;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.view.BBS_Trend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class BbsJobsTest extends AppTest {

    /** 0 hot, 1 topics, 2 latest */
    static Fragment page(Activity main, int pos) {
        // The forum tab's fragment is tagged with the tab id. Its pages use FragmentPagerAdapter's
        // tag "android:switcher:" + pager id + ":" + position.
        Fragment forum = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_bbs));
        return forum.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + pos);
    }

    static ListView feed(Activity main, int pos) {
        return (ListView) page(main, pos).getView().findViewById(R.id.refresh_list_view);
    }

    /**
     * Takes the next started intent from the application's queue, so each call consumes one start.
     */
    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Opens a topic screen directly with its trend_id extra, without going through the topic list.
     */
    static Activity topic(int trendId) {
        return start(BBS_Trend.class, new Intent(app(), BBS_Trend.class).putExtra("trend_id", trendId));
    }

    @Test
    public void mineHubShowsMeAndLeadsOn() throws Exception {
        // The phone number is set on the store user before login, and the mine tab is expected to
        // show it with the nickname.
        member("ann15@a.cn", "Ann15").phoneNum = "13800000015";
        Activity main = login("ann15@a.cn", "abc123");
        click(main, R.id.tab_mine);
        waitFor(() -> texts(main).contains("Ann15") && texts(main).contains("13800000015"));
        // Each entry is clicked in turn and the short class name of the screen it starts is
        // appended. The joined string is compared once, so order and count must match the expected
        // string.
        int[] entries = {R.id.my_post, R.id.reply_me, R.id.key_rule, R.id.like_list, R.id.game, R.id.binding_mobile, R.id.setting};
        String opened = "";
        for (int id : entries) {
            click(main, id);
            opened += next().getComponent().getShortClassName();
        }
        assertEquals(".view.BBS_MyPost.view.BBS_ReplyToMe.view.KeyRule.view.LikeList.view.GameCenter.view.BindingMobile.view.AppSetting", opened);
        View mine = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_mine)).getView();
        mine.findViewById(R.id.title_bar_operate).performClick();
        // The title-bar action starts a chat whose friendJid is AppConfig.XIAO_ER_JID.
        assertEquals(AppConfig.XIAO_ER_JID, next().getStringExtra("friendJid"));
        mine.findViewById(R.id.invitefriend).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A release is added so that tapping the version entry shows an alert. Releases are
        // cleared in finally because the same store serves the class's other tests.
        server.store.release(9999, "http://127.0.0.1/app.apk", "新版", false);
        try {
            mine.findViewById(R.id.version).performClick();
            waitFor(() -> alert() != null && alert().isShowing());
        } finally {
            server.store.releases.clear();
        }
    }

    @Test
    public void browseTheFeedHotAndLatest() throws Exception {
        Store.User ann = member("ann16@a.cn", "Ann");
        Store.Post older = post(ann, "早帖16", 0, null);
        post(ann, "新帖16", 0, null);
        // The comment on the older post is expected to rank it before the newer one in the hot
        // feed, while the latest feed orders newest first.
        server.store.addComment(older, ann.uid, "顶", 0, 0, null);
        Activity main = login("ann16@a.cn", "abc123");
        ListView hot = feed(main, 0);
        waitFor(() -> rows(hot).contains("新帖16"));
        assertTrue(rows(hot), rows(hot).indexOf("早帖16") < rows(hot).indexOf("新帖16"));
        click(main, R.id.latest);
        ListView latest = feed(main, 2);
        waitFor(() -> rows(latest).contains("早帖16"));
        assertTrue(rows(latest).indexOf("新帖16") < rows(latest).indexOf("早帖16"));
    }

    @Test
    public void openBanners() throws Exception {
        Store.Post p = post(member("ann17@a.cn", "Ann"), "横幅17", 0, "话题17");
        // The three banners point at a post id, a trend id and a web URL, and each is expected to
        // open a different screen with the matching extra.
        server.store.banner(1, String.valueOf(p.id), "");
        server.store.banner(2, String.valueOf(p.trendId), "");
        server.store.banner(3, "http://127.0.0.1/page17", "");
        try {
            Activity main = login("ann17@a.cn", "abc123");
            ViewPager banners = (ViewPager) page(main, 0).getView().findViewById(R.id.viewPager);
            waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3);
            // Moving to the middle item and idling lets the pager lay out all three banner views
            // as its children.
            banners.setCurrentItem(1);
            idleFor(100);
            // A sorted set makes the check independent of the order in which the pager keeps its
            // children.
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
        post(member("ann18@a.cn", "Ann"), "一本书18", 0, "读书18");
        member("bob18@a.cn", "Bob");
        Activity main = signIn("bob18@a.cn");
        click(main, R.id.all_trend);
        ListView topics = (ListView) page(main, 1).getView().findViewById(R.id.list);
        waitFor(() -> topics.getAdapter().getCount() > 0 && "读书18".equals(((Trend) topics.getAdapter().getItem(0)).trend_text));
        TextView topicsEnd = (TextView) topics.findViewById(R.id.loadstate_tv);
        // Scrolls and idles repeatedly until the footer shows load_finished, meaning paging
        // reached the end of the topics.
        waitFor(() -> {
            topics.scrollListBy(topics.getHeight()); // to the end of the list, which pages on
            idleFor(20);
            return main.getString(R.string.load_finished).equals(topicsEnd.getText().toString());
        });
        // Returns to the top so that the first child is the first topic, "读书18".
        topics.setSelection(0);
        idleFor(20);
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        Activity topic = startNext();
        ListView list = (ListView) topic.findViewById(R.id.refresh_list_view);
        waitFor(() -> rows(list).equals("一本书18|"));
        click(topic, R.id.sendPost);
        Activity publish = startNext();
        // A publish screen opened from a topic has its topic field disabled.
        assertTrue(!publish.findViewById(R.id.topic).isEnabled());
        ((EditText) publish.findViewById(R.id.content)).setText("二本书18");
        click(publish, R.id.publish);
        waitFor(() -> publish.isFinishing());
        // After the publish screen finishes, the topic list shows the new post above the old one.
        waitFor(() -> rows(list).equals("二本书18|一本书18|"));
    }

    /** With no topics the server answers 0001 (no more), and a pull-down refresh still finishes. */
    @Test
    public void refreshingAnEmptyTopicListFinishes() throws Exception {
        member("annR@a.cn", "Ann");
        List<Store.Trend> trends;
        // Trends are copied aside and cleared under the store's lock, then restored under it in
        // finally, so later tests see them again.
        synchronized (server.store) {
            trends = new ArrayList<Store.Trend>(server.store.trends);
            server.store.trends.clear();
        }
        try {
            Activity main = login("annR@a.cn", "abc123");
            click(main, R.id.all_trend);
            View topics = page(main, 1).getView();
            TextView end = (TextView) topics.findViewById(R.id.loadstate_tv);
            waitFor(() -> main.getString(R.string.load_finished).equals(end.getText().toString()));
            // The pull-down refresh must still reach refresh_succeed even though the server has no
            // topics to return.
            pull(topics.findViewById(R.id.refresh_layout));
            TextView state = (TextView) topics.findViewById(R.id.state_tv);
            waitFor(() -> main.getString(R.string.refresh_succeed).equals(state.getText().toString()));
        } finally {
            synchronized (server.store) {
                server.store.trends.addAll(trends);
            }
        }
    }

    @Test
    public void quickCommentFromTheFeed() throws Exception {
        Store.Post p = post(member("ann21@a.cn", "Ann"), "吃什么21", 0, null);
        member("bob21@a.cn", "Bob");
        Activity main = login("bob21@a.cn", "abc123");
        ListView hot = feed(main, 0);
        // Comments through the reply button of the hot-feed row. The store is checked for the
        // comment, then the row's reply count must read "1".
        comment(page(main, 0).getChildFragmentManager(), row(hot, "吃什么21").findViewById(R.id.reply), "面条21");
        waitFor(() -> server.store.comments.stream().anyMatch(c -> c.bbsId == p.id && c.text.equals("面条21")));
        waitFor(() -> "1".equals(((TextView) row(hot, "吃什么21").findViewById(R.id.reply)).getText().toString()));
    }

    @Test
    public void moderateAPost() throws Exception {
        Store.User ann = member("ann23@a.cn", "Ann");
        // Bob is made an admin so that long-pressing a post offers moderation choices.
        server.store.admins.add(member("bob23@a.cn", "Bob").uid);
        Store.Post ad = post(ann, "广告23", 0, null);
        Store.Post dull = post(ann, "无聊23", 0, null);
        Activity main = login("bob23@a.cn", "abc123");
        ListView hot = feed(main, 0);
        String[] texts = {"广告23", "无聊23"};
        for (int which = 0; which < 2; which++) {
            View row = row(hot, texts[which]);
            int pos = hot.getPositionForView(row);
            // The long-press listener is called directly with the row's position. Item 0 deletes
            // and item 1 drops the recommendation, as the toasts and the final states -1 and -2
            // show.
            hot.getOnItemLongClickListener().onItemLongClick(hot, row, pos, pos);
            shadowOf(alert()).clickOnItem(which);
            alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String gone = texts[which];
            waitFor(() -> !rows(hot).contains(gone));
            assertEquals(which == 0 ? "已删除" : "已取消推荐", toast());
        }
        assertEquals(-1, ad.state);
        assertEquals(-2, dull.state);
    }

    @Test
    public void topicPagingEndsWithAShortPage() throws Exception {
        Store.User ann = member("annP@a.cn", "Ann");
        // Twelve posts in one topic: the first page holds 10 and the second holds the remaining 2,
        // a short page that ends paging.
        int trendId = post(ann, "跑1", 0, "跑P").trendId;
        for (int i = 2; i <= 12; i++) {
            post(ann, "跑" + i, 0, "跑P");
        }
        login("annP@a.cn", "abc123");
        Activity topic = topic(trendId);
        ListView list = (ListView) topic.findViewById(R.id.refresh_list_view);
        waitFor(() -> rows(list).split("\\|").length == 10);
        // Scrolls until the last row is visible, which triggers loading the second page.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight());
            idleFor(50);
        }
        waitFor(() -> rows(list).split("\\|").length == 12);
        assertTrue(rows(list).endsWith("跑2|跑1|"));
        TextView footer = (TextView) list.findViewById(R.id.loadstate_tv);
        assertEquals(topic.getString(R.string.load_finished), footer.getText().toString());
        // ten new posts: a pull-down refresh gets a full page, and paging comes back on
        for (int i = 13; i <= 22; i++) {
            post(ann, "跑" + i, 0, "跑P");
        }
        // Scrolled to the top first so that the pull gesture starts a refresh.
        list.setSelection(0);
        idleFor(50);
        pull(topic.findViewById(R.id.refresh_layout));
        waitFor(() -> rows(list).startsWith("跑22|"));
        // After a refresh returns a full page, the load-more view is visible again, and scrolling
        // loads older posts until all 22 are listed.
        assertEquals(View.VISIBLE, list.findViewById(R.id.loadmore_view).getVisibility());
        waitFor(() -> {
            list.scrollListBy(list.getHeight());
            idleFor(50);
            return rows(list).split("\\|").length == 22;
        });
    }

    /** The topic page is closed while the server is still answering: the late answer is dropped. */
    @Test
    public void topicPageClosedBeforeItsPostsArrive() throws Exception {
        int trendId = post(member("annC@a.cn", "Ann"), "晚到C", 0, "晚C").trendId;
        login("annC@a.cn", "abc123");
        boolean[] answered = {false};
        synchronized (server.store) { // a slow server: the feed waits for the store
            ActivityController<BBS_Trend> controller = Robolectric.buildActivity(BBS_Trend.class,
                    new Intent(app(), BBS_Trend.class).putExtra("trend_id", trendId)).setup();
            // The fragment's request queue is read so the test can tell when the feed request
            // finishes.
            RequestQueue queue = ((BbsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_content)).queue;
            queue.addRequestFinishedListener(request -> answered[0] = true);
            // The activity is destroyed while the server still waits on the store lock, so the
            // answer arrives after the page is gone. The test only needs that request to finish
            // without failing.
            controller.pause().stop().destroy();
        }
        waitFor(() -> answered[0]);
    }

    @Test
    public void anonymousPostsHideTheirAuthor() throws Exception {
        // The 1 makes the post anonymous, as the assertions on the author name show.
        Store.Post p = post(member("annA@a.cn", "AnnSecret"), "私语A", 1, "树洞A");
        member("bobA@a.cn", "Bob");
        login("bobA@a.cn", "abc123");
        Activity topic = topic(p.trendId);
        ListView list = (ListView) topic.findViewById(R.id.refresh_list_view);
        View row = row(list, "私语A");
        // The topic row and the detail screen must both show "匿名" and never the author's nickname.
        assertEquals("匿名", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(!texts(topic).contains("AnnSecret"));
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity detail = startNext();
        waitFor(() -> texts(detail).contains("私语A"));
        assertTrue(texts(detail).contains("匿名") && !texts(detail).contains("AnnSecret"));
    }
}
