package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ListView;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.stub.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FindJobsTest extends AppTest {

    /** A verified user with a complete profile living in Shenzhen, logged in: the main screen. */
    private android.app.Activity mainAs(String email, String nickname) throws Exception {
        Store.User u = newUser(email, "abc123", nickname);
        u.complete = 1;
        u.live = "广东 深圳";
        return login(email, "abc123");
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnTo(android.app.Activity caller, android.app.Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static void clickRow(AdapterView<?> list, String text) throws Exception {
        waitFor(() -> shadowOf(list).findIndexOfItemContainingText(text) >= 0);
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(text));
    }

    /** Clicks the row showing the text in whichever list of the screen shows it. */
    private static void clickRow(android.app.Activity screen, String text) throws Exception {
        waitFor(() -> listShowing(screen.getWindow().getDecorView(), text) != null);
        clickRow(listShowing(screen.getWindow().getDecorView(), text), text);
    }

    private static AdapterView<?> listShowing(View view, String text) {
        if (view instanceof AdapterView && view.isShown()
                && shadowOf((AdapterView<?>) view).findIndexOfItemContainingText(text) >= 0) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = listShowing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
    }

    @Test
    public void job39and40_pickCityAndCategory_signUp_findGroup_cancel() throws Exception {
        android.app.Activity main = mainAs("act@find.example", "Act");
        main.findViewById(R.id.tab_find).performClick();
        idleFor(100);
        waitFor(() -> com.midalia.blquan.fragment.FindFragment.state != 0);
        main.findViewById(R.id.act).performClick();
        final Activity acts = (Activity) startNext();
        waitFor(() -> texts(acts).contains("桌游聚会"));

        acts.findViewById(R.id.city).performClick();
        final CitySelect select = (CitySelect) startNext();
        clickRow((AdapterView<?>) select.findViewById(R.id.city_grid), "深圳");
        returnTo(acts, select);
        waitFor(() -> texts(acts).contains("周末梧桐山徒步"));

        // the second category
        acts.findViewById(1).performClick();
        clickRow(acts, "狼人杀之夜");
        final ActDetail detail = (ActDetail) startNext();
        waitFor(() -> texts(detail).contains("已报名1人"));
        detail.findViewById(R.id.sign_up).performClick();
        waitFor(() -> texts(detail).contains("已报名2人"));
        assertEquals("取消报名", ((TextView) detail.findViewById(R.id.sign_up)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        detail.findViewById(R.id.back).performClick();
        returnTo(acts, detail);
        waitFor(() -> texts(acts).contains("2人已报名"));

        // the activity's group shows in the message tab
        main.findViewById(R.id.tab_message).performClick();
        idleFor(100);
        main.findViewById(R.id.group_chat).performClick();
        waitFor(() -> texts(main).contains("狼人杀之夜"));

        clickRow(acts, "狼人杀之夜");
        final ActDetail again = (ActDetail) startNext();
        again.findViewById(R.id.sign_up).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "报名".equals(((TextView) again.findViewById(R.id.sign_up)).getText().toString()));
        waitFor(() -> texts(again).contains("已报名1人"));
        waitFor(() -> !texts(main).contains("狼人杀之夜"));
    }
}
