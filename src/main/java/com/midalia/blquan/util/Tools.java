/*
 * Static helpers that screens and chat code call directly: reading the saved login record, turning
 * e-mail addresses into '#'-joined ids and server-qualified ids and back, setting up UI pieces
 * (title bar, toast, loading dialog, soft keyboard), Base64 conversion of bitmaps and files, and
 * parsing emoji codes, birthdays and time strings. Shared state is held in three static fields:
 * one reused Toast, the current LoadingDialog and a shared date parser. The id helpers chain:
 * parseJidToJidServer turns "a@b" into "a#b@" plus the server host, parseJidServerToJid strips
 * that back to "a#b", and parseJidToEmail restores "a@b". Voice file paths, AMR duration counting
 * and a group-join request are also here.
 */
package com.midalia.blquan.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.widget.ImageSpanAlignCenter;
import com.midalia.blquan.widget.LoadingDialog;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.MessageExtension;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Tools {

	/**
	 * 
	 * 方法描述：检查用户资料是否存在且已完善
	 */
	public static boolean checkUserState(Context context) {
		boolean flag = true;

		// The uid comes from the "login_info" preferences and keys the local user record; returns
		// false when no record exists or its complete flag is anything but 1.
		String uid = PreferenceUtils.getPrefStringByKey(context,
				"login_info", "user_uid");
		UserInfo user = DbHelper.getInstance().getUserInfo(uid);

		if (user != null) {
			if (user.complete != 1) {
				flag = false;
			}
		} else {
			flag = false;
		}

		return flag;
	}

	public static String getUserUid() {
		String uid = PreferenceUtils.getPrefStringByKey(
				XmppApplication.getInstance(), "login_info", "user_uid");
		// With no stored uid this returns "0", while the Context overload below falls back to the
		// XMPP service's own id instead.
		if (TextUtils.isEmpty(uid)) {
			uid = "0";
		}
		return uid;
	}

	public static String getUserUid(Context context) {
		String uid = PreferenceUtils.getPrefStringByKey(context,
				"login_info", "user_uid");
		if (TextUtils.isEmpty(uid)) {
			uid = XmppService.getMyJid();
		}
		return uid;
	}

	public static String getUserLoginEmail() {
		String email = PreferenceUtils.getPrefStringByKey(
				XmppApplication.getInstance(), "login_info", "user_login_email");
		// Returns the stored login e-mail in '#' form, or "" when none is saved.
		return parseEmailToJid(email);
	}

	/**
	 * 方法描述：设置操作条的内容
	 * 
	 * @param context
	 * @param v
	 * @param backId
	 *            -1 表示不设置
	 * @param strTitle
	 * @param operateId
	 */
	@SuppressWarnings("deprecation")
	public static void setTitleBar(Context context, View v, int backId,
			String strTitle, int operateId) {
		// Passing "" for both texts means the back and operate labels keep whatever text the
		// layout already has.
		setTitleBar(context, v, backId, strTitle, operateId, "", "");
	}

	public static void setTitleBar(Context context, View v, int backId,
			String strTitle, int operateId, String strBackText,
			String strOperateText) {
		TextView vBack = (TextView) v.findViewById(R.id.title_bar_back);
		TextView vOperate = (TextView) v.findViewById(R.id.title_bar_operate);
		// A backId of 0 or less clears the back icon, but an operateId of 0 or less leaves the
		// operate icon unchanged.
		if (backId > 0) {
			Drawable drawable = context.getResources().getDrawable(backId);
			// setCompoundDrawables draws with the drawable's current bounds, so without setBounds
			// the icon would have zero size and not appear.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			vBack.setCompoundDrawables(drawable, null, null, null);
		} else {
			vBack.setCompoundDrawables(null, null, null, null);
		}

		if (operateId > 0) {
			Drawable drawable = context.getResources().getDrawable(operateId);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			vOperate.setCompoundDrawables(drawable, null, null, null);
		}
		// Empty strings leave the existing label text in place; only non-empty values overwrite
		// it.
		if (!strBackText.equals("")) {
			vBack.setText(strBackText);
		}
		if (strTitle != null && !strTitle.equals("")) {
			TextView vTitle = (TextView) v.findViewById(R.id.title_bar_title);
			vTitle.setText(strTitle);
		}
		if (!strOperateText.equals("")) {
			vOperate.setText(strOperateText);
		}
	}

	/**
	 * A single Toast shared by all showMessage calls, so a new message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private static Toast toast;

	/**
	 * 短消息提示
	 * 
	 * @param message
	 */
	public static void showMessage(Context context, String message) {
		showMessage(context, message, Toast.LENGTH_LONG);
	}

	public static void showMessage(Context context, String message, int duration) {
		// The Toast is built once with the first caller's context and duration; later calls only
		// change its text, so their duration argument has no effect.
		if (toast == null) {
			toast = Toast.makeText(context, message, duration);
		} else {
			toast.setText(message);
		}
		toast.show();
	}

	public static void showMessage(Context context, int messageResourceId) {
		// A resource id of 0 or a resource that resolves to empty text shows nothing.
		if (messageResourceId == 0) {
			return;
		}
		String message = context.getResources().getString(messageResourceId);
		if (TextUtils.isEmpty(message)) {
			return;
		}
		showMessage(context, message);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 11dp is 16.5
		// and becomes 17.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 17px at density 1.5 is 11.33 and becomes 11.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 转换图片成base64编码
	 * 
	 * @param bitmap
	 * @return String
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new java.io.ByteArrayOutputStream();
				// Always encoded as JPEG at full quality, so any transparency in the bitmap is
				// lost; a null bitmap returns null.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				baos.flush();
				// Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray
				// still returns the bytes, and the second close in finally is harmless.
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.flush();
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static Bitmap base64ToBitmap(String src) {
		// The decoded bytes go to BitmapFactory, which returns null for data it cannot decode as
		// an image.
		byte[] decode = Base64.decode(src, Base64.DEFAULT);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 截取特定长度的字符串
	 * 
	 * @param str
	 * @param length
	 * @return String
	 */
	public static String substring(String str, int length) {
		String newstr = str;
		// Null or empty input is returned as it is; shorter strings are returned unchanged.
		if (!TextUtils.isEmpty(str) && str.length() > length) {
			newstr = str.substring(0, length);
		}
		return newstr;
	}

	public static boolean isEmail(String email) {
		String pattern = "^\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	public static boolean isMobile(String mobile) {
		// Matches an eleven-character string starting with '1', whose second character comes from
		// the bracketed class and whose remaining nine are digits.
		String pattern = "^1[3|4|5|7|8|][0-9]{9}$";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(mobile);
		return m.matches();
	}

	/**
	 * 显示键盘
	 */
	public static void showKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// Nothing is shown unless some view in the activity currently has focus.
			if (imm.isActive() && null != activity.getCurrentFocus()) {
				imm.showSoftInput(activity.getCurrentFocus(),
						InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/**
	 * 隐藏键盘
	 */
	public static void hideKeyboard(Activity activity) {
		hideKeyboard(activity, null);
	}

	/**
	 * 隐藏键盘 需要指定view
	 * 
	 * @param activity
	 * @param view
	 */
	public static void hideKeyboard(Activity activity, View view) {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// The focused view's window token is preferred; the passed view is used only when
			// nothing has focus, and then with flags 0.
			if (imm.isActive()) {
				if (activity.getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(activity.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * The one loading dialog currently shown; each new show first dismisses it, so only the most
	 * recent dialog is referenced here.
	 */
	private static LoadingDialog loadingDialog;

	public static void showLoadingDialog(Context mContext) {
		showLoadingDialog(mContext, "", null);
	}

	public static void showLoadingDialog(Context mContext, int resMessageId) {
		String message = mContext.getString(resMessageId);
		showLoadingDialog(mContext, message, null);
	}

	public static void showLoadingDialog(Context mContext, int resMessageId,
			Handler.Callback callback) {
		String message = mContext.getString(resMessageId);
		showLoadingDialog(mContext, message, callback);
	}

	public static void showLoadingDialog(Context mContext, String mMessage) {
		showLoadingDialog(mContext, mMessage, null);
	}

	/**
	 * 显示loading
	 * 
	 * @param mContext
	 * @param mMessage
	 *            显示内容
	 */
	public static void showLoadingDialog(Context mContext, String mMessage,
			final Handler.Callback callback) {
		try {
			// Dismissing the previous dialog first keeps two loading dialogs from stacking.
			hideLoadingDialog();
			String message = mMessage;
			if (message == null) {
				message = "";
			}
			// A null message becomes "" so the dialog always receives a string.
			loadingDialog = new LoadingDialog(mContext, message) {
				@Override
				public void loadCancel() {
					if (callback != null) {
						// Cancelling the dialog reports to the callback with arg1 set to 1; no
						// callback means cancel is silent.
						Message msg = new Message();
						msg.arg1 = 1;
						callback.handleMessage(msg);
					}
				}
			};
			loadingDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * The field is not cleared, so a later call dismisses the same dialog again; any exception
	 * from dismiss is ignored.
	 */
	public static void hideLoadingDialog() {
		if (null != loadingDialog) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 检测网络是否可用
	 * 
	 * @return
	 */
	public static boolean isNetworkOk() {
		boolean flag = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) XmppApplication
					.getInstance().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			// The application context is used so no caller context is needed; any exception during
			// the check counts as no network.
			if (connectivityManager != null) {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable())
					flag = true;
				else
					flag = false;
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 检测wifi连接状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = manager.getActiveNetworkInfo();
		// Any active network type other than Wi-Fi returns false.
		if (wifiInfo != null && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		else
			return false;
	}

	/**
	 * 获取当前应用程序包版本名称
	 * */
	public static String getVersionName() {
		// "1.0" is returned if the package lookup fails.
		String version = "1.0";
		try {
			PackageInfo pi = XmppApplication.getInstance().getPackageManager()
					.getPackageInfo(
							XmppApplication.getInstance().getPackageName(), 0);
			// versionName is whatever the manifest declares; getVersionCode below falls back to 0
			// on the same failure.
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 获取当前应用程序包版本号
	 * */
	public static int getVersionCode() {
		int version = 0;
		try {
			PackageInfo pi = XmppApplication.getInstance().getPackageManager()
					.getPackageInfo(
							XmppApplication.getInstance().getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 把@替换成# 如果为空 则返回空串
	 * 
	 * @return
	 */
	public static String parseEmailToJid(String email) {
		String jid = "";
		if (!TextUtils.isEmpty(email)) {
			jid = email.replace('@', '#');
		}
		return jid;
	}

	/**
	 * 把#替换成@
	 * 
	 * @return
	 */
	public static String parseJidToEmail(String jid) {
		String email = "";
		if (!TextUtils.isEmpty(jid)) {
			email = jid.replace('#', '@');
		}
		return email;
	}

	/**
	 * 将jid+domain格式变为jid格式
	 * 
	 * @param jidServer
	 * @return
	 */
	public static String parseJidServerToJid(String jidServer) {
		String jid = jidServer;
		if (!TextUtils.isEmpty(jidServer) && jidServer.contains("@")) {
			// Keeps only the text before the first '@': "a#b.com@host" gives "a#b.com". Input
			// without '@' is returned unchanged.
			jid = jidServer.split("@")[0];
		}
		return jid;
	}

	/**
	 * 把@替换成#并加上当前的连接账号后缀
	 * 
	 * @return
	 */
	public static String parseJidToJidServer(String jid) {
		String jidserver = "";
		if (!TextUtils.isEmpty(jid)) {
			jidserver = jid.replace('@', '#') + "@" + AppConfig.SERVER_HOST;
		}
		return jidserver;
	}

	/**
	 * 将群组id变成群组的jid
	 * 
	 * @param groupId
	 * @return
	 */
	public static String parseGroupIdToJidServer(String groupId) {
		String groupJidServer = "";
		if (!TextUtils.isEmpty(groupId)) {
			// A group id such as "123" becomes "123@conference." followed by the server host.
			groupJidServer = groupId + "@conference." + AppConfig.SERVER_HOST;
		}
		return groupJidServer;
	}

	/**
	 * 取邮箱地址@之后的域名部分
	 * 
	 * @param email
	 * @return
	 */
	public static String parseToDomain(String email) {
		String domain = "";
		if (!TextUtils.isEmpty(email) && email.contains("@")) {
			domain = email.split("@")[1];
		}
		return domain;
	}

	/**
	 * 
	 * 方法描述： 将用户名变成昵称（去掉#+域名后缀）
	 * 
	 * @param email
	 *            当前登陆用户#之前的名称
	 * @return String
	 */
	public static String parseJidToNickname(String email) {
		String nickname = "";
		if (!TextUtils.isEmpty(email) && email.contains("#")) {
			// Unlike parseJidServerToJid, a string without '#' yields "" rather than itself;
			// "name#b.com" gives "name".
			nickname = email.split("#")[0];
		}
		return nickname;
	}

	/**
	 * 将生日转化为年龄
	 * 
	 * @param birth
	 *            格式为yyyy-mm-dd
	 * @return
	 */
	public static String birthdayToAge(String birth) {
		if (TextUtils.isEmpty(birth)) {
			return "";
		}

		String age = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		try {
			Date date = sdf.parse(birth);
			Calendar birthCal = Calendar.getInstance();
			birthCal.setTime(date);

			Calendar cal = Calendar.getInstance();
			// The years between, less one before this year's birthday. An unparsable date gives "".
			int years = cal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
			// Moving the birthday into the current year lets before() tell whether this year's
			// birthday is still ahead.
			birthCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			// Someone born in June twenty years back is 19 when checked in March. On the birthday
			// itself the age already goes up, because the parsed date is at midnight and the
			// current time is later.
			age += cal.before(birthCal) ? years - 1 : years;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return age;
	}

	/**
	 * Shared parser for formatTimeString(String); it expects the full "yyyy-MM-dd HH:mm:ss"
	 * layout.
	 */
	private static SimpleDateFormat fullFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * 
	 * 方法描述：根据毫秒数
	 * 
	 * @param when
	 * @return String
	 */
	public static String formatTimeString(long when) {
		return TimeFormat.formatTime(when);
	}

	/**
	 * 
	 * 方法描述：根据时间的string 返回时间描述
	 * 
	 * @param fullDateTime
	 * @return String
	 */
	public static String formatTimeString(String fullDateTime) {
		String timeStr = "";
		try {
			if (!TextUtils.isEmpty(fullDateTime)) {
				// Text not in the full layout throws ParseException, which is logged, and "" is
				// returned; empty input also gives "".
				Date date = fullFormat.parse(fullDateTime);
				long time = date.getTime();

				timeStr = formatTimeString(time);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeStr;
	}

	public static String getResource() {
		return "blquan-android-" + getVersionName();
	}

	public static String getChannel() {
		String channel = "";
		Context context = XmppApplication.getInstance();

		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// The channel comes from the application's meta-data in the manifest.
			channel = appInfo.metaData.get("UMENG_CHANNEL").toString();
			// When the build left the meta-data as the literal placeholder text, the channel is
			// reported as "OfficialWebsite" instead.
			if (channel.equals("${UMENG_CHANNEL_VALUE}")) {
				channel = "OfficialWebsite";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * 
	 * 方法描述：获取屏幕尺寸
	 * 
	 * @param context
	 * @return int[] int[0]屏幕宽度
	 *         int[1]屏幕高度
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int[] screenSize = new int[] { dm.widthPixels, dm.heightPixels };
		return screenSize;
	}

	/**
	 * 
	 * 方法描述：获取屏幕宽度
	 * 
	 * @param context
	 * @return int
	 */
	public static int getScreenWidth(Context context) {
		int[] screenSize = getScreenSize(context);
		return screenSize[0];
	}

	/**
	 * 
	 * 方法描述：获取屏幕高度
	 * 
	 * @param context
	 * @return int
	 */
	public static int getScreenHeight(Context context) {
		int[] screenSize = getScreenSize(context);
		return screenSize[1];
	}

	/**
	 * 
	 * 方法描述：根据屏幕尺寸，在预定义尺寸与原始尺寸中，选择一个最小的
	 * 
	 * @param context
	 * @return int
	 */
	public static int getImageMaxSize(Context context) {
		int imageMax = AppConfig.IMAGE_MAX_SIZE;
		int[] screenSize = getScreenSize(context);

		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		// A screen whose two sides both fit within the configured limit uses its longer side, so
		// 720x1280 under a larger limit gives 1280; if either side exceeds the limit, the limit is
		// returned.
		if (screenWidth <= imageMax && screenHeight <= imageMax) {
			imageMax = Math.max(screenWidth, screenHeight);
		}
		return imageMax;
	}

	/**
	 * String to SpannableString(图文混排)
	 * 
	 * @param message
	 * @return
	 */
	public static SpannableStringBuilder stringToSpannable(Context context,
			String message, boolean forNotify) {
		if (!TextUtils.isEmpty(message)) {
			String hackTxt = message;
			SpannableStringBuilder value = new SpannableStringBuilder(message);
			int length = 8;
			// With the doubled escaping the regex is a backslash, 'U', then eight lazily matched
			// non-space characters, so a match spans ten characters.
			Pattern pattern = Pattern.compile("\\\\U(\\S+?){" + length
					+ "}");
			Matcher matcher = pattern.matcher(value);
			while (matcher.find()) {
				String code = matcher.group(0);
				int start = matcher.start();
				int end = matcher.end();
				// Only matches exactly ten characters long are treated as emoji codes.
				if (end - start == 10) {
					if (!forNotify) {
						LinkedHashMap<String, String[]> emojiMap = FaceMap
								.getEmoji();
						// Codes absent from the emoji map stay as plain text; a known code's text
						// is covered by a centred image span built from element [1] of its map
						// entry.
						if (emojiMap.containsKey(code)) {
							int face = Integer
									.parseInt(emojiMap.get(code)[1]);// 获取匹配的表情资源id
							ImageSpanAlignCenter span = new ImageSpanAlignCenter(
									context, face);
							value.setSpan(span, start, end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else {
						// For notifications every occurrence of the code is swapped for the "[表情]"
						// label in a plain copy of the text.
						hackTxt = hackTxt.replace(code, "[表情]");
					}
				}
			}

			// The notification result is rebuilt from the replaced copy, so it carries no spans
			// and no raw codes.
			if (forNotify) {
				value = new SpannableStringBuilder(hackTxt);
			}

			return value;
		} else
			return new SpannableStringBuilder("");
	}

	/**
	 * 
	 * 方法描述：将get的参数map转化成字符串(包括?)
	 * 
	 * @param params
	 * @return String
	 */
	public static String parseGetParam(Map<String, String> params) {
		try {
			if (params != null && params.size() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("?");
				for (String key : params.keySet()) {
					// Only non-empty values are URL-encoded; keys are appended as they are, and
					// null or empty values give "key=".
					if (!TextUtils.isEmpty(params.get(key))) {
						sb.append(key).append("=")
								.append(URLEncoder.encode(params.get(key),
										"UTF-8")).append("&");
					} else {
						sb.append(key).append("=").append("").append("&");
					}

				}

				// The result keeps a trailing '&': {a="x y"} gives "?a=x+y&". Null or empty maps
				// give "".
				return sb.toString();
			} else {
				return "";
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 
	 * 方法描述：是否是已经登录了且有关键数据的用户
	 * 
	 * @return boolean
	 */
	public static boolean isValidUser() {
		String userStatus = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(),
				"login_info", "user_status");
		String pass = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(),
				"login_info", "user_password");

		// Valid means the stored status is exactly "1" and a password is saved.
		if (userStatus.equals(String.valueOf(1))
				&& !TextUtils.isEmpty(pass)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * 方法描述：添加各页面的公共参数
	 * 
	 * @param map
	 * @return Map<String,String>
	 */
	public static Map<String, String> addCommonParams(Map<String, String> map) {
		// Mutates and returns the same map, overwriting any existing "channel" and "resource"
		// entries.
		map.put("channel", Tools.getChannel());
		map.put("resource", getResource());

		return map;
	}

	/**
	 * 获取公共属性的文字
	 * 
	 * @param score
	 * @param mapping
	 * @return
	 */
	public static String getGameMappingText(String score, String mapping) {
		String text = "";

		JsonParser parser = new JsonParser();
		// mapping must be a JSON array of objects; elements that are not objects are skipped.
		JsonArray jsonArray = parser.parse(mapping).getAsJsonArray();

		Iterator<JsonElement> it = jsonArray.iterator();
		while (it.hasNext()) {
			JsonElement je = it.next();
			if (je.isJsonObject()) {
				try {
					JSONObject jobj = new JSONObject(je.toString());
					Iterator<?> iter = jobj.keys();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						// The first object holding a key equal to score ends the search, so with
						// [{"1":"low"},{"1":"high"}] and score "1" the result is "low".
						if (score.equals(key)) {
							text = jobj.getString(key);
							break;
						}
					}

					// A matching key with an empty value does not stop the search, so later
					// objects are still checked.
					if (!TextUtils.isEmpty(text)) {
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return text;
	}

	public static String toSbcCase(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// A space becomes U+3000.
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] < '\177') {
				c[i] += 65248;
			}
		}
		return new String(c);
	}

	/**
	 * 解析jid的message
	 * 
	 * @param extension
	 * @param defaultValue
	 * @return
	 */
	public static String getMessageExtensionValue(MessageExtension extension,
			String defaultValue) {

		String result = defaultValue;
		try {
			if(extension!=null)
			{
				// The extension is serialized to XML and read back with a pull parser so its inner
				// text can be extracted.
				String xml = extension.toXML().toString();
				XmlPullParser xmlPullParser = Xml.newPullParser();
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						xml.getBytes("UTF-8"));
				xmlPullParser.setInput(inputStream, "UTF-8");
				boolean isEnd = false;
				while (!isEnd) {
					int eventCode = xmlPullParser.next();
					switch (eventCode) {
					case XmlPullParser.START_TAG:
						// The text of the first element whose name equals the extension's element
						// name becomes the result.
						if (xmlPullParser.getName().equals(
								extension.getElementName())) {
							result = xmlPullParser.nextText();
							isEnd = true;
						}
						break;
					case XmlPullParser.END_TAG:
						// Reaching a closing "message" tag ends the scan and keeps defaultValue;
						// any exception also leaves defaultValue.
						if (xmlPullParser.getName().equals("message")) {			
							isEnd = true;
						}
						break;
					}
				}	
			}
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 删除EditText中的内容
	 */
	public static void deleteInputEdit(EditText edit){
		// Nothing is deleted when the cursor is at the start or the text is empty.
		int cursor = edit.getSelectionEnd();// 获得光标位置
		if (cursor > 0) {
			String regex = "\\\\(\\S+?){9}";// 正则匹配模式：是否含有自定义表情
			CharSequence tempStr = edit.getText();
			Editable editable = edit.getText();
			int deleteLength = 1;
			// With at least ten characters before the cursor, those ten are checked for a
			// backslash followed by nine non-space characters.
			if (cursor > 9) {
				tempStr = tempStr.subSequence(cursor - 10, cursor);
				if (Pattern.matches(regex, tempStr)) {
					deleteLength = 10;
				}
			}
			// A matching ten-character code is removed in one step; otherwise one character is
			// deleted before the cursor.
			editable.delete(cursor - deleteLength, cursor);
		}
	}
	/**
	 * 将ArrayList转成以逗号分隔的String
	 * 
	 * @return
	 */
	public static String arrayToString(ArrayList<Integer> al) {
		StringBuffer content = new StringBuffer();

		if (al != null && al.size() > 0) {
			int total = al.size(), i;
			for (i = 0; i < total; i++) {
				// No comma follows the last element, so [1,2,3] gives "1,2,3"; null or empty lists
				// give "".
				if (i == total - 1) {
					content.append(al.get(i));
				} else {
					content.append(al.get(i)).append(",");
				}
			}
		}
		return new String(content);
	}

	/**
	 * 
	 * 方法描述：加入群聊
	 * 
	 * @param uid
	 * @return void
	 */
	public static void joinGroup(String uid) {
		StringBuilder sbURL = new StringBuilder();

		String version = Tools.getVersionName();
		// uid and version are added to the query string without URL encoding.
		sbURL.append("?").append("uid=").append(uid).append("&")
				.append("version=").append(version);

		RequestQueue queue = Volley.newRequestQueue(XmppApplication
				.getInstance());
		String url = AppConfig.API_SERVER_URL + "/group/join"
				+ sbURL.toString();
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i("Tools", response);
			}
		};

		// A new request queue is built on every call; the response is only logged and no error
		// listener is set.
		StringRequest strReq = new StringRequest(url, listener, null);
		queue.add(strReq);
	}

	/**
	 * 文件转换成Base64编码
	 * 
	 * @param filePath
	 * @return
	 */
	public static String encodeFileToBase64(String filePath) {
		String result = "";
		try {
			File file = new File(filePath);
			FileInputStream in = new FileInputStream(file);
			// The buffer is sized from the file length and filled by a single read call; any
			// exception returns "".
			byte[] buffer = new byte[(int) file.length()];
			in.read(buffer);
			in.close();

			result = Base64.encodeToString(buffer, Base64.DEFAULT);

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 将Base64编码生成文件并保存
	 * 
	 * @param base64Code
	 * @param savePath
	 */
	public static void decodeBase64ToFile(String base64Code, String savePath) {
		try {
			byte[] buffer = Base64.decode(base64Code, Base64.DEFAULT);
			File file = new File(savePath);

			// The parent directory is the text before the last separator; a path with no separator
			// makes substring throw, which is swallowed, so nothing is written.
			int end = savePath.lastIndexOf(File.separator);
			String dir = savePath.substring(0, end);
			File dirPath = new File(dir);
			if (!dirPath.exists()) {
				dirPath.mkdirs();
			}
			if (!file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(savePath);
			out.write(buffer);
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 生成语音目录
	 * 
	 * @param owner
	 * @param friend
	 * @return
	 */
	public static String generateVoiceDirectory(String owner, String friend) {
		long currentTimestamp = System.currentTimeMillis();
		Date dt = new Date(currentTimestamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
				Locale.getDefault());

		// Voice files are grouped under the save root by owner, then friend, then a yyyyMMdd
		// folder for the current day, created if missing.
		String voicePath = ImageHelper.getFileSavePath() + "/" + owner + "/"
				+ friend + "/" + sdf.format(dt);
		File dirPath = new File(voicePath);
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}

		return voicePath;
	}

	/**
	 * 生成语音文件路径
	 * 
	 * @param owner
	 * @param friend
	 * @return
	 */
	public static String generateVoiceFilePath(String owner, String friend) {
		// The file name uses this timestamp, taken before the directory is resolved.
		long currentTimestamp = System.currentTimeMillis();

		String voicePath = generateVoiceDirectory(owner, friend);

		// The result is the day folder plus "<millis>.amr".
		return voicePath + "/" + currentTimestamp + ".amr";
	}

	/**
	 * 获取amr语音时长
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static long getAmrDuration(File file) throws IOException {
		long duration = 0;
		// Lookup table indexed by bits 3 to 6 of each frame's first byte; entry plus one is the
		// hop to the next frame.
		int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0,
				0, 0 };
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(file, "rw");
			long length = file.length();// 文件的长度
			int pos = 6;// 设置初始位置
			int frameCount = 0;// 初始帧数
			int packedPos = -1;
			// ========================循环读取每帧=======================
			byte[] datas = new byte[1];// 初始数据值
			// Reading starts at byte 6 and counts one frame per hop. A hop that lands at or past the
			// end of the file ends the loop without adding a frame.
			while (pos < length) {
				randomAccessFile.seek(pos);
				if (randomAccessFile.read(datas, 0, 1) != 1) {
					// A failed read drops to a length-based estimate; frames counted before the
					// failure are still added below.
					duration = length > 0 ? ((length - 6) / 650) : 0;
					break;
				}
				// A byte of 0x3C gives index 7, entry 31, so pos moves 32 bytes; a 38-byte file
				// with that one frame counts 1 frame, 20 in all.
				packedPos = (datas[0] >> 3) & 0x0F;
				pos += packedSize[packedPos] + 1;
				frameCount++;
			}
			// ===========================================================
			duration += frameCount * 20;// 帧数*20
		} finally {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		}
		// A zero total is raised to 1, so callers never receive 0.
		duration = duration == 0 ? 1 : duration;
		return duration;
	}
}
