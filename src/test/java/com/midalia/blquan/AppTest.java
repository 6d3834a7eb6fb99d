package com.midalia.blquan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.midalia.blquan.stub.Store;
import com.midalia.blquan.stub.StubServer;
import com.midalia.blquan.stub.Xmpp;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.XmlDataParser;
import com.midalia.blquan.view.Login;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the server stand-in (stubs/server), started for each test class and
 * pointed at through AppConfig's non-final statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;
    private static Class<?> serverOf;

    static {
        // the device trusts the stand-in's certificate, as a device trusts its server's (set before any TLS is set up)
        System.setProperty("javax.net.ssl.trustStore", Xmpp.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", Xmpp.KEY_STORE_PASSWORD);
    }

    @Before
    public void pointAtServer() throws Exception {
        logOut();
        // one server a test class, so that its tests see only what they and the server's own content made
        if (server == null || serverOf != getClass()) {
            if (server != null) {
                server.stop();
            }
            server = StubServer.start();
            serverOf = getClass();
        }
        AppConfig.WEB_SERVER_URL = server.url("web");
        AppConfig.API_SERVER_URL = server.url("api");
        AppConfig.BBS_SERVER_URL = server.url("bbs");
        AppConfig.GAME_SERVER_URL = server.url("game");
        AppConfig.SERVER_HOST = server.host();
        AppConfig.SERVER_PORT = server.xmppPort();
        Media.pictures.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media provider: the phone's pictures (their ids are their places in the list), and as far as
     * the platform asks it when the app (target SDK below 30) starts the camera with a file to write to: it scans
     * the file and answers with a URI for it (the platform puts that in place of the app's file URI).
     */
    public static class Media extends ContentProvider {
        public static final List<String> pictures = new ArrayList<String>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // a uri that ends in an id asks for that picture alone
            boolean one = uri.getLastPathSegment().matches("\\d+");
            for (int id = 0; id < pictures.size(); id++) {
                if (one && id != Integer.parseInt(uri.getLastPathSegment())) continue;
                Object[] row = new Object[projection.length];
                for (int c = 0; c < row.length; c++) {
                    row[c] = projection[c].equals(MediaStore.Images.Media._ID) ? (Object) id : pictures.get(id);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The app keeps the login in statics (one process, one user): each test starts logged out,
     * also of what a thread of the last test cached after it ended.
     */
    @After
    public void logOut() throws Exception {
        // the app's own logout: no reconnect as the last user
        XmppService.logout();
        restartProcess();
    }

    /**
     * The app's process ends and starts again: the statics that hold the login go, the stored login stays.
     * The process's LocalBroadcastManager goes too, with the receivers of the screens before and what a thread
     * of the last test sent it (Robolectric resets the main looper's clock, and a message that thread queued
     * at the old time would hold back every later broadcast).
     */
    protected static void restartProcess() throws Exception {
        XmppService.closeConnection();
        Field myJid = XmppService.class.getDeclaredField("myJid");
        myJid.setAccessible(true);
        myJid.set(null, "");
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // the new process's application registers its receivers again
        Method register = XmppApplication.class.getDeclaredMethod("registerUserActionReceiver");
        register.setAccessible(true);
        register.invoke(RuntimeEnvironment.getApplication());
    }

    /** XmppApplication loads the data lists once a process, into preferences Robolectric clears after each test. */
    @After
    public void forgetDataLists() {
        XmlDataParser.industryList.clear();
        XmlDataParser.cityMap.clear();
        XmlDataParser.collegeMap.clear();
        XmlDataParser.isParsed = false;
    }

    /** A verified user of the stand-in, made as test data: its company is admitted, e.g. "ann@acme.example". */
    protected static Store.User newUser(String email, String password, String nickname) {
        server.store.companies.put(email.substring(email.indexOf('@') + 1), "公司");
        Store.User user = server.store.addUser(email, password, 0);
        user.state = 1;
        user.nickname = nickname;
        return user;
    }

    /** Logs in through the Login screen and returns the screen it opens (the main screen). */
    protected static Activity login(String email, String password) throws Exception {
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        final Login login = controller.get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> login.isFinishing());
        // destroyed as the system would: its user-info receiver stops hearing later replies
        controller.pause().stop().destroy();
        return startNext();
    }

    /** Picks the named items of the list dialogs shown one after another. */
    protected static void pick(String... items) {
        for (String item : items) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter list = dialog.getListView().getAdapter();
            int i = 0;
            while (!item.equals(String.valueOf(list.getItem(i)))) {
                i++;
            }
            shadowOf(dialog).clickOnItem(i);
        }
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The text of the last toast (AppToast shows its own view) */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        View own = t == null || t.getView() == null ? null : t.getView().findViewById(999);
        return own instanceof TextView ? ((TextView) own).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper, letting background work (HTTP, XMPP) finish, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() >= end) {
                fail("timed out waiting; last toast: " + toast());
            }
            Thread.sleep(20);
        }
    }

    /** Lets delayed main-thread work (e.g. a splash delay) run. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The Activity the app started last, started as the system would. */
    @SuppressWarnings("unchecked")
    protected static Activity startNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        ComponentName component = intent.getComponent();
        return start((Class<Activity>) Class.forName(component.getClassName()), intent);
    }

    /** The texts that the Activity shows, in layout order. */
    protected static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The texts that a view (e.g. a list row) shows, in layout order. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
