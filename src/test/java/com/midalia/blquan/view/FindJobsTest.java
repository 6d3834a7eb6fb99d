/*
 * Runs the find tab's screens end to end under Robolectric against the test server: activities
 * with city and category picking, sign-up and cancel, market entries with chat, comments and photo
 * sign-up, the game leaderboard, and pages in the in-app browser. Each test logs in through
 * AppTest helpers, clicks through the screens, and takes each new screen with startNext. A
 * finished screen's result reaches its caller through returnTo. Test data is put into the test
 * server's store, under the store's lock when screens may be running. The helpers find lists and
 * web views by walking the view tree.
 */
package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.browser.Browser;
import com.midalia.blquan.fragment.FindFragment;
import com.midalia.blquan.stub.FindStore;
import com.midalia.blquan.stub.Store;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.Tools;
import com.umeng.socialize.controller.ShareRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FindJobsTest extends AppTest {

    /** A verified user with a complete profile living in Shenzhen, logged in: the main screen. */
    private android.app.Activity mainAs(String email, String nickname) throws Exception {
        Store.User u = newUser(email, "abc123", nickname);
        u.complete = 1;
        u.live = "广东 深圳";
        final android.app.Activity main = login(email, "abc123");
        // the profile the login fetched is stored (the screens check it is complete)
        waitFor(() -> Tools.checkUserState(main));
        return main;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnTo(android.app.Activity caller, android.app.Activity finished) {
        // Only a finishing screen has a result to hand back, so the check stops the test early
        // rather than delivering an empty result.
        assertTrue(finished.isFinishing());
        // Robolectric matches the finished screen's own intent against the caller's
        // started-for-result intents to find the request code. That intent must therefore be the
        // one the caller started, or no onActivityResult follows.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static void clickRow(AdapterView<?> list, String text) throws Exception {
        // Rows arrive asynchronously, so the index is looked up only after the text is present.
        // The lookup is repeated for the click because the list may have changed meanwhile.
        waitFor(() -> shadowOf(list).findIndexOfItemContainingText(text) >= 0);
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(text));
    }

    /** Clicks the row showing the text in whichever list of the screen shows it. */
    private static void clickRow(android.app.Activity screen, String text) throws Exception {
        // The same text may exist in a list of a hidden tab; listShowing only accepts a list that
        // is shown, so the click goes to the visible one.
        waitFor(() -> listShowing(screen.getWindow().getDecorView(), text) != null);
        clickRow(listShowing(screen.getWindow().getDecorView(), text), text);
    }

    /**
     * Depth-first search that returns the first WebView found under the view, or null when the
     * subtree holds none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof test is part of the loop condition, so a plain view ends the loop before
        // any child is read.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a shown AdapterView that has an item containing the text. It returns
     * the first such list in child order, or null. A hidden list is skipped but its children are
     * still searched.
     */
    private static AdapterView<?> listShowing(View view, String text) {
        if (view instanceof AdapterView && view.isShown()
                && shadowOf((AdapterView<?>) view).findIndexOfItemContainingText(text) >= 0) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = listShowing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickDialogButton(int which) {
        // Always clicks the most recent alert dialog. The caller must tap before another alert
        // appears. The 100 ms idle lets the click's work run on the main looper.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idleFor(100);
    }

    @Test
    public void job39and40_pickCityAndCategory_signUp_findGroup_cancel() throws Exception {
        android.app.Activity main = mainAs("act@find.example", "阿克");
        main.findViewById(R.id.tab_find).performClick();
        // A user living in Shenzhen brings the find hub to state 1, the state in which the
        // activities entry opens its screen.
        waitFor(() -> FindFragment.state == 1);
        main.findViewById(R.id.act).performClick();
        final Activity acts = (Activity) startNext();
        waitFor(() -> texts(acts).contains("桌游聚会"));

        acts.findViewById(R.id.city).performClick();
        // The city grid's row for Shenzhen is clicked. returnTo then hands the pick back, and the
        // activities list reloads with activities from that city.
        final CitySelect select = (CitySelect) startNext();
        clickRow((AdapterView<?>) select.findViewById(R.id.city_grid), "深圳");
        returnTo(acts, select);
        waitFor(() -> texts(acts).contains("周末梧桐山徒步"));

        // the second category's tab (tabs take their index as id)
        acts.findViewById(1).performClick();
        clickRow(acts, "狼人杀之夜");
        final ActDetail detail = (ActDetail) startNext();
        // The detail starts with one sign-up; after the tap the count reads two and the signer's
        // nickname appears in the detail's list.
        waitFor(() -> texts(detail).contains("已报名1人"));
        detail.findViewById(R.id.sign_up).performClick();
        waitFor(() -> texts(detail).contains("已报名2人") && listShowing(detail.findViewById(R.id.list), "阿克") != null);
        // After signing up, the same button offers to cancel, so the button text is the sign-up
        // state.
        assertEquals("取消报名", ((TextView) detail.findViewById(R.id.sign_up)).getText().toString());
        // the sign-up's offer to share goes to the friend circle
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The newest share record is the one the dialog's positive button produced; its title
        // joins the category and the activity name.
        ShareRecord shared = ShareRecord.SHARED.get(ShareRecord.SHARED.size() - 1);
        assertEquals("【桌游聚会】狼人杀之夜", shared.title);
        assertTrue(shared.targetUrl.endsWith("/admin/activity/share?id=2"));
        detail.findViewById(R.id.back).performClick();
        returnTo(acts, detail);
        // Back on the list, the row's count reflects the sign-up made in the detail, so the list
        // reloads after the result comes back.
        waitFor(() -> texts(acts).contains("2人已报名"));

        // the activity's group shows in the message tab
        main.findViewById(R.id.tab_message).performClick();
        idleFor(100);
        main.findViewById(R.id.group_chat).performClick();
        waitFor(() -> texts(main).contains("狼人杀之夜"));

        // The list screen is still alive under main, so the activity's row can be clicked again to
        // open a fresh detail.
        clickRow(acts, "狼人杀之夜");
        final ActDetail again = (ActDetail) startNext();
        again.findViewById(R.id.sign_up).performClick();
        // Tapping the signed-up button asks for confirmation; the positive button cancels the
        // sign-up.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "报名".equals(((TextView) again.findViewById(R.id.sign_up)).getText().toString()));
        // Cancelling reverses every sign-up effect: count back to one, the nickname gone from the
        // list, and the group gone from the message tab.
        waitFor(() -> texts(again).contains("已报名1人") && listShowing(again.findViewById(R.id.list), "阿克") == null);
        waitFor(() -> !texts(main).contains("狼人杀之夜"));
    }

    /** A city picked while the categories failed to come; a screen closed before its categories came. */
    @Test
    public void activitiesTakeACityWithoutCategories_dropALateAnswer() throws Exception {
        mainAs("cat@find.example", "类目");
        // A screen created and destroyed at once; its categories answer comes later and must not
        // touch the destroyed screen.
        Robolectric.buildActivity(Activity.class).create().destroy();
        // Port 1 on loopback refuses the connection, so this screen's category request fails. The
        // URL is restored before the city pick so later requests succeed.
        AppConfig.API_SERVER_URL = "http://127.0.0.1:1";
        final Activity acts = start(Activity.class);
        AppConfig.API_SERVER_URL = server.url("api");
        acts.findViewById(R.id.city).performClick();
        final CitySelect select = (CitySelect) startNext();
        clickRow((AdapterView<?>) select.findViewById(R.id.city_grid), "深圳");
        try {
            returnTo(acts, select);
            // Even with no categories loaded, the picked city is shown on the city button.
            assertEquals("深圳", ((TextView) acts.findViewById(R.id.city)).getText().toString());
            // a screen that gets its categories (by then the closed one has had its answer)
            final Activity again = start(Activity.class);
            waitFor(() -> texts(again).contains("桌游聚会"));
        } finally {
            // the process keeps the chosen city (a static): the next tests start without one
            Field city = Activity.class.getDeclaredField("city");
            city.setAccessible(true);
            city.set(null, null);
        }
    }

    /** A market entry posted by another user (test data). */
    private FindStore.MarketEntry entryBy(Store.User poster) {
        // The store is changed while the app's requests may read it, so changes in these tests are
        // made under its lock.
        synchronized (server.store) {
            // The entry's text starts with "爱笑的" and the poster's nickname; tests click the market
            // row by that text.
            return FindStore.of(server.store).addEntry(poster.uid, 170, 60, "爱笑的" + poster.nickname,
                    "爬山", new java.util.ArrayList<String>());
        }
    }

    /**
     * Assumes main is the main screen; the find tab is clicked and given 100 ms before the market
     * entry is tapped.
     */
    private static MarketList openMarket(android.app.Activity main) throws Exception {
        main.findViewById(R.id.tab_find).performClick();
        idleFor(100);
        main.findViewById(R.id.market).performClick();
        return (MarketList) startNext();
    }

    @Test
    public void job41and42_marketItem_chatWithPoster_commentAndReplies() throws Exception {
        Store.User poster = newUser("mei@mk.example", "abc123", "阿美");
        FindStore.MarketEntry entry = entryBy(poster);
        android.app.Activity main = mainAs("bo@mk.example", "阿博");
        MarketList list = openMarket(main);
        clickRow(list, "爱笑的阿美");
        MarketDetail detail = (MarketDetail) startNext();
        WebView page = webView(detail.findViewById(R.id.market_list));
        // The detail shows the entry as a web page whose URL carries the entry's id.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/market/page?marketId=" + entry.id));

        detail.findViewById(R.id.chat).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the poster's uid as friendJid, so the chat screen shows the
        // poster's nickname.
        assertEquals(poster.uid, chat.getStringExtra("friendJid"));
        assertTrue(texts(start(Chat.class, chat)).contains("阿美"));

        detail.findViewById(R.id.comment).performClick();
        final MarketCommentList comments = (MarketCommentList) startNext();
        // The comment list starts empty and shows its no-comment placeholder before the first
        // comment.
        waitFor(() -> texts(comments).contains("暂无评论"));
        ((EditText) comments.findViewById(R.id.reply_edit)).setText("你好呀");
        comments.findViewById(R.id.send).performClick();
        waitFor(() -> texts(comments).contains("你好呀"));
        // The item page underneath updates its comment count from 0 to 1 when the comment is sent.
        assertEquals("1", ((TextView) detail.findViewById(R.id.comment_count)).getText().toString());

        // the poster answers; reopened, the list shows the answer under the comment it answers
        synchronized (server.store) {
            FindStore f = FindStore.of(server.store);
            // The last comment in the store is the one just sent from the screen; the poster's
            // answer names its id and uid as the comment answered.
            FindStore.MarketComment mine = f.marketComments.get(f.marketComments.size() - 1);
            f.addComment(entry.id, poster.uid, "谢谢你", 0, mine.id, mine.uid);
        }
        comments.findViewById(R.id.title_bar_back).performClick();
        detail.findViewById(R.id.comment).performClick();
        final MarketCommentList again = (MarketCommentList) startNext();
        // A reply row shows the reply and the comment it answers as one row: "谢谢你" (the answer)
        // above "你好呀" (the comment it answers).
        waitFor(() -> texts(again).contains("谢谢你 | 你好呀"));

        // and a reply to the answer
        final ListView rows = (ListView) again.findViewById(R.id.list_view);
        // populateItems lays out the rows so the answer's index can be used as a child index of
        // the list.
        int answer = shadowOf(rows).findIndexOfItemContainingText("谢谢你");
        shadowOf(rows).populateItems();
        rows.getChildAt(answer).findViewById(R.id.reply_comment).performClick();
        // Replying to a row puts the answered user's nickname in the edit hint.
        assertEquals("回复阿美:", ((EditText) again.findViewById(R.id.reply_edit)).getHint().toString());
        ((EditText) again.findViewById(R.id.reply_edit)).setText("不客气");
        again.findViewById(R.id.send).performClick();
        waitFor(() -> texts(again).contains("不客气 | 谢谢你"));

        // a comment whose answer comes after its list is closed
        again.findViewById(R.id.title_bar_back).performClick();
        detail.findViewById(R.id.comment).performClick();
        // Built from the intent the detail just started, so the screen has the entry id the detail
        // passes. setup runs it up to resumed.
        ActivityController<MarketCommentList> last = Robolectric.buildActivity(MarketCommentList.class, shadowOf(detail).getNextStartedActivity()).setup();
        waitFor(() -> texts(last.get()).contains("不客气"));
        TextView count = (TextView) detail.findViewById(R.id.comment_count);
        // The current count is kept so the later wait can see it change.
        String before = count.getText().toString();
        // Holding the store's lock while sending and destroying keeps the send's answer from being
        // built until after the comment screen is gone. The answer therefore arrives after the
        // close.
        synchronized (server.store) {
            ((EditText) last.get().findViewById(R.id.reply_edit)).setText("再见");
            last.get().findViewById(R.id.send).performClick();
            last.pause().stop().destroy();
        }
        // the answer still tells the item page of the new comment
        waitFor(() -> !count.getText().toString().equals(before));

        // a comments screen closed before its list came: the list, when it comes (and hides the loading), is dropped
        Robolectric.buildActivity(MarketCommentList.class, new Intent().putExtra("marketId", entry.id)).create().destroy();
        // The destroyed screen's list answer hides the loading dialog when it comes, so the latest
        // dialog stops showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Refreshed to an empty market the rows go; opened on an empty market, or on a page that is not JSON, the loading goes. */
    @Test
    public void marketListEmptyOrNotJson() throws Exception {
        newUser("empty@mk.example", "abc123", "空空");
        login("empty@mk.example", "abc123");
        MarketList list = start(MarketList.class);
        final ListView rows = (ListView) list.findViewById(R.id.list_view);
        // Waits for the first page: rows beyond the footer mean entries have loaded.
        waitFor(() -> rows.getCount() > rows.getFooterViewsCount());
        List<FindStore.MarketEntry> market = FindStore.of(server.store).market;
        List<FindStore.MarketEntry> all;
        synchronized (server.store) {
            // The entries are copied and removed under the lock, so later requests see an empty
            // market. The finally block puts them back for other tests.
            all = new ArrayList<FindStore.MarketEntry>(market);
            market.clear();
        }
        try {
            // A pull-to-refresh on an empty market leaves only the footer rows.
            ForumJobsTest.pull(list.findViewById(R.id.refresh_layout));
            waitFor(() -> rows.getCount() == rows.getFooterViewsCount());
            start(MarketList.class);
            // A fresh screen on an empty market still hides its loading dialog.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            synchronized (server.store) {
                market.addAll(all);
            }
        }
        // Any path the app appends follows "to=" in the query, so every request is answered with
        // the market page, which is not JSON. The loading dialog must still go.
        AppConfig.API_SERVER_URL = server.url("api") + "/market/page?to=";
        start(MarketList.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Takes a photo for MarketJoin: the plus, the dialog's camera, the camera app writing the shot. */
    private static String shoot(MarketJoin join) throws Exception {
        join.findViewById(R.id.image_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(join).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file; the test writes the picture there, as a camera
        // app would.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream file = new FileOutputStream(out.getPath())) {
            // Writes a 600×800 JPEG at quality 90, so the screen reads a real picture from the
            // file.
            Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        // RESULT_OK with no data: the screen finds the shot in the file it named itself.
        shadowOf(join).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        return out.getPath();
    }

    private static MarketJoin fillJoin(android.app.Activity main, int photos) throws Exception {
        MarketList list = openMarket(main);
        list.findViewById(R.id.title_bar_operate).performClick();
        // The four text fields are filled so that only the photo count decides whether the sign-up
        // goes.
        MarketJoin join = (MarketJoin) startNext();
        ((EditText) join.findViewById(R.id.height)).setText("168");
        ((EditText) join.findViewById(R.id.weight)).setText("52");
        ((EditText) join.findViewById(R.id.summary)).setText("做设计的");
        ((EditText) join.findViewById(R.id.like)).setText("游泳");
        for (int i = 0; i < photos; i++) {
            shoot(join);
        }
        return join;
    }

    @Test
    public void job43_signUpForTheMarketWithFourPhotos() throws Exception {
        Store.User me = newUser("lan@mk.example", "abc123", "小兰");
        me.complete = 1;
        android.app.Activity main = login("lan@mk.example", "abc123");
        final MarketJoin join = fillJoin(main, 4);
        join.findViewById(R.id.btnJoin).performClick();
        waitFor(() -> join.isFinishing());
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        final MarketList list = openMarket(main);
        waitFor(() -> texts(list).contains("做设计的"));
        synchronized (server.store) {
            for (FindStore.MarketEntry e : FindStore.of(server.store).market) {
                // Only this user's entries are checked; each must carry the four uploaded images.
                if (e.uid.equals(me.uid)) {
                    assertEquals(4, e.imageIds.size());
                }
            }
        }
    }

    @Test
    public void marketSignUpWithThreePhotosIsRefused() throws Exception {
        Store.User me = newUser("jing@mk.example", "abc123", "小静");
        me.complete = 1;
        android.app.Activity main = login("jing@mk.example", "abc123");
        // The market's size before the attempt; it must not grow when the sign-up is refused.
        int entries = FindStore.of(server.store).market.size();
        MarketJoin join = fillJoin(main, 3);
        join.findViewById(R.id.btnJoin).performClick();
        idleFor(500);
        assertEquals("请至少上传4张照片", ShadowToast.getTextOfLatestToast());
        assertFalse(join.isFinishing());
        assertEquals(entries, FindStore.of(server.store).market.size());

        // two more, the last one's file gone by the tap: it is left out (it decodes to nothing, as on a device), four go
        shoot(join);
        // shoot returns the file's path; deleting it checks that the file existed. Five shots are
        // taken in all (3 + 2), and one is missing at the tap, leaving four.
        assertTrue(new File(shoot(join)).delete());
        // Makes BitmapFactory return nothing for data that is not an image, so the missing file
        // decodes to null as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        join.findViewById(R.id.btnJoin).performClick();
        waitFor(() -> join.isFinishing());
        // The new entry is at index entries, the market's old size, and holds exactly the four
        // readable photos.
        assertEquals(4, FindStore.of(server.store).market.get(entries).imageIds.size());
    }

    @Test
    public void job44_playAGame_scoreOnTheLeaderboard_shareIt() throws Exception {
        android.app.Activity main = mainAs("gamer@play.example", "玩家");
        main.findViewById(R.id.tab_find).performClick();
        idleFor(100);
        main.findViewById(R.id.game).performClick();
        final GameCenter center = (GameCenter) startNext();
        clickRow(center, "疯狂点点");
        final GameRanking ranking = (GameRanking) startNext();
        // A row for another player shows once the ranking loads; this user has no rank yet, so
        // "未上榜" is shown.
        waitFor(() -> texts(ranking).contains("大伟"));
        assertEquals("未上榜", ((TextView) ranking.findViewById(R.id.myOrder)).getText().toString());

        ranking.findViewById(R.id.start).performClick();
        WebView game = (WebView) ranking.findViewById(R.id.webview);
        // The start button loads the game page from the game server into the screen's web view.
        assertEquals(AppConfig.GAME_SERVER_URL + "/source/1/5e5b8674/partner", shadowOf(game).getLastLoadedUrl());
        WebViewClient page = shadowOf(game).getWebViewClient();
        // a share asked before any score offers the share all the same
        page.shouldOverrideUrlLoading(game, "meiriq://share");
        ShadowDialog.getLatestDialog().dismiss();
        // the location goes to the game server's own pages alone
        WebChromeClient chrome = shadowOf(game).getWebChromeClient();
        // Two slots capture the permission callbacks' answers, one for the game server's origin
        // and one for another origin.
        final boolean[] allowed = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt(AppConfig.GAME_SERVER_URL + "/", (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("http://elsewhere.example/", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
        // a game that leaves full screen gets its page back
        View full = new View(ranking);
        chrome.onShowCustomView(full, () -> { });
        chrome.onHideCustomView();
        // After the custom view is hidden, the web view is back in the layout and the full-screen
        // view has no parent.
        assertTrue(game.getParent() != null && full.getParent() == null);
        // the page reports the score and asks to share, as its script does when the time is up
        page.shouldOverrideUrlLoading(game, "meiriq://gameover?score=88");
        page.shouldOverrideUrlLoading(game, "meiriq://share");
        ShadowDialog.getLatestDialog().findViewById(R.id.friend_circle).performClick();
        ShareRecord shared = ShareRecord.SHARED.get(ShareRecord.SHARED.size() - 1);
        assertEquals("【疯狂点点】", shared.title);
        assertEquals("我在疯狂点点里十秒点了88下，你能超过我吗？", shared.content);
        assertEquals(AppConfig.GAME_SERVER_URL + "/source/1/5e5b8674/share", shared.targetUrl);

        ranking.findViewById(R.id.title_bar_back).performClick();
        // The score reaches the leaderboard asynchronously. Each attempt reopens the ranking from
        // the game center until this user shows at rank 1 with 88.
        waitFor(() -> {
            clickRow(center, "疯狂点点");
            GameRanking again = (GameRanking) startNext();
            waitFor(() -> texts(again).contains("大伟"));
            return "1".equals(((TextView) again.findViewById(R.id.myOrder)).getText().toString())
                    && texts(again).contains("玩家 | 88");
        });
    }

    @Test
    public void job38_findHubKeepsActivitiesClosedWhereTheyAreNotOpen() throws Exception {
        Store.User u = newUser("du@cd.example", "abc123", "阿杜");
        u.live = "四川 成都";
        android.app.Activity main = login("du@cd.example", "abc123");
        main.findViewById(R.id.tab_find).performClick();
        // A user living in Chengdu brings the find hub to state 3.
        waitFor(() -> FindFragment.state == 3);
        // Drains the intents already started, so the later null check sees only what the tap
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens started before the tap
        }
        main.findViewById(R.id.act).performClick();
        assertEquals("亲，活动地区暂时仅开放了”北京、上海、广州、深圳“噢~~再等等哟~",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(999)).getText().toString());
        // In state 3 the activities entry only shows the toast and starts no screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutACityEveryCityShows_aStartedActivityTakesNoSignUps() throws Exception {
        newUser("nocity@any.example", "abc123", "无城");
        android.app.Activity main = login("nocity@any.example", "abc123");
        main.findViewById(R.id.tab_find).performClick();
        // A user with no city brings the find hub to state 2, and the list shows activities from
        // more than one city.
        waitFor(() -> FindFragment.state == 2);
        main.findViewById(R.id.act).performClick();
        final Activity acts = (Activity) startNext();
        waitFor(() -> texts(acts).contains("周末梧桐山徒步") && texts(acts).contains("珠江夜跑"));
        clickRow(acts, "珠江夜跑");
        TextView signUp = (TextView) startNext().findViewById(R.id.sign_up);
        // An activity that has already started shows "报名截止" on a disabled button, so no sign-up
        // can be made.
        assertEquals("报名截止", signUp.getText().toString());
        assertFalse(signUp.isEnabled());
    }

    @Test
    public void job45_activityAndRulesPagesInBrowser() throws Exception {
        android.app.Activity main = mainAs("web@page.example", "看客");
        main.findViewById(R.id.tab_find).performClick();
        waitFor(() -> FindFragment.state == 1);
        main.findViewById(R.id.act).performClick();
        final Activity acts = (Activity) startNext();
        clickRow(acts, "周末梧桐山徒步");
        ActDetail detail = (ActDetail) startNext();
        // The detail list's first row opens the activity's page in the browser, with detail=1
        // added to the share URL.
        shadowOf((ListView) detail.findViewById(R.id.list)).performItemClick(0);
        Browser page = (Browser) startNext();
        WebView web = webView(page.findViewById(R.id.frame_content));
        assertEquals(AppConfig.API_SERVER_URL + "/admin/activity/share?id=1&detail=1", shadowOf(web).getLastLoadedUrl());
        // the page's title shows in the title bar; a link opens in the same view
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "周末梧桐山徒步");
        assertTrue(texts(page).contains("周末梧桐山徒步"));
        // The web view client loads a followed link in the same view instead of starting another
        // screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppConfig.API_SERVER_URL + "/admin/activity/share?id=2");
        assertEquals(AppConfig.API_SERVER_URL + "/admin/activity/share?id=2", shadowOf(web).getLastLoadedUrl());

        main.findViewById(R.id.tab_mine).performClick();
        idleFor(100);
        main.findViewById(R.id.setting).performClick();
        android.app.Activity settings = startNext();
        settings.findViewById(R.id.bbs_rule).performClick();
        Browser rules = (Browser) startNext();
        // The forum rules entry in settings opens the browser on AppConfig.BBS_RULE_URL.
        assertEquals(AppConfig.BBS_RULE_URL, shadowOf(webView(rules.findViewById(R.id.frame_content))).getLastLoadedUrl());
    }

    @Test
    public void marketCommentsPageOnToTheLastPage() throws Exception {
        Store.User poster = newUser("page@mk.example", "abc123", "翻页");
        FindStore.MarketEntry entry = entryBy(poster);
        // Eleven comments, added under the store's lock, so the list needs two pages.
        for (int i = 1; i <= 11; i++) {
            synchronized (server.store) {
                FindStore.of(server.store).addComment(entry.id, poster.uid, "第" + i + "条", 0, 0, null);
            }
        }
        android.app.Activity main = mainAs("reader@mk.example", "读者");
        clickRow(openMarket(main), "爱笑的翻页");
        MarketDetail detail = (MarketDetail) startNext();
        detail.findViewById(R.id.comment).performClick();
        final MarketCommentList comments = (MarketCommentList) startNext();
        final ListView list = (ListView) comments.findViewById(R.id.list_view);
        waitFor(() -> texts(comments).contains("第11条"));
        // The first page holds 10 rows. The adapter also counts the footer, which is subtracted.
        assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Selecting the last of the 10 rows reaches the list's end and asks for the next page. The
        // oldest comment "第1条" then appears.
        list.setSelection(9);
        waitFor(() -> texts(comments).contains("第1条"));
        // 500 ms more lets any further load run; the count stays at 11 and the footer reports
        // there is no more.
        idleFor(500);
        assertEquals(11, list.getAdapter().getCount() - list.getFooterViewsCount());
        TextView footer = (TextView) shadowOf(list).getFooterViews().get(0).findViewById(R.id.loadstate_tv);
        assertEquals("没有更多了", footer.getText().toString());
    }
}
