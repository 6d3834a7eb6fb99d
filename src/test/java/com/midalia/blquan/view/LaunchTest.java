package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

    private Activity launch() throws Exception {
        Splash splash = start(Splash.class);
        idleFor(2000);
        return startNext();
    }

    @Test
    public void withoutAnAccountSplashOpensRegister() throws Exception {
        PreferenceUtils.setBool(RuntimeEnvironment.getApplication(), "user_is_first_use", false);
        assertEquals(Register.class, launch().getClass());
    }

    @Test
    public void loggedInUserLandsOnTheMainScreen() throws Exception {
        newUser("ann@acme.example", "abc123", "Ann");
        Activity main = login("ann@acme.example", "abc123");
        assertEquals(MainFragment.class, main.getClass());
    }
}
