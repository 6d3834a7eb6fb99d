/*
 * Drives the main screen's bottom tabs through the AppTest helpers against the server's store. The
 * first test finds each tab's fragment by a tag made from that tab's view id. It checks that
 * switching tabs hides the feed fragment instead of replacing it, and that tapping the
 * already-current feed tab reloads it. The second test runs a main screen opened on a chosen tab
 * through to destroy, publishes a release, then starts a new main screen and waits for the mine
 * tab's unread mark.
 */
package com.midalia.blquan.fragment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.stub.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class MainFragmentTest extends AppTest {

    @Test
    public void tabsKeepTheirPagesAndReTappingTheFeedReloadsIt() throws Exception {
        Store.User ann = newUser("ann@tabs.example", "abc123", "Ann");
        final FragmentActivity main = (FragmentActivity) login("ann@tabs.example", "abc123");
        FragmentManager fragments = main.getSupportFragmentManager();
        // The tag is the decimal string of the tab's view id, so the same lookup finds the
        // fragment again after every switch.
        Fragment bbs = fragments.findFragmentByTag(String.valueOf(R.id.tab_bbs));
        assertTrue(bbs.isVisible());

        main.findViewById(R.id.tab_find).performClick();
        idleFor(100);
        assertTrue(fragments.findFragmentByTag(String.valueOf(R.id.tab_find)).isVisible());
        // Switching to the find tab hides the feed fragment but leaves it in the manager.
        assertTrue(bbs.isHidden());
        main.findViewById(R.id.tab_bbs).performClick();
        idleFor(100);
        // assertSame proves the feed fragment instance came back as it was, not a recreated copy.
        assertSame(bbs, fragments.findFragmentByTag(String.valueOf(R.id.tab_bbs)));
        assertTrue(bbs.isVisible());

        // the feed was empty; a post comes in, and tapping the current tab again loads it
        server.store.addPost(ann.uid, "周五一起吃饭吗", "text", 0, null, new ArrayList<String>());
        // A click on the tab already showing is what reloads the feed; waitFor polls until the new
        // post's text is among the screen's texts.
        main.findViewById(R.id.tab_bbs).performClick();
        waitFor(() -> texts(main).contains("周五一起吃饭吗"));
    }

    /** The 我 tab of a closed main screen stops following the notices: a new version found later is shown without it. */
    @Test
    public void aClosedMineTabIgnoresLaterNotices() throws Exception {
        newUser("bob@tabs.example", "abc123", "Bob");
        login("bob@tabs.example", "abc123");
        // The tab_index extra picks the opening tab, and the whole lifecycle up to destroy runs
        // before the release exists.
        Robolectric.buildActivity(MainFragment.class, new Intent(RuntimeEnvironment.getApplication(), MainFragment.class)
                .putExtra("tab_index", 3)).setup().pause().stop().destroy();
        server.store.release(9999, "http://127.0.0.1/app.apk", "新版", false);
        try {
            Activity main = start(MainFragment.class); // its silent check finds the new version
            waitFor(() -> main.findViewById(R.id.mine_unread).getVisibility() == View.VISIBLE);
        } finally {
            // Clearing in finally keeps the release out of the store even when the wait above
            // times out.
            server.store.releases.clear();
        }
    }
}
