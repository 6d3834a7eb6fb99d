package com.midalia.blquan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.midalia.blquan.stub.Store;
import com.midalia.blquan.stub.StubServer;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.view.Login;
import com.midalia.blquan.xmpp.XmppService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the server stand-in (stubs/server), started once and
 * pointed at through AppConfig's non-final statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @Before
    public void pointAtServer() throws Exception {
        logOut(); // a late background task of the previous test may have logged in again
        if (server == null) {
            server = StubServer.start();
        }
        AppConfig.WEB_SERVER_URL = server.url("web");
        AppConfig.API_SERVER_URL = server.url("api");
        AppConfig.BBS_SERVER_URL = server.url("bbs");
        AppConfig.GAME_SERVER_URL = server.url("game");
        AppConfig.SERVER_HOST = server.host();
        AppConfig.SERVER_PORT = server.xmppPort();
    }

    /** The app keeps the login in statics (one process, one user): each test starts logged out. */
    @After
    public void logOut() throws Exception {
        XmppService.closeConnection();
        Field myJid = XmppService.class.getDeclaredField("myJid");
        myJid.setAccessible(true);
        myJid.set(null, "");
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
        final Login login = start(Login.class);
        ((EditText) login.findViewById(R.id.txtUsername)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> login.isFinishing());
        return startNext();
    }

    /** Runs the main looper, letting background work (HTTP, XMPP) finish, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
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
