/*
 * Checks RegistVerifyManager's gate with Robolectric: each test writes a login state into
 * preferences, calls checkStatus on a freshly set-up activity, then asserts the boolean result
 * and, through ShadowDialog, which dialog was shown, told apart by the view ids it contains.
 * tearDown dismisses that dialog afterwards.
 */
package com.midalia.blquan.widget;

import com.midalia.blquan.AppTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.midalia.blquan.R;
import com.midalia.blquan.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


public class RegistVerifyManagerTest extends AppTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Status "1" is the verified case in these tests and an empty uid is the visitor case; the
     * email is the same fixed address in every test.
     */
    private void storeLogin(String uid, String status) {
        PreferenceUtils.setPrefStringByKey(activity, "login_info", "user_uid", uid);
        PreferenceUtils.setPrefStringByKey(activity, "login_info", "user_status", status);
        PreferenceUtils.setPrefStringByKey(activity, "login_info", "user_login_email", "li@example.com");
    }

    @Test
    public void verifiedUserGoesOn() {
        storeLogin("1001", "1");
        assertTrue(RegistVerifyManager.getInstance().checkStatus(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unverifiedUserIsStoppedWithTheVerifyDialog() {
        storeLogin("1001", "0");
        assertFalse(RegistVerifyManager.getInstance().checkStatus(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The verify dialog is recognised by its code field and send-code button, and the missing
        // login button keeps it apart from the visitor dialog.
        assertNotNull(dialog.findViewById(R.id.verify_code));
        assertNotNull(dialog.findViewById(R.id.gain_code));
        assertNull(dialog.findViewById(R.id.login));
    }

    @Test
    public void visitorIsAskedToRegisterOrLogIn() {
        storeLogin("", "0");
        assertFalse(RegistVerifyManager.getInstance().checkStatus(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Register and login buttons without a code field mark the visitor dialog.
        assertNotNull(dialog.findViewById(R.id.regist));
        assertNotNull(dialog.findViewById(R.id.login));
        assertNull(dialog.findViewById(R.id.verify_code));
    }
}
