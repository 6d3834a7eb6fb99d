package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.midalia.blquan.browser.Browser;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.stub.Store;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.xmpp.XmppService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The account jobs (jobs.md 3-12), each from where a user starts it, against the server stand-in. */
public class AccountJobsTest extends AppTest {

    static String pref(String key) {
        return PreferenceUtils.getPrefStringByKey(RuntimeEnvironment.getApplication(), "login_info", key);
    }

    /** Volley's network threads now running (each request queue started has its own) */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** Registers an email on the Register screen and returns the screen it leads to. */
    static Activity register(String email) throws Exception {
        final Register register = start(Register.class);
        type(register, R.id.txtEmail, email);
        click(register, R.id.btnEmailRegister);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return startNext();
    }

    @Test
    public void registerWithACompanyEmail() throws Exception {
        server.store.companies.put("acme.example", "Acme");
        Activity next = register("eve@acme.example");
        assertEquals(MainFragment.class, next.getClass());
        Store.User eve = server.store.byUsername("eve@acme.example");
        assertEquals(eve.uid, pref("user_uid"));
        assertEquals(eve.password, pref("user_password"));
        assertEquals("eve@acme.example", pref("user_login_email"));
        assertNotNull(server.store.lastCode("eve@acme.example"));

        // a screen left while its registration is on the way takes the late answer quietly
        ActivityController<Register> left = Robolectric.buildActivity(Register.class).setup();
        type(left.get(), R.id.txtEmail, "fay@acme.example");
        click(left.get(), R.id.btnEmailRegister);
        left.pause().stop().destroy();
        waitFor(() -> server.store.byUsername("fay@acme.example") != null
                && server.store.byUsername("fay@acme.example").password.equals(pref("user_password")));
    }

    @Test
    public void registerWithAMobileAndAWorkPhoto() throws Exception {
        Register register = start(Register.class);
        click(register, R.id.rbtn_photo);
        click(register, R.id.btnAddPhoto);
        Intent camera = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);

        type(register, R.id.txtMobile, "13800138000");
        click(register, R.id.btnPhotoRegister);
        waitFor(register::isFinishing);
        assertEquals(MainFragment.class, startNext().getClass());
        Store.User user = server.store.byUsername("13800138000");
        assertEquals(1, user.verifyType);
        String id = user.image.substring(user.image.lastIndexOf('/') + 1);
        assertTrue(server.store.file(id).bytes.length > 0);
    }

    @Test
    public void strollAsAVisitor() throws Exception {
        Register register = start(Register.class);
        click(register, R.id.rbtn_stroll);
        assertTrue(register.isFinishing());
        assertEquals(MainFragment.class, startNext().getClass());
        assertEquals("0", pref("user_status"));
    }

    @Test
    public void applyToAdmitMyCompany() throws Exception {
        ApplyJoin apply = (ApplyJoin) register("fay@newco.example");
        type(apply, R.id.txtCompanyName, "新公司");
        click(apply, R.id.txtIndustry);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        click(apply, R.id.btnApplyJoin);
        waitFor(() -> server.store.companies.containsKey("newco.example"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.icon_close) != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新公司", server.store.companies.get("newco.example"));
        assertEquals("5", server.store.byUsername("fay@newco.example").industry);
        done.findViewById(R.id.icon_close).performClick();
        assertEquals(MainFragment.class, startNext().getClass());
    }

    /** The done-when: register, log out, log in with the mailed password, verify, launch again. */
    @Test
    public void verifyAnAccountAfterLoggingInWithTheMailedPassword() throws Exception {
        server.store.companies.put("dot.example", "Dot");
        register("dan@dot.example");
        AppSetting setting = start(AppSetting.class);
        click(setting, R.id.logout);
        waitFor(setting::isFinishing);
        Login login = (Login) startNext();
        assertEquals("dan@dot.example", ((EditText) login.findViewById(R.id.txtUsername)).getText().toString());
        String mail = server.store.lastSent("dan@dot.example").text;
        type(login, R.id.txtPassword, mail.substring(mail.indexOf('：') + 1));
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        final Activity verify = startNext();
        assertEquals(VerifyEmail.class, verify.getClass());
        String code = server.store.lastCode("dan@dot.example");
        type(verify, R.id.code, code.equals("000000") ? "000001" : "000000");
        click(verify, R.id.confirm);
        waitFor(() -> verify.getString(R.string.verify_fail).equals(toast()));
        type(verify, R.id.code, code);
        click(verify, R.id.confirm);
        waitFor(() -> {
            idleFor(50);
            return verify.isFinishing();
        });
        assertEquals(MainFragment.class, startNext().getClass());
        assertEquals(1, server.store.byUsername("dan@dot.example").state);

        restartProcess();
        PreferenceUtils.setBool(RuntimeEnvironment.getApplication(), "user_is_first_use", false);
        final Splash splash = start(Splash.class);
        waitFor(() -> {
            idleFor(100);
            return splash.isFinishing();
        });
        assertEquals(MainFragment.class, startNext().getClass());
        assertTrue(XmppService.isConnected());
    }

    @Test
    public void unverifiedUserPassesTheVerifyGateWithTheMailedCode() throws Exception {
        server.store.companies.put("acme.example", "Acme");
        Activity main = register("liz@acme.example");
        click(main, R.id.tab_mine);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        gate.findViewById(R.id.gain_code).performClick();
        waitFor(() -> "验证码已发送，请查收".equals(toast()));
        ((EditText) gate.findViewById(R.id.verify_code)).setText(server.store.lastCode("liz@acme.example"));
        gate.findViewById(R.id.verify).performClick();
        waitFor(() -> !gate.isShowing());
        assertEquals("1", pref("user_status"));
        assertEquals(1, server.store.byUsername("liz@acme.example").state);
        click(main, R.id.tab_mine);
        idleFor(100);
        assertNotNull(main.findViewById(R.id.setting));
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        newUser("gus@acme.example", "abc123", "Gus");
        Login login = start(Login.class);
        click(login, R.id.txtForgetPassword);
        final GetBackPassword reset = (GetBackPassword) startNext();
        long threads = volleyThreads();
        type(reset, R.id.txtUsername, "gus@acme.example");
        click(reset, R.id.btnGetVerifyCode);
        waitFor(() -> !reset.findViewById(R.id.btnGetVerifyCode).isEnabled());
        String code = server.store.lastCode("gus@acme.example");
        type(reset, R.id.txtVerifyCode, code.equals("000000") ? "000001" : "000000");
        click(reset, R.id.btnCheckVerifyCode);
        waitFor(() -> "验证码错误".equals(toast()));
        type(reset, R.id.txtVerifyCode, code);
        click(reset, R.id.btnCheckVerifyCode);
        waitFor(() -> toast().startsWith("验证成功"));
        String mail = server.store.lastSent("gus@acme.example").text;
        String password = mail.substring(mail.indexOf('：') + 1);
        assertFalse("abc123".equals(password));
        // each tap asked on the app's one request queue (no new dispatcher threads)
        assertFalse(volleyThreads() > threads);
        assertEquals(MainFragment.class, login("gus@acme.example", password).getClass());
    }

    @Test
    public void appealAnAccount() throws Exception {
        newUser("hal@acme.example", "abc123", "Hal");
        GetBackPassword reset = start(GetBackPassword.class);
        click(reset, R.id.btnAppeal);
        Activity appeal = startNext();
        type(appeal, R.id.email, "hal@acme.example");
        type(appeal, R.id.date, "2014-05-01");
        type(appeal, R.id.friends, "Ann;Bea;Cid");
        type(appeal, R.id.mobile, "13900139000");
        click(appeal, R.id.btnAppeal);
        waitFor(() -> !appeal.findViewById(R.id.btnAppeal).isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appeal_submit_success), toast());
        assertEquals("hal@acme.example", server.store.appeals.get(0).get("email"));
        assertEquals(3, ((java.util.List<?>) server.store.appeals.get(0).get("friendList")).size());
    }

    @Test
    public void changePasswordAndLogInWithTheNewOne() throws Exception {
        newUser("ida@acme.example", "abc123", "Ida");
        login("ida@acme.example", "abc123");
        AppSetting setting = start(AppSetting.class);
        click(setting, R.id.modify_pwd);
        Activity modify = startNext();
        type(modify, R.id.old_pwd, "abc123");
        type(modify, R.id.new_pwd_1, "xyz789");
        type(modify, R.id.new_pwd_2, "xyz789");
        click(modify, R.id.title_bar_operate);
        // the server's answer comes after the tap, not within it
        assertFalse(modify.isFinishing());
        waitFor(modify::isFinishing);
        assertEquals("修改成功", toast());
        logOut();
        assertEquals(MainFragment.class, login("ida@acme.example", "xyz789").getClass());
    }

    @Test
    public void appSettingsAndLogout() throws Exception {
        newUser("jon@acme.example", "abc123", "Jon");
        Activity main = login("jon@acme.example", "abc123");
        click(main, R.id.tab_mine);
        idleFor(100);
        click(main, R.id.setting);
        Activity setting = startNext();
        click(setting, R.id.voice);
        assertFalse(PreferenceUtils.getBool(setting, AppSetting.SettingConfig.STATE_VOICE, true));
        click(setting, R.id.bbs_rule);
        Intent rule = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Browser.class.getName(), rule.getComponent().getClassName());
        assertEquals(AppConfig.BBS_RULE_URL, rule.getStringExtra("url"));
        click(setting, R.id.question);
        assertEquals(AppConfig.QA_URL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));
        click(setting, R.id.about_us);
        assertEquals(AboutUs.class, startNext().getClass());
        click(setting, R.id.clear_cache);
        assertEquals("清除完成", toast());
        click(setting, R.id.logout);
        waitFor(() -> main.isFinishing() && setting.isFinishing());
        assertEquals(Login.class, startNext().getClass());
        assertFalse(XmppService.isConnected());
        assertEquals("", pref("user_password"));
    }

    @Test
    public void bindAMobile() throws Exception {
        newUser("kim@acme.example", "abc123", "Kim");
        Activity main = login("kim@acme.example", "abc123");
        click(main, R.id.tab_mine);
        idleFor(100);
        click(main, R.id.binding_mobile);
        final Activity bind = startNext();
        type(bind, R.id.txtMobile, "13700137000");
        click(bind, R.id.btnGetVerifyCode);
        waitFor(() -> server.store.lastCode("13700137000") != null);
        type(bind, R.id.txtVerifyCode, server.store.lastCode("13700137000"));
        click(bind, R.id.btnCheckVerifyCode);
        waitFor(bind::isFinishing);
        assertEquals("13700137000", server.store.byUsername("kim@acme.example").phoneNum);
    }

    /** Picks the album's picture at that place as the portrait on the Settings screen. */
    private static void pickPortrait(Settings settings, int item) throws Exception {
        click(settings, R.id.portrait);
        ForumJobsTest.clickInDialog(R.id.album);
        Intent albumIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity album = startNext();
        ((GridView) album.findViewById(R.id.grid)).performItemClick(null, item, item);
        click(album, R.id.title_bar_operate);
        shadowOf(settings).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    /**
     * Nothing in the app's reachable screens starts Settings (RecommendFragment is never created): started directly.
     * The birthday and the place picked are saved, the place shows by name when Settings opens again, and a
     * portrait from the album is uploaded.
     */
    @Test
    public void profileSettingsSaveBirthdayPlaceAndPortrait() throws Exception {
        newUser("mia@acme.example", "abc123", "Mia");
        Media.pictures.add(ForumJobsTest.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mia.jpg")).getAbsolutePath());
        login("mia@acme.example", "abc123");
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        final Settings settings = controller.get();
        waitFor(() -> "Mia".equals(((TextView) settings.findViewById(R.id.name)).getText().toString()));
        click(settings, R.id.age);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1991, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertEquals("1991-05-20", ((TextView) settings.findViewById(R.id.age)).getText().toString());
        click(settings, R.id.address);
        pick("北京", "北京");
        // a picture that cannot be read (decoded to nothing, as on a device) is told, and another can be picked
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        java.nio.file.Files.write(broken.toPath(), "not a picture".getBytes());
        Media.pictures.add(broken.getAbsolutePath());
        pickPortrait(settings, 1);
        assertEquals("未读取到图片！", toast());
        pickPortrait(settings, 0);
        waitFor(() -> server.store.byUsername("mia@acme.example").headIcon.length() > 0);
        click(settings, R.id.title_bar_back);
        controller.pause().stop().destroy();
        waitFor(() -> "1991-05-20".equals(server.store.byUsername("mia@acme.example").birthday));
        final Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        waitFor(() -> "北京".equals(((TextView) again.findViewById(R.id.address)).getText().toString()));

        // the next login keeps the portrait cached at the upload; had it seen another URL, it downloads it again
        logOut();
        login("mia@acme.example", "abc123");
        waitFor(() -> pref("user_portrait_base64").length() > 0);
    }
}
