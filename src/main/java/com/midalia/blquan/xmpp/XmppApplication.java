/*
 * A process-wide Application subclass that sets up shared infrastructure in onCreate. It starts
 * Volley and DataBus, stores the static instance, records the debug flag, loads the industry,
 * interest, city and college data from assets, configures the image loader and registers the
 * receiver that keeps the XMPP services running. Other classes, such as ServiceManagerTool, get a
 * Context through the static getInstance(), which returns null until onCreate has run. onTerminate
 * undoes the Volley and DataBus setup, and onLowMemory empties the image memory cache.
 */
package com.midalia.blquan.xmpp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.midalia.blquan.http.Volley;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.DataBus;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.XmlDataParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class XmppApplication extends Application {
    private static XmppApplication application;

    private static Context context;

    private static boolean is_debug = false;

    /**
     * Set to true by ServiceManagerTool.startXmppService and to false by stopXmppService.
     */
    public static boolean auto_start_service = true;

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Writes the throwable's stack trace to an in-memory PrintStream and turns it into a string.
     * It sends that string through LogHelper.sendErrorLogToServer, then hands the same thread and
     * throwable to defaultHandler.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Stays empty if capturing the trace throws, and the empty string is still sent.
            String errorLog = "";
            ByteArrayOutputStream baos = null;
            PrintStream printStream = null;
            try {
                baos = new ByteArrayOutputStream();
                printStream = new PrintStream(baos);
                ex.printStackTrace(printStream);
                byte[] data = baos.toByteArray();

                // Decoded with the platform default charset, which is also the charset the
                // PrintStream used to encode it.
                errorLog = new String(data);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (printStream != null) {
                        printStream.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            LogHelper.sendErrorLogToServer(errorLog);
            defaultHandler.uncaughtException(thread, ex);
        }
    };

    public static XmppApplication getInstance() {
        return application;
    }

    public static void initContext(Context context) {
        XmppApplication.context = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化Volley
        Volley.create(this);
        // 初始化DataBus
        DataBus.onCreate();

        // Must come before the XmlDataParser calls below, which the loading note says depend on
        // the application instance.
        application = this;
        is_debug = isDebuggable();

        // 加载行业职位、兴趣、城市、学校数据（GetIdHelper 需要 application）
        try {
            // All four files share one try block, so an IOException on any file skips the files
            // after it. For example, a missing interest.xml leaves the city and college data
            // unloaded as well.
            XmlDataParser.parseIndustry(getAssets().open("industry.xml"));
            XmlDataParser.parseInterest(getAssets().open("interest.xml"));
            XmlDataParser.parseCity(getAssets().open("city.xml"));
            XmlDataParser.parseCollege(getAssets().open("college.xml"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 初始化ImageLoaderConfiguration
        initImageLoader();

        registerUserActionReceiver();
    }

    @Override
    public void onLowMemory() {
        // Frees cached bitmaps before passing the low-memory signal on to the superclass.
        ImageLoader.getInstance().clearMemoryCache();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // 取消Volley
        Volley.destroy();
        // 释放DataBus
        DataBus.onTerminate();
        super.onTerminate();
    }

    public boolean isDebug() {
        return is_debug;
    }

    private boolean isDebuggable() {
        try {
            ApplicationInfo info = getApplicationContext().getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit of the application info. Any exception counts as not
            // debuggable.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 初始化ImageLoader
     */
    @SuppressWarnings("deprecation")
    private void initImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions defaultDisplayOption = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // Caps the memory cache at one eighth of the heap limit or 8 MiB, whichever is smaller. A
        // 256 MB heap gives 8 MiB; a 48 MB heap gives 6 MiB.
        int memoryCacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 8388608L);

        ImageLoaderConfiguration imageLoadConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheSize(memoryCacheSize)
                .defaultDisplayImageOptions(defaultDisplayOption)
                .denyCacheImageMultipleSizesInMemory()
                .build();

        imageLoader.init(imageLoadConfig);
        imageLoader.setDiscCachePath(AppConfig.IMAGE_CACHE_DIR);
    }

    private void registerUserActionReceiver() {
        // 注册广播
        IntentFilter mFilter = new IntentFilter();
        // The receiver answers both the time tick and screen-on by calling startXmppService. While
        // this process lives, each tick or screen-on therefore re-runs the start path.
        mFilter.addAction(Intent.ACTION_TIME_TICK);//每隔一分钟，系统就会发送此广播
        mFilter.addAction(Intent.ACTION_SCREEN_ON);//开屏
        mFilter.setPriority(Integer.MAX_VALUE);
        // One instance serves both the system filter and the local Xmpp_Action_Service_Check
        // filter. It is built with the no-argument constructor, so it does not replace the static
        // user-info handler.
        XmppBroadcastReceiver mXmppBroadcastReceiver = new XmppBroadcastReceiver();
        registerReceiver(mXmppBroadcastReceiver, mFilter);
        // The services ask for their restart with an in-process broadcast when they are destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mXmppBroadcastReceiver, new IntentFilter(XmppEvents.Xmpp_Action_Service_Check));
    }
}
