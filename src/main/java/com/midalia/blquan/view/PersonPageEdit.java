/*
 * Shows a user's profile page and, when it is the signed-in user's own page, lets them edit it and
 * save it. onCreate decides whose page it is from the "jid" extra. initView then builds one row
 * per entry of labels. onResume sends a single UserInfoRequest, and onSuccess fills the rows,
 * caches the profile and only then attaches text watchers, so later edits set isChanged. Pickers
 * and sub-activities write their results back into the row views. saveInfos validates those views
 * and posts them with Volley. A portrait change goes through a cropper, an XMPP upload and the
 * "Portrait_Upload" broadcast handled by InnerReceiver, which removes the loading overlay.
 */
package com.midalia.blquan.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.album.AlbumListActivity.Photo;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.http.Volley;
import com.midalia.blquan.http.request.UserInfoRequest;
import com.midalia.blquan.http.response.LoveLockResponse;
import com.midalia.blquan.http.response.UserInfoResponse;
import com.midalia.blquan.model.PersonUser;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.AppToast;
import com.midalia.blquan.util.CityCollegeSelector;
import com.midalia.blquan.util.DataBus;
import com.midalia.blquan.util.GenderHelper;
import com.midalia.blquan.util.GetIdHelper;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.InterestHelper;
import com.midalia.blquan.util.InterestHelper.Interest;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.RippleCreater;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.UmSocialShareHelper;
import com.midalia.blquan.util.XmlDataParser;
import com.midalia.blquan.widget.ChangePortraitDialog;
import com.midalia.blquan.widget.ReportDialog;
import com.midalia.blquan.widget.ReportDialog.ReportCat;
import com.midalia.blquan.widget.ShareInviteDialog;
import com.midalia.blquan.widget.UnlockChatDialog;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class PersonPageEdit extends BaseActivity implements OnClickListener, TextWatcher, HttpListener {
	/**
	 * Intent extra key; when true, the bottom bar is hidden and no share or chat button is wired.
	 */
	public final static String NO_BOTTOM = "no bottom";
	public final static String gender = "性别";
	public final static String live = "居住地";
	public final static String industry = "行业";
	public final static String job = "职位";
	public final static String interest = "兴趣";
	/**
	 * Not final because onCreate swaps it to the age label when another user's page is shown;
	 * labels[2] must be swapped with it, since rows and click tags are matched by reference.
	 */
	private String birthday = "生日";
	public final static String hometown = "家乡";
	public final static String college = "学校";
	public final static String nickname = "昵称";
	public final static String photo = "照片";
	public final static String company = "公司";
	/**
	 * Row order on screen. Entries are compared with == against the constants, so a label must be
	 * the same String object as its constant for its row to get an icon, a value view and a click
	 * action.
	 */
	private String[] labels = { company, nickname, birthday, gender, live, interest, hometown, college, industry, job };
	private LinearLayout linearList;
	private ImageView porImageView;
	private ChangePortraitDialog porDialog;
	private Bitmap porBitmap = null;
	/**
	 * Set by the first text change after loading or by an interest pick; it makes the back button
	 * save instead of finish and makes the back key ask first.
	 */
	private boolean isChanged = false;
	/**
	 * Selected interests. Entries built in onSuccess carry only an id, while those returned by
	 * InterestSelect also carry an icon resource.
	 */
	private ArrayList<Interest> checkedRes = new ArrayList<InterestHelper.Interest>();
	private int width;
	private InnerReceiver receiver;
	private IntentFilter filter;
	/**
	 * Makes onResume send the profile request only on the first resume, so returning from a picker
	 * does not reload and overwrite edits.
	 */
	private boolean isRequested = false;
	/**
	 * Local copy of the signed-in user; saving and portrait upload write through it to the
	 * database.
	 */
	private UserInfo user = null;
	private View moreView;

	/**
	 * uid is the profile being shown. It holds the very same reference as loginUid only when no
	 * "jid" extra was passed, and the == checks below rely on that to choose own-page mode.
	 */
	private String loginUid, uid;
	private TextView genderView, collegeView, industryView, jobView, liveView, hometownView, chatView, nameView, ageView,
			companyView;
	private LinearLayout interestView;
	/**
	 * Non-zero when opened from somewhere that skips the unlock step, so the chat button opens the
	 * chat directly.
	 */
	private int fromWhere;
	private String name;

	/**
	 * Order matters: uid and the label swap must be set before setContentView and initView,
	 * because initView reads both to build the rows.
	 */
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		width = getResources().getDisplayMetrics().widthPixels;
		porDialog = new ChangePortraitDialog(this, null);
		receiver = new InnerReceiver();
		filter = new IntentFilter();
		filter.addAction("Portrait_Upload");

		loginUid = Tools.getUserUid(getApplicationContext());

		user = DbHelper.getInstance().getUserInfo(loginUid);
		// A "jid" extra means another user's page; the birthday row then shows the age label and
		// is never a date picker, since only own-page rows get click listeners.
		uid = getIntent().getStringExtra("jid");
		if (uid == null) {
			uid = loginUid;
		} else {
			birthday = "年龄";
			labels[2] = birthday;
		}
		fromWhere = getIntent().getIntExtra("from", 0);

		setContentView(R.layout.activity_person_page);

		initView();
	}

	/**
	 * The receiver is registered for each resume and removed in onPause, so a portrait upload
	 * finishing while the page is paused is not seen here.
	 */
	@Override
	protected void onResume() {
		LocalBroadcastManager.getInstance(XmppApplication.getInstance()).registerReceiver(receiver, filter);
		if (!isRequested) {
			isRequested = !isRequested;
			Tools.showLoadingDialog(this);
			UserInfoRequest request = new UserInfoRequest();
			request.type = 0;
			request.reqUid = uid;
			request.send(this);
		}
		super.onResume();
	}

	/**
	 * Both calls obtain the single LocalBroadcastManager instance, so the receiver registered with
	 * the application instance in onResume is the one removed.
	 */
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		super.onPause();
	}

	/**
	 * Drops references to the dialog, receiver and views on destroy.
	 */
	@Override
	protected void onDestroy() {
		porDialog = null;
		receiver = null;
		filter = null;
		linearList = null;
		chatView = null;
		porImageView = null;
		super.onDestroy();
	}

	/**
	 * Attached to the "more" view, which is shown only on another user's page once the profile has
	 * loaded.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.menu_more, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:
			showShareBoard();
			break;
		case R.id.report:
			ReportDialog reportDialog = new ReportDialog(this, uid, ReportCat.USER);
			reportDialog.show();
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the share title from the current row texts and uses the locally cached copy of the
	 * portrait, if any, as the share image; image stays empty when the portrait was never cached.
	 */
	private void showShareBoard() {
		ShareInviteDialog shareDialog = new ShareInviteDialog(this, true);
		String url = new StringBuilder(AppConfig.BBS_SERVER_URL).append("/bbs/share/me").append("?uid=").append(uid)
				.toString();
		DiscCacheAware dca = ImageLoader.getInstance().getDiscCache();
		String image = "";
		File cache = dca.get(photoUrl);
		if (cache != null) {
			image = cache.getAbsolutePath();
		}
		String nickname = nameView.getText().toString().trim();
		String age = ageView.getText().toString().trim();
		String company = companyView.getText().toString().trim();
		// On the own page the age row holds a yyyy-MM-dd birthday, so it is converted to an age;
		// on other pages onSuccess already wrote constellation plus age there.
		if (uid == loginUid) {
			age = Tools.birthdayToAge(age);
		}
		String title = "昵称：" + nickname + "，" + age + "岁，来自" + company + "，单身";
		shareDialog.setParams(title, image, " ", url);
		shareDialog.show();
	}

	/**
	 * Builds the header with the portrait and then one row per label. On the own page most rows
	 * get an arrow and a click listener, while another user's page gets read-only rows and uses
	 * anotherListener.
	 */
	private void initView() {
		moreView = findViewById(R.id.more);
		moreView.setVisibility(View.GONE);
		moreView.setOnClickListener(this);
		moreView.setOnCreateContextMenuListener(this);

		linearList = (LinearLayout) findViewById(android.R.id.list);

		View view = getLayoutInflater().inflate(R.layout.view_page_head, linearList, false);

		// 头像
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// The header is 90% of the screen width, so a 1080 px wide screen gives a 972 px tall
		// portrait area.
		params.height = Math.round(width * 0.9f);

		TextView backView = (TextView) findViewById(R.id.back);
		// With NO_BOTTOM, only the back button is wired; on the own page it uses this activity's
		// onClick so it can save.
		if (getIntent().getBooleanExtra(NO_BOTTOM, false)) {
			if (uid == loginUid) {
				backView.setOnClickListener(this);
			} else {
				backView.setOnClickListener(anotherListener);
			}
			findViewById(R.id.bottom).setVisibility(View.GONE);
		} else {
			View shareView = findViewById(R.id.share);
			shareView.setOnClickListener(this);
			chatView = (TextView) findViewById(R.id.chat);

			if (uid == loginUid) {
				backView.setOnClickListener(this);
				findViewById(R.id.bottom).setVisibility(View.GONE);
			} else {
				backView.setOnClickListener(anotherListener);
				chatView.setOnClickListener(anotherListener);
				// When not opened from a special source, chat is shown as unlocked only if this
				// uid is the one stored under "LastViewUid" by a successful unlock; otherwise the
				// button asks for contact.
				if (fromWhere == 0) {
					String lastUid = PreferenceUtils.getPrefString(this, "LastViewUid", "");
					if (lastUid.equals(uid)) {
						chatView.setText("聊天");
					} else {
						chatView.setText("索要联系");
					}
				} else {
					chatView.setText("聊天");
				}
			}
		}

		porImageView = (ImageView) view.findViewById(R.id.portrait);
		params = porImageView.getLayoutParams();
		params.width = width;
		params.height = Math.round(width * 0.9f);

		porImageView.setTag(photo);
		// The own page shows the cached head icon and opens the portrait dialog on tap. Another
		// user's page starts with a default image until onSuccess loads photoUrl, and a tap opens
		// the full viewer.
		if (uid == loginUid) {
			if (user == null) {
				user = new UserInfo();
				user.setHeadicon("");
			}
			ImageloaderHelper.setImage(porImageView, user.getHeadicon(), R.drawable.person_default_portrait);
			// 设置点击事件
			porImageView.setOnClickListener(this);
		} else {
			ImageloaderHelper.setImage(porImageView, "", R.drawable.default_src);
			porImageView.setOnClickListener(anotherListener);
		}

		linearList.addView(view);
		// Placeholder so valueView is never null before the first text row assigns it.
		TextView valueView = new TextView(this);
		for (int i = 0; i < labels.length; ++i) {
			String label = labels[i];
			// The interest row holds icons instead of text; only on the own page does it get an
			// arrow and open InterestSelect.
			if (label == interest) {
				view = getLayoutInflater().inflate(R.layout.view_page_item_predicatelayout, linearList, false);
				TextView labelView = (TextView) view.findViewById(R.id.label);
				labelView.setText(label);
				labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_xingqu, 0, 0, 0);
				interestView = (LinearLayout) view.findViewById(R.id.value);
				if (uid == loginUid) {
					((ImageView) view.findViewById(R.id.arrow)).setImageResource(R.drawable.rec_icon_right);
					interestView.setTag(label);
					interestView.setOnClickListener(this);
				}
			} else {
				// Only the nickname row uses the layout whose value view is editable (onSuccess
				// casts it to EditText). On other pages it is made non-focusable so it cannot be
				// typed into.
				if (label == nickname) {
					view = getLayoutInflater().inflate(R.layout.view_page_item, linearList, false);
				} else {
					view = getLayoutInflater().inflate(R.layout.view_page_item_tv, linearList, false);
				}
				TextView labelView = (TextView) view.findViewById(R.id.label);
				labelView.setText(label);
				valueView = (TextView) view.findViewById(R.id.value);

				if (label == nickname) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_nicheng, 0, 0, 0);
					if (uid == loginUid) {
						valueView.setFocusable(true);
						valueView.setFocusableInTouchMode(true);
					} else {
						valueView.setFocusable(false);
						valueView.setFocusableInTouchMode(false);
					}
					nameView = valueView;
				} else if (label == birthday) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shengri, 0, 0, 0);
					ageView = valueView;
				} else if (label == gender) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_xingbie, 0, 0, 0);
					genderView = valueView;
				} else if (label == live) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_chengsi, 0, 0, 0);
					liveView = valueView;
				} else if (label == hometown) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_jiaxiang, 0, 0, 0);
					hometownView = valueView;
				} else if (label == college) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_xuexiao, 0, 0, 0);
					collegeView = valueView;
				} else if (label == industry) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_hangye, 0, 0, 0);
					industryView = valueView;
				} else if (label == job) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_zhiwei, 0, 0, 0);
					jobView = valueView;
				} else if (label == company) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_gongsi, 0, 0, 0);
					companyView = valueView;
				}
			}
			view.setTag(label);
			linearList.addView(view);
			// Company, nickname and gender get no picker here. Nickname is typed in place, and
			// gender is made clickable later in onSuccess only when it is still empty.
			if ((uid == loginUid) && (label != company) && (label != nickname) && (label != gender)) {
				valueView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rec_icon_right, 0);
				view.setOnClickListener(this);
				RippleCreater.create(view);
			}
		}
	}

	/**
	 * 更新头像
	 * 
	 * @param bm
	 */
	private void updatePortrait(Bitmap bm) {
		// Covers the window with a loading overlay tagged "loading", which InnerReceiver removes
		// when the "Portrait_Upload" broadcast arrives, and then hands the Base64 image to
		// XmppService for upload. Any exception is only printed, and in that case the overlay
		// stays.
		try {
			ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
			View loadingView = getLayoutInflater().inflate(R.layout.loading_dialog, rootView, false);
			loadingView.setTag("loading");
			rootView.addView(loadingView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
			XmppService.portraitUpload(0, Tools.bitmapToBase64(bm));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a date picker seeded from the age row; an empty or unparseable value falls back to 1
	 * January 1990, since Calendar months start at 0.
	 */
	private void selectAge() {
		int y = 1990, m = 0, d = 1;
		String birth = ageView.getText().toString();
		if (!birth.equals("")) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			try {
				Date date = format.parse(birth);

				Calendar birthCalendar = Calendar.getInstance();
				birthCalendar.setTime(date);
				y = birthCalendar.get(Calendar.YEAR);
				m = birthCalendar.get(Calendar.MONTH);
				d = birthCalendar.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's month is zero-based, and month and day are zero-padded: year 1995,
				// monthOfYear 2, day 7 gives "1995-03-07", the same format selectAge parses.
				int month = monthOfYear + 1;
				ageView.setText(new StringBuilder().append(year).append("-")
						.append(month < 10 ? "0" + month : month).append("-")
						.append(dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth).toString());
			}
		}, y, m, d);
		dialog.show();
	}

	/**
	 * Validates in a fixed order (head icon, nickname, birthday, gender, residence, industry/job
	 * consistency) and stops at the first failure with a message. When everything passes, it posts
	 * the update and returns true; the result comes back asynchronously and finishes the page on
	 * success.
	 */
	private boolean saveInfos() {
		boolean rtn = false;
		if (TextUtils.isEmpty(user.getHeadicon())) {
			Tools.showMessage(getApplicationContext(), "请先上传头像靓照");
		} else {
			// Values are read from the row views, not from user, so whatever the pickers wrote is
			// what gets sent.
			final String nickname = nameView.getText().toString().trim();
			String gender = genderView.getText().toString().trim();
			String age = ageView.getText().toString().trim();
			String live = liveView.getText().toString().trim();
			String hometown = hometownView.getText().toString().trim();
			String college = collegeView.getText().toString().trim();
			String industry = industryView.getText().toString().trim();
			String jobTitle = jobView.getText().toString().trim();

			final HashMap<String, String> params = new HashMap<String, String>();
			// Nickname and sex are written into user as soon as they pass validation, even if a
			// later check stops the save.
			params.put("uid", Tools.getUserUid());

			if (TextUtils.isEmpty(nickname)) {
				Tools.showMessage(getApplicationContext(), "昵称必填哦");
			} else {
				user.setNickname(nickname);
				params.put("nickname", nickname);
				if (TextUtils.isEmpty(age)) {
					Tools.showMessage(getApplicationContext(), "生日必填哦");
				} else {
					params.put("birthday", age);
					if (TextUtils.isEmpty(gender)) {
						Tools.showMessage(getApplicationContext(), "性别必填哦");
					} else {
						int sex;
						// The two gender labels map to 1 and 0, and any other text is sent as -1.
						switch (gender) {
						case "男":
							sex = 1;
							break;
						case "女":
							sex = 0;
							break;
						default:
							sex = -1;
						}
						user.setSex(sex + "");
						params.put("sex", sex + "");
						if (TextUtils.isEmpty(live)) {
							Tools.showMessage(getApplicationContext(), "居住地必填哦");
						} else {
							// Residence is sent as province and city ids rather than text, and the
							// text is also kept in preferences.
							params.put("live", getPidCid(live));
							PreferenceUtils.setString(getApplicationContext(), "live", live);
							// Rejects a save where the industry differs from the loaded one but
							// the job title is still the loaded one. Example: loaded "A"/"x",
							// industry changed to "B", job still "x", so the user must pick a job
							// again.
							if (!industry.equals(oldJobIndustry) && jobTitle.equals(oldJobTitle)) {
								Tools.showMessage(getApplicationContext(), "行业已修改，职位必须重新选择哟");
							} else {
								// 显示正在加载提示
								Tools.showLoadingDialog(this);
								// Optional fields are added only when non-empty, so an empty field
								// is left out of the request rather than sent blank.
								params.put("version", Tools.getVersionName());

								if (!TextUtils.isEmpty(hometown)) {
									params.put("home", getPidCid(hometown));
								}
								if (!TextUtils.isEmpty(college)) {
									params.put("schoolId", GetIdHelper.getCollegeId(college));
								}
								if (!TextUtils.isEmpty(industry)) {
									params.put("jobIndustry", GetIdHelper.getIndustryId(industry));
								}
								if (!TextUtils.isEmpty(jobTitle)) {
									params.put("jobTitle", GetIdHelper.getJobId(industry, jobTitle));
								}

								// Joins the interest ids with commas and no trailing comma: ids 1,
								// 4 and 7 give "1,4,7". The last element is appended after the
								// loop, which is why the list must be non-empty here.
								if ((checkedRes != null) && (!checkedRes.isEmpty())) {
									StringBuffer its = new StringBuffer();
									int i = 0;
									for (; i < checkedRes.size() - 1; ++i) {
										Interest it = checkedRes.get(i);
										its.append(it.id).append(",");
									}
									Interest it = checkedRes.get(i);
									its.append(it.id);
									Log.d("-->", "兴趣 = " + its.toString());
									params.put("interests", its.toString());
								}

								// 修改个人资料后，个人信息为"已完善"
								user.complete = 1;

								// Before this request is built, user.complete is set to 1 on the
								// local copy, which is persisted only if the server reports
								// success.
								String url = new StringBuilder(AppConfig.API_SERVER_URL).append("/user/update").toString();
								Listener<String> successlistener = new Listener<String>() {

									@Override
									public void onResponse(String response) {
										Log.d("-->", "Person.onResponse:" + response);
										// On the success code, the local user is saved to the
										// database, RESULT_OK is set and the group list is told to
										// refresh before finishing. Any other code keeps the page
										// open so the user can retry.
										HttpParseResult result = new Gson().fromJson(response, HttpParseResult.class);
										if (result.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
											Log.d("-->", "资料保存成功");
											try {
												DbHelper.getInstance().getUserInfoDao().createOrUpdate(user);
												setResult(RESULT_OK);
											} catch (SQLException e) {
												e.printStackTrace();
											}
											// 发送广播，刷新群组列表页面
											LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(
													new Intent("com.midalia.action.message.group.refresh"));
											finish();
										} else {
											Tools.showMessage(PersonPageEdit.this, "资料保存失败");
										}
										Tools.hideLoadingDialog();
									}
								};
								// Volley sends the map returned by getParams as a form-encoded
								// POST body.
								StringRequest postRequest = new StringRequest(Request.Method.POST, url, successlistener,
										new ErrorListener() {

											@Override
											public void onErrorResponse(VolleyError error) {
												Log.d("-->", "onErrorResponse");
												Tools.showMessage(getApplicationContext(), R.string.sys_error);
												Tools.hideLoadingDialog();
											}
										}) {
									protected Map<String, String> getParams() throws AuthFailureError {
										return params;
									}
								};
								Volley.add(postRequest);
								Log.d("-->", "开始修改资料");
								// 视传过来的intent的关键字进行刷新

								if (getIntent().getIntExtra("broad", 0) == 1) {
									// When the caller passed "broad" = 1, a single-refresh
									// broadcast is sent 200 ms later, whatever the outcome of the
									// POST.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											Intent broad = new Intent("com.midalia.action.single.refresh");
											LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broad);
										}
									}, 200);
								}

								rtn = true;
							}
						}
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * Turns "Province City" into "provinceId,cityId". With a single word, that word is looked up
	 * both as province and as city, so "X" gives the ids for X twice.
	 */
	private String getPidCid(String s) {

		String result = "";
		String[] strs = s.split(" ");
		String pid = GetIdHelper.getProvinceId(strs[0]);
		String cid;
		if (strs.length > 1) {
			cid = GetIdHelper.getCityId(strs[1]);
		} else {
			cid = GetIdHelper.getCityId(strs[0]);
		}
		result = new StringBuilder(result).append(pid).append(",").append(cid).toString();

		Log.i("-->", "省市ID = " + result);

		return result;
	}

	/**
	 * Handles results from the interest, industry and job pickers and from the portrait flow
	 * (camera or album, then the cropper with request code 99, then upload).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first so the share SDK sees every result, including cancelled ones.
		UmSocialShareHelper.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == InterestSelect.REQUEST_INTEREST) {
				((TextView) findViewById(R.id.back)).setText("保存");
				// Interest picks do not go through a text watcher, so the back label is switched
				// to save and isChanged is set by hand here.
				isChanged = true;
				interestView.removeAllViews();

				int dimen = Tools.dip2px(getApplicationContext(), 50.0f);
				int margin = Tools.dip2px(getApplicationContext(), 2.5f);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimen, dimen);
				params.setMargins(margin, 0, margin, 0);

				// Replaces the whole selection with the returned list and redraws one 50 dp icon
				// per interest.
				checkedRes = (ArrayList<Interest>) data.getSerializableExtra("ints");
				for (int i = 0; i < checkedRes.size(); ++i) {
					ImageView iv = new ImageView(this);
					iv.setScaleType(ScaleType.CENTER_CROP);
					iv.setImageResource(checkedRes.get(i).res);

					interestView.addView(iv, params);
				}
			} else if (requestCode == LabelSelect.REQUEST_INDUSTRY) {
				// Setting the industry immediately opens the job picker for that industry, so the
				// job can be chosen again.
				industryView.setText(data.getCharSequenceExtra("kv"));
				// 跳转到调整职位
				Intent intent = new Intent(getApplicationContext(), LabelSelect.class);
				intent.putExtra("industry", data.getCharSequenceExtra("kv"));
				intent.putExtra("old_value", jobView.getText().toString());
				startActivityForResult(intent, LabelSelect.REQUEST_JOB);
			} else if (requestCode == LabelSelect.REQUEST_JOB) {
				jobView.setText(data.getCharSequenceExtra("kv"));
			} else {
				switch (requestCode) {
				case ChangePortraitDialog.REQUEST_CAMERA: {
					// Camera and album results both go on to the cropper with request code 99; the
					// album result is read from DataBus under "photos_return", and only its first
					// photo is used.
					File imageFile = porDialog.getPhotoFile();
					String path = imageFile.getAbsolutePath();
					porDialog.dismiss();
					Intent intent = new Intent(PersonPageEdit.this, Cropper.class);
					intent.putExtra("image", path);
					startActivityForResult(intent, 99);
				}
					break;
				case ChangePortraitDialog.REQUEST_ALBUM: {
					LinkedList<Photo> photos = (LinkedList<Photo>) DataBus.get("photos_return");
					if (photos != null && !photos.isEmpty()) {
						Photo pt = photos.get(0);
						String path = pt.data;
						porDialog.dismiss();
						Intent intent = new Intent(PersonPageEdit.this, Cropper.class);
						intent.putExtra("image", path);
						startActivityForResult(intent, 99);
					} else
						Tools.showMessage(getApplicationContext(), "未读取到图片！");
				}
					break;
				case 99: {
					// The cropped file becomes the dialog's photo file, which InnerReceiver later
					// uses as the local head icon path. The bitmap is decoded with a size bound of
					// 1000 and rotated to match its orientation before upload.
					String path = data.getStringExtra("crop image");
					File imageFile = new File(path);
					porDialog.setPhotoFile(imageFile);
					porBitmap = ImageHelper.decodeFile(path, 1000);
					porBitmap = BitmapUtils.rotateOrientation(porBitmap, path);
					updatePortrait(porBitmap);
				}
					break;
				}
			}
		}
	}

	/**
	 * Used for own-page views and for the share and more buttons; row views are told apart by the
	 * label tag given in initView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back saves when something changed; if validation fails, the page stays open.
			if (isChanged) {
				saveInfos();
			} else {
				finish();
			}
			break;
		case R.id.share:
			showShareBoard();
			break;
		case R.id.more:
			v.showContextMenu();
			break;
		default:
			Object tag = v.getTag();
			if (tag == photo) {
				porDialog.show();
			} else if (tag == gender) {
				GenderHelper.selectSex(this, genderView, genderView.getText().toString());
			} else if (tag == birthday) {
				selectAge();
			} else if (tag == live) {
				CityCollegeSelector.selectFromMap(this, liveView, XmlDataParser.cityMap, true);
			} else if (tag == hometown) {
				CityCollegeSelector.selectFromMap(this, hometownView, XmlDataParser.cityMap, true);
			} else if (tag == college) {
				CityCollegeSelector.selectFromMap(this, collegeView, XmlDataParser.collegeMap, false);
			} else if (tag == interest) {
				Intent intent = new Intent(getApplicationContext(), InterestSelect.class);
				intent.putExtra("ints", checkedRes);
				startActivityForResult(intent, InterestSelect.REQUEST_INTEREST);
			} else if (tag == industry) {
				Intent intent = new Intent(getApplicationContext(), LabelSelect.class);
				intent.putExtra("old_value", industryView.getText().toString());
				startActivityForResult(intent, LabelSelect.REQUEST_INDUSTRY);
			} else if (tag == job) {
				// A job can only be picked after an industry, because the job picker is filtered
				// by the industry text.
				String value = industryView.getText().toString();
				if (TextUtils.isEmpty(value)) {
					new AlertDialog.Builder(this)
							.setMessage("请先选择您所在的行业")
							.setNeutralButton("确定", null).show();
				} else {
					Intent intent = new Intent(getApplicationContext(), LabelSelect.class);
					intent.putExtra("industry", value);
					intent.putExtra("old_value", jobView.getText().toString());
					startActivityForResult(intent, LabelSelect.REQUEST_JOB);
				}
			}
			break;
		}
	}

	/**
	 * Click handler for another user's page: the portrait opens the full-size viewer, back just
	 * finishes, and chat either opens the conversation or asks to unlock it.
	 */
	private OnClickListener anotherListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag == photo) {
				Intent intent = new Intent(getApplicationContext(), ImageViewer.class);
				String[] array = { photoUrl };
				intent.putExtra("array", array);
				startActivity(intent);
			} else {
				switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.chat:
					// A user whose own state check fails is sent to fill in their profile before
					// they can start a chat.
					if (!Tools.checkUserState(getApplicationContext())) {
						replenishInfo();
					} else {
						String lastUid = PreferenceUtils.getPrefString(PersonPageEdit.this, "LastViewUid", "");
						// Chat opens directly when the caller skips the unlock step or when this
						// uid was the last one unlocked; otherwise an UnlockChatDialog calls
						// unlockListener.
						if (fromWhere != 0 || lastUid.equals(uid)) {
							goToChat();
						} else {
							UnlockChatDialog unlockChatDialog = new UnlockChatDialog(PersonPageEdit.this,
									unlockListener, uid);
							unlockChatDialog.show();
						}
					}
					break;

				}
			}

		}
	};

	/**
	 * On a successful unlock, stores uid as "LastViewUid" and opens the chat. Only one uid is
	 * kept, so unlocking another user replaces it.
	 */
	private HttpListener unlockListener = new HttpListener() {

		@Override
		public void onSuccess(Object data) {
			if (data != null) {
				LoveLockResponse response = (LoveLockResponse) data;
				if (response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
					PreferenceUtils.setPrefString(PersonPageEdit.this, "LastViewUid", uid);
					chatView.setText("聊天");
					goToChat();
				} else {
					Tools.showMessage(getApplication(), response.msg);
				}
			}
		}

		@Override
		public void onFail(VolleyError error) {
			Tools.showMessage(getApplication(), "网络不给力，解锁失败");
		}
	};

	/**
	 * name comes from the loaded profile, so it is null if the chat opens before onSuccess has
	 * run.
	 */
	private void goToChat() {
		// 跳转到聊天
		Intent intent = new Intent(getApplicationContext(), Chat.class);
		// REORDER_TO_FRONT brings an existing chat activity forward instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("friendJid", uid);
		intent.putExtra("nickname", name);
		intent.putExtra("chatType", 0);
		startActivity(intent);
	}

	private void replenishInfo() {
		new AlertDialog.Builder(PersonPageEdit.this)
				.setMessage("不好意思啦，还未填写个人资料不能随意搭讪哦~")
				.setNegativeButton("暂不填写", null)
				.setPositiveButton("补充个人资料", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Starting this activity without a "jid" extra opens the signed-in user's
						// own page for editing.
						dialog.dismiss();
						// 到个人详情的编辑页面(基本是个我)
						Intent intent = new Intent(getApplicationContext(), PersonPageEdit.class);
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * Asks whether to save unsaved edits: one button finishes without saving and the other runs
	 * saveInfos.
	 */
	private boolean prompt() {
		new AlertDialog.Builder(this)
				.setMessage("资料修改啦，忘记保存了？")
				.setNegativeButton("不保存", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveInfos();
					}
				}).show();

		// Returned from onKeyDown, so the superclass's back handling is skipped and the dialog
		// decides what happens.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key prompts only after an edit; otherwise it falls through to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isChanged) {
			return prompt();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only the first change matters: it relabels the back button and sets the flag once.
		// Watchers are added in onSuccess after the rows are filled, so loading the profile does
		// not count as a change.
		if (!isChanged) {
			((TextView) findViewById(R.id.back)).setText("保存");
			isChanged = !isChanged;
		}
	}

	/**
	 * URL of the shown user's head icon, set in onSuccess and used by the viewer and the share
	 * image.
	 */
	private String photoUrl;
	/**
	 * Job values as loaded from the server, compared in saveInfos to catch an industry change made
	 * without a new job.
	 */
	private String oldJobIndustry, oldJobTitle;

	/**
	 * Handles the profile response. Code "0001" shows a not-found message and stops. Otherwise the
	 * rows are filled, the interest icons are rebuilt, the profile is cached and broadcast, and
	 * the text watchers are attached. This local user is the server's PersonUser and shadows the
	 * UserInfo field.
	 */
	@Override
	public void onSuccess(Object data) {
		if (data != null) {
			UserInfoResponse response = (UserInfoResponse) data;
			final PersonUser user = response.user;
			if (response.code.equals("0001")) {
				AppToast.show(this, "该用户不存在");
				Tools.hideLoadingDialog();
				return;
			}
			if (user != null) {
				oldJobIndustry = user.jobIndustry;
				oldJobTitle = user.jobTitle;
				// Kept for goToChat, which passes it on as the chat nickname.
				name = user.nickname;
				nameView.setText(name);
				genderView.setText(GenderHelper.getGenderTxt(user.sex + ""));
				companyView.setText(user.companyName);
				liveView.setText(user.live);
				hometownView.setText(user.home);
				collegeView.setText(user.schoolName);
				industryView.setText(user.jobIndustry);
				jobView.setText(user.jobTitle);
				photoUrl = user.headIcon;
				// On the own page the portrait was already set from the local database in
				// initView, so it is only loaded here for other users.
				if (uid != loginUid)
					ImageloaderHelper.setImage(porImageView, photoUrl, R.drawable.default_src);
				// 兴趣
				String interests = user.interests;
				if (!TextUtils.isEmpty(interests)) {
					interestView.removeAllViews();

					int dimen = Tools.dip2px(getApplicationContext(), 50.0f);
					int margin = Tools.dip2px(getApplicationContext(), 2.5f);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimen, dimen);
					params.setMargins(margin, 0, margin, 0);
					InterestHelper helper = new InterestHelper();
					// Interests arrive as comma-separated numeric ids; each one becomes an icon
					// and a checkedRes entry, and a non-numeric id throws NumberFormatException.
					String[] ss = interests.split(",");
					for (int i = 0; i < ss.length; i++) {
						int id = Integer.parseInt(ss[i]);
						int res = helper.resOfId(id);
						ImageView iv = new ImageView(this);
						iv.setScaleType(ScaleType.CENTER_CROP);
						iv.setImageResource(res);

						interestView.addView(iv, params);

						Interest it = new Interest();
						it.id = ss[i];
						checkedRes.add(it);
					}
				}
				String birth = user.birthday;
				String constellation = user.constellation;
				// The own page shows the raw birthday so selectAge can parse it; other pages show
				// constellation and computed age instead.
				if (uid == loginUid) {
					((EditText) nameView).setSelection(nameView.getText().length());
					ageView.setText(birth);
					// Gender becomes editable only while it is empty, by making its row clickable
					// with the gender tag.
					if (TextUtils.isEmpty(genderView.getText())) {
						genderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rec_icon_right, 0);
						View parent = (View) genderView.getParent();
						parent.setTag(gender);
						parent.setOnClickListener(this);
					}
				} else {
					if (!TextUtils.isEmpty(birth))
						ageView.setText(new StringBuilder(String.valueOf(constellation)).append("  ")
								.append(Tools.birthdayToAge(birth)).toString());
					moreView.setVisibility(View.VISIBLE);
				}
				// 存入数据库
				UserInfo userInfo = new UserInfo();
				// The UserInfo built here carries only summary fields and goes out in the
				// broadcast below; the database update uses the full PersonUser.
				userInfo.setComplete(user.complete);
				userInfo.setHeadicon(user.headIcon);
				userInfo.setMyJid(user.uid);
				userInfo.setNickname(user.nickname);
				userInfo.setSex(String.valueOf(user.sex));
				userInfo.setStar(user.star);
				userInfo.setThumbnail(user.thumbnail);
				DbHelper.getInstance().updateGroupUserInfo(user);

				// Other screens listening for "Userinfo_Detail_Result" receive the uid and the
				// summary object.
				Bundle bundle = new Bundle();
				bundle.putSerializable("usrInfo", userInfo);
				Intent intentUserInfo = new Intent();
				intentUserInfo.setAction("Userinfo_Detail_Result");
				intentUserInfo.putExtra("uid", userInfo.getMyJid());
				intentUserInfo.putExtras(bundle);
				LocalBroadcastManager userInfoBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication
						.getInstance());
				userInfoBroadcastManager.sendBroadcast(intentUserInfo);

			}
			// These watchers are attached even when no user came back, so edits can still set
			// isChanged.
			nameView.addTextChangedListener(this);
			ageView.addTextChangedListener(this);
			genderView.addTextChangedListener(this);
			liveView.addTextChangedListener(this);
			hometownView.addTextChangedListener(this);
			collegeView.addTextChangedListener(this);
			industryView.addTextChangedListener(this);
			jobView.addTextChangedListener(this);
		}
		Tools.hideLoadingDialog();
	}

	/**
	 * A failed load only hides the loading dialog; isRequested stays true, so the request is not
	 * sent again on resume.
	 */
	@Override
	public void onFail(VolleyError error) {
		Tools.hideLoadingDialog();
	}

	/**
	 * Receives the portrait-upload broadcast that follows updatePortrait and updates the local
	 * copy of the portrait.
	 */
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The overlay is removed on every "Portrait_Upload" broadcast, but local state is
			// updated only when porBitmap is set, which is only after a crop on this page.
			if (intent.getAction().equals("Portrait_Upload")) {
				ViewGroup rootView = (ViewGroup) PersonPageEdit.this.getWindow().getDecorView();
				View loadingView = rootView.findViewWithTag("loading");
				rootView.removeView(loadingView);
				if (porBitmap != null) {
					File file = porDialog.getPhotoFile();
					String headicon = "file://" + file.getAbsolutePath();
					user.setHeadicon(headicon);
					user.setThumbnail(headicon);
					try {
						DbHelper.getInstance().getUserInfoDao().createOrUpdate(user);
						PersonPageEdit.this.setResult(RESULT_OK);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					ImageloaderHelper.setImage(porImageView, user.getHeadicon());

					// 保存压缩后头像的Base64
					porBitmap = ImageHelper.CompressionBitmap(porBitmap, 200);
					// A copy compressed with bound 200 is kept as Base64 in the "login_info"
					// preferences.
					PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info",
							"user_portrait_base64", Tools.bitmapToBase64(porBitmap));
					// The bitmap is recycled and cleared so a later broadcast does not reuse it,
					// and the rest of the app is then told to refresh the user's portrait.
					porBitmap.recycle();
					porBitmap = null;
					// 发送广播通知更新UI
					Intent intentUpdate = new Intent();
					intentUpdate.setAction("Userinfo_UpdateMyPortrait");
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication
							.getInstance());
					localBroadcastManager.sendBroadcast(intentUpdate);
				}
			}
		}
	}
}
