/*
 * Shows a user's profile page, either the logged-in user's own editable profile or another user's
 * read-only one with chat, share and report actions. onCreate picks the mode from the "jid" intent
 * extra, initView builds a header portrait and one row per label, and onResume sends one
 * UserInfoRequest whose onSuccess fills the rows, updates local lists and only then attaches text
 * watchers, so later edits mark the page changed. Row taps open pickers or child activities whose
 * results arrive in onActivityResult. A new portrait is cropped, uploaded through XmppService and
 * completed by the "Portrait_Upload" local broadcast handled in InnerReceiver. Saving checks the
 * fields and posts them with Volley.
 */
package com.midalia.blquan.fragment;

import android.app.Activity;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.album.AlbumListActivity;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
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
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.UmSocialShareHelper;
import com.midalia.blquan.util.XmlDataParser;
import com.midalia.blquan.view.Chat;
import com.midalia.blquan.view.Cropper;
import com.midalia.blquan.view.ImageViewer;
import com.midalia.blquan.view.InterestSelect;
import com.midalia.blquan.view.LabelSelect;
import com.midalia.blquan.view.PersonPageEdit;
import com.midalia.blquan.widget.ChangePortraitDialog;
import com.midalia.blquan.widget.ReportDialog;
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

public class PersonInfoFragment extends BaseFragment implements View.OnClickListener, TextWatcher, HttpListener {

	/**
	 * Row labels that also serve as view tags; onClick and initView compare tags to them with ==,
	 * so a tag must be the same String object, not just equal text.
	 */
	public static final String gender = "性别", interest = "兴趣", live = "居住地", hometown = "家乡",
			college = "学校", company = "公司", job = "职位", industry = "行业", photo = "照片", nickname = "昵称", NO_BOTTOM = "no bottom";
	/**
	 * Per-instance because onCreate swaps it to "年龄" when viewing another user; the row label and
	 * its tag follow that swap.
	 */
	private String birthday = "生日";
	/**
	 * Order here is the order the rows are added in initView; index 2 is the birthday slot that
	 * onCreate may overwrite.
	 */
	private String[] labels = {company, nickname, birthday, gender, live, interest, hometown, college, industry, job};
	private TextView chatView, ageView, genderView, collegeView, companyView, jobView, liveView, hometownView, industryView, nameView;
	private ImageView porImageView;
	private LinearLayout linearList, interestView;
	private ChangePortraitDialog porDialog;
	/**
	 * Holds the cropped portrait from the moment its upload starts until InnerReceiver handles the
	 * upload broadcast; non-null there means a portrait is pending.
	 */
	private Bitmap porBitmap = null;
	private InnerReceiver receiver;
	private IntentFilter filter;
	/**
	 * Set by the first text edit or an interest pick; decides whether the back view saves or just
	 * finishes.
	 */
	private boolean isChanged = false;
	/**
	 * Interest choices: filled from server ids in onSuccess (id only) or replaced by the
	 * InterestSelect result, and joined into the "interests" parameter by saveInfos.
	 */
	private ArrayList<InterestHelper.Interest> checkedRes = new ArrayList<InterestHelper.Interest>();
	private View rootView, moreView;
	/**
	 * width is the screen width in pixels used to size the header; fromWhere is the "from" extra,
	 * compared with FROM_ENCOUNTER.
	 */
	private int width, fromWhere;
	/**
	 * Ensures onResume fetches the profile only once per fragment instance, not on every resume.
	 */
	private boolean isRequested = false;
	/**
	 * oldJobIndustry and oldJobTitle keep the server values for the check in saveInfos; name is
	 * the nickname passed to the chat screen.
	 */
	private String loginUid, uid, name, photoUrl, oldJobIndustry, oldJobTitle;
	/**
	 * The logged-in user's stored record, edited and saved by this page; the local PersonUser of
	 * the same name in onSuccess shadows it.
	 */
	private UserInfo user = null;

	/**
	 * Looks up views inside the inflated layout only, returning null until onCreateView has run.
	 */
	private View findViewById(int id) {
		View v = null;
		if (rootView != null) {
			v = rootView.findViewById(id);
		}
		return v;
	}

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// Screen width is read here so initView can size the portrait before any layout pass.
		width = getResources().getDisplayMetrics().widthPixels;
		porDialog = new ChangePortraitDialog(getActivity(), this);
		receiver = new InnerReceiver();
		filter = new IntentFilter();
		filter.addAction("Portrait_Upload");
		loginUid = Tools.getUserUid();
		// May be null if the database has no record yet; initView creates a blank one for the
		// own-profile case.
		user = DbHelper.getInstance().getUserInfo(loginUid);
		uid = getActivity().getIntent().getStringExtra("jid");
		// Without a "jid" extra this is the own profile, and uid becomes the same reference as
		// loginUid, which every later uid == loginUid check relies on.
		if (uid == null) {
			uid = loginUid;
		} else {
			// Another user's page shows age instead of birth date, so both the field and its
			// labels slot change together.
			birthday = "年龄";
			labels[2] = birthday;
		}
		fromWhere = getActivity().getIntent().getIntExtra("from", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated once and reused when the view is recreated.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_person_page, container, false);
			initView();
		}
		// A view can have only one parent, so the reused root is detached from its previous
		// container before being returned.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		// Registered on every resume and removed in onPause, so portrait broadcasts sent while the
		// fragment is paused are not received here.
		LocalBroadcastManager.getInstance(XmppApplication.getInstance()).registerReceiver(receiver, filter);
		// Flipped to true on the first resume, so the loading dialog and request happen once.
		if (!isRequested) {
			isRequested = !isRequested;
			Tools.showLoadingDialog(getActivity());
			UserInfoRequest request = new UserInfoRequest();
			request.type = 0;
			request.reqUid = uid;
			request.send(this);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Drops view and dialog references when the fragment is destroyed.
		porDialog = null;
		receiver = null;
		filter = null;
		linearList = null;
		chatView = null;
		porImageView = null;
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu shown from the more view, which is only made visible for another user's profile.
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.menu_more, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Share builds the share dialog; report opens a user report for the viewed uid.
			case R.id.share :
				showShareBoard();
				break;
			case R.id.report :
				ReportDialog reportDialog = new ReportDialog(getActivity(), uid, ReportDialog.ReportCat.USER);
				reportDialog.show();
				break;
		}
		return super.onContextItemSelected(item);
	}

	public void showShareBoard() {
		// Shares a link to the viewed uid's page with a text summary and the cached portrait file,
		// if any.
		ShareInviteDialog shareDialog = new ShareInviteDialog(getActivity(), true);
		String url = AppConfig.BBS_SERVER_URL + "/bbs/share/me" + "?uid=" + uid;
		DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
		// The portrait is taken from the image loader's disk cache; if photoUrl was never cached
		// the image path stays empty.
		File file = cache.get(photoUrl);
		String imagePath = "";
		if (file != null) {
			imagePath = file.getAbsolutePath();
		}
		String nickname = nameView.getText().toString().trim();
		String age = ageView.getText().toString().trim();
		String company = companyView.getText().toString().trim();
		// On the own profile ageView holds the raw birth date, so it is converted to an age first.
		if (uid == loginUid) {
			age = Tools.birthdayToAge(age);
		}
		// Example: nickname "A", age "25", company "B" gives "昵称：A，25岁，来自B，单身".
		String content = "昵称：" + nickname + "，" + age + "岁，来自" + company + "，单身";
		shareDialog.setParams(content, imagePath, " ", url);
		shareDialog.show();
	}

	private void initView() {
		// Hidden here and shown only in onSuccess for another user's page.
		moreView = findViewById(R.id.more);
		moreView.setVisibility(View.GONE);
		moreView.setOnClickListener(this);
		moreView.setOnCreateContextMenuListener(this);
		linearList = (LinearLayout) findViewById(android.R.id.list);
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.view_page_head, linearList, false);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Header is 90% of the screen width tall; a 1080 px wide screen gives 972 px.
		params.height = Math.round(width * 0.9f);
		TextView backView = (TextView) findViewById(R.id.back);
		((View) backView.getParent()).setVisibility(View.GONE);
		findViewById(R.id.bottom).setVisibility(View.GONE);
		// With NO_BOTTOM set, the share and chat views are not wired and chatView stays null.
		if (getActivity().getIntent().getBooleanExtra(NO_BOTTOM, false)) {
			if (uid == loginUid) {
				backView.setOnClickListener(this);
			} else {
				backView.setOnClickListener(anotherListener);
			}
		} else {
			View shareView = findViewById(R.id.share);
			shareView.setOnClickListener(this);
			chatView = (TextView) findViewById(R.id.chat);
			if (uid == loginUid) {
				backView.setOnClickListener(this);
			} else {
				backView.setOnClickListener(anotherListener);
				chatView.setOnClickListener(anotherListener);
				// From an encounter, chat reads "索要联系" until this uid matches the last unlocked
				// uid, then "聊天".
				if (fromWhere == SysConstants.FROM_ENCOUNTER) {
					String lastUid = PreferenceUtils.getPrefString(getActivity(), "LastViewUid", "");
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
		// The portrait lives in the header view, not in rootView, so it is found through view.
		porImageView = (ImageView) view.findViewById(R.id.portrait);
		params = porImageView.getLayoutParams();
		params.width = this.width;
		params.height = Math.round(width * 0.9f);
		// The photo tag is what routes portrait taps in onClick and anotherListener.
		porImageView.setTag(photo);
		if (uid == loginUid) {
			if (user == null) {// 如果数据库没有，创建新用户
				user = new UserInfo();
				user.setHeadicon("");
			}
			ImageloaderHelper.setImage(porImageView, user.getHeadicon(), R.drawable.person_default_portrait);
			porImageView.setOnClickListener(this);
		} else {
			// Another user's portrait starts as the default image and is replaced once onSuccess
			// has photoUrl.
			ImageloaderHelper.setImage(porImageView, "", R.drawable.default_src);
			porImageView.setOnClickListener(anotherListener);
		}
		linearList.addView(view);
		// One row per label; the interest row uses an icon layout, every other row a label and
		// text value.
		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			// Reference comparison against the constant, valid because labels holds the constants
			// themselves.
			if (label == interest) {
				view = layoutInflater.inflate(R.layout.view_page_item_predicatelayout, linearList, false);
				TextView labelView = (TextView) view.findViewById(R.id.label);
				labelView.setText(label);
				labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_xingqu, 0, 0, 0);
				interestView = (LinearLayout) view.findViewById(R.id.value);
				// Only the own profile gets the arrow and click handling on interests.
				if (uid == loginUid) {
					((ImageView) view.findViewById(R.id.arrow)).setImageResource(R.drawable.rec_icon_right);
					interestView.setTag(label);
					interestView.setOnClickListener(this);
				}
			} else {
				// The nickname row uses a different layout; onSuccess later casts its value view
				// to EditText.
				if (label == nickname) {
					view = layoutInflater.inflate(R.layout.view_page_item, linearList, false);
				} else {
					view = layoutInflater.inflate(R.layout.view_page_item_tv, linearList, false);
				}
				TextView labelView = (TextView) view.findViewById(R.id.label);
				labelView.setText(label);
				TextView valueView = (TextView) view.findViewById(R.id.value);
				if (label == nickname) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_nicheng, 0, 0, 0);
					// Nickname is kept non-focusable, so it cannot be typed into directly.
					valueView.setFocusable(false);
					valueView.setFocusableInTouchMode(false);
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
			// Each row is tagged with its label so a click handler on it can be dispatched in
			// onClick by tag.
			view.setTag(label);
			linearList.addView(view);
		}
	}

	/**
	 * Shows a loading overlay and starts the upload; the overlay is removed by InnerReceiver when
	 * "Portrait_Upload" arrives.
	 */
	private void updatePortrait(Bitmap bm) {
		try {
			ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView();
			View view = getActivity().getLayoutInflater().inflate(R.layout.loading_dialog, rootView, false);
			// The "loading" tag is how InnerReceiver finds the overlay again.
			view.setTag("loading");
			rootView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
			// Sends the bitmap as Base64; any exception is printed and not rethrown.
			XmppService.portraitUpload(0, Tools.bitmapToBase64(bm));// 上传头像到服务器
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void selectAge() {
		// Defaults to 1990-01-01; Calendar months are zero-based, so m = 0 is January.
		int y = 1990, m = 0, d = 1;
		String birth = ageView.getText().toString();
		// A non-empty value is parsed as yyyy-MM-dd; if parsing fails the defaults are used.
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
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based; year 1995, month 2, day 7 becomes "1995-03-07"
				// with zero padding.
				int month = monthOfYear + 1;
				ageView.setText(year + "-" + (month < 10 ? ("0" + month) : month) + "-" + (dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth));
			}
		}, y, m, d);
		dialog.show();
	}

	private boolean saveInfos() {
		// Checks run in order: portrait, nickname, birthday, gender, residence, then industry and
		// job; the first failure shows a message and returns false.
		if (TextUtils.isEmpty(user.getHeadicon())) {
			Tools.showMessage(getActivity(), "请先上传头像靓照");
			return false;
		}
		final String nickname = nameView.getText().toString().trim();
		String gender = genderView.getText().toString().trim();
		final String age = ageView.getText().toString().trim();
		final String live = liveView.getText().toString().trim();
		final String hometown = hometownView.getText().toString().trim();
		final String college = collegeView.getText().toString().trim();
		final String industry = industryView.getText().toString().trim();
		final String jobTitle = jobView.getText().toString().trim();
		if (TextUtils.isEmpty(nickname)) {
			Tools.showMessage(getActivity(), "昵称必填哦");
			return false;
		}
		// The nickname is stored on user before the later checks, so it stays on the in-memory
		// record even if one of them fails.
		user.setNickname(nickname);
		if (TextUtils.isEmpty(age)) {
			Tools.showMessage(getActivity(), "生日必填哦");
			return false;
		}
		if (TextUtils.isEmpty(gender)) {
			Tools.showMessage(getActivity(), "性别必填哦");
			return false;
		}
		// "男" maps to 1, "女" to 0, and any other text to -1.
		int sex = -1;
		if (gender.equals("男")) {
			sex = 1;
		} else if (gender.equals("女")) {
			sex = 0;
		}
		user.setSex(sex + "");
		if (TextUtils.isEmpty(live)) {
			Tools.showMessage(getActivity(), "居住地必填哦");
			return false;
		}
		// A changed industry with an unchanged job title is refused; e.g. switching industry but
		// keeping the old title forces a new job choice.
		if (!industry.equals(oldJobIndustry) && jobTitle.equals(oldJobTitle)) {
			Tools.showMessage(getActivity(), "行业已修改，职位必须重新选择哟");
			return false;
		}
		Tools.showLoadingDialog(getActivity());
		final Map<String, String> params = new HashMap<String, String>();
		params.put("uid", Tools.getUserUid());
		params.put("version", Tools.getVersionName());
		params.put("nickname", nickname);
		// Always true here, since an empty birthday already returned above.
		if (!TextUtils.isEmpty(age))
			params.put("birthday", age);
		// Residence is sent as "provinceId,cityId" from getPidCid.
		params.put("live", getPidCid(live));
		if (!TextUtils.isEmpty(hometown))
			params.put("home", getPidCid(hometown));
		if (!TextUtils.isEmpty(college))
			params.put("schoolId", GetIdHelper.getCollegeId(college));
		if (!TextUtils.isEmpty(industry))
			params.put("jobIndustry", GetIdHelper.getIndustryId(industry));
		if (!TextUtils.isEmpty(jobTitle))
			params.put("jobTitle", GetIdHelper.getJobId(industry, jobTitle));
		params.put("sex", sex + "");
		// Ids are joined with commas and no trailing comma; ids 3, 7 and 12 give "3,7,12".
		if (checkedRes != null && !checkedRes.isEmpty()) {
			StringBuffer interestIds = new StringBuffer();
			int i = 0;
			for (; i < checkedRes.size() - 1; i++) {
				InterestHelper.Interest it = checkedRes.get(i);
				interestIds.append(it.id).append(",");
			}
			InterestHelper.Interest it = checkedRes.get(i);
			interestIds.append(it.id);
			Log.d("-->", "兴趣 = " + interestIds.toString());
			params.put("interests", interestIds.toString());
		}
		// Marked complete before the request runs; the record is written to the database only on
		// success.
		user.complete = 1;
		// A new request queue is created for each save.
		RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
		String url = AppConfig.API_SERVER_URL + "/user/update";
		Response.Listener<String> successlistener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d("-->", "Person.onResponse:" + response);
				// The reply is parsed as JSON; only the success code persists the user, sets
				// RESULT_OK, broadcasts a group refresh and closes the activity.
				HttpParseResult result = new Gson().fromJson(response, HttpParseResult.class);
				if (result.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
					Log.d("-->", "资料保存成功");
					try {
						DbHelper.getInstance().getUserInfoDao().createOrUpdate(user);
						getActivity().setResult(Activity.RESULT_OK);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(LocalAction.MESSAGE_GROUP_REFRESH));
					getActivity().finish();
				} else {
					Tools.showMessage(getActivity(), "资料保存失败");
				}
				Tools.hideLoadingDialog();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("-->", "onErrorResponse");
				Tools.showMessage(getActivity(), R.string.sys_error);
				Tools.hideLoadingDialog();
			}
		};
		// Sends the collected map as form fields of the POST body.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, successlistener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}
		};
		requestQueue.add(postRequest);
		Log.d("-->", "开始修改资料");
		// With the "broad" extra set to 1, SINGLE_REFRESH is broadcast 200 ms later, whatever the
		// server response.
		if (getActivity().getIntent().getIntExtra("broad", 0) == 1) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent broad = new Intent(LocalAction.SINGLE_REFRESH);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broad);
				}
			}, 200);
		}
		return true;
	}

	/**
	 * Splits on a single space; "P C" gives province of P and city of C, while a lone "P" looks
	 * both ids up from P, returning "pid,cid".
	 */
	private String getPidCid(String s) {
		String result = "";
		String[] strs = s.split(" ");
		String pid = GetIdHelper.getProvinceId(strs[0]), cid;
		if (strs.length > 1) {
			cid = GetIdHelper.getCityId(strs[1]);
		} else {
			cid = GetIdHelper.getCityId(strs[0]);
		}
		result += pid + "," + cid;
		Log.i("-->", "省市ID = " + result);
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Share results are forwarded to the share helper before this page's own handling.
		UmSocialShareHelper.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Interest result: switches the back view to "保存", replaces checkedRes with the
			// returned list and redraws 50 dp square icons with 2.5 dp side margins.
			if (requestCode == InterestSelect.REQUEST_INTEREST) {
				((TextView) findViewById(R.id.back)).setText("保存");
				isChanged = true;
				interestView.removeAllViews();
				int dimen = Tools.dip2px(getActivity(), 50);
				int margin = Tools.dip2px(getActivity(), 2.5f);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimen, dimen);
				params.setMargins(margin, 0, margin, 0);
				checkedRes = (ArrayList<InterestHelper.Interest>) data.getSerializableExtra("ints");
				for (int i = 0; i < checkedRes.size(); i++) {
					ImageView iv = new ImageView(getActivity());
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setImageResource(checkedRes.get(i).res);
					interestView.addView(iv, params);
				}
				return;
			}
			// Choosing an industry immediately opens the job picker for that industry, passing the
			// current job as the old value.
			if (requestCode == LabelSelect.REQUEST_INDUSTRY) {
				industryView.setText(data.getCharSequenceExtra("kv"));
				Intent intent = new Intent(getActivity(), LabelSelect.class);
				intent.putExtra("industry", data.getCharSequenceExtra("kv"));
				intent.putExtra("old_value", jobView.getText().toString());
				startActivityForResult(intent, LabelSelect.REQUEST_JOB);
			} else if (requestCode == LabelSelect.REQUEST_JOB) {
				jobView.setText(data.getCharSequenceExtra("kv"));
			} else {
				switch (requestCode) {
					// Request 99 is the crop result from Cropper: the "crop image" path is decoded
					// capped at IMAGE_MAX_SIZE, rotated by its orientation and uploaded.
					case 99 :
						String path = data.getStringExtra("crop image");
						File imageFile = new File(path);
						porDialog.setPhotoFile(imageFile);
						porBitmap = ImageHelper.decodeFile(path, AppConfig.IMAGE_MAX_SIZE);
						porBitmap = BitmapUtils.rotateOrientation(porBitmap, path);
						updatePortrait(porBitmap);
						break;
					// Camera result: the dialog's photo file is sent to Cropper, whose result
					// comes back as request 99.
					case ChangePortraitDialog.REQUEST_CAMERA :
						imageFile = porDialog.getPhotoFile();
						path = imageFile.getAbsolutePath();
						porDialog.dismiss();
						Intent intent = new Intent(getActivity(), Cropper.class);
						intent.putExtra("image", path);
						startActivityForResult(intent, 99);
						break;
					// Album result is read from DataBus under "photos_return"; only the first
					// photo is cropped, and an empty result shows a message.
					case ChangePortraitDialog.REQUEST_ALBUM :
						LinkedList<AlbumListActivity.Photo> photos = (LinkedList<AlbumListActivity.Photo>) DataBus.get("photos_return");
						if (photos != null && !photos.isEmpty()) {
							AlbumListActivity.Photo photo = photos.get(0);
							path = photo.data;
							porDialog.dismiss();
							intent = new Intent(getActivity(), Cropper.class);
							intent.putExtra("image", path);
							startActivityForResult(intent, 99);
						} else {
							Tools.showMessage(getActivity(), "未读取到图片！");
						}
						break;
				}
			}
		}
	}

	/**
	 * Click handler for another user's page: portrait viewing, leaving, and chat.
	 */
	private View.OnClickListener anotherListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == photo) {
				Intent intent = new Intent(getActivity(), ImageViewer.class);
				// The viewer gets a one-element array with the current photoUrl.
				String[] images = {photoUrl};
				intent.putExtra("array", images);
				startActivity(intent);
			} else {
				switch (v.getId()) {
					case R.id.back :
						getActivity().finish();
						break;
					case R.id.chat :
						// If checkUserState is false the viewer is asked to complete their own
						// profile before chatting.
						if (!Tools.checkUserState(getActivity())) {
							replenishInfo();
						} else {
							String lastUid = PreferenceUtils.getPrefString(getActivity(), "LastViewUid", "");
							// From an encounter, chatting needs an unlock unless this uid is the
							// stored LastViewUid; the unlock reply goes to unlockListener.
							if (fromWhere == SysConstants.FROM_ENCOUNTER && !lastUid.equals(uid)) {
								UnlockChatDialog unlockChatDialog = new UnlockChatDialog(getActivity(), unlockListener, uid);
								unlockChatDialog.show();
							} else {
								goToChat();
							}
						}
						break;
				}
			}
		}
	};

	public void goToChat() {
		Intent intent = new Intent(getActivity(), Chat.class);
		// REORDER_TO_FRONT brings an existing Chat activity forward instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("friendJid", uid);
		intent.putExtra("nickname", name);
		intent.putExtra("chatType", SysConstants.CHAT_TYPE_NORMAL);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back :
				// Back saves only after an edit; saveInfos finishes the activity itself when the
				// server accepts the save.
				if (isChanged) {
					saveInfos();
				} else {
					getActivity().finish();
				}
				break;
			case R.id.share :
				showShareBoard();
				break;
			case R.id.more :
				v.showContextMenu();
				break;
			default :
				Object tag = v.getTag();
				// Remaining views are told apart by their label tag, compared by reference.
				if (tag == photo) {
					porDialog.show();
				} else if (tag == gender) {// 性别
					// The gender row only gets this listener from onSuccess, and only when gender
					// is empty.
					GenderHelper.selectSex(getActivity(), genderView, genderView.getText().toString());
				} else if (tag == birthday) {
					selectAge();
				} else if (tag == live) {// 居住地
					// Residence and hometown use the city map with the flag true; college uses the
					// college map with false.
					CityCollegeSelector.selectFromMap(getActivity(), liveView, XmlDataParser.cityMap, true);
				} else if (tag == hometown) {// 家乡
					CityCollegeSelector.selectFromMap(getActivity(), hometownView, XmlDataParser.cityMap, true);
				} else if (tag == college) { // 大学
					CityCollegeSelector.selectFromMap(getActivity(), collegeView, XmlDataParser.collegeMap, false);
				} else if (tag == interest) { // 兴趣
					Intent intent = new Intent(getActivity(), InterestSelect.class);
					intent.putExtra("ints", checkedRes);
					startActivityForResult(intent, InterestSelect.REQUEST_INTEREST);
				} else if (tag == industry) { // 行业
					Intent intent = new Intent(getActivity(), LabelSelect.class);
					intent.putExtra("old_value", industryView.getText().toString());
					startActivityForResult(intent, LabelSelect.REQUEST_INDUSTRY);
				} else if (tag == job) { // 职位
					// A job is chosen within an industry, so an empty industry shows a prompt
					// instead.
					String industry = industryView.getText().toString();
					if (TextUtils.isEmpty(industry)) {
						new AlertDialog.Builder(getActivity()).setMessage("请先选择您所在的行业").setNeutralButton("确定", null).show();
					} else {
						Intent intent = new Intent(getActivity(), LabelSelect.class);
						intent.putExtra("industry", industry);
						intent.putExtra("old_value", jobView.getText().toString());
						startActivityForResult(intent, LabelSelect.REQUEST_JOB);
					}
				}
				break;
		}
	}

	/**
	 * Offers to open PersonPageEdit so the viewer can fill in their own profile.
	 */
	private void replenishInfo() {
		new AlertDialog.Builder(getActivity()).setMessage("不好意思啦，还未填写个人资料不能随意搭讪哦~").setNegativeButton("暂不填写", null).setPositiveButton("补充个人资料", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), PersonPageEdit.class);
				startActivity(intent);
			}
		}).show();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * The first text change relabels back to "保存" and sets isChanged; watchers are attached only
	 * after onSuccess fills the rows, so that initial filling does not count.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (!isChanged) {
			((TextView) findViewById(R.id.back)).setText("保存");
			isChanged = true;
		}
	}

	/**
	 * Fills the rows from the fetched profile, caches it in the message and group lists,
	 * broadcasts it, then attaches text watchers.
	 */
	@Override
	public void onSuccess(Object data) {
		if (data != null) {
			UserInfoResponse response = (UserInfoResponse) data;
			PersonUser user = response.user;
			// Code "0001" means no such user; it returns before watchers are attached, so nothing
			// can mark the page changed.
			if (response.code.equals("0001")) {
				AppToast.show(getActivity(), "该用户不存在");
				Tools.hideLoadingDialog();
				return;
			}
			if (user != null) {
				// Stored for the industry and job check in saveInfos.
				oldJobIndustry = user.jobIndustry;
				oldJobTitle = user.jobTitle;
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
				// The own portrait was already set from the database in initView; only another
				// user's comes from here.
				if (uid != loginUid) {
					ImageloaderHelper.setImage(porImageView, photoUrl, R.drawable.default_src);
				}
				String interests = user.interests;
				// Ids are split on commas and each must parse as an int to look up its icon.
				if (!TextUtils.isEmpty(interests)) {
					interestView.removeAllViews();
					int dimen = Tools.dip2px(getActivity(), 50);
					int margin = Tools.dip2px(getActivity(), 2.5f);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimen, dimen);
					params.setMargins(margin, 0, margin, 0);
					InterestHelper helper = new InterestHelper();
					String[] ids = interests.split(",");
					for (int i = 0; i < ids.length; i++) {
						int id = Integer.parseInt(ids[i]);
						int res = helper.resOfId(id);
						ImageView iv = new ImageView(getActivity());
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						iv.setImageResource(res);
						interestView.addView(iv, params);
						// Only the id is set, which is all saveInfos needs to resend the
						// interests.
						InterestHelper.Interest it = new InterestHelper.Interest();
						it.id = ids[i];
						checkedRes.add(it);
					}
				}
				String birth = user.birthday;
				String constellation = user.constellation;
				if (uid == loginUid) {
					((EditText) nameView).setSelection(nameView.getText().length());
					ageView.setText(birth);
					// Gender can be picked only when the server sent none; the parent row then
					// becomes clickable.
					if (TextUtils.isEmpty(genderView.getText())) {
						genderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rec_icon_right, 0);
						View parent = (View) genderView.getParent();
						parent.setTag(gender);
						parent.setOnClickListener(this);
					}
				} else {
					if (!TextUtils.isEmpty(birth)) {
						// Another user's age row shows constellation, two spaces, then the
						// computed age.
						ageView.setText(constellation + "  " + Tools.birthdayToAge(birth));
					}
					moreView.setVisibility(View.VISIBLE);
				}
				// Copies the fetched fields into a UserInfo that is broadcast as
				// "Userinfo_Detail_Result" with the uid extra.
				UserInfo userInfo = new UserInfo();
				userInfo.setComplete(user.complete);
				userInfo.setHeadicon(user.headIcon);
				userInfo.setMyJid(user.uid);
				userInfo.setNickname(user.nickname);
				userInfo.setSex(String.valueOf(user.sex));
				userInfo.setStar(user.star);
				userInfo.setThumbnail(user.thumbnail);
				/**
				 * 更新两个列表
				 */
				DbHelper.getInstance().updateMsgListUserInfo(user);
				DbHelper.getInstance().updateGroupUserInfo(user);
				Bundle bundle = new Bundle();
				bundle.putSerializable("usrInfo", userInfo);
				Intent intentUserInfo = new Intent();
				intentUserInfo.setAction("Userinfo_Detail_Result");
				intentUserInfo.putExtra("uid", userInfo.getMyJid());
				intentUserInfo.putExtras(bundle);
				LocalBroadcastManager userInfoBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
				userInfoBroadcastManager.sendBroadcast(intentUserInfo);
			}
			// Watchers are attached after filling; if the response had no user they are still
			// attached, with the rows left empty.
			nameView.addTextChangedListener(this);
			ageView.addTextChangedListener(this);
			genderView.addTextChangedListener(this);
			liveView.addTextChangedListener(this);
			hometownView.addTextChangedListener(this);
			collegeView.addTextChangedListener(this);
			industryView.addTextChangedListener(this);
			jobView.addTextChangedListener(this);
		}
		// Runs for a null response too, so the loading dialog started in onResume always closes
		// here.
		Tools.hideLoadingDialog();
	}

	/**
	 * Result of the chat unlock request started from anotherListener.
	 */
	private HttpListener unlockListener = new HttpListener() {
		@Override
		public void onSuccess(Object data) {
			if (data != null) {
				LoveLockResponse response = (LoveLockResponse) data;
				if (response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
					// Only one uid is remembered, so unlocking another user replaces this one and
					// re-locks it.
					PreferenceUtils.setPrefString(getActivity(), "LastViewUid", uid);
					chatView.setText("聊天");
					goToChat();
				} else {
					Tools.showMessage(getActivity(), response.msg);
				}
			}
		}

		@Override
		public void onFail(VolleyError error) {
			// Network failure only shows a message; the chat label stays unchanged.
			Tools.showMessage(getActivity(), "网络不给力，解锁失败");
		}
	};

	/**
	 * A failed profile fetch only closes the loading dialog; rows stay empty and no watchers are
	 * attached.
	 */
	@Override
	public void onFail(VolleyError error) {
		Tools.hideLoadingDialog();
	}

	/**
	 * Completes a portrait upload started by updatePortrait.
	 */
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("Portrait_Upload")) {
				ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView();
				// Removes the overlay whether or not a bitmap is pending.
				rootView.removeView(rootView.findViewWithTag("loading"));
				if (porBitmap != null) {
					File file = porDialog.getPhotoFile();
					// The stored head icon becomes a file URI of the cropped file that case 99
					// gave to porDialog.
					String headicon = "file://" + file.getAbsolutePath();
					user.setHeadicon(headicon);
					user.setThumbnail(headicon);
					try {
						DbHelper.getInstance().getUserInfoDao().createOrUpdate(user);
						getActivity().setResult(Activity.RESULT_OK);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					ImageloaderHelper.setImage(porImageView, user.getHeadicon());
					// A compressed copy is kept as Base64 in the "login_info" preferences under
					// "user_portrait_base64".
					porBitmap = ImageHelper.CompressionBitmap(porBitmap, 200);
					PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_portrait_base64", Tools.bitmapToBase64(porBitmap));
					// The bitmap is recycled and cleared, so a repeated broadcast skips this
					// block.
					porBitmap.recycle();
					porBitmap = null;

					Intent intentUpdate = new Intent();
					// Lets other screens refresh the logged-in user's portrait.
					intentUpdate.setAction("Userinfo_UpdateMyPortrait");
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(XmppApplication.getInstance());
					localBroadcastManager.sendBroadcast(intentUpdate);
				}
			}
		}

	}
}
