/*
 * Checks the web server for a newer app build, downloads the package into the app cache directory
 * and starts the system installer. checkNewVersion posts device and version data with Volley, and
 * processResponse parses the reply into the shared response field that the dialogs and the
 * download thread read later. On Wi-Fi the package downloads with no dialog and an install prompt
 * appears when it finishes. Otherwise a notice dialog asks first, then a progress dialog follows
 * the download. The background thread reports back through mHandler on the main looper, and the
 * cancel button stops it through interceptFlag.
 */
package com.midalia.blquan.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.midalia.blquan.R;
import com.midalia.blquan.xmpp.XmppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SysUpgrate {
	/**
	 * 软件版本更新对话框显示的提示信息
	 */
	private String updateMsg = "有新版本发布，是否立即更新？";
	private static final String TAG = "SysUpgrate";
	/**
	 * 是否取消更新
	 */
	private boolean interceptFlag = false;

	/**
	 * 是否wifi环境中
	 */
	private boolean isWifi = false;

	/**
	 * 更新是否已下载完毕
	 */
	private boolean isDownloadCompleted = false;

	/**
	 * 是否强制更新
	 */
	private int force = 0;

	/**
	 * 是否显示没有更新的提示
	 */
	private boolean isShowMessage = false;

	private Context mContext;
	/**
	 * Only set by showDownloadDialog, which is why the download thread posts progress only when
	 * not on Wi-Fi.
	 */
	private ProgressBar mProgress;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	/**
	 * Written by the download thread and read by mHandler on the main thread, as a percentage of
	 * the content length.
	 */
	private int progress;
	private Thread downLoadThread; // 下载线程
	/* 下载包安装路径 */
	private String savePath;
	/**
	 * Last URL segment including its leading slash, e.g. "/app.apk"; set by the download thread
	 * and read by installApk.
	 */
	private String apkFileName;
	private Dialog downloadDialog;
	private AlertDialog noticeDialog;
	/**
	 * Last parsed server reply; the dialogs read its force and the download thread its url, so
	 * processResponse must run before either.
	 */
	private UpgrateResponse response;

	/**
	 * Field initializers run before the constructor body, so mContext is still null here and
	 * getContext() falls back to the application instance for the main looper.
	 */
	private Handler mHandler = new Handler(getContext().getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_UPDATE:
					mProgress.setProgress(progress);
					break;
				case DOWN_OVER:
					// A Wi-Fi download runs with no progress dialog, so it ends in the install
					// prompt; otherwise the progress dialog is closed and the installer starts at
					// once.
					if (isWifi) {
						showInstallDialog();
					} else {
						downloadDialog.dismiss();
						installApk();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Gson serializes these fields under their own names as JSON keys.
	 */
	class UpgrateRequest {
		private String uid;
		private String resource;
		private String deviceBrand;
		private String osVersion;
		private int versionCode;
	}

	/**
	 * Gson fills these from the reply by field name; a non-empty url means an update exists and
	 * force 1 locks the dialogs, while code is not read here.
	 */
	class UpgrateResponse {
		private String code;
		private int force;
		private String msg;
		private String url;
	}

	public SysUpgrate(Context context, boolean isShowMessage) {
		this.mContext = context;
		this.isShowMessage = isShowMessage;
		this.isDownloadCompleted = false;
		// The network type is sampled once, so a later switch to or from Wi-Fi does not change
		// this instance's flow.
		isWifi = Tools.isWifiConnected(context);
		File file = StorageUtils.getCacheDirectory(context);
		savePath = file.getAbsolutePath();
	}

	private Context getContext() {
		if (mContext == null) {
			mContext = XmppApplication.getInstance();
		}
		return mContext;
	}

	public void checkNewVersion() {
		Log.d(TAG, "开始查检版本更新");
		final Gson gson = new Gson();
		// Each check builds its own request queue.
		RequestQueue queue = Volley.newRequestQueue(mContext);
		StringRequest postRequest = new StringRequest(Request.Method.POST,
				AppConfig.WEB_SERVER_URL + "/sys/upgrate",
				new Response.Listener < String > () {
					@Override
					public void onResponse(String responseStr) {
						// A reply Gson cannot parse lands in the catch below and is reported like
						// a network error, and only when isShowMessage is set.
						try {
							processResponse(responseStr);
						} catch (Exception e) {
							e.printStackTrace();
							if (isShowMessage) {
								Tools.showMessage(mContext, "没有获取到新版本");
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (isShowMessage) {
							Tools.showMessage(mContext, "没有获取到新版本");
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				UpgrateRequest request = new UpgrateRequest();
				request.uid = PreferenceUtils.getPrefStringByKey(mContext, "login_info", "user_uid");
				request.deviceBrand = Build.BRAND + " " + Build.MODEL;
				request.osVersion = Build.VERSION.RELEASE;
				request.resource = Tools.getResource();
				request.versionCode = Tools.getVersionCode();
				// The JSON is URI-encoded and sent as the single form field "data".
				String data = Uri.encode(gson.toJson(request));
				map.put("data", data);
				return map;
			}
		};
		queue.add(postRequest);
	}

	private void processResponse(String responseStr) {
		Gson gson = new Gson();
		response = gson.fromJson(responseStr, UpgrateResponse.class);
		// A non-empty url is the only sign of a new version; a "1" or "0" flag under VERSION is
		// stored in preferences either way.
		if (!TextUtils.isEmpty(response.url)) {
			// 记录有新版本
			PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "VERSION", "VERSION", "1");
			if (!TextUtils.isEmpty(response.msg)) {
				updateMsg = response.msg;
			}
			if (isWifi) {
				// isDownloadCompleted starts false in the constructor, so a fresh instance on
				// Wi-Fi always downloads before it prompts.
				if (isDownloadCompleted) {
					showInstallDialog();
				} else {
					Tools.showMessage(mContext, "发现有新的版本，正在为你准备更新包..。");
					downloadApk();
				}
			} else {
				showNoticeDialog();
			}
		} else {
			// 记录没有新版本
			PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "VERSION", "VERSION", "0");
			if (isShowMessage) {
				Tools.showMessage(mContext, "已经是最新版本");
			}
		}
	}

	private void showInstallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("已经在Wifi环境下帮您下载好新版本");
		builder.setMessage(updateMsg);
		builder.setPositiveButton("点击安装", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				installApk();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
		// With force 1 the prompt cannot be cancelled; the key listener swallows the search key
		// and leaves every other key to default handling.
		if (response.force == 1) {
			noticeDialog.setCancelable(false);
			noticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// 对某些数值的KeyCode过滤掉，如menu的值为82，search键的值为84
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					// 其他按键按正常逻辑走
					else {
						return false;
					}
				}
			});
		}
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		// 构造软件更新对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");

		builder.setMessage(updateMsg);
		// 更新
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		// 稍后更新
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
		if (response.force == 1) {
			// AlertDialog creates its buttons in show(), so getButton and disabling "以后再说" must
			// come after that call.
			noticeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
			noticeDialog.setCancelable(false);
			noticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// 对某些数值的KeyCode过滤掉，如menu的值为82，search键的值为84
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					// 其他按键按正常逻辑走
					else {
						return false;
					}
				}
			});
		}
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		// 给下载对话框增加进度条
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.sys_upgrate, null);
		// The bar lives in the inflated sys_upgrate layout, and the handler updates it through
		// this field.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			// Setting interceptFlag makes the download loop stop after its current chunk without
			// posting DOWN_OVER, so the installer is not started.
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 设置取消状态
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		// 下载文件
		downloadApk();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Runs on downLoadThread and reads response.url, so it must only start after
				// processResponse has set response.
				URL url = new URL(response.url);

				// 创建连接
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// 获取文件大小
				int length = conn.getContentLength();
				// 创建输入流
				InputStream is = conn.getInputStream();

				File file = new File(savePath);
				// 判断文件目录是否存在
				if (!file.exists()) {
					// mkdir creates just the last directory level.
					file.mkdir();
				}

				// For a URL ending in "/app.apk" this gives "/app.apk", so apkFile holds a doubled
				// slash, which points to the same file installApk opens.
				int index = response.url.lastIndexOf("/");
				apkFileName = response.url.subSequence(index, response.url.length()).toString();
				String apkFile = savePath + "/" + apkFileName;
				File outFile = new File(apkFile);
				FileOutputStream fos = new FileOutputStream(outFile);
				int count = 0;
				// 缓存
				byte buf[] = new byte[1024];
				// 写入到文件中
				do {
					int numread = is.read(buf);
					// For example, count 512000 of length 1024000 gives 0.5 * 100 = 50.
					count += numread;
					// 计算进度条位置
					progress = (int)(((float) count / length) * 100);
					// 更新进度
					if (!isWifi) {
						// The progress bar exists only when not on Wi-Fi, after
						// showDownloadDialog.
						mHandler.sendEmptyMessage(DOWN_UPDATE);
					}
					// read returns -1 at end of stream; that ends the loop and posts DOWN_OVER.
					if (numread <= 0) {
						// 下载完成
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					// 写入文件
					fos.write(buf, 0, numread);
				} while (!interceptFlag); // 点击取消就停止下载.
				fos.close();
				is.close();
				// Lets a later processResponse on this instance go straight to the install prompt.
				isDownloadCompleted = true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	private void downloadApk() {
		// Each call starts a new thread on the same runnable and fields.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		// apkFileName already starts with a slash, so no separator is added; if the file is
		// missing the method returns without starting anything.
		File apkfile = new File(savePath + apkFileName);
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
