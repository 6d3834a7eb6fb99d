package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.fragment.BbsMainFragment;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.Comment;
import com.midalia.blquan.stub.PeopleStore;
import com.midalia.blquan.stub.Store;
import com.umeng.socialize.controller.ShareRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class ForumJobsTest extends AppTest {

    /** The phone's pictures, as the images provider (MediaStore) lists them. */
    public static class Pictures extends ContentProvider {
        static final List<String> paths = new ArrayList<String>();

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) cursor.addRow(new Object[]{path});
            return cursor;
        }

        /** A scan of a new file (the camera's output) keeps its file uri. */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File jpeg(File file) throws Exception {
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** A verified user with a complete profile (password abc123). */
    public static Store.User member(String email, String nickname) {
        Store.User u = newUser(email, "abc123", nickname);
        u.complete = 1;
        return u;
    }

    public static Store.Post post(Store.User u, String text, int anonymous, String trend, String... images) {
        return server.store.addPost(u.uid, text, images.length == 0 ? "text" : "text_image", anonymous, trend, Arrays.asList(images));
    }

    public static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The texts of the posts a list holds, in order. */
    public static String rows(ListView list) {
        String out = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            out += item instanceof Bbs ? ((Bbs) item).getText() + "|" : item instanceof Comment ? ((Comment) item).text + "|" : "";
        }
        return out;
    }

    /** The texts a view shows, in layout order. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String out = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** The shown row that contains the text. */
    public static View row(ListView list, String text) throws Exception {
        waitFor(() -> texts(list).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens the quick comment box with the view, types and sends. */
    public static void comment(android.support.v4.app.FragmentManager fm, View opener, String text) {
        opener.performClick();
        idleFor(100);
        View quick = fm.findFragmentByTag("quick_comment").getView();
        ((EditText) quick.findViewById(R.id.reply_edit)).setText(text);
        quick.findViewById(R.id.send).performClick();
    }

    /** The text of the toast shown last (AppToast's own view, or a plain toast). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        View own = t == null || t.getView() == null ? null : t.getView().findViewById(999);
        return own instanceof TextView ? ((TextView) own).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static Store.Comment lastComment() {
        return server.store.comments.get(server.store.comments.size() - 1);
    }

    static FragmentActivity detail(Store.Post p) {
        return start(NoteDetail.class, new Intent(RuntimeEnvironment.getApplication(), NoteDetail.class).putExtra("bbs_id", p.id));
    }

    @Test
    public void publishAPostWithATopicPhotosAndAnonymous() throws Exception {
        member("ann19@acme.example", "Ann");
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Pictures.paths.add(jpeg(new File(dir, "a19.jpg")).getAbsolutePath());
        Pictures.paths.add(jpeg(new File(dir, "b19.jpg")).getAbsolutePath());
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        FragmentActivity main = (FragmentActivity) login("ann19@acme.example", "abc123");
        BbsMainFragment bbs = (BbsMainFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_bbs));
        bbs.getView().findViewById(R.id.title_bar).findViewById(R.id.title_bar_operate).performClick();
        Activity publish = startNext();
        ((EditText) publish.findViewById(R.id.content)).setText("周五一起爬山19");
        publish.findViewById(R.id.huati).performClick();
        ((EditText) publish.findViewById(R.id.topic)).setText("爬山19");
        // two photos from the album
        publish.findViewById(R.id.image_plus).performClick();
        clickInDialog(R.id.album);
        Intent albumIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity album = startNext();
        GridView grid = (GridView) album.findViewById(R.id.grid);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        album.findViewById(R.id.title_bar_operate).performClick();
        shadowOf(publish).receiveResult(albumIntent, Activity.RESULT_OK, null);
        // one from the camera
        publish.findViewById(R.id.image_plus).performClick();
        clickInDialog(R.id.camera);
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
        publish.findViewById(R.id.nm).performClick();
        publish.findViewById(R.id.publish).performClick();
        waitFor(() -> publish.isFinishing());
        Store.Post post = server.store.posts.get(server.store.posts.size() - 1);
        assertEquals("周五一起爬山19", post.text);
        assertEquals("爬山19", server.store.trend(post.trendId).text);
        assertEquals(3, post.images.size());
        assertEquals(1, post.anonymous);
        // the feed shows it at once
        ListView hot = (ListView) bbs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0")
                .getView().findViewById(R.id.refresh_list_view);
        waitFor(() -> rows(hot).startsWith("周五一起爬山19"));
    }

    @Test
    public void readCommentReplySortCopyAndReport() throws Exception {
        Store.User ann = member("ann20@acme.example", "Ann");
        member("bob20@acme.example", "Bob");
        Store.Post p = post(ann, "今天加班20", 0, null);
        Store.Comment first = server.store.addComment(p, ann.uid, "沙发20", 0, 0, null);
        login("bob20@acme.example", "abc123");
        FragmentActivity detail = detail(p);
        ListView list = (ListView) detail.findViewById(R.id.list);
        waitFor(() -> rows(list).equals("沙发20|"));
        comment(detail.getSupportFragmentManager(), detail.findViewById(R.id.comment), "我也加班20");
        waitFor(() -> rows(list).equals("沙发20|我也加班20|"));
        comment(detail.getSupportFragmentManager(), row(list, "沙发20").findViewById(R.id.reply_comment), "回复沙发20");
        waitFor(() -> rows(list).equals("沙发20|我也加班20|回复沙发20|"));
        assertEquals(first.id, lastComment().replyCommentId);
        assertEquals(ann.uid, lastComment().replyUid);
        detail.findViewById(R.id.more).performClick();
        detail.findViewById(R.id.sort).performClick();
        waitFor(() -> rows(list).equals("回复沙发20|我也加班20|沙发20|"));
        list.getChildAt(0).performLongClick();
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("今天加班20", clip.getPrimaryClip().getItemAt(0).getText().toString());
        detail.findViewById(R.id.more).performClick();
        detail.findViewById(R.id.report).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> "举报成功，我们会尽快处理".equals(toast()));
    }

    @Test
    public void emptyCommentsAreRejected() throws Exception {
        Store.Post p = post(member("annE@acme.example", "Ann"), "空评论E", 0, null);
        member("bobE@acme.example", "Bob");
        login("bobE@acme.example", "abc123");
        FragmentActivity detail = detail(p);
        waitFor(() -> texts(detail).contains("暂无评论"));
        comment(detail.getSupportFragmentManager(), detail.findViewById(R.id.comment), "");
        View quick = detail.getSupportFragmentManager().findFragmentByTag("quick_comment").getView();
        assertTrue(quick.isShown());
        ((EditText) quick.findViewById(R.id.reply_edit)).setText("   ");
        quick.findViewById(R.id.send).performClick();
        waitFor(() -> "评论不能为空".equals(toast()));
        assertEquals(0, server.store.comments.stream().filter(c -> c.bbsId == p.id).count());
        assertTrue(detail.findViewById(R.id.comment).hasOnClickListeners());
    }

    @Test
    public void shareAPostEarnsAKey() throws Exception {
        Store.Post p = post(member("ann22@acme.example", "Ann"), "分享我22", 0, null);
        Store.User bob = member("bob22@acme.example", "Bob");
        login("bob22@acme.example", "abc123");
        int keys = PeopleStore.of(server.store).keys(bob.uid);
        Activity detail = detail(p);
        waitFor(() -> texts(detail).contains("分享我22"));
        detail.findViewById(R.id.share).performClick();
        clickInDialog(R.id.wechat);
        ShareRecord shared = ShareRecord.SHARED.get(ShareRecord.SHARED.size() - 1);
        assertTrue(shared.title.contains("分享我22") && shared.targetUrl.endsWith("bbs_id=" + p.id));
        waitFor(() -> PeopleStore.of(server.store).keys(bob.uid) == keys + 1);
    }

    @Test
    public void myPostsAndMyRepliesWithDelete() throws Exception {
        Store.User ann = member("ann24@acme.example", "Ann");
        Store.Post mine = post(ann, "旧帖24", 0, null);
        post(ann, "新帖24", 0, null);
        Store.Comment reply = server.store.addComment(post(member("bob24@acme.example", "Bob"), "鲍勃的帖24", 0, null),
                ann.uid, "我的评论24", 0, 0, null);
        login("ann24@acme.example", "abc123");
        Activity my = start(BBS_MyPost.class);
        ListView posts = (ListView) my.findViewById(R.id.postListView);
        row(posts, "旧帖24").findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(posts).equals("新帖24|"));
        assertEquals(0, mine.state);
        my.findViewById(R.id.rbtn_my_reply).performClick();
        ListView replies = (ListView) my.findViewById(R.id.replyListView);
        row(replies, "我的评论24").findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(replies).contains("我的评论24"));
        assertEquals(0, reply.state);
    }

    @Test
    public void repliesToMeWithAnInlineReply() throws Exception {
        Store.User ann = member("ann25@acme.example", "Ann");
        Store.User bob = member("bob25@acme.example", "Bob");
        Store.Comment theirs = server.store.addComment(post(ann, "周末去哪25", 0, null), bob.uid, "去公园25", 0, 0, null);
        login("ann25@acme.example", "abc123");
        FragmentActivity toMe = start(BBS_ReplyToMe.class);
        View row = row((ListView) toMe.findViewById(R.id.replyToMeListView), "去公园25");
        assertTrue(texts(row), texts(row).contains("Ann：周末去哪25"));
        comment(toMe.getSupportFragmentManager(), row.findViewById(R.id.reply_comment), "好主意25");
        waitFor(() -> lastComment().text.equals("好主意25"));
        assertEquals(theirs.id, lastComment().replyCommentId);
        assertEquals(bob.uid, lastComment().replyUid);
    }

    @Test
    public void viewImagesFullScreen() throws Exception {
        String base = server.url("web") + "/file/";
        Store.Post p = post(member("ann26@acme.example", "Ann"), "两张图26", 0, null, base + "x26.jpg", base + "y26.jpg");
        login("ann26@acme.example", "abc123");
        ViewGroup line = (ViewGroup) detail(p).findViewById(R.id.line_one);
        waitFor(() -> line.getChildCount() == 2);
        line.getChildAt(1).performClick();
        Activity viewer = startNext();
        TextView indicator = (TextView) viewer.findViewById(R.id.indicator);
        assertEquals("2 / 2", indicator.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(0);
        idleFor(100);
        assertEquals("1 / 2", indicator.getText().toString());
    }
}
