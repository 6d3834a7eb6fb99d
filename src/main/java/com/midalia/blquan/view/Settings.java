/*
 * Shows the signed-in user's profile and lets the user change portrait, birthday, hometown,
 * residence, college and mobile number. Creation registers a local receiver and asks XmppService
 * for the user's details. The "Userinfo_Detail" reply fills the views, and only then are the
 * editable rows made clickable and watched. Edits flip isNeedSave, and the changed fields are sent
 * as XML fragments only when the activity is destroyed. A new portrait is decoded from the camera
 * or the album, uploaded as Base64, and shown once "Portrait_Upload" confirms it.
 */
package com.midalia.blquan.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.util.CityCollegeSelector;
import com.midalia.blquan.util.GenderHelper;
import com.midalia.blquan.util.GetIdHelper;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.XmlDataParser;
import com.midalia.blquan.widget.ChangePortraitDialog;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Settings extends BaseActivity implements View.OnClickListener, TextWatcher {
	
	/**
	 * Arrow drawable set at the right end of each row that opens a picker or another screen, in
	 * setInfoData.
	 */
	private static final int ICON_RIGHT = R.drawable.rec_icon_right;
	/**
	 * Request code for BindingMobile; onActivityResult uses it to tell this result apart from the
	 * portrait dialog's camera and album codes.
	 */
	private static final int REQUEST_BIND = 7311;		//跳转到绑定手机界面
	
	private ImageView portraitView;						//头像
	private TextView nameView;							//姓名
	private TextView companyView;						//公司
	private TextView ageView;							//年龄
	private TextView hometownView;						//家乡
	private TextView liveView;							//现居住地
	private TextView collegeView;						//毕业学校
	private TextView mobileView;						//手机号码
	
	private ChangePortraitDialog portraitDialog;		//更换头像对话框
	
	private InnerReceiver receiver;										
	
	/**
	 * Set by afterTextChanged and never cleared; onDestroy reads it to decide whether saveInfos
	 * runs.
	 */
	private boolean isNeedSave = false;					//监测编辑框内容是否有改动
	
	/**
	 * Holds the last portrait decoded from the camera or the album; the upload receiver displays
	 * and thumbnails it, and onDestroy recycles it.
	 */
	private Bitmap headBm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver= new InnerReceiver();
		IntentFilter filter = new IntentFilter("Userinfo_Detail");
		filter.addAction("Portrait_Upload");
		// Registration happens before initView reaches setInfoData, so the detail reply requested
		// there always has a receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		setContentView(R.layout.set_activity_main);
		
		initView();	
	}
	
	
	@Override
	protected void onDestroy() {
		// Changes are sent only here, so they are saved only when the screen is destroyed,
		// whatever route leads there.
		if(isNeedSave) {
			saveInfos();
		}	
		if(portraitDialog != null) {
			portraitDialog.onDestroy();
			portraitDialog = null;
		}
		// The receiver reads the views and headBm, so it is unregistered before headBm is recycled
		// below.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);	
		receiver = null;
		if(headBm != null) {
			headBm.recycle();
			headBm = null;
		}
		super.onDestroy();
	}


	private void initView() {
		TextView backView = (TextView)findViewById(R.id.title_bar_back);
		backView.setOnClickListener(this);
		// 15 dp is converted to pixels, giving the back button the same horizontal padding on
		// every screen density.
		int padding = Tools.dip2px(this, 15);
		backView.setPadding(padding, 0, padding, 0);
		backView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_back, 0, 0, 0);
		((TextView)findViewById(R.id.title_bar_title)).setText("设置");
		
		portraitView = (ImageView)findViewById(R.id.portrait);
		portraitView.setImageResource(R.drawable.common_icon_default_head);
		portraitView.setOnClickListener(this);
		
		nameView = (TextView)findViewById(R.id.name);
		companyView = (TextView)findViewById(R.id.company);
		ageView = (TextView)findViewById(R.id.age);
		hometownView = (TextView)findViewById(R.id.hometown);
		liveView = (TextView)findViewById(R.id.address);
		collegeView = (TextView)findViewById(R.id.college);
		mobileView = (TextView)findViewById(R.id.mobile);
		
		findViewById(R.id.modify_pwd).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
		// The detail rows get no click listeners or text watchers here; the receiver adds them
		// after the detail reply.
		setInfoData();
	}


	
	//显示图片设置对话框
	private void showPortraitDialog() {
		// The dialog is created lazily and reused; onActivityResult needs this instance to fetch
		// the photo file and to dismiss it.
		if(portraitDialog == null) {
			portraitDialog = new ChangePortraitDialog(this, null);
		}
		portraitDialog.show();
	}
	
	
	//选择生日
	@SuppressLint("NewApi")
	private void selectAge() {
		// The picker always starts at 1 January 1990, whatever birthday is already shown.
		DatePickerDialog dpd = new DatePickerDialog(Settings.this, 
				AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				// DatePicker months count from 0, and month and day under 10 get a leading zero.
				// For example, 1990, 0, 5 gives "1990-01-05".
				++monthOfYear;
				ageView.setText(new StringBuilder().append(year).append("-")
						.append((monthOfYear < 10) ? ("0" + monthOfYear) : monthOfYear)
						.append("-").append((dayOfMonth < 10) ? ("0" + dayOfMonth) : dayOfMonth));
			}
		}, 1990, 0, 1);
		dpd.show();
	}
	
	
	
	//初始化个人信息
	private void setInfoData() {	
		String jid = PreferenceUtils.getPrefStringByKey(this, 
				"login_info", "user_uid");
		ArrayList<String> userJidList = new ArrayList<String>();	
		userJidList.add(jid);	
		// The stored uid is the list's only entry; the answer arrives later as the
		// "Userinfo_Detail" broadcast handled in InnerReceiver.
		XmppService.userinfoDetail(userJidList, 0);
		
		ageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ICON_RIGHT, 0);
		hometownView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ICON_RIGHT, 0);
		liveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ICON_RIGHT, 0);
		collegeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ICON_RIGHT, 0);
		mobileView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ICON_RIGHT, 0);
	}
	
	
	//保存数据
	private void saveInfos() {
		// Only non-empty fields are written, so a cleared field is left out; if all four are
		// empty, an empty string is still sent. Name, company and mobile are never part of this
		// save.
		StringBuffer userInfoBuffer = new StringBuffer();
		String age = ageView.getText().toString().trim();
		String live = liveView.getText().toString().trim();
		String hometown = hometownView.getText().toString().trim();
		String college = collegeView.getText().toString().trim();
		
		if(!TextUtils.isEmpty(age)) {
			userInfoBuffer.append("<birthday>").append(age).append("</birthday>");
		}
		if(!TextUtils.isEmpty(hometown)) {
			// Hometown and residence hold a province name and a city name separated by a space,
			// and are stored as the "pid,cid" pair built by getPidCid.
			String result = getPidCid(hometown);
			userInfoBuffer.append("<home>").append(result).append("</home>");
		}
		if(!TextUtils.isEmpty(college)) {
			String result = GetIdHelper.getCollegeId(college);
			userInfoBuffer.append("<schoolName>").append(result).append("</schoolName>");
		}
		if(!TextUtils.isEmpty(live)) {
			String result = getPidCid(live);
			userInfoBuffer.append("<live>").append(result).append("</live>");
		}
		XmppService.userinfoSave(1, userInfoBuffer.toString());
		Log.d("-请求-","设置修改资料");
	}

	
	//获得省市Id字符串
	private String getPidCid(String s) {
		String result = "";
		// Example: "A B" gives getProvinceId("A") + "," + getCityId("B"), while a single name "A"
		// is looked up as both province and city.
		String[] strs = s.split(" ");
		String pid = GetIdHelper.getProvinceId(strs[0]);				//获得省市Id值
		String cid;
		if(strs.length > 1) {
			cid = GetIdHelper.getCityId(strs[1]);
		} else {
			cid = GetIdHelper.getCityId(strs[0]);
		}
		result += (pid + "," + cid);
		Log.i("-省市ID串-", result);
		return result;
	}
	
	
	
	//上传头像
	private void updatePortrait(Bitmap bm) {
		// The loading dialog stays up until the Portrait_Upload broadcast hides it in
		// InnerReceiver; an exception here is only printed.
		try {
			Tools.showLoadingDialog(this);
			XmppService.portraitUpload(0, Tools.bitmapToBase64(bm));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	//处理拍照、相册选图和绑定手机的返回结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results are ignored, so the portrait dialog stays open and the rows keep their
		// values.
		if(resultCode == RESULT_OK) {
			BitmapFactory.Options options = null;
			switch(requestCode) {
			case ChangePortraitDialog.REQUEST_CAMERA:
				File imageFile = portraitDialog.getPhotoFile();
				// The rate is the file size in units of 256 KB. A 1 MB photo gives 1048576 / 1024
				// / 256 = 4, so inSampleSize 4 decodes it at a quarter of each side. Files of 256
				// KB or less leave options null and decode at full size, and a rate of 1.4 rounds
				// to 1.
				double rate = imageFile.length() * 1.0 / 1024 / 256;
				if(rate > 1) {
					options = new BitmapFactory.Options();
					options.inSampleSize = (int) Math.round(rate);
					Log.d("-->", "sample size = " + options.inSampleSize);
				}
				headBm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), 
						options);
				headBm = BitmapUtils.rotateOrientation(headBm, 
						imageFile.getAbsolutePath());
				// A photo that cannot be decoded is told like a pick with no row, and the dialog stays open.
				if(headBm == null) {
					Tools.showMessage(getApplicationContext(), "未读取到图片！");
					break;
				}
				Log.d("-->", "bitmap = " + headBm.getWidth() + " x " + headBm.getHeight());
				// headBm is kept so the receiver can show it after the upload is confirmed; the
				// dialog is dismissed only once a bitmap was read.
				updatePortrait(headBm);
				portraitDialog.dismiss();
				break;
			case ChangePortraitDialog.REQUEST_ALBUM:
				Uri uri = data.getData();
				// The album result is a content Uri; its DATA column gives a file path, which is
				// then sized and decoded like the camera file.
				Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri,
						new String[] {MediaStore.Images.Media.DATA});
				if(cursor.moveToFirst()) {
					String path = cursor.getString(0);
					Log.d("-->", "image path = " + path);
					File file = new File(path);
					rate = file.length() * 1.0 / 1024 / 256;
					if(rate > 1) {
						options = new BitmapFactory.Options();
						options.inSampleSize = (int) Math.round(rate);
						Log.d("-->", "sample size = " + options.inSampleSize);
					}
					headBm = BitmapFactory.decodeFile(path, options);
					headBm = BitmapUtils.rotateOrientation(headBm, path);
					if(headBm == null) {
						Tools.showMessage(getApplicationContext(), "未读取到图片！");
						break;
					}
					Log.d("-->", "bitmap = " + headBm.getWidth() + " x " + headBm.getHeight());
					updatePortrait(headBm);
					portraitDialog.dismiss();
				} else {
					Tools.showMessage(getApplicationContext(), "未读取到图片！");
				}
				break;
			case REQUEST_BIND:
				// BindingMobile returns the new number in the "mobile" extra.
				mobileView.setText(data.getStringExtra("mobile"));
				break;
			default:
				break;
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.portrait:		
			showPortraitDialog();
			break;
		// These row cases can fire only after the detail reply has attached the click listeners.
		case R.id.age:
			selectAge();
			break;
		case R.id.hometown:
			// Hometown and residence both choose from XmlDataParser.cityMap; the college row uses
			// collegeMap.
			CityCollegeSelector.selectFromMap(this, hometownView, XmlDataParser.cityMap, true);
			break;
		case R.id.address:
			CityCollegeSelector.selectFromMap(this, liveView, XmlDataParser.cityMap, true);
			break;
		case R.id.college:		
			CityCollegeSelector.selectFromMap(this, collegeView, XmlDataParser.collegeMap, false);
			break;
		case R.id.mobile:
			Intent intent = new Intent(this, BindingMobile.class);
			startActivityForResult(intent, REQUEST_BIND);
			break;
		case R.id.modify_pwd:
			Intent modifyIntent = new Intent(this, ModifyPassword.class);
			startActivity(modifyIntent);
			break;
		case R.id.logout:
			
			  // Logout runs on a new thread, so the broadcast and the Login screen do not wait for
			  // it to finish.
			  Thread logoutThread = new 
			  Thread() {
			    
			  	public void run() { 
			  		XmppService.logout();
			  	}};
			  logoutThread.start();
			  
			  LocalBroadcastManager broadcastManager = LocalBroadcastManager
			  .getInstance(getApplicationContext()); 
			  // A local "com.midalia.BLQ.finish" broadcast is sent before Login starts; this
			  // activity itself does not call finish here.
			  Intent finishIntent = new
			  Intent("com.midalia.BLQ.finish");
			  broadcastManager.sendBroadcast(finishIntent); 
			  Intent loginIntent = new Intent(getApplicationContext(), Login.class);
			  startActivity(loginIntent);
			 
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}


	@Override
	public void afterTextChanged(Editable s) {
		// The check makes the flag one-way: once true, it stays true for the activity's whole
		// life.
		if(!isNeedSave) {
			isNeedSave = true;
		}
	}
	
	
	
	/**
	 * Receives the two local actions registered in onCreate. LocalBroadcastManager delivers them
	 * on the main thread, so the views are changed directly.
	 */
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals("Portrait_Upload")) {			//头像上传成功广播
				Log.d("-上传头像-", "收到广播");
				Tools.hideLoadingDialog();
				// headBm is null when no portrait was picked in this activity, and then a
				// confirmation only hides the loading dialog.
				if(headBm != null) {
					portraitView.setImageBitmap(headBm);
					// A compressed copy is saved as Base64 under "user_portrait_base64" and
					// recycled at once, while headBm itself stays on screen.
					Bitmap thumbnail = ImageHelper.CompressionBitmap(headBm, 200);
					PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), 
							"login_info", "user_portrait_base64", 
							Tools.bitmapToBase64(thumbnail));
					if(thumbnail != null) {
						thumbnail.recycle();
					}
					
					//发广播刷新我的界面个人头像
					Intent intentUpdate = new Intent();
					intentUpdate.setAction("Userinfo_UpdateMyPortrait");
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
							.getInstance(XmppApplication.getInstance());
					localBroadcastManager.sendBroadcast(intentUpdate);
				}                    
			} else if(action.equals("Userinfo_Detail")) {
				XmlPullParser parser = null;
				try {
					// The "result" extra is the reply XML, turned back into UTF-8 bytes for the
					// pull parser.
					ByteArrayInputStream in = new 
							ByteArrayInputStream((intent.getStringExtra("result")).getBytes("UTF-8"));
					parser = Xml.newPullParser();
					parser.setInput(in, "UTF-8");
					int event = parser.getEventType();
			    
					while(event != XmlPullParser.END_DOCUMENT) {
						switch(event) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String tagName = parser.getName();
							// On a mismatch, onReceive returns at once: fields parsed before this
							// tag stay set, and the rows never get their listeners.
							if(tagName.equals("email")) {
								String text = parser.nextText();
								String jid = Tools.getUserUid(getApplicationContext());
								//资料不属于当前用户时不处理
								if(!text.equals(jid)) {									
									return;
								}
							}
							if(tagName.equals("nickname")) {
								String text = parser.nextText();
								nameView.setText(text);
							} else if(tagName.equals("birthday")) {
								String text = parser.nextText();
								ageView.setText(text);
							} else if (tagName.equals("sex")) {
								String sex = parser.nextText();
								nameView.setCompoundDrawablesWithIntrinsicBounds(
										0, 0, GenderHelper.getGenderRes(sex), 0);
							} else if(tagName.equals("companyName")) {
								String text = parser.nextText();
								companyView.setText(text);
							} else if(tagName.equals("live")) {
								String text = parser.nextText();
								liveView.setText(text);
							} else if(tagName.equals("home")) {
								String text = parser.nextText();
								hometownView.setText(text);
							} else if (tagName.equals("schoolName")) {
								String text = parser.nextText();
								collegeView.setText(text);
							} else if(tagName.equals("thumbnail")) {			//头像缩略图
								String text = parser.nextText();
								ImageloaderHelper.setImage(portraitView, text, R.drawable.common_icon_default_head);
							} else if(tagName.equals("headIcon")) {				//头像原图
								String text = parser.nextText();
								ImageloaderHelper.setImage(portraitView, text, R.drawable.common_icon_default_head);
							} else if(tagName.equals("phoneNum")) {
								String text = parser.nextText();
								mobileView.setText(text);			
							}
							
							break;
						case XmlPullParser.END_TAG:
							break;  
						default:
							break;   
						}    
						// nextText has already moved to its element's END_TAG, so next() continues
						// with the following element.
						event = parser.next();  
					}
			    
				}catch (Exception e) {
					// A parse failure ends the loop, but the listeners below are still attached.
					e.printStackTrace();
				}
				
				// Listeners are added only after the views are filled, so the setText calls above
				// do not flip isNeedSave. Each further detail broadcast adds yet another text
				// watcher.
				ageView.setOnClickListener(Settings.this);
				hometownView.setOnClickListener(Settings.this);
				liveView.setOnClickListener(Settings.this);
				collegeView.setOnClickListener(Settings.this);
				mobileView.setOnClickListener(Settings.this);
				
				// mobileView gets no text watcher, so a number returned by BindingMobile never
				// marks the profile for saving.
				ageView.addTextChangedListener(Settings.this);
				hometownView.addTextChangedListener(Settings.this);
				liveView.addTextChangedListener(Settings.this);
				collegeView.addTextChangedListener(Settings.this);	
			}	
		}	
	}
}
