/*
 * Holds the app-wide Volley RequestQueue and a set of connectivity flags as static state. create()
 * must run before add(), which otherwise throws IllegalStateException. destroy() unregisters the
 * receiver and drops the queue and application. A connectivity receiver registered in create()
 * recomputes the flags on each network change and shows a message when the network is slow or
 * gone.
 */
package com.midalia.blquan.http;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.midalia.blquan.util.Tools;

import java.util.Locale;

/**
 * 网络数据请求封装类
 */

public class Volley {

	/**
	 * 20 * 1000 = 20000 ms, i.e. 20 seconds.
	 */
	public static final int TIME_OUT = 20 * 1000;
	public static final String DEFAULT_CACHE_DIR = "volley";
	/**
	 * Package-private flags, rewritten by checkNetworkState on every connectivity broadcast.
	 */
	static boolean cmnet;
	static boolean fast;
	static boolean cmwap;
	static boolean wifi;
	static boolean connected;
	
	private static RequestQueue mRequestQueue;

	private static Application mApplication;

	private static BroadcastReceiver mConnectionChangeReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			checkNetworkState(context);
		}

	};
	
	/**
	 * The queue is built before the receiver is registered, so requests can be queued as soon as
	 * create returns.
	 */
	public static void create(Application app) {
		newRequestQueue(app, null);
		mApplication = app;
		// 开启网络变化监听
		IntentFilter inFilter = new IntentFilter();
		inFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mApplication.registerReceiver(mConnectionChangeReceiver, inFilter);
	}

	/**
	 * After this, add throws IllegalStateException until create is called again.
	 */
	public static void destroy() {
		mApplication.unregisterReceiver(mConnectionChangeReceiver);
		mApplication = null;
		mRequestQueue = null;
	}

	public static void setLoggable(boolean debug) {
	}

	public static void add(Request<?> request) {
		if (mRequestQueue == null) {
			throw new IllegalStateException(
					"没有在Application中初始化Volley");
		}
			
		mRequestQueue.add(request);
	}

	public static void cancelAll(Object tag) {
		mRequestQueue.cancelAll(tag);
	}

	/**
	 * All five flags are reset to false first, so the disconnected path leaves every flag false.
	 */
	public static void checkNetworkState(Context context) {
    	ConnectivityManager mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); // 连接管理器
		NetworkInfo info;
		cmnet=false;
		fast=false;
		cmwap=false;
		wifi=false;
		connected = false;
		info = mConnManager.getActiveNetworkInfo();
		// Wi-Fi sets connected, wifi and fast. Mobile sets connected and decides fast from the
		// subtype below. Any other connected type leaves only connected true.
		if (info != null && info.isConnected()) {
			connected = true;
			int type = info.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				wifi=true;
				fast = true;
			}else if(type == ConnectivityManager.TYPE_MOBILE){
				String extraInfo = info.getExtraInfo();
			    // The APN name from extraInfo is compared in lower case, so "CMWAP" sets cmwap; an
			    // empty name sets neither flag.
			    cmwap = !TextUtils.isEmpty(extraInfo) && "cmwap".equals(extraInfo.toLowerCase(Locale.getDefault()));
			    cmnet = !TextUtils.isEmpty(extraInfo) && "cmnet".equals(extraInfo.toLowerCase(Locale.getDefault()));
			    
			    int netType = info.getSubtype();
			    // GPRS, EDGE and CDMA subtypes count as slow and show a warning; every other
			    // mobile subtype counts as fast.
			    switch (netType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
		        case TelephonyManager.NETWORK_TYPE_EDGE:
		        case TelephonyManager.NETWORK_TYPE_CDMA:
		            Tools.showMessage(context, "网速变慢了哦");
		            fast = false;
		            break;
		        default:
		        	fast = true;
			    }
			}
		}else{
			// 没有网络
			Tools.showMessage(context, "网络断了，请检查网络");
		}
	}
    
	public static void newRequestQueue(Context context, HttpStack stack) {
		// Built with Volley toolbox defaults; a repeated call replaces the earlier queue.
		mRequestQueue = com.android.volley.toolbox.Volley
				.newRequestQueue(context);
	}

}
