/*
 * Thin wrappers over android.util.Log that pass every message through String.valueOf, so a null
 * message prints as "null". logChatFile, logFile and sendErrorLogToServer also hand the line to
 * appendToFile, which writes chat messages to chat.log and the rest to app.log.
 */
package com.midalia.blquan.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging to logcat. logFile and logChatFile also append to text files under
 * ImageHelper.getFileSavePath()/log, in debug versions only (AppConfig.IS_DEBUG_VERSION).
 */
public class LogHelper {

    private static final String TAG = "blquan";
    private static final String TRACE_TAG = "blquan_trace";
    private static final String CHAT_LOG = "chat.log";
    private static final String APP_LOG = "app.log";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(Exception ex) {
        // ex must not be null. A null message is logged as "null", together with the stack trace.
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * 临时调试输出
     */
    public static void t(String msg) {
        Log.v(TRACE_TAG, String.valueOf(msg));
    }

    /**
     * 记录收发的聊天报文
     */
    public static void logChatFile(String xml) {
        Log.d(TAG, String.valueOf(xml));
        appendToFile(CHAT_LOG, TAG, xml);
    }

    public static void logFile(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        appendToFile(APP_LOG, tag, msg);
    }

    /**
     * There is no error log endpoint on the server: the log goes to logcat and the log file.
     */
    public static void sendErrorLogToServer(String errorLog) {
        Log.e(TAG, String.valueOf(errorLog));
        appendToFile(APP_LOG, "error", errorLog);
    }

    /**
     * synchronized, so calls from different threads append whole lines one after another. The file
     * is opened in append mode and closed on each call, so nothing stays open between writes.
     */
    private static synchronized void appendToFile(String fileName, String tag, String msg) {
        if (!AppConfig.IS_DEBUG_VERSION) {
            return;
        }
        Writer writer = null;
        try {
            File dir = new File(ImageHelper.getFileSavePath(), "log");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), true), "UTF-8");
            // Each line is the time, the tag, a colon and the message, ending in a newline.
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Write failures go to logcat only; logging never throws to the caller.
            Log.e(TAG, "write log file failed", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
