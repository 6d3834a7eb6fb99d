/*
 * Keeps the XMPP connection alive. When started with XmppApplication.auto_start_service set, it
 * posts mRunnable to a background HandlerThread. The runnable first starts XmppService if the
 * running-services list lacks it, then calls checkConnectionStatus. That method reconnects when
 * offline and the network is up, and loads offline messages at most once per interval when online,
 * but only while stored login data passes isNeedCheckConnection. The static lastTime holds that
 * interval's timing across instances. On destroy the service broadcasts a local check action and
 * drops its worker thread.
 */
package com.midalia.blquan.xmpp;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;

public class XmppStatusCheckService extends Service {

    private static String TAG = XmppStatusCheckService.class.getSimpleName();
    private IBinder mBinder = new XmppStatusCheckServiceBinder();
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Last time offline messages were requested, in epoch milliseconds. It starts at 0, so the
     * first check that finds a live connection always loads offline messages.
     */
    private static long lastTime;

    /**
     * Runs on the HandlerThread, not the main thread. XmppService is started before the connection
     * check so that the check has a running service to work with.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isServiceStart = false;
            ActivityManager am = (ActivityManager) XmppApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            // Every running service is scanned and matched by a fully qualified class-name
            // literal, so moving or renaming XmppService also needs this string changed.
            for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.midalia.blquan.xmpp.XmppService".equals(info.service.getClassName())) {
                    isServiceStart = true;
                    break;
                }
            }
            if (!isServiceStart) {
                Intent i = new Intent(XmppApplication.getInstance(), XmppService.class);
                XmppApplication.getInstance().startService(i);
            }
            checkConnectionStatus();
        }
    };

    public class XmppStatusCheckServiceBinder extends Binder {
        public XmppStatusCheckService getService() {
            return XmppStatusCheckService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        LogHelper.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        LogHelper.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.d(TAG, "onStartCommand");
        if (XmppApplication.auto_start_service) {
            checkServiceStatus();
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        if (XmppApplication.auto_start_service) {
            LogHelper.d(TAG, "Restart");
            // Announces the service-check action locally so that registered receivers can react to
            // this service stopping; this is sent only while auto-start is enabled.
            Intent intent = new Intent(XmppEvents.Xmpp_Action_Service_Check);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
            localBroadcastManager.sendBroadcast(intent);
        }
        // Setting mHandlerThread to null makes a later checkServiceStatus build a fresh thread and
        // Handler instead of reusing this one.
        if (mHandlerThread != null) {
            try {
                mHandlerThread.interrupt();
                mHandlerThread = null;
                mRunnable = null;
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Creates the worker thread and its Handler lazily on first use, or after onDestroy cleared
     * the thread. Each call posts one more run of mRunnable to that thread's queue.
     */
    public void checkServiceStatus() {
        if (mHandler == null || mHandlerThread == null) {
            mHandlerThread = new HandlerThread("handler", 5);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        mHandler.post(mRunnable);
    }

    /**
     * Static, so it can run without a service instance. Nothing happens unless
     * isNeedCheckConnection approves the stored login data.
     */
    public static void checkConnectionStatus() {
        if(isNeedCheckConnection()) {
            long currentTime = System.currentTimeMillis();
            boolean isConnected = XmppService.isConnected();
            if (!isConnected) {
                if (Tools.isNetworkOk()) {
                    XmppService.reconnectToServer();
                } else {
                    LogHelper.d(TAG, "当前网络连接不可用");
                }
            } else {
                // The interval is in seconds and is scaled to milliseconds. For example, an
                // interval of 300 means loading again only once more than 300000 ms have passed
                // since lastTime.
                if (currentTime - lastTime > AppConfig.SERVICE_INTERVAL_LOAD_MESSAGE * 1000) {
                    LogHelper.d(TAG, "超过300秒，加载一次离线消息");
                    lastTime = currentTime;
                    XmppService.loadOfflineMessage();
                }
            }
        }
    }

    /**
     * Reads four values from the login_info preferences. It returns true only when uid, email and
     * password are all non-empty and the login type is not the string "1".
     */
    public static boolean isNeedCheckConnection() {
        String uid = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(),"login_info","user_uid");
        String loginEmail = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(),"login_info","user_login_email");
        String password = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(),"login_info","user_password");
        String login_type = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(),"login_info","user_login_type");
        return (!TextUtils.isEmpty(uid)) && (!TextUtils.isEmpty(loginEmail)) && (!TextUtils.isEmpty(password)) && !login_type.equals(String.valueOf(1));
    }

}
