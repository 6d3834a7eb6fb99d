/*
 * Drives the app's launch path: Splash picks the next screen from the first-use flag, the stored
 * login values and the server's answer to an automatic login. launch() starts Splash, waits until
 * it finishes itself, then starts whatever it handed over to. Each test seeds preferences or
 * server users first and then checks which screen class comes up. store() writes into the same
 * preference file that the login code reads.
 */
package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.xmpp.XmppService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {

    /** Launches the app and returns the screen Splash hands over to. */
    private Activity launch() throws Exception {
        final Splash splash = start(Splash.class);
        // Each poll idles 100 ms so Splash's delayed hand-off can come due; the wait ends only
        // once Splash has called finish.
        waitFor(() -> {
            idleFor(100);
            return splash.isFinishing();
        });
        // Splash has queued its successor by the time it finishes, so that queued intent is the
        // one started here.
        return startNext();
    }

    private static void store(String key, String value) {
        // Every stored login value goes under the "login_info" file, the one Splash reads its
        // routing values from.
        PreferenceUtils.setPrefStringByKey(RuntimeEnvironment.getApplication(), "login_info", key, value);
    }

    @Test
    public void withoutAnAccountSplashOpensRegister() throws Exception {
        // The first-use flag is set to false and no login values are stored, so Splash skips the
        // welcome pages and has nothing to log in with.
        PreferenceUtils.setBool(RuntimeEnvironment.getApplication(), "user_is_first_use", false);
        assertEquals(Register.class, launch().getClass());
    }

    /** A splash closed before its delay opens nothing; one left and come back to opens its screen once. */
    @Test
    public void splashClosedOrLeftBeforeItsDelay() throws Exception {
        // This Splash is finished and destroyed before its delay runs out. The 2000 ms idle then
        // lets a pending hand-off fire if it were still scheduled, and the null check proves none
        // was.
        ActivityController<Splash> closed = Robolectric.buildActivity(Splash.class).setup();
        closed.get().finish();
        closed.pause().stop().destroy();
        idleFor(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A pause and resume within the delay must not schedule a second hand-off. The fresh
        // preferences still read first-use as true, so exactly one Welcome start is expected, and
        // the second read must be null.
        Robolectric.buildActivity(Splash.class).setup().pause().resume();
        idleFor(2000);
        assertEquals(Welcome.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loggedInUserLandsOnTheMainScreen() throws Exception {
        newUser("ann@acme.example", "abc123", "Ann");
        Activity main = login("ann@acme.example", "abc123");
        // login() returns the screen reached after logging in, and for a valid account it is
        // MainFragment, which is an Activity here despite its name.
        assertEquals(MainFragment.class, main.getClass());
        // the password went inside TLS (the stand-in, as a server that requires it, takes it no other way)
        assertTrue(XmppService.getConnection().isSecureConnection());
    }

    @Test
    public void firstUseShowsTheWelcomePagesAndTheLastOpensRegister() throws Exception {
        Activity welcome = launch();
        assertEquals(Welcome.class, welcome.getClass());
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
        // Passing false jumps straight to the last page with no smooth scroll, so the pager
        // settles after one short idle.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idleFor(100);
        // Pager children are not in page order, so every child with a click listener is clicked
        // rather than picking one by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.hasOnClickListeners()) {
                page.performClick();
            }
        }
        assertEquals(Register.class, startNext().getClass());
        // The read defaults to true, so false proves that finishing the welcome pages wrote the
        // flag.
        assertFalse(PreferenceUtils.getBool(welcome, "user_is_first_use", true));
    }

    @Test
    public void verifiedUserIsLoggedInByItselfAtLaunch() throws Exception {
        PreferenceUtils.setBool(RuntimeEnvironment.getApplication(), "user_is_first_use", false);
        newUser("bea@acme.example", "abc123", "Bea");
        login("bea@acme.example", "abc123");
        // After the process restart, only what login() persisted is left for Splash to work from.
        restartProcess();
        assertEquals(MainFragment.class, launch().getClass());
        assertTrue(XmppService.isConnected());
        // The connection's own JID must be the server-side uid of the account, not its email.
        assertEquals(server.store.byUsername("bea@acme.example").uid, XmppService.getMyJid());
    }

    @Test
    public void splashRoutesByTheStoredLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceUtils.setBool(app, "user_is_first_use", false);
        // An email with no password is not enough for an automatic login, so Splash routes to
        // Login.
        store("user_login_email", "cid@acme.example");
        assertEquals(Login.class, launch().getClass());

        store("user_password", "abc123");
        // With a password and status "0" stored, Splash goes to the main screen. No matching
        // server user exists yet at this point.
        store("user_status", "0");
        assertEquals(MainFragment.class, launch().getClass());

        // an auto-login the server refuses ends on the login screen
        newUser("cid@acme.example", "abc123", "Cid");
        store("user_uid", server.store.byUsername("cid@acme.example").uid);
        store("user_password", "wrong1");
        // Status "1" makes Splash try the server. The wrong password is refused, and the user is
        // sent back to Login.
        store("user_status", "1");
        assertEquals(Login.class, launch().getClass());

        // so does the auto-login of a blocked account
        server.store.byUsername("cid@acme.example").state = 2;
        store("user_password", "abc123");
        assertEquals(Login.class, launch().getClass());
    }
}
