package com.midalia.blquan.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.stub.Store;

import org.junit.Test;

import java.util.ArrayList;

public class BbsJobsTest extends AppTest {

    /** The feed's list on page pos (0 hot, 2 latest) of the forum tab. */
    static ListView feed(Activity main, int pos) {
        BbsMainFragment bbs = (BbsMainFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(R.id.tab_bbs));
        return (ListView) bbs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + pos)
                .getView().findViewById(R.id.refresh_list_view);
    }

    static String rows(ListView list) {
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
    public void browseTheFeedHotAndLatest() throws Exception {
        Store.User ann = newUser("ann16@acme.example", "abc123", "Ann");
        Store.Post older = server.store.addPost(ann.uid, "较早的帖子16", "text", 0, null, new ArrayList<String>());
        server.store.addPost(ann.uid, "较新的帖子16", "text", 0, null, new ArrayList<String>());
        server.store.addComment(older, ann.uid, "顶", 0, 0, null);
        Activity main = login("ann16@acme.example", "abc123");
        final ListView hot = feed(main, 0);
        waitFor(() -> rows(hot).contains("较新的帖子16"));
        assertTrue(rows(hot), rows(hot).indexOf("较早的帖子16") < rows(hot).indexOf("较新的帖子16"));
        main.findViewById(R.id.latest).performClick();
        final ListView latest = feed(main, 2);
        waitFor(() -> rows(latest).contains("较早的帖子16"));
        assertTrue(rows(latest).indexOf("较新的帖子16") < rows(latest).indexOf("较早的帖子16"));
    }
}
