package com.midalia.blquan.util;

import com.midalia.blquan.xmpp.XmppService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;

public class MessageReceiptHelper {

    private static long lastSendTime = System.currentTimeMillis();
    private static ArrayList<Integer> groupReceiptList = new ArrayList<Integer>();
    private static int interval = 3000;
    private static Timer timer = new Timer();
    private static TimerTask task = null;

    /**
     * Queues one receipt id. Ids are sent as one batch once more than 3000 ms have passed since
     * the last send or 100 are queued; otherwise a timer retries after 3000 ms. The timer thread
     * and the callers share the list, time and task under the class lock.
     */
    public static synchronized void addGroupMessageReceipt(int detailId) {
        groupReceiptList.add(detailId);
        sendGroupMessageReceipt();
    }

    private static synchronized void sendGroupMessageReceipt() {
        if ((System.currentTimeMillis() - lastSendTime > interval || groupReceiptList.size() >= 100) && groupReceiptList.size() > 0) {
            lastSendTime = System.currentTimeMillis();

            // 发送消息receipt
            String ids = Tools.arrayToString(groupReceiptList);
            XmppService.sendMessageReceipt(Message.Type.groupchat, ids);

            groupReceiptList.clear();
        } else {
            // Only the newest retry is kept, so each new id restarts the 3000 ms wait.
            if (task != null) {
                task.cancel();
            }
            task = new TimerTask() {

                @Override
                public void run() {
                    sendGroupMessageReceipt();
                }
            };
            timer.schedule(task, interval);
        }
    }
}
