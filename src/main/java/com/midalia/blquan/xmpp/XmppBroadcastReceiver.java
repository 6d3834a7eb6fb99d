/*
 * Keeps the XMPP services alive and handles the reply that carries the current user's own profile.
 * onReceive chooses one branch by action. Connectivity changes either start the services or close
 * the connection on a worker thread, and shutdown stops them. Userinfo_Detail parses the profile
 * when a handler is set. Boot, media, the periodic check, the time tick and screen-on all call
 * ServiceManagerTool.startXmppService. On the profile path, parseUserInfoXml uses getUserInfo to
 * fill a UserInfo starting from the stored record. It then saves that record, updates the login
 * preferences, may download the portrait, and reports to the shared static handler.
 */
package com.midalia.blquan.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

import org.xmlpull.v1.XmlPullParser;

public class XmppBroadcastReceiver extends BroadcastReceiver {

    public final static String BOOT_COMPLETED_ACTION = "com.midalia.action.BOOT_COMPLETED";

    private boolean isConnected = false;

    public static final String TAG = "XmppBroadcastReceiver";

    /**
     * Static, so every instance shares the handler most recently passed to the one-argument
     * constructor. onReceive ignores Userinfo_Detail while this is null, and parseUserInfoXml
     * posts its result here.
     */
    public static Handler myUserInfohandler;
    private Thread thread;

    public XmppBroadcastReceiver() {

    }

    /**
     * Assigns the static field, which changes the handler for every instance, including ones
     * created earlier.
     */
    public XmppBroadcastReceiver(Handler myUserInfohandler) {
        this.myUserInfohandler = myUserInfohandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogHelper.i("action = " + action);

        // The branches are tested in order and at most one runs. An action that matches none of
        // them is only logged.
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) { //网络变化

            if (Tools.isNetworkOk()) { //有可用网络
                //网络连通时，启动服务
                ServiceManagerTool.startXmppService();
            } else { //无可用网络
                // closeConnection runs on a new thread so that onReceive, which runs on the main
                // thread, does not wait for the connection to close. A failure there is only
                // printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XmppService.closeConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) { //手机关机
            LogHelper.d("手机关闭，停止服务.");
            // XmppService is stopped here and again inside stopXmppService. That call also stops
            // the status service, clears auto_start_service and cancels both alarms.
            Intent i = new Intent(context, XmppService.class);
            context.stopService(i);

            ServiceManagerTool.stopXmppService();
        } else if (myUserInfohandler != null && TextUtils.equals(action, XmppEvents.Userinfo_Detail)) { //登录之后，获取自己个人资料的广播
            LogHelper.d(TAG, "登录之后，获取自己个人资料的广播");
            // The profile XML arrives in the "result" extra. A missing extra gives null, parsing
            // then throws, and the handler receives the failure message.
            String resultXML = intent.getStringExtra("result");
            parseUserInfoXml(context, resultXML);
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)  //手机开机
                || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) //SD卡状态变更
                || intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) //SD卡状态变更
                || intent.getAction().equals(XmppEvents.Xmpp_Action_Service_Check) //AlarmManager任务
                || action.equals(Intent.ACTION_TIME_TICK) || action.equals(Intent.ACTION_SCREEN_ON)) {

            // 启动服务
            LogHelper.d("手机开机或APP被结束，开始启动服务.");
            // Reached from boot, SD card changes, the periodic check action (also sent when a service
            // ends), the clock tick and screen-on. Starting a service that is already running only
            // delivers the intent again.
            ServiceManagerTool.startXmppService();
        }
    }


    /**
     * 解析收到的个人资料XML数据，并将数据存入本地数据库，然后通过Handler发送结果
     *
     * @param xml 服务器返回的个人资料XML
     */
    private void parseUserInfoXml(Context context, String xml) {

        XmlPullParser parser = Xml.newPullParser();
        UserInfo userInfo = null;
        boolean isException = false;
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            parser.setInput(inputStream, "UTF-8");
            boolean done = false;
            // Reads events until the closing response tag. Each userInfo element before it is
            // handed to getUserInfo, and if several appear, the last one wins.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("userInfo")) {
                        userInfo = getUserInfo(parser);
                    }
                }

                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("response")) {
                        done = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any encoding, parsing or end-of-input error lands here and is reported as a failure.
            isException = true;
        }

        /***
         * 得到个人资料信息之后，在此将其插入自己的个人信息集合
         *
         */

        Message msg = myUserInfohandler.obtainMessage();
        // arg1 is the result code the handler reads: 1 means success and 2 means failure, with
        // arg2 then holding the error string resource.
        if (!isException && userInfo != null) { //正确的返回结果则arg1=1
            // A profile for a different JID returns without saving or sending anything, so the
            // handler gets no message. This includes a profile whose uid element was missing and
            // so became an empty string.
            if (userInfo.getMyJid().equals(XmppService.getMyJid())) { //自己的资料；被封号的用户(state 2)报告失败
                switch (userInfo.getState()) {
                    case 2:
                        // State 2 still reaches the database write below; only the preference and
                        // portrait updates are skipped.
                        msg.arg1 = 2;
                        msg.arg2 = R.string.username_or_password_error;
                        break;
                    default:
                        msg.arg1 = 1;
                        String portraitUrl = userInfo.getThumbnail();
                        String localPortraitUrl = PreferenceUtils.getPrefStringByKey(context, "login_info", "user_portrait_url");
                        // The status and portrait URL are stored for every state other than 2.
                        PreferenceUtils.setPrefStringByKey(context, "login_info", "user_status", String.valueOf(userInfo.getState()));
                        PreferenceUtils.setPrefStringByKey(context, "login_info", "user_portrait_url", String.valueOf(portraitUrl));
                        // The cached portrait is dropped, and a new one downloaded when the URL is
                        // non-empty, only when the URL differs from the stored one. The stored URL
                        // is written before this comparison, so the old value is read first.
                        if (!TextUtils.equals(portraitUrl, localPortraitUrl)) {
                            PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_portrait_base64", "");
                        }
                        if (!TextUtils.isEmpty(portraitUrl) && !portraitUrl.equals(localPortraitUrl)) { //当用户头像有更新的之后才重新下载头像
                            // Creates a fresh request queue for this one request, using the Volley
                            // library's own factory rather than the app's Volley class.
                            RequestQueue mQueue = Volley.newRequestQueue(context);
                            ImageRequest imageRequest = new ImageRequest(
                                    portraitUrl,
                                    new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap bitmap) {
                                            // The Base64 form of the bitmap replaces the empty
                                            // value written above. On a failed download the error
                                            // listener does nothing, so the stored portrait stays
                                            // empty, and later replies with the same URL do not
                                            // download it again.
                                            if (bitmap != null) {
                                                String portraitBase64 = Tools.bitmapToBase64(bitmap);
                                                PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_portrait_base64", portraitBase64);
                                            }
                                        }
                                    }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {

                                }
                            });
                            mQueue.add(imageRequest);
                        }
                        break;
                }

                try {
                    // Runs for every profile that matches the current JID, whatever its state. A
                    // database error is printed, and the handler still receives its message.
                    DbHelper.getInstance().getUserInfoDao().createOrUpdate(userInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        } else {
            msg.arg1 = 2;
            msg.arg2 = R.string.username_or_password_error;
        }

        myUserInfohandler.sendMessage(msg);
    }

    /**
     *
     * 接收到用户的个人信息后将其解析出来保存到userInfo实体中
     * 默认所有字段均不为空！
     * 返回的用户实体userInfo，不为空
     */

    public static UserInfo getUserInfo(XmlPullParser parser) {

        // These six defaults apply to any element that is absent or empty, and after parsing they
        // overwrite the stored values. For example, a reply without a star element resets star to
        // 0.
        String my_id = "";
        int my_state = 0;
        String this_nickname = "";
        String this_headIcon = "";
        String this_thumbnail = "";
        int this_star = 0;

        //获取原有用户实体
        UserInfo user = DbHelper.getInstance().getUserInfo(XmppService.getMyJid());
        if (user == null) {
            user = new UserInfo();
        }

        // The element is rebuilt as text only for the log line below.
        StringBuffer buf = new StringBuffer();
        boolean done = false;
        buf.append("<").append(parser.getName()).append(">");
        try {
            while (!done) {
                int eventType = parser.next();
                String tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    buf.append("<").append(tagName);
                    int count = parser.getAttributeCount();
                    if (parser.getAttributeCount() > 0) {
                        for (int i = 0; i < count; i++) {
                            buf.append(" ").append(parser.getAttributeName(i)).append("=\"").append(parser.getAttributeValue(i)).append("\"");
                        }
                    }
                    buf.append(">");
                    // nextText returns the text of a text-only element and leaves the parser on
                    // that element's end tag, so the loop never sees the child's END_TAG. A child
                    // that contains nested elements makes it throw.
                    String tagContent = parser.nextText();
                    if (!TextUtils.isEmpty(tagContent)) {
                        buf.append(tagContent);
                        if (tagName.equals("uid")) {
                            my_id = tagContent;
                        }
                        if (tagName.equals("state")) {
                            // A non-numeric state, star or complete throws here. The catch below
                            // then skips all six setters, and the stored or blank user is returned
                            // unchanged.
                            my_state = Integer.parseInt(tagContent);
                        }
                        if (tagName.equals("nickname")) {
                            this_nickname = tagContent;
                        }
                        if (tagName.equals("headIcon")) {
                            this_headIcon = tagContent;
                        }
                        if (tagName.equals("thumbnail")) {
                            this_thumbnail = tagContent;
                        }
                        if (tagName.equals("star")) {
                            this_star = Integer.parseInt(tagContent);
                        }
                        if (tagName.equals("sex")){
                            user.setSex(tagContent);
                        }
                        if (tagName.equals("phoneNum")){
                            user.phoneNum = tagContent;
                        }
                        if (tagName.equals("complete")){
                            user.complete = Integer.parseInt(tagContent);
                        }
                        if(tagName.equals("live")){
                            Log.d("-->",tagContent);
                            // The live value is written to preferences rather than onto the user.
                            PreferenceUtils.setString(XmppApplication.getInstance(), "live", tagContent);
                        }
                    }
                    buf.append("</").append(tagName).append(">");
                }

                // Because nextText consumes each child's end tag, the next END_TAG the loop
                // reaches is the closing userInfo, which ends the loop.
                if (eventType == XmlPullParser.END_TAG && tagName.equals("userInfo")) {
                    buf.append("</").append(tagName).append(">");
                    done = true;
                }
            }

            // A missing uid sets the JID to an empty string, which parseUserInfoXml then treats as
            // another user's profile.
            user.setMyJid(my_id);
            user.setNickname(this_nickname);
            user.setHeadicon(this_headIcon);
            user.setThumbnail(this_thumbnail);
            user.setStar(this_star);
            user.setState(my_state);

            Log.i(TAG, buf.toString());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        // Never returns null: after an error the caller still gets the stored or newly created
        // UserInfo.
        return user;
    }


}
