/*
 * Shows a share sheet pinned to the bottom of the screen and sends preset content through
 * UmSocialShareHelper to WEIXIN, WEIXIN_CIRCLE, SMS or SINA. setParams passes title, image,
 * content and url to the helper and records needPlusKey here. The WEIXIN, WEIXIN_CIRCLE and SINA
 * paths all report to the shared listener, which clears the helper's params and requests a key
 * after a 200 post when needPlusKey is set. The mcroblog button checks the SINA token on a
 * background thread, then either shares directly or authorizes first, trying SSO before falling
 * back to doOauth.
 */
package com.midalia.blquan.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.PlusKeyRequest;
import com.midalia.blquan.http.response.LoveLockResponse;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.UmSocialShareHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class ShareInviteDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    private boolean isHideSms = false;

    private boolean needPlusKey = false;

    /**
     * The context must be an Activity because it becomes the owner activity passed to
     * UmSocialShareHelper.get on every share; any other context throws IllegalArgumentException.
     */
    public ShareInviteDialog(Context context, boolean isHideSmsShare) {
        super(context, R.style.no_float_custom_dialog);
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("context is not an Activity");
        }
        setOwnerActivity((Activity)context);
        isHideSms = isHideSmsShare;
    }

    public ShareInviteDialog(Context context) {
        this(context, false);
    }

    /**
     * A share set up here earns a key (plusKey) once it is delivered.
     */
    public void setParams(String title, String image, String content, String url) {
        setParams(title, image, content, url, true);
    }

    /**
     * needPlusKey is kept here for listener's check and also handed to the helper; the
     * four-argument overload always passes true.
     */
    public void setParams(String title, String image, String content, String url, boolean needPlusKey) {
        this.needPlusKey = needPlusKey;
        UmSocialShareHelper.setParams(title, image, content, url, needPlusKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnDismissListener(this);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_share_invite);
        // The window is stretched to full width and wraps its height, with gravity BOTTOM so the
        // sheet sits at the screen's bottom edge.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.friend_circle).setOnClickListener(this);
        // When sms is hidden it gets no click listener, so the R.id.sms case in onClick cannot be
        // reached.
        if (isHideSms) {
            findViewById(R.id.sms).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sms).setOnClickListener(this);
        }
        findViewById(R.id.mcroblog).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    /**
     * Called only from listener after a 200 post; a non-null result is cast to LoveLockResponse
     * and its msg is shown only if non-empty, while a network failure shows a fixed message.
     */
    private void plusKey() {
        PlusKeyRequest request = new PlusKeyRequest();
        request.send(new HttpListener() {
            @Override
            public void onSuccess(Object obj) {
                if (obj != null) {
                    LoveLockResponse response = (LoveLockResponse) obj;
                    if (!TextUtils.isEmpty(response.msg)) {
                        Tools.showMessage(getContext(), response.msg);
                    }
                }
            }

            @Override
            public void onFail(VolleyError error) {
                Tools.showMessage(getContext(), "分享失败");
            }
        });
    }

    /**
     * sinaSsoAuthorize returning false sends the flow to doOauth; on completion the authorized
     * platform is shared through listener, errors are only logged and cancel does nothing.
     */
    private void oauthSina() {
        SocializeListeners.UMAuthListener umAuthListener = new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                Log.e("-->", "oauthSina:" + e);
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                Log.d("-->", value.toString());
                UmSocialShareHelper.get(getOwnerActivity()).directShare(getContext(), platform, listener);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {

            }
        };
        if (!UmSocialShareHelper.sinaSsoAuthorize(getOwnerActivity(), umAuthListener)) {
            doOauth();
        }
    }

    /**
     * Same callback handling as oauthSina, but authorization goes through doOauthVerify for
     * SHARE_MEDIA.SINA.
     */
    private void doOauth() {
        SocializeListeners.UMAuthListener umAuthListener = new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                Log.e("-->", "oauthSina:" + e);
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                Log.d("-->", value.toString());
                UmSocialShareHelper.get(getOwnerActivity()).directShare(getContext(), platform, listener);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {

            }
        };
        UmSocialShareHelper.get(getOwnerActivity()).doOauthVerify(getContext(), SHARE_MEDIA.SINA,umAuthListener);
    }

    /**
     * Receives the result of checkTokenExpired started in onClick; the "sina" entry is read as a
     * boolean, where true shares to SINA at once and false goes through oauthSina before sharing.
     */
    protected SocializeListeners.UMDataListener checkTokenListener = new SocializeListeners.UMDataListener() {

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(int i, Map<String, Object> map) {
            Log.d("-->", "i = " + i + ";map = " + map.toString());
            boolean isValid = (boolean) map.get("sina");
            if (isValid) {
                UmSocialShareHelper.get(getOwnerActivity()).directShare(getContext(), SHARE_MEDIA.SINA, listener);
            } else {
                // 没有授权或者授权过期需要重新授权
                oauthSina();
            }
        }
    };

    /**
     * Params are reset after every post whatever its code, so each new share needs setParams
     * again; plusKey runs only when stCode is 200 and needPlusKey is true.
     */
    private SocializeListeners.SnsPostListener listener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
            Log.d("-->", "分享平台  media = " + platform + ", code = " + stCode);
            UmSocialShareHelper.resetParams();
            if (stCode == 200 && needPlusKey) {
                plusKey();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_circle:
                UmSocialShareHelper.get(getOwnerActivity()).directShare(getContext(), SHARE_MEDIA.WEIXIN_CIRCLE, listener);
                break;
            case R.id.wechat:
                UmSocialShareHelper.get(getOwnerActivity()).directShare(getContext(), SHARE_MEDIA.WEIXIN, listener);
                break;
            case R.id.sms:
                UmSocialShareHelper.get(getOwnerActivity()).shareSms(getContext());
                break;
            case R.id.mcroblog:
                final UMSocialService umSocialService = UmSocialShareHelper.get(getOwnerActivity());
                // The token check runs on its own thread; the dialog is dismissed right after
                // start, so the later callbacks rely on the owner activity and context, not on the
                // dialog being visible.
                Thread tokenThread = new Thread("check.token.expired") {
                    @Override
                    public void run() {
                        super.run();
                        SHARE_MEDIA[] oauthTypes = new SHARE_MEDIA[1];
                        oauthTypes[0] = SHARE_MEDIA.SINA;
                        umSocialService.checkTokenExpired(getContext(), oauthTypes, checkTokenListener);
                    }
                };
                tokenThread.start();
                break;
        }
        // Every handled click, cancel included, closes the sheet after starting its action.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * show() runs onCreate so friend_circle has its click listener before performClick; the click
     * already dismisses, so the final dismiss closes an already-closed dialog.
     */
    public void shareToCircle() {
        show();
        findViewById(R.id.friend_circle).performClick();
        dismiss();
    }

}
