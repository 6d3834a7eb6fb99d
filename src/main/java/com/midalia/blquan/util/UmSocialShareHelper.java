/*
 * Sets up and fills the Umeng social share panel. get builds one shared UMSocialService the first
 * time it is called, adding WeChat Moments, WeChat, Sina and SMS handlers, and on every call it
 * rebuilds the share content for each platform from static parameters. setParams and resetParams
 * change those parameters, so they must be called before get to take effect. onActivityResult
 * passes Sina single sign-on results back to the handler kept from setup.
 */
package com.midalia.blquan.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.midalia.blquan.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class UmSocialShareHelper {
    /**
     * Created once by get() and reused by every later call; like every field here it is static and
     * shared by the whole app.
     */
    private static UMSocialService controller;
    private static final String CONTENT = "白领哥向至今依然奋战在光棍一线的单身男女青年致敬";
    private static final int LOGO_IMAGE = R.drawable.splash_logo;
    private static SinaSsoHandler sinaSsoHandler;
    private static final String TITLE = "结束单身的一千种方法！";
    private static final String URL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.midalia.blquan";
    private static final int WEIBO_IMAGE = R.drawable.weibo_share_image;
    /**
     * Current share parameters; setParams replaces them and resetParams restores the defaults
     * above.
     */
    private static String mTitle = TITLE;
    private static String mImage = null;
    private static String mContent = CONTENT;
    private static String mUrl = URL;
    private static boolean needPlusKey = false;


    /**
     * The new values apply only from the next get(), which rebuilds every share content from these
     * fields.
     */
    public static void setParams(String title, String image, String content, String url, boolean needPlusKey) {
        mTitle = title;
        mImage = image;
        mContent = content;
        mUrl = url;
    }

    public static void resetParams() {
        mTitle = TITLE;
        mImage = null;
        mContent = CONTENT;
        mUrl = URL;
    }

    /**
     * The first call configures platforms and handlers with the given activity; every call then
     * rebuilds the share content for that activity.
     */
    public static UMSocialService get(Activity activity) {
        if (controller == null) {
            controller = UMServiceFactory.getUMSocialService("com.midalia.share");
            final SocializeConfig config = controller.getConfig();
            config.enableSIMCheck(false);
            //设置分享列表显示顺序
            config.setPlatformOrder(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
            // Fixes the panel order and removes the Tencent, QZone and QQ entries.
            config.removePlatform(SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ);
            //朋友圈
            UMWXHandler wxFriendHandler = new UMWXHandler(activity, activity.getString(R.string.wx_app_id), activity.getString(R.string.wx_app_secret));
            // It uses the same app id and secret as the plain WeChat handler, and
            // setToCircle(true) is what sends this one to Moments.
            wxFriendHandler.setToCircle(true);
            wxFriendHandler.addToSocialSDK();
            //微信
            UMWXHandler wxHandler = new UMWXHandler(activity, activity.getString(R.string.wx_app_id), activity.getString(R.string.wx_app_secret));
            wxHandler.addToSocialSDK();
            //新浪微博
            sinaSsoHandler = new SinaSsoHandler();
            sinaSsoHandler.addToSocialSDK();
            // Kept in a static field so onActivityResult can forward SSO results to it.
            config.setSsoHandler(sinaSsoHandler);
            config.setSinaCallbackUrl("http://share.example");
            //短信
            SmsHandler smsHandler = new SmsHandler();
            smsHandler.addToSocialSDK();
        }
        setCircleShareContent(activity);
        setWxShareContent(activity);
        setSinaShareContent(activity);
        setSmsShareContent(activity);
        return controller;
    }

    private static UMImage getUMImage(Activity activity, int defaultId) {
        UMImage umImage;
        // A non-empty mImage takes priority; otherwise the given drawable is used, the logo for
        // WeChat and the weibo image for Sina.
        if (TextUtils.isEmpty(mImage)) {
            umImage = new UMImage(activity, defaultId);
        } else {
            umImage = new UMImage(activity, mImage);
        }
        return umImage;
    }

    private static void setCircleShareContent(Activity activity) {
        UMImage umImage = getUMImage(activity, LOGO_IMAGE);
        CircleShareContent content = new CircleShareContent();
        content.setTitle(mTitle);
        content.setShareImage(umImage);
        content.setShareContent(mContent);
        content.setTargetUrl(mUrl);
        controller.setShareMedia(content);
    }

    private static void setWxShareContent(Activity activity) {
        UMImage umImage = getUMImage(activity, LOGO_IMAGE);
        WeiXinShareContent content = new WeiXinShareContent();
        content.setTitle(mTitle);
        content.setShareImage(umImage);
        content.setShareContent(mContent);
        content.setTargetUrl(mUrl);
        controller.setShareMedia(content);
    }

    private static void setSinaShareContent(Activity activity) {
        UMImage umImage = getUMImage(activity, WEIBO_IMAGE);
        SinaShareContent content = new SinaShareContent();
        content.setTitle(mTitle);
        content.setShareImage(umImage);
        // Sina gets the title and link as its text instead of mContent.
        content.setShareContent(mTitle + " " + mUrl);
        content.setTargetUrl(mUrl);
        controller.setShareMedia(content);
    }

    private static void setSmsShareContent(Activity activity) {
        SmsShareContent content = new SmsShareContent();
        // SMS always uses a fixed string resource and ignores the share parameters.
        content.setShareContent(activity.getString(R.string.apply_join_invite_sms));
        controller.setShareMedia(content);
    }

    /**
     * Call from the hosting activity's onActivityResult so Sina SSO can finish; before get() has
     * run there is no handler and nothing happens.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sinaSsoHandler != null) {
            sinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    public static boolean sinaSsoAuthorize(Activity act, SocializeListeners.UMAuthListener listener) {
        if (sinaSsoHandler != null) {
        }
        // Returns false whether or not the Sina handler exists.
        return false;
    }

}
