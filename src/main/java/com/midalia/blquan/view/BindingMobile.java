/*
 * An activity that binds a phone number through an SMS code. The get-code button checks the number
 * with Tools.isMobile and sends a ResendSmsRequest. The check button also needs a non-empty code
 * and sends a VerifySmsRequest. Both reply through ResultListener, which calls onOk only when the
 * result code equals SysConstants.SYS_RESPONSE_SUCCESS. When verification succeeds, the number is
 * written to the local user record and returned, and the screen closes.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.http.request.ResendSmsRequest;
import com.midalia.blquan.http.request.VerifySmsRequest;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

/**
 * 绑定手机：发送短信验证码，验证通过后返回手机号（extra "mobile"）
 */
public class BindingMobile extends BaseActivity implements View.OnClickListener {

    private EditText txtMobile;
    private EditText txtVerifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_activity_mobile);
        Tools.setTitleBar(this, findViewById(R.id.title_bar), R.drawable.common_icon_back, "绑定手机", 0);
        txtMobile = (EditText) findViewById(R.id.txtMobile);
        txtVerifyCode = (EditText) findViewById(R.id.txtVerifyCode);
        findViewById(R.id.title_bar_back).setOnClickListener(this);
        findViewById(R.id.btnGetVerifyCode).setOnClickListener(this);
        findViewById(R.id.btnCheckVerifyCode).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read on every click, the back button included. It is final so the listeners can still
        // use it when the request returns.
        final String phone = txtMobile.getText().toString().trim();
        switch (v.getId()) {
            case R.id.btnGetVerifyCode:
                if (!Tools.isMobile(phone)) {
                    Tools.showMessage(this, "请输入正确的手机号");
                    return;
                }
                ResendSmsRequest resend = new ResendSmsRequest();
                resend.phone = phone;
                resend.send(new ResultListener() {
                    @Override
                    void onOk() {
                        Tools.showMessage(BindingMobile.this, "验证码已发送");
                    }
                });
                break;
            case R.id.btnCheckVerifyCode:
                String code = txtVerifyCode.getText().toString().trim();
                if (!Tools.isMobile(phone) || code.length() == 0) {
                    Tools.showMessage(this, "请输入手机号和验证码");
                    return;
                }
                VerifySmsRequest verify = new VerifySmsRequest();
                verify.phone = phone;
                verify.verifyCode = code;
                verify.send(new ResultListener() {
                    @Override
                    void onOk() {
                        // The server has accepted the code at this point. The local record of the
                        // logged-in jid is updated only if one exists, and a failed update is only
                        // printed; the toast and result still report success.
                        UserInfo user = DbHelper.getInstance().getUserInfo(XmppService.getMyJid());
                        if (user != null) {
                            user.phoneNum = phone;
                            try {
                                DbHelper.getInstance().getUserInfoDao().update(user);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Tools.showMessage(BindingMobile.this, "绑定成功");
                        setResult(RESULT_OK, new Intent().putExtra("mobile", phone));
                        finish();
                    }
                });
                break;
            default:
                // Among the views given this listener, only title_bar_back reaches this branch, so
                // it closes the screen.
                finish();
        }
    }

    /**
     * Turns a parsed reply into either onOk or a toast; subclasses supply only onOk. As an inner
     * class, it shows its messages on BindingMobile.this.
     */
    private abstract class ResultListener implements HttpListener {
        abstract void onOk();

        @Override
        public void onSuccess(Object response) {
            HttpParseResult result = (HttpParseResult) response;
            if (result != null && SysConstants.SYS_RESPONSE_SUCCESS.equals(result.code)) {
                onOk();
            } else {
                // A null result shows "请求失败"; otherwise the server's msg is shown as it is.
                Tools.showMessage(BindingMobile.this, result == null ? "请求失败" : result.msg);
            }
        }

        @Override
        public void onFail(VolleyError error) {
            // A network error from either request shows the same toast, and no retry is made.
            Tools.showMessage(BindingMobile.this, "网络不给力，请稍后再试");
        }
    }
}
