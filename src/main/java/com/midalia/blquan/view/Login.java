/*
 * Handles sign-in: the login button reads the name and password fields, posts the name to the web
 * server's getUid endpoint through Volley, and on a successful answer with a uid runs
 * XmppService.login on a background thread. Outcomes reach the UI as Message objects posted to
 * loginHandler, whose arg1 picks an error toast, a resource-id toast or navigation to the next
 * screen. onCreate prefills the form from the LOGIN_INFO preferences and registers a local
 * broadcast receiver. onDestroy unregisters that receiver and nulls the views, the handler and the
 * shared message, and some callbacks check for those nulls before using them.
 */
package com.midalia.blquan.view;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.midalia.blquan.R;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.model.LoginObj;
import com.midalia.blquan.model.ResponseObj;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppBroadcastReceiver;
import com.midalia.blquan.xmpp.XmppService;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录界面
 */
@SuppressWarnings("ConstantConditions")
public class Login extends Activity {
    private static final String TAG = "Login";
    /**
     * LOGIN_INFO names the preferences file that initView reads with the USER_LOGIN_EMAIL and
     * USER_PASSWORD keys; the other keys are public and are not read anywhere in this class.
     */
    public static final String LOGIN_INFO = "login_info";
    public static final String USER_LOGIN_EMAIL = "user_login_email";
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_UID = "user_uid";
    public static final String USER_STATUS = "user_status";
    public static final String USER_PORTRAIT_BASE64 = "user_portrait_base64";
    public static final String USER_PORTRAIT_URL = "user_portrait_url";
    public static final String USER_IS_FIRST_USE = "user_is_first_use";
    public static final String USER_LOGIN_STATUS = "user_login_status";
    public static final String USER_LOGIN_DOMAIN = "user_login_domain";
    public static final String USER_LOGIN_TYPE = "user_login_type";
    public static final String USER_SEX = "user_sex";
    private ImageView imgIsVisible;
    private EditText txtUsername;
    private EditText txtPassword;
    private Button btnLogin;
    private TextView txtToRegister;
    private TextView txtForgetPassword;
    /**
     * Hold the last submitted values: the login click overwrites them from the fields, and
     * getParams, the XMPP thread and the SUCCESS branch of the handler read them later, so edits
     * made after pressing login do not change a request that is already in flight.
     */
    private String username;
    private String password;
    /**
     * Stays -1 until a getUid answer with a status other than -2 sets it; the handler compares it
     * with USER_STATUS_VERIFIED, so a SUCCESS message that arrives before any answer is handled as
     * unverified.
     */
    private int user_status = -1;
    private boolean isPasswordVisible = false;
    private XmppBroadcastReceiver userInfoReceiver;
    /**
     * Codes accepted by sendMessage: ERROR and SUCCESS also serve directly as handler arg1 values,
     * while MESSAGE is turned into a MESSAGE_TYPE_TOAST message.
     */
    private static final int MESSAGE = 0;
    private static final int SUCCESS = 1;
    private static final int ERROR = -1;
    /**
     * Obtained from loginHandler on each login click and sent by the validation branches or, after
     * a failed request, by the Volley error listener; sendMessage replaces it with a new instance.
     */
    private Message message = null;
    final Gson gson = new Gson();

    /**
     * Dispatches on msg.arg1: ERROR (-1) shows the generic system error, 2 shows arg2 as the
     * message text, and SUCCESS opens MainFragment (VerifyEmail first for an unverified email
     * account). The same handler is also passed to the XmppBroadcastReceiver registered in
     * registerReceiver.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case ERROR:
                    Tools.showMessage(Login.this, R.string.sys_error);
                    break;
                case SysConstants.MESSAGE_TYPE_TOAST:
                    Tools.showMessage(Login.this, msg.arg2);
                    break;
                case SUCCESS:
                    // an email account that is not verified yet verifies first (VerifyEmail opens the main screen)
                    Intent intent = new Intent(Login.this, user_status != SysConstants.USER_STATUS_VERIFIED && Tools.isEmail(username) ? VerifyEmail.class : MainFragment.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // tab_index 0 is put for every status other than verified, whichever of the
                    // two screens is opened.
                    if (user_status != SysConstants.USER_STATUS_VERIFIED) {
                        intent.putExtra("tab_index", 0);
                    }
                    startActivity(intent);
                    finish();
                    break;
            }
            // Runs after every branch, so the loading dialog closes and the button that the login
            // click disabled becomes usable again, including after an empty-field toast.
            Tools.hideLoadingDialog();
            if (btnLogin != null) {
                btnLogin.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initView();
        initEvent();
        registerReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumes reach the activity, so tapping outside the fields
        // dismisses the keyboard.
        Tools.hideKeyboard(Login.this);
        return super.onTouchEvent(event);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        imgIsVisible = (ImageView) findViewById(R.id.imgIsVisible);
        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        txtToRegister = (TextView) findViewById(R.id.txtToRegister);
        txtForgetPassword = (TextView) findViewById(R.id.txtForgetPassword);
        username = PreferenceUtils.getPrefStringByKey(Login.this, LOGIN_INFO,
                USER_LOGIN_EMAIL);
        password = PreferenceUtils.getPrefStringByKey(Login.this, LOGIN_INFO,
                USER_PASSWORD);
        // Three cases of the saved pair: both empty focuses the name field; both set fills both
        // fields; a name without a password fills the name and focuses the password. A saved
        // password without a name matches none of them and leaves both fields empty.
        if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
            txtUsername.requestFocus();
        } else if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            txtUsername.setText(username);
            txtPassword.setText(password);
        } else if (!TextUtils.isEmpty(username)
                && TextUtils.isEmpty(password)) {
            txtUsername.setText(username);
            txtPassword.setText("");
            txtPassword.requestFocus();
        }
    }

    /**
     * 设置事件监听
     */
    private void initEvent() {
        imgIsVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isPasswordVisible) {
                    imgIsVisible.setImageResource(R.drawable.reg_icon_invisible);
                    // isPasswordVisible flips afterwards, so it describes the state just applied.
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    imgIsVisible.setImageResource(R.drawable.reg_icon_visible);
                    // The visible state sets only the visible-password variation, without
                    // TYPE_CLASS_TEXT; the hidden state sets text class plus password variation.
                    txtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                isPasswordVisible = !isPasswordVisible;
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Tools.hideKeyboard(Login.this);
                // With no network nothing is sent and the button stays enabled.
                if (!Tools.isNetworkOk()) {
                    Tools.showMessage(Login.this, R.string.sys_network_error);
                } else {
                    // The button is re-enabled only inside handleMessage, so every outcome that
                    // should free it again has to post a message to loginHandler.
                    btnLogin.setEnabled(false);
                    message = loginHandler.obtainMessage();
                    // The fields are read only after the button is disabled, so the values checked
                    // here are the ones getParams and the XMPP thread use.
                    username = txtUsername.getText().toString();
                    password = txtPassword.getText().toString();
                    if (TextUtils.isEmpty(username)) {
                        message.arg1 = SysConstants.MESSAGE_TYPE_TOAST;
                        message.arg2 = R.string.sys_username_is_empty;
                        loginHandler.sendMessage(message);
                    } else if (TextUtils.isEmpty(password)) {
                        message.arg1 = SysConstants.MESSAGE_TYPE_TOAST;
                        message.arg2 = R.string.sys_password_is_empty;
                        loginHandler.sendMessage(message);
                    } else {
                        Tools.showLoadingDialog(Login.this);
                        // A new Volley request queue is created on each login attempt that passes
                        // validation.
                        RequestQueue queue = Volley.newRequestQueue(Login.this);
                        // Volley delivers both listeners on the main thread, so parseResponse and
                        // the error path can touch views and fields directly.
                        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.WEB_SERVER_URL + "/user/getUid",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        parseResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Tools.hideLoadingDialog();
                                        // onDestroy nulls message, so a failure that arrives after
                                        // the screen is gone posts nothing.
                                        if(message!=null) {
                                            message.arg1 = SysConstants.MESSAGE_TYPE_TOAST;
                                            message.arg2 = R.string.sys_network_error;
                                            loginHandler.sendMessage(message);
                                        }
                                    }
                                }
                        ) {
                            @Override
                            protected Map<String, String> getParams() {
                                // Sends a single form field, data: the LoginObj serialized to JSON
                                // and then URI-encoded. The name goes through parseEmailToJid; the
                                // password is not part of this request and is used only by
                                // XmppService.login.
                                LoginObj temp = new LoginObj();
                                temp.username = Tools.parseEmailToJid(username);
                                temp.resource = Tools.getResource();
                                temp.channel = Tools.getChannel();
                                temp.type = 1;
                                Map<String, String> map = new HashMap<String, String>();
                                String data = Uri.encode(gson.toJson(temp));
                                map.put("data", data);
                                return map;
                            }
                        };
                        queue.add(postRequest);
                    }
                }
            }
        });

        txtToRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, Register.class);
                startActivity(intent);
                finish();
            }
        });

        txtForgetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, GetBackPassword.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Continues only when code equals SYS_RESPONSE_SUCCESS, uid is non-empty and status is not -2;
     * each other answer shows the username-or-password toast. A response that Gson cannot turn
     * into an object with a code throws, which the catch turns into the generic error toast.
     */
    private void parseResponse(String response) {
        try {
            final ResponseObj obj = gson.fromJson(response, ResponseObj.class);
            if (obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS) && !TextUtils.isEmpty(obj.uid)) {
                if (obj.status != -2) {
                    user_status = obj.status;
                    // XmppService.login runs off the main thread. A non-zero result is posted as
                    // arg2 of a toast message and passed to Tools.showMessage the way the R.string
                    // ids are; a zero result posts nothing from here.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int result = XmppService.login(obj.uid, username, password);
                            if (result != 0) {
                                if (loginHandler != null) {
                                    Message message = loginHandler.obtainMessage();
                                    message.arg1 = SysConstants.MESSAGE_TYPE_TOAST;
                                    message.arg2 = result;
                                    loginHandler.sendMessage(message);
                                }
                            }
                            // Reached on both results, so the dialog is hidden whether or not the
                            // XMPP login succeeded.
                            Tools.hideLoadingDialog();
                        }
                    }).start();
                    // joinGroup runs right after the thread starts, without waiting for the XMPP
                    // login result, and only for a verified status.
                    if(user_status==SysConstants.USER_STATUS_VERIFIED) {
                        Tools.joinGroup(obj.uid);
                    }
                } else {
                    Tools.hideLoadingDialog();
                    sendMessage(MESSAGE);
                }
            } else {
                Tools.hideLoadingDialog();
                sendMessage(MESSAGE);
            }
        } catch (Exception e) {
            Tools.hideLoadingDialog();
            sendMessage(ERROR);
        }
    }

    /**
     * Maps a local code to handler arguments: ERROR keeps arg1 ERROR (handleMessage then shows
     * sys_error and ignores arg2), MESSAGE becomes a toast of username_or_password_error, and
     * SUCCESS keeps arg1 SUCCESS.
     */
    private void sendMessage(int type) {
        message = loginHandler.obtainMessage();
        switch (type) {
            case ERROR:
                message.arg1 = ERROR;
                message.arg2 = R.string.login_faild;
                break;
            case MESSAGE:
                message.arg1 = SysConstants.MESSAGE_TYPE_TOAST;
                message.arg2 = R.string.username_or_password_error;
                break;
            case SUCCESS:
                message.arg1 = SUCCESS;
                message.arg2 = R.string.reg_success;
                break;
        }
        loginHandler.sendMessage(message);
    }

    private void registerReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The receiver is given loginHandler, so broadcasts with action Userinfo_Detail can post
        // messages into the same dispatch as the login flow.
        userInfoReceiver = new XmppBroadcastReceiver(loginHandler);
        IntentFilter filter = new IntentFilter("Userinfo_Detail");
        manager.registerReceiver(userInfoReceiver, filter);
    }

    class TempObject {
        String domain = "";
        String uid = "";
        String loginEmail = "";
        String resource;
        String version;
        int industry;
        String company;
    }

    @Override
    public void onDestroy() {
        // Unregistering before the handler is nulled keeps the receiver from holding a handler
        // that the activity no longer uses.
        if (userInfoReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.unregisterReceiver(userInfoReceiver);
            userInfoReceiver = null;
        }
        imgIsVisible = null;
        txtUsername = null;
        txtPassword = null;
        btnLogin = null;
        txtToRegister = null;
        txtForgetPassword = null;
        message = null;
        // With loginHandler and message null, the XMPP thread and the Volley error listener skip
        // posting after the activity is destroyed.
        loginHandler= null;
        super.onDestroy();
    }
}
