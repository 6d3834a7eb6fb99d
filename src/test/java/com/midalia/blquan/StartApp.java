package com.midalia.blquan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.midalia.blquan.view.Welcome;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would (README: mvn -q test -Dtest=StartApp): the manifest's
 * launcher activity, against the server stand-in, and prints where the app lands.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<?> cls = Class.forName(launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Activity activity = start((Class<Activity>) cls, main.setClassName(RuntimeEnvironment.getApplication(), cls.getName()));
        System.out.println("Started: " + activity.getClass().getName() + "  " + texts(activity));
        idleFor(2000);
        while (activity.isFinishing()) {
            activity = startNext();
            idleFor(2000);
        }
        System.out.println("Landed on: " + activity.getClass().getName() + "  " + texts(activity));
        // a fresh install lands on the onboarding pages
        assertEquals(Welcome.class, activity.getClass());
    }
}
