/*
 * Launch screen that reads the stored login details on each resume and, after a short delay, opens
 * the welcome, register, login or main screen, or starts an automatic login. Auto-login runs
 * XmppService.autoLogin on its own thread. A failure code from that thread, or a message from the
 * XmppBroadcastReceiver listening for "Userinfo_Detail", reaches InnerHandler. The isFirst flag
 * makes that handler act on the first result only, and onDestroy nulls the handler so the login
 * thread stops posting to it.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppBroadcastReceiver;
import com.midalia.blquan.xmpp.XmppService;
import com.umeng.analytics.MobclickAgent;

public class Splash extends BaseActivity {

    private static final String TAG = "Splash";
    //保存uid
    private String uid;
    //保存登录邮箱
    private String loginEmail;
    //保存密码
    private String password;
    //保存登录状态
    private static String user_status;

    private boolean user_is_first_use;

    /**
     * Recreated by every handleAction call and set to null in onDestroy; the login thread checks
     * it before posting.
     */
    private InnerHandler handler;

    private Thread loginThread = null;

    private XmppBroadcastReceiver userInfoReceiver;

    /**
     * Never reset, so only the first result message ever reaches InnerHandler's switch, even
     * across resumes.
     */
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        MobclickAgent.updateOnlineConfig(getApplicationContext());
        XmppApplication.initContext(this);
    }

    @Override
    protected void onResume() {
        // Preferences are read again on every resume, and a new delayed jump is scheduled each
        // time (onPause drops the one still pending).
        super.onResume();
        // 获取标记用户id的uid的SharedPreferences
        uid = PreferenceUtils.getPrefStringByKey(this, "login_info",
                "user_uid");
        // 获取标记登录email的SharedPreferences
        loginEmail = PreferenceUtils.getPrefStringByKey(this, "login_info",
                "user_login_email");
        // 获取标记登录password的SharedPreferences
        password = PreferenceUtils.getPrefStringByKey(this, "login_info",
                "user_password");
        // 获取标记登录状态user_status的SharedPreferences
        user_status = PreferenceUtils.getPrefStringByKey(this, "login_info",
                "user_status");
        // The default of true means a missing preference sends the user to the welcome page.
        user_is_first_use = PreferenceUtils.getBool(this, "user_is_first_use",
                true);
        Tools.getUserLoginEmail();
        handleAction();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    //判断请求页转跳
    private void handleAction() {

        // Action 0 with 500 ms is the fallback. Email and password both stored with a status other
        // than "1" opens the main page with tab_index 0.
        int action = 0;
        int time = 500;
        // The checks run in order; for example, an empty email with a stored password skips cases
        // 2 and 3 and falls through to the status test.
        if (user_is_first_use) {
            //如果是第一次使用应用显示欢迎页
            time = 1500;
            action = 1;
        } else if (TextUtils.isEmpty(loginEmail)
                && TextUtils.isEmpty(password)) {
            //当loginEmail和password都空时,跳转到注册页
            action = 2;

        } else if (!TextUtils.isEmpty(loginEmail)
                && TextUtils.isEmpty(password)) {
            //当loginEmail有值,password为空时
            //跳转到登录页
            action = 3;

        } else if (user_status.equals(String.valueOf(1))) {
            //自动登录
            action = 4;
            // Auto-login waits 100 ms and the welcome page 1500 ms; every other route waits 500
            // ms.
            time = 100;
        }

        final int tempAction = action;
        handler = new InnerHandler();
        Log.d(TAG, "tempAction=" + tempAction);

        // The runnable runs on the main thread after the delay; onPause removes it if the screen
        // is left first.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                switch (tempAction) {
                    case 1:
                        goWelcomePage();
                        break;

                    case 2:
                        goRegisterPage();
                        break;

                    case 3:
                        goLoginPage();
                        break;

                    case 4:
                        autoLogin();
                        break;

                    default:
                        goMainFragment();
                        break;
                }
            }
        }, time);
    }


    //转到注册页面
    private void goRegisterPage() {
        Intent intent = new Intent(Splash.this, Register.class);
        startActivity(intent);
        finish();
    }

    //转到欢迎页面
    private void goWelcomePage() {
        Intent intent = new Intent(Splash.this, Welcome.class);
        startActivity(intent);
        finish();
    }

    //转到登录页面
    private void goLoginPage() {
        Intent intent = new Intent(Splash.this, Login.class);
        startActivity(intent);
        finish();
    }

    //转到主页面
    private void goMainFragment() {
        Intent intent = new Intent(Splash.this, MainFragment.class);
        // tab_index 0 is added only when the stored status is not "1".
        if (!user_status.equals(String.valueOf(1))) {
            intent.putExtra("tab_index",0);
        }
        startActivity(intent);
        finish();
    }

    //自动登录
    private void autoLogin() {
        // Without a network, the login page opens at once, and no receiver or thread is started.
        if (!Tools.isNetworkOk()) {
            goLoginPage();
        } else {
            // The receiver is registered before the thread starts, so a detail broadcast sent
            // during login is not missed.
            registerReceiver();
            loginThread = new Thread() {

                @Override
                public void run() {
                    int result = XmppService.autoLogin();
                    // Only a nonzero result is reported from this thread, as arg1 -1 with the code
                    // in arg2; a zero result sends nothing from here.
                    if (result != 0 && handler != null) {
                        Message message = handler.obtainMessage();
                        message.arg1 = -1;
                        message.arg2 = result;
                        handler.sendMessage(message);
                    }
                }
            };
            loginThread.start();
        }
    }

    //注册广播接收
    private void registerReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(this);
        // The receiver gets the handler current at this moment, so its messages arrive in
        // InnerHandler.
        userInfoReceiver = new XmppBroadcastReceiver(handler);
        IntentFilter filter = new IntentFilter("Userinfo_Detail");
        manager.registerReceiver(userInfoReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so the login thread's null check stops posting once the activity is gone.
        handler = null;

        if (userInfoReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager
                    .getInstance(this);
            manager.unregisterReceiver(userInfoReceiver);
            userInfoReceiver = null;
        }

        super.onDestroy();
    }


    private class InnerHandler extends Handler {

        //只处理第一条登录结果
        @Override
        public void handleMessage(Message msg) {
            // Any later message is dropped, for example a broadcast result arriving after a thread
            // failure.
            if (isFirst) {
                isFirst = false;
                switch (msg.arg1) {
                    case 2: // the user info came back as a failure
                    case -1:
                        // The jump to login is posted on a new Handler, so onPause's
                        // removeCallbacksAndMessages on the field handler does not cancel it.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                goLoginPage();
                            }
                        }, 500);

                        break;
                    // arg1 1 opens the main page; any other arg1 value is used up by isFirst but
                    // leaves the splash screen where it is.
                    case 1:

                        Tools.joinGroup(XmppService.getMyJid());
                        goMainFragment();
                        break;

                }
                super.handleMessage(msg);
            }
        }
    }
}
