package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.album.AlbumListActivity;
import com.midalia.blquan.fragment.BbsMainFragment;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.stub.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ForumJobsTest extends AppTest {

    /** The phone's pictures, as the images provider (MediaStore) lists them. */
    public static class Pictures extends ContentProvider {
        static final List<String> paths = new ArrayList<String>();

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        public String getType(Uri uri) { return "image/jpeg"; }

        /** A scan of a new file (the camera's output) keeps its file uri. */
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String s, String[] a) { return 0; }

        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File jpeg(File file) throws Exception {
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    public static Store.User member(String email, String nickname) {
        Store.User u = newUser(email, "abc123", nickname);
        u.complete = 1;
        return u;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    public static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Bbs) {
                out.append(((Bbs) item).getText()).append('|');
            }
        }
        return out.toString();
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
        type(publish, R.id.content, "周五一起爬山19");
        publish.findViewById(R.id.huati).performClick();
        type(publish, R.id.topic, "爬山19");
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
}
