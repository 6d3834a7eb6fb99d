/*
 * Runs the forum's screens end to end under Robolectric against the test server: publishing posts
 * with a topic, photos and anonymity, reading and commenting on a post, sorting, copying,
 * reporting and sharing, my posts and replies with delete, replies to me, and the full-screen
 * image viewer. Posts, comments and users are put straight into the test server's store; the
 * screens load them, and the tests check the screens and the store. Static helpers here (member,
 * signIn, post, rows, row, comment, pull) are shared with other test classes. Some tests point a
 * server URL at an unreachable port to make requests fail, and set it back where later steps need
 * the server.
 */
package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.NoDataAdapter;
import com.midalia.blquan.fragment.BbsMainFragment;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.Comment;
import com.midalia.blquan.stub.PeopleStore;
import com.midalia.blquan.stub.Store;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.controller.ShareRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ForumJobsTest extends AppTest {

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File jpeg(File file) throws Exception {
        // ImageIO runs on the desktop JVM, so this writes a real 640×480 black JPEG that the app
        // can decode from disk.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    public static Store.User member(String email, String nickname) {
        Store.User u = newUser(email, "abc123", nickname);
        // complete = 1 marks the profile as finished; posting checks it.
        u.complete = 1;
        return u;
    }

    /** login, then the profile it stores (posting checks it) */
    public static Activity signIn(String email) throws Exception {
        Activity main = login(email, "abc123");
        waitFor(() -> Tools.checkUserState(main));
        return main;
    }

    public static Store.Post post(Store.User u, String text, int anonymous, String trend, String... images) {
        // A post with no images is stored with kind "text", otherwise "text_image"; the image URLs
        // are stored in order.
        return server.store.addPost(u.uid, text, images.length == 0 ? "text" : "text_image", anonymous, trend, Arrays.asList(images));
    }

    public static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The posts or comments a list holds */
    public static String rows(ListView list) {
        // Joins the text of each Bbs or Comment item with a trailing bar; other items add nothing.
        // Two comments "a" and "b" give "a|b|". An empty list gives "".
        String out = "";
        // a list before its first page (no adapter yet) and the empty-state adapter (NoDataAdapter) hold no items
        for (int i = 0; list.getAdapter() != null && !(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof NoDataAdapter)
                && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            out += item instanceof Bbs ? ((Bbs) item).getText() + "|" : item instanceof Comment ? ((Comment) item).text + "|" : "";
        }
        return out;
    }

    public static View row(ListView list, String text) throws Exception {
        // Waits until the list shows the text; each check first idles 20 ms so new rows are laid
        // out.
        waitFor(() -> {
            idleFor(20); // lays out new rows
            return texts(list).contains(text);
        });
        // Only laid-out children are searched, so a row that is loaded but off screen ends in the
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    public static void comment(FragmentManager fm, View opener, String text) {
        // The opener shows the quick comment fragment; after a 100 ms idle its view is found by
        // the tag "quick_comment", and the text is typed and sent.
        opener.performClick();
        idleFor(100);
        View quick = fm.findFragmentByTag("quick_comment").getView();
        ((EditText) quick.findViewById(R.id.reply_edit)).setText(text);
        quick.findViewById(R.id.send).performClick();
    }

    /** Pulls a refresh layout down from the top of its list and lets go. */
    public static void pull(View layout) {
        // All three events share one timestamp. The move from y 10 to 800 drags well past the top,
        // and the up releases the pull.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 800, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
    }


    static Store.Comment lastComment() {
        // The last comment in the store's list, the one the latest send added.
        return server.store.comments.get(server.store.comments.size() - 1);
    }

    static FragmentActivity detail(Store.Post p) {
        return start(NoteDetail.class, new Intent(app(), NoteDetail.class).putExtra("bbs_id", p.id));
    }

    /** Into an empty forum: the new post heads the feed and its row opens it. */
    @Test
    public void publishAPostWithATopicPhotosAndAnonymous() throws Exception {
        // State 0 hides every existing post, so the new post is the first row of the feed.
        server.store.posts.forEach(p -> p.state = 0);
        member("ann19@a.cn", "Ann");
        File dir = app().getCacheDir();
        // The three files are added to Media.pictures; the album's first three grid items are
        // picked below.
        Media.pictures.add(jpeg(new File(dir, "a19.jpg")).getAbsolutePath());
        Media.pictures.add(jpeg(new File(dir, "b19.jpg")).getAbsolutePath());
        Media.pictures.add(jpeg(new File(dir, "c19.jpg")).getAbsolutePath());
        FragmentActivity main = (FragmentActivity) signIn("ann19@a.cn");
        BbsMainFragment bbs = (BbsMainFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_bbs));
        bbs.getView().findViewById(R.id.title_bar).findViewById(R.id.title_bar_operate).performClick();
        Activity publish = startNext();
        ((EditText) publish.findViewById(R.id.content)).setText("爬山去19");
        click(publish, R.id.huati);
        ((EditText) publish.findViewById(R.id.topic)).setText("爬山19");
        click(publish, R.id.image_plus);
        clickInDialog(R.id.album);
        // peek leaves the intent in the queue for startNext; the intent is kept to deliver the
        // album's result back to the publish screen.
        Intent albumIntent = shadowOf(app()).peekNextStartedActivity();
        Activity album = startNext();
        GridView grid = (GridView) album.findViewById(R.id.grid);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        click(album, R.id.title_bar_operate);
        shadowOf(publish).receiveResult(albumIntent, Activity.RESULT_OK, null);
        // a picked photo deleted before the post goes is left out (it decodes to nothing, as on a device)
        assertTrue(new File(dir, "c19.jpg").delete());
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        click(publish, R.id.image_plus);
        clickInDialog(R.id.camera);
        Intent camera = shadowOf(app()).getNextStartedActivity();
        // Writes a JPEG at the camera's output path, as a camera app would.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
        click(publish, R.id.nm);
        click(publish, R.id.publish);
        waitFor(() -> publish.isFinishing());
        Store.Post post = server.store.posts.get(server.store.posts.size() - 1);
        assertEquals("爬山19", server.store.trend(post.trendId).text);
        // Three images: two from the album (c19 was deleted) plus the camera shot.
        assertEquals(3, post.images.size());
        assertEquals(1, post.anonymous);
        // "android:switcher:<pager id>:0" is the tag a FragmentPagerAdapter gives its first page,
        // here the feed list.
        ListView hot = (ListView) bbs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0")
                .getView().findViewById(R.id.refresh_list_view);
        waitFor(() -> rows(hot).startsWith("爬山去19"));
        View row = row(hot, "爬山去19");
        hot.performItemClick(row, hot.getPositionForView(row), 0);
        assertEquals(NoteDetail.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server out of reach: the publish fails, its loading dialog goes and the text stays for another try. */
    @Test
    public void aFailedPublishHidesItsDialog() throws Exception {
        member("ann19f@a.cn", "Ann");
        signIn("ann19f@a.cn");
        Activity publish = start(PublishNote.class);
        type(publish, R.id.content, "发不出19");
        // Port 1 on loopback refuses the connection, so the publish request fails.
        AppConfig.BBS_SERVER_URL = "http://127.0.0.1:1";
        click(publish, R.id.publish);
        waitFor(() -> "网络错误，发表失败".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed publish leaves the typed text in place for another try.
        assertEquals("发不出19", ((EditText) publish.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void readCommentReplySortCopyAndReport() throws Exception {
        Store.User ann = member("ann20@a.cn", "Ann");
        member("bob20@a.cn", "Bob");
        Store.Post p = post(ann, "加班20", 0, null);
        Store.Comment first = server.store.addComment(p, ann.uid, "沙发20", 0, 0, null);
        signIn("bob20@a.cn");
        FragmentActivity detail = detail(p);
        ListView list = (ListView) detail.findViewById(R.id.list);
        // Waits for the post's text and its single comment.
        waitFor(() -> rows(list).equals("沙发20|") && texts(detail).contains("加班20"));
        comment(detail.getSupportFragmentManager(), detail.findViewById(R.id.comment), "我也20");
        // A new comment is added at the end of the list.
        waitFor(() -> rows(list).equals("沙发20|我也20|"));
        comment(detail.getSupportFragmentManager(), row(list, "沙发20").findViewById(R.id.reply_comment), "回沙发20");
        waitFor(() -> rows(list).equals("沙发20|我也20|回沙发20|"));
        // A comment sent from a row's reply button records that row's comment as the one it
        // answers.
        assertEquals(first.id, lastComment().replyCommentId);
        click(detail, R.id.more);
        click(detail, R.id.sort);
        // Sort reverses the order: newest first.
        waitFor(() -> rows(list).equals("回沙发20|我也20|沙发20|"));
        // Long-pressing the first child puts the post's text on the clipboard.
        list.getChildAt(0).performLongClick();
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("加班20", clip.getPrimaryClip().getItemAt(0).getText().toString());
        click(detail, R.id.more);
        click(detail, R.id.report);
        // Clicks item 0 on the latest alert, then item 1 on the alert that is latest after it; the
        // report success toast follows.
        shadowOf(alert()).clickOnItem(0);
        shadowOf(alert()).clickOnItem(1);
        waitFor(() -> "举报成功，我们会尽快处理".equals(toast()));
    }

    /** A deleted post's page closed before the post came; a pull while offline ends as a failed one. */
    @Test
    public void aPageClosedBeforeItsPost_aPullOffline() throws Exception {
        Store.User ann = member("ann20o@a.cn", "Ann");
        Store.Post gone = post(ann, "删20o", 0, null);
        // State 0 makes the post deleted, so its page has no post to show.
        gone.state = 0;
        Store.Post p = post(ann, "帖20o", 0, null);
        login("ann20o@a.cn", "abc123");
        // Created and destroyed at once: the answer for the deleted post arrives after the screen
        // is gone.
        Robolectric.buildActivity(NoteDetail.class, new Intent(app(), NoteDetail.class).putExtra("bbs_id", gone.id))
                .create().destroy();
        FragmentActivity detail = detail(p);
        waitFor(() -> texts(detail).contains("帖20o"));
        // A null active network makes the app see no connection, so the pull fails.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(detail.findViewById(R.id.refresh_view));
        // The screen's texts are the failure message, to show what was on screen if the
        // refresh-fail text is missing.
        assertTrue(texts(detail), texts(detail).contains(detail.getString(R.string.refresh_fail)));
    }

    @Test
    public void emptyCommentsAreRejected() throws Exception {
        Store.Post p = post(member("annE@a.cn", "Ann"), "帖E", 0, null);
        member("bobE@a.cn", "Bob");
        signIn("bobE@a.cn");
        FragmentActivity detail = detail(p);
        waitFor(() -> texts(detail).contains("帖E"));
        comment(detail.getSupportFragmentManager(), detail.findViewById(R.id.comment), "");
        View quick = detail.getSupportFragmentManager().findFragmentByTag("quick_comment").getView();
        // An empty comment leaves the quick comment box open.
        assertTrue(quick.isShown());
        ((EditText) quick.findViewById(R.id.reply_edit)).setText("   ");
        quick.findViewById(R.id.send).performClick();
        waitFor(() -> "评论不能为空".equals(toast()));
        // Neither the empty nor the blank comment reached the store for this post.
        assertEquals(0, server.store.comments.stream().filter(c -> c.bbsId == p.id).count());
    }

    @Test
    public void shareAPostEarnsAKey() throws Exception {
        Store.Post p = post(member("ann22@a.cn", "Ann"), "分享22", 0, null);
        Store.User bob = member("bob22@a.cn", "Bob");
        login("bob22@a.cn", "abc123");
        // Bob's key count before the share; sharing must raise it.
        int keys = PeopleStore.of(server.store).keys(bob.uid);
        Activity detail = detail(p);
        waitFor(() -> texts(detail).contains("分享22"));
        click(detail, R.id.share);
        clickInDialog(R.id.wechat);
        ShareRecord shared = ShareRecord.SHARED.get(ShareRecord.SHARED.size() - 1);
        // The share record names the post's text and links to the post by its id.
        assertTrue(shared.title.contains("分享22") && shared.targetUrl.endsWith("bbs_id=" + p.id));
        waitFor(() -> PeopleStore.of(server.store).keys(bob.uid) > keys);
    }

    @Test
    public void myPostsAndMyRepliesWithDelete() throws Exception {
        Store.User ann = member("ann24@a.cn", "Ann");
        Store.Post mine = post(ann, "旧帖24", 0, null);
        post(ann, "新帖24", 0, null);
        Store.Comment reply = server.store.addComment(post(member("bob24@a.cn", "Bob"), "B24", 0, null),
                ann.uid, "评论24", 0, 0, null);
        login("ann24@a.cn", "abc123");
        // Ann's key count before the deletes, to measure what each delete takes away.
        int keys = PeopleStore.of(server.store).keys(ann.uid);
        Activity my = start(BBS_MyPost.class);
        ListView posts = (ListView) my.findViewById(R.id.postListView);
        row(posts, "旧帖24").findViewById(R.id.delete).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(posts).equals("新帖24|"));
        assertEquals(0, mine.state);
        // Deleting a post takes 2 keys, and deleting the reply 1 more, so 3 are gone at the end.
        assertEquals(keys - 2, PeopleStore.of(server.store).keys(ann.uid));
        click(my, R.id.rbtn_my_reply);
        ListView replies = (ListView) my.findViewById(R.id.replyListView);
        row(replies, "评论24").findViewById(R.id.delete).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !rows(replies).contains("评论24"));
        assertEquals(0, reply.state);
        assertEquals(keys - 3, PeopleStore.of(server.store).keys(ann.uid));
    }

    /** The first load fails; a screen closes before its posts come; the replies tab opens while my posts are on their way. */
    @Test
    public void myPostsFailClosedAndSwitchedMidLoad() throws Exception {
        Store.User ann = member("ann24m@a.cn", "Ann");
        post(ann, "帖24m", 0, null);
        server.store.addComment(post(member("bob24m@a.cn", "Bob"), "B24m", 0, null), ann.uid, "评论24m", 0, 0, null);
        login("ann24m@a.cn", "abc123");
        // The first load fails against the unreachable port; the loading dialog still goes.
        AppConfig.BBS_SERVER_URL = "http://127.0.0.1:1";
        start(BBS_MyPost.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        AppConfig.BBS_SERVER_URL = server.url("bbs");
        // A screen closed before its posts come; its answer must not touch the destroyed screen.
        Robolectric.buildActivity(BBS_MyPost.class).create().destroy();
        ActivityController<BBS_MyPost> controller = Robolectric.buildActivity(BBS_MyPost.class).create();
        Activity my = controller.get();
        // The replies tab is chosen after create and before start, while my posts are still
        // loading; both lists must fill.
        click(my, R.id.rbtn_my_reply);
        controller.start().resume().visible();
        ListView posts = (ListView) my.findViewById(R.id.postListView);
        ListView replies = (ListView) my.findViewById(R.id.replyListView);
        waitFor(() -> rows(posts).equals("帖24m|") && rows(replies).equals("评论24m|"));
    }

    /** My anonymous post keeps the anonymous portrait after my own portrait has loaded; my anonymous reply shows its time. */
    @Test
    public void myAnonymousPostAndReplyShowNoPortraitButTheirTime() throws Exception {
        Store.User ann = member("ann24a@a.cn", "Ann");
        byte[] jpeg = java.nio.file.Files.readAllBytes(jpeg(File.createTempFile("ann24a", ".jpg")).toPath());
        ann.thumbnail = server.store.fileUrl(server.store.putFile(jpeg, "ann24a.jpg"));
        post(ann, "匿帖24", 1, null);
        Store.Comment secret = server.store.addComment(post(member("bob24a@a.cn", "Bob"), "B24a", 0, null), ann.uid, "匿评24", 1, 0, null);
        login("ann24a@a.cn", "abc123");
        Activity my = start(BBS_MyPost.class);
        ImageView portrait = (ImageView) row((ListView) my.findViewById(R.id.postListView), "匿帖24").findViewById(R.id.portrait);
        // my portrait is downloaded for the row; its decoded bitmap reaches the main thread soon after
        waitFor(() -> ImageLoader.getInstance().getDiscCache().get(ann.thumbnail) != null);
        long loaded = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - loaded > 300);
        // The anonymous post still shows the default anonymous portrait, not my downloaded one.
        assertEquals(R.drawable.default_portrait_nm, shadowOf(portrait.getDrawable()).getCreatedFromResId());
        click(my, R.id.rbtn_my_reply);
        View reply = row((ListView) my.findViewById(R.id.replyListView), "匿评24");
        // The reply row shows the comment's time, formatted by Tools.formatTimeString.
        assertEquals(Tools.formatTimeString(secret.created), ((TextView) reply.findViewById(R.id.time)).getText().toString());
    }

    /** Bob comments on Ann's post while she is away: her 我的 tab and 回复我的 show a dot until she opens it, and she replies inline. */
    @Test
    public void repliesToMeWithAnInlineReply() throws Exception {
        Store.User ann = member("ann25@a.cn", "Ann");
        Store.User bob = member("bob25@a.cn", "Bob");
        Store.Post p = post(ann, "去哪25", 0, null);
        login("bob25@a.cn", "abc123");
        FragmentActivity detail = detail(p);
        waitFor(() -> texts(detail).contains("去哪25"));
        comment(detail.getSupportFragmentManager(), detail.findViewById(R.id.comment), "公园25");
        // The comment is in the store before Bob logs out.
        waitFor(() -> lastComment().text.equals("公园25"));
        Store.Comment theirs = lastComment();
        logOut();
        Activity main = login("ann25@a.cn", "abc123");
        // Logging in as Ann shows the unread dot on her 我的 tab.
        waitFor(() -> main.findViewById(R.id.mine_unread).getVisibility() == View.VISIBLE);
        click(main, R.id.tab_mine);
        idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bbs_unread).getVisibility());
        // a screen closed before its list came: the list, when it comes (and hides the loading), is dropped
        Robolectric.buildActivity(BBS_ReplyToMe.class).create().destroy();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(main, R.id.reply_me);
        FragmentActivity toMe = (FragmentActivity) startNext();
        // Opening the replies to me clears the dot on the tab.
        assertEquals(View.GONE, main.findViewById(R.id.mine_unread).getVisibility());
        View row = row((ListView) toMe.findViewById(R.id.replyToMeListView), "公园25");
        // The row shows Bob's comment together with the post it is on, prefixed by the post
        // owner's nickname.
        assertTrue(texts(row), texts(row).contains("Ann：去哪25"));
        comment(toMe.getSupportFragmentManager(), row.findViewById(R.id.reply_comment), "好25");
        waitFor(() -> lastComment().text.equals("好25"));
        // Ann's inline reply answers Bob's comment and names Bob as the user replied to.
        assertEquals(theirs.id, lastComment().replyCommentId);
        assertEquals(bob.uid, lastComment().replyUid);
    }

    @Test
    public void viewImagesFullScreen() throws Exception {
        // Image URLs on the test server's web path; the post holds two of them.
        String base = server.url("web") + "/file/";
        Store.Post p = post(member("ann26@a.cn", "Ann"), "图26", 0, null, base + "x26.jpg", base + "y26.jpg");
        login("ann26@a.cn", "abc123");
        Activity detail = detail(p);
        waitFor(() -> detail.findViewById(R.id.line_one) != null);
        ((ViewGroup) detail.findViewById(R.id.line_one)).getChildAt(1).performClick();
        Activity viewer = startNext();
        TextView indicator = (TextView) viewer.findViewById(R.id.indicator);
        assertEquals("2 / 2", indicator.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(0);
        idleFor(100);
        // Paging back to the first image updates the indicator to "1 / 2".
        assertEquals("1 / 2", indicator.getText().toString());
    }
}
