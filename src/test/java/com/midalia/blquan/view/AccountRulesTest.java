/*
 * Checks the refusals and input checks of registration, login, password reset and password change,
 * each by the toast the screen shows. After a refusal the tests also assert that the store has no
 * new user, the button works again, or the screen stays open. expectToast waits until a string
 * resource's text is the latest toast, then resets the toasts so the next check cannot match an
 * old one.
 */
package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.xmpp.XmppService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The input checks and refusals the account jobs rest on. */
public class AccountRulesTest extends AppTest {

    private static void expectToast(int text) throws Exception {
        final String expected = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> expected.equals(toast()));
        ShadowToast.reset();
    }

    @Test
    public void registerRefusesAMissingOrMalformedOrPersonalEmailAndAMissingPhoto() throws Exception {
        Register register = start(Register.class);
        // Each step fixes one problem and sends again, so the toasts come in order: empty email,
        // malformed email, then a personal domain.
        click(register, R.id.btnEmailRegister);
        expectToast(R.string.sys_email_is_empty);
        type(register, R.id.txtEmail, "leo@");
        click(register, R.id.btnEmailRegister);
        expectToast(R.string.sys_email_format_error);
        type(register, R.id.txtEmail, "leo@qq.com");
        click(register, R.id.btnEmailRegister);
        expectToast(R.string.reg_email_domain_invalid);
        // A refused domain creates no user.
        assertNull(server.store.byUsername("leo@qq.com"));

        click(register, R.id.rbtn_photo);
        type(register, R.id.txtMobile, "13800138001");
        click(register, R.id.btnPhotoRegister);
        // Sending the photo form before any photo is taken gives its own message.
        expectToast(R.string.reg_photo_is_empty);
        // the camera left without a photo (its empty file decodes to nothing, as on a device): told, and the form can be sent again
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        click(register, R.id.btnAddPhoto);
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(register, R.id.btnPhotoRegister);
        waitFor(() -> "没有读取到图片".equals(toast()));
        // After the failed decode the button is enabled again, no user exists and Register stays
        // open.
        assertTrue(register.findViewById(R.id.btnPhotoRegister).isEnabled());
        assertNull(server.store.byUsername("13800138001"));
        assertFalse(register.isFinishing());

        // no network: told, and the loading spinner goes
        shadowOf((ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(register, R.id.rbtn_email);
        type(register, R.id.txtEmail, "leo@acme.example");
        click(register, R.id.btnEmailRegister);
        expectToast(R.string.sys_network_error);
        // The latest dialog is the loading spinner, which must be closed after the network error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginRefusesMissingInputAnUnknownAccountAndAWrongPassword() throws Exception {
        newUser("max@acme.example", "abc123", "Max");
        Login login = start(Login.class);
        // The empty username is reported before the empty password.
        click(login, R.id.btnLogin);
        expectToast(R.string.sys_username_is_empty);
        type(login, R.id.txtUsername, "max@acme.example");
        click(login, R.id.btnLogin);
        expectToast(R.string.sys_password_is_empty);
        type(login, R.id.txtUsername, "nobody@acme.example");
        type(login, R.id.txtPassword, "abc123");
        click(login, R.id.btnLogin);
        // An unknown account and a wrong password give the same message.
        expectToast(R.string.username_or_password_error);
        type(login, R.id.txtUsername, "max@acme.example");
        type(login, R.id.txtPassword, "abc124");
        click(login, R.id.btnLogin);
        expectToast(R.string.username_or_password_error);
        assertFalse(login.isFinishing());
        // No failed login finishes the screen or connects XMPP.
        assertFalse(XmppService.isConnected());
    }

    @Test
    public void resetRefusesAMalformedOrUnknownAccount() throws Exception {
        GetBackPassword reset = start(GetBackPassword.class);
        type(reset, R.id.txtUsername, "not an address");
        click(reset, R.id.btnGetVerifyCode);
        // A malformed account is refused on the screen; the unknown one needs the server's answer,
        // so it is awaited.
        expectToast(R.string.forget_account_format_error);
        type(reset, R.id.txtUsername, "nobody@acme.example");
        click(reset, R.id.btnGetVerifyCode);
        waitFor(() -> "该账号不存在".equals(toast()));
        // The code button stays enabled after the unknown-account answer.
        assertTrue(reset.findViewById(R.id.btnGetVerifyCode).isEnabled());
    }

    @Test
    public void changingThePasswordNeedsTheOldOneAndTheSameNewOneTwice() throws Exception {
        // The old password typed is compared with this saved value.
        PreferenceUtils.setPrefStringByKey(RuntimeEnvironment.getApplication(), "login_info", "user_password", "abc123");
        ModifyPassword modify = start(ModifyPassword.class);
        type(modify, R.id.old_pwd, "abc123");
        type(modify, R.id.new_pwd_1, "xyz789");
        type(modify, R.id.new_pwd_2, "xyz788");
        click(modify, R.id.title_bar_operate);
        // Two different new entries are refused within the tap, with no wait.
        assertEquals("两次填写新密码不一致", toast());
        type(modify, R.id.old_pwd, "abc124");
        type(modify, R.id.new_pwd_2, "xyz789");
        click(modify, R.id.title_bar_operate);
        // The wrong old password is reported later, so its toast is awaited.
        waitFor(() -> "原密码错误".equals(toast()));
        assertFalse(modify.isFinishing());
    }
}
