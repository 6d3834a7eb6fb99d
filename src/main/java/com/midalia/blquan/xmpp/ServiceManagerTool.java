/*
 * Starts and stops the two background services together, with a repeating wakeup alarm for each so
 * the system relaunches them every AppConfig.SERVICE_INTERVAL_SECONDS seconds while they are
 * enabled. startXmppService and stopXmppService mirror each other. Each one sets
 * XmppApplication.auto_start_service, starts or stops XmppService and XmppStatusCheckService
 * through the application instance, and then schedules or cancels the alarms on a new thread. Both
 * read XmppApplication.getInstance(), so they must run after the application's onCreate has
 * assigned it.
 */
package com.midalia.blquan.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.midalia.blquan.util.AppConfig;

public class ServiceManagerTool {

    public static void startXmppService() {
        XmppApplication.auto_start_service = true;

        final Context context = XmppApplication.getInstance();
        Intent intent = new Intent(context, XmppService.class);
        context.startService(intent);

        Intent statusIntent = new Intent(context, XmppStatusCheckService.class);
        context.startService(statusIntent);

        // The alarm setup runs on its own thread after both start calls have returned. Because the
        // alarm's first trigger is immediate, each service can receive a second start intent at
        // once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startAlarm(context, AppConfig.SERVICE_INTERVAL_SECONDS, XmppService.class, XmppEvents.Xmpp_Action_Service_Check);
                startAlarm(context, AppConfig.SERVICE_INTERVAL_SECONDS, XmppStatusCheckService.class, XmppEvents.Xmpp_Action_Service_Check);
            }
        }).start();
    }

    public static void stopXmppService() {
        XmppApplication.auto_start_service = false;

        final Context context = XmppApplication.getInstance();
        Intent intent = new Intent(context, XmppService.class);
        context.stopService(intent);

        Intent statusIntent = new Intent(context, XmppStatusCheckService.class);
        context.stopService(statusIntent);

        new Thread(new Runnable() {
            @Override
            public void run() {
                stopAlarm(context, XmppService.class, XmppEvents.Xmpp_Action_Service_Check);
                stopAlarm(context, XmppStatusCheckService.class, XmppEvents.Xmpp_Action_Service_Check);
            }
        }).start();
    }

    /**
     * Schedules a repeating wakeup alarm that starts the given service. The first run is
     * immediate, then one every {@code seconds} seconds, e.g. 60 gives a 60000 ms period.
     */
    private static void startAlarm(Context context, int seconds, Class<?> service, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); //获取闹钟管理的实例
        Intent i = new Intent(context, service);
        i.setAction(action);
        // The explicit component, the action and request code 0 identify the alarm. A repeat call
        // therefore replaces the earlier alarm instead of adding another, and stopAlarm can build
        // an equal PendingIntent to cancel it.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAtTime = SystemClock.elapsedRealtime(); //开始时间
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, seconds * 1000, pi); //每隔一段时间执行
    }

    private static void stopAlarm(Context context, Class<?> service, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, service);
        i.setAction(action);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // cancel matches alarms by PendingIntent equality, so the intent built here must match the
        // one startAlarm builds for the same service and action.
        am.cancel(pi);
    }
}
