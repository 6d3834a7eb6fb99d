/*
 * Runs a one-to-one chat screen with a single friend over XMPP. It reads the friend's jid from the
 * launching intent, loads the first page of stored history into a list shown by MsgHistoryAdapter,
 * and appends messages that arrive as local broadcasts. Text, faces, photos and recorded voice all
 * go through sendMessage, which writes each message to local history and then sends it on one
 * lazily created smack Chat. Holding btnVoice starts RecordVoice and a polling thread that reports
 * progress to mRecordHandler on the UI thread. While the screen is resumed, the proximity sensor
 * switches audio between the speaker and the earpiece.
 */
package com.midalia.blquan.view;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.PullToRefreshLayout.OnRefreshListener;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.FaceAdapter;
import com.midalia.blquan.adapter.FacePageAdapter;
import com.midalia.blquan.adapter.MsgHistoryAdapter;
import com.midalia.blquan.album.AlbumListActivity;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.MsgHistory;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.DataBus;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.RecordVoice;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.UmSocialShareHelper;
import com.midalia.blquan.widget.ChangePortraitDialog;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;
import com.midalia.blquan.xmpp.listener.MessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.util.MessageExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * The activity is its own listener for touches on the list and the input box, clicks on the face,
 * image, send and backspace buttons, page changes of the face pager, and proximity sensor
 * readings.
 */
public class Chat extends BaseActivity implements OnTouchListener, OnClickListener, OnPageChangeListener, SensorEventListener{
	
	private static final String TAG = "ChatBase";
	/**
	 * Created on the first send and reused afterwards; it is closed and set to null when a send
	 * throws or the connection is down, so the next send builds a new one.
	 */
	private org.jivesoftware.smack.Chat chat;
	private ImageButton btnFace, btnImage;
	private Button btnVoice;
	/**
	 * True while the face panel is open; the btnFace toggle and the back-key handler on the input
	 * box both read and reset it.
	 */
	private boolean isShowFace = false ;
	private TextView btnSendMessage;
	private EditText txtMessage;
	private LinearLayout layoutFace, inputBar;
	private RadioGroup tab_chat_face;
	private ViewPager pagerFace;
	private WindowManager.LayoutParams mWindowManagerParams;
	private InputMethodManager inputMethodManager;
	/**
	 * Static flag that is set in onCreate and onResume and cleared in onPause and onDestroy, so it
	 * is true only while this screen is in the foreground.
	 */
	public static boolean isChatting = false;
	private LinearLayout pagerIndicatorFace;
	private MsgHistoryAdapter msgHistoryAdapter;
	private List<MsgHistory> listMsgHistory;
	private List<ImageView> listPageIndicator;
	/**
	 * Id of the oldest loaded record, passed to the paging query to fetch older ones; it stays 0
	 * when the first page is empty, and pull-to-refresh then queries nothing.
	 */
	private int minMsgHistoryId = 0;
	private boolean hasMoreRecord = true;	//#对方是否有更多的历史纪录：在顶部有更多历史记录就设为true，否则设为false
	/**
	 * Used as the list selection after a refresh so the row that was on top stays in view; for
	 * example, 20 prepended rows give setSelection(20).
	 */
	private int newMessageCount = 0; // #新纪录的数量
	private List<View> viewList;
	private PullToRefreshLayout refresh_layout;
	private PullableListView msgListView;
	private FacePageAdapter adapter;
	/**
	 * currentItemType and currentFaceType stay 0/0 until initViewPager first runs; btnFace treats
	 * that pair as "panel never opened" and loads the emoji tab.
	 */
	private int currentItemType = 0;
	private int currentFaceType = 0;
	/**
	 * Static and normalised by parseJidServerToJid in initData; the receiver compares incoming
	 * messages against it, and onDestroy resets it to an empty string.
	 */
	public static String friendJid = null;
	private String myJid;
	private InnerReceiver innerReceiver;
	/**
	 * Both types are set to the normal constants in initData and written into the extensions of
	 * every message this screen builds, except face messages, which use MSG_TYPE_NORMAL directly.
	 */
	private int chatType = 0;
	private int msgType = 0;
	private File imageFile = null;
	private String friendNickName = null;
	private ChangePortraitDialog portraitDialog;
	private View titleBar;
	Thread loginThread = null;
	
	private int currentPageIndex = 0;
	private List<String> faceList;
//	            FACE_OBJECT_MAP 的key为-->项目类型_表情类型
	private static HashMap<String, FaceObject> FACE_OBJECT_MAP = null;
	/**
	 * Holds everything initViewPager built for one tab, so switching back to that tab reuses the
	 * adapter, key list and indicator views instead of building new grids.
	 */
	private class FaceObject{
		public FacePageAdapter adapter;
		public List<String> faceList;
		public List<View> viewList;
		public List<ImageView> listPageIndicator;
		public LinearLayout pagerIndicatorFace;
	}
	
	// 语音部分
	private boolean isSendVoice;
	/**
	 * mRecord_State goes from RECORD_NO to RECORD_ING on press and to RECORD_ED on release or
	 * timeout; a recording that is too short goes back to RECORD_NO.
	 */
	private static final int RECORD_NO = 0; // 不在录音
	private static final int RECORD_ING = 1; // 正在录音
	private static final int RECORD_ED = 2; // 完成录音

	private int mRecord_State = 0; // 录音的状态
	/**
	 * Seconds recorded so far, advanced in 0.2 steps by the polling thread and read on the UI
	 * thread against PHONETIC_MIN_TIME.
	 */
	private float mRecord_Time; // 录音的时间
	/**
	 * Latest amplitude from RecordVoice.getAmplitude; mRecordHandler case 1 maps it to the height
	 * of the volume bar.
	 */
	private double mRecord_Volume; // 麦克风获取的音量大小

	private ImageView mRecordVolume; 
	
	private ImageView mRecordLight_1, mRecordLight_2, mRecordLight_3;
	private Animation mRecordLight_1_Animation;
	private Animation mRecordLight_2_Animation;
	private Animation mRecordLight_3_Animation;
	private RelativeLayout record_voice_layout;
	
	/**
	 * The bar height is a multiple, 1 to 13, of this value, and jumps to mMAXVolume for amplitudes
	 * above 28000.
	 */
	private int mMINVolume;  //#圆柱体的最小高度
	private int mMAXVolume;

	private RecordVoice recordVoice;
	private String voiceFilePath;
	/**
	 * maxY is 100dp in pixels; downY is the Y position at press, and a finger that ends more than
	 * maxY above it discards the recording.
	 */
	private float maxY;
	private float downY;

	private SensorManager mSensorManager;
	private Sensor mSensor;
	private AudioManager audioManager;
	private MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData runs before initView because the title bar uses friendNickName; initView runs
		// before initMsgHistory because that method sets the adapter on msgListView and may
		// rewrite the title.
		super.onCreate(savedInstanceState);
		
		isChatting = true;
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);  
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);  
		
		// The map must exist before the user opens the face panel, because initViewPager calls
		// containsKey on it without a null check.
		FACE_OBJECT_MAP = new HashMap<String, FaceObject>();
		setContentView(R.layout.chat);
		initData();
		initView();
		initMsgHistory();
		
		// Registered last, so broadcasts only arrive once the list and adapter exist.
		registerReceiver();
	}

	//注册接收器
	private void registerReceiver() {
		// The four actions stay inside this process through LocalBroadcastManager; onDestroy
		// unregisters the same receiver instance.
		LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		innerReceiver = new InnerReceiver();
		IntentFilter intentFilter = new IntentFilter("Message_Action_Receive");
		intentFilter.addAction("Message_Action_Send");
		intentFilter.addAction("Userinfo_UpdateMyPortrait");
		intentFilter.addAction("Userinfo_Detail_Result");
		mLocalBroadcastManager.registerReceiver(innerReceiver, intentFilter);
	}
	
	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Sent and received messages are appended the same way, provided they belong to the
			// friend of this screen.
			if(action.equals("Message_Action_Receive") || action.equals("Message_Action_Send")){
				
				MsgHistory history = (MsgHistory) intent.getExtras().getSerializable("msgHistory");
				
				if (null != history && listMsgHistory != null && msgHistoryAdapter != null) {
					if(history.getFriendJid().equals(friendJid)){	//#是与该好友的消息
						listMsgHistory.add(history);
						msgHistoryAdapter.notifyDataSetChanged();
						if(msgListView != null){
							// Auto-scrolls only when the user is already at the bottom: after the
							// add, with 30 rows, a last visible position of 28 or more scrolls,
							// while a user reading at row 10 is left in place.
							if(msgListView.getLastVisiblePosition() >= listMsgHistory.size()- 2){
								scrollToBottom();
							}
						}
					}
				}
			} else if(action.equals("Userinfo_Detail_Result")){	//#用户信息结果
				UserInfo userInfo = (UserInfo) intent.getSerializableExtra("usrInfo");
				if(null != userInfo){
					// A profile for the friend updates the title and the static friend portrait
					// URL; a profile for our own jid updates only our portrait URL. Any other jid
					// is ignored.
					if(userInfo.getMyJid().equals(friendJid)){
						friendNickName = userInfo.getNickname();
						Tools.setTitleBar(Chat.this, titleBar, R.drawable.common_icon_back, friendNickName, R.drawable.icon_profile);
						MsgHistoryAdapter.friendPortraitUrl = userInfo.getThumbnail();
						msgHistoryAdapter.notifyDataSetChanged();
					} else if(userInfo.getMyJid().equals(myJid)){
						MsgHistoryAdapter.myPortraitUrl = userInfo.getThumbnail();
						msgHistoryAdapter.notifyDataSetChanged();
					}
				}
			} else if(action.equals("Userinfo_UpdateMyPortrait")){	//#如果用户修改头像
				//清空myPortraitBitmap
				if(msgHistoryAdapter != null){
					MsgHistoryAdapter.myPortraitBitmap = null;
					msgHistoryAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		
		//#注销receiver
		LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver is unregistered before the fields are cleared, so no broadcast lands on the
		// nulled list or adapter.
		mLocalBroadcastManager.unregisterReceiver(innerReceiver);
		
		mSensorManager = null;
		layoutFace = null;
		pagerFace = null;
		btnFace = null;
		msgListView = null;
		btnSendMessage = null;
		txtMessage = null;
		mWindowManagerParams = null;
		inputMethodManager = null;
		faceList = null;
		btnImage = null;
		pagerIndicatorFace = null;
		listPageIndicator = null;
		listMsgHistory = null;
		msgHistoryAdapter = null;
		tab_chat_face = null;
		isChatting = false;
		friendJid = "";
		FACE_OBJECT_MAP = null;
		adapter = null;
		viewList = null;
		imageFile = null;
		
		if(null != portraitDialog){
			portraitDialog.onDestroy();
			portraitDialog = null;
		}
		if(null != msgHistoryAdapter){
			msgHistoryAdapter.onDestroy();
			msgHistoryAdapter = null;
		}
		if(null != mMediaPlayer){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		
		// a recording still running (the screen went away under the finger) stops unsent
		if (mRecord_State == RECORD_ING) {
			mRecord_State = RECORD_ED;
			// The recorder is stopped before its reference is dropped; nothing is sent on this
			// path.
			recordVoice.stop();
		}
		recordVoice = null;
		record_voice_layout = null;
		btnVoice = null;
		audioManager = null;
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		isChatting = true;
		// registered again on each resume, as onPause removes it
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isChatting = false;
		// The sensor listener is removed while the screen is hidden, and onResume adds it back.
		mSensorManager.unregisterListener(this);

		if (null != msgHistoryAdapter) {
			msgHistoryAdapter.onPause();
		}
		
		super.onPause();
	}

	private void initData() {
		// The result is cast to int, which truncates: at density 2.0, 4.5dp gives 9px and 65dp
		// gives 130px.
		mMINVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics());//#将dp转化为px大小
		mMAXVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65f, getResources().getDisplayMetrics());
		
		Intent intent = getIntent();
		
		maxY = Tools.dip2px(this, 100.0F);
		
		myJid = XmppService.getMyJid();
		friendJid = intent.getStringExtra("friendJid");
		// When the launching intent reports unread messages, the unread count for this friend is
		// reset in the database, the message list is told to refresh, and the notification posted
		// under id 7303 is cancelled.
		int unread = intent.getIntExtra("unread", 0);
		if(unread > 0){
			DbHelper.getInstance().resetPrivateMsgUnreadCount(friendJid);		//msgList当中所有未读消息置为已读
			
			//#通知msg刷新
			Intent mIntent = new Intent(LocalAction.MESSAGE_UNREAD_REFRESH);
			// Forwards all of the launching intent's extras, so receivers of the refresh see the
			// same friendJid and unread values.
			mIntent.putExtras(intent.getExtras());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mIntent);
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(7303);
		}
		
		friendNickName = intent.getStringExtra("nickname");
		// Normalised only when present; a missing jid stays null.
		if (!TextUtils.isEmpty(friendJid)) {
			friendJid = Tools.parseJidServerToJid(friendJid);
		}
		chatType = SysConstants.CHAT_TYPE_NORMAL;
		msgType = SysConstants.MSG_TYPE_NORMAL;
	}

	private void initView() {
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Captured once here; the back-key handler later reads softInputMode from this object.
		mWindowManagerParams = getWindow().getAttributes();
		
		msgListView = (PullableListView) findViewById(R.id.msgListView);
		refresh_layout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
		inputBar     = (LinearLayout) findViewById(R.id.inputBar);
		btnSendMessage = (TextView) findViewById(R.id.btnSendMessage);
		txtMessage = (EditText) findViewById(R.id.txtMessage);
		pagerIndicatorFace = (LinearLayout) findViewById(R.id.pagerIndicatorFace);
		// 语音部分
		final FrameLayout layoutMessage = (FrameLayout) findViewById(R.id.layoutMessage);
		layoutFace = (LinearLayout) findViewById(R.id.layoutFace);
		pagerFace = (ViewPager) findViewById(R.id.pagerFace);
		btnFace = (ImageButton) findViewById(R.id.btnFace);
		btnImage = (ImageButton) findViewById(R.id.btnImage);
		
		// 语音部分
		record_voice_layout = (RelativeLayout) findViewById(R.id.record_voice_layout);
		// A release inside the recording overlay also ends the recording; returning false leaves
		// the event unconsumed.
		record_voice_layout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					stopRecordVoice(event);
					break;

				default:
					break;
				}
				return false;
			}
		});
		
		btnVoice = (Button) findViewById(R.id.btnVoice);
		btnVoice.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A new RecordVoice and file path are created on each press, but only when no
				// recording is running, so a second down event during recording starts nothing.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downY = event.getY();
					btnVoice.setText(R.string.voice_down);
					if (mRecord_State != RECORD_ING) {
						voiceFilePath = Tools.generateVoiceFilePath(myJid,String.valueOf(friendJid));
						recordVoice = new RecordVoice(voiceFilePath);
						recordVoice.start();
						mRecord_State = RECORD_ING;
						record_voice_layout.setVisibility(View.VISIBLE);
						startRecordLightAnimation();
						// The polling thread sleeps 200 ms per turn, adds 0.2 s, posts what=1 with
						// the new amplitude, and in the last 10 seconds posts what=2 once per
						// whole second. It exits when the state leaves RECORD_ING.
						new Thread(new Runnable() {
							@Override
							public void run() {
								mRecord_Time = 0;
								int lastSecond = 0;
								while (mRecord_State == RECORD_ING) {
									// At the limit it posts what=0 and loops again without
									// sleeping; the loop ends once the handler sets RECORD_ED.
									if (mRecord_Time >= AppConfig.PHONETIC_MAX_TIME) { // 录音超时，发送消息
										mRecordHandler.sendEmptyMessage(0);
										continue;
									}
									try {
										Thread.sleep(200);
										mRecord_Time+=0.2;

										if (mRecord_State == RECORD_ING) {
											mRecord_Volume = recordVoice.getAmplitude();
											mRecordHandler.sendEmptyMessage(1);
										}
										
										// With a limit of 60 and a time of 50.2, the remaining 9.8
										// is at most 10; second 50 is above lastSecond, so arg1 =
										// (int)9.8 = 9 is posted.
										if((AppConfig.PHONETIC_MAX_TIME-mRecord_Time) <= 10){
											int second = (int)mRecord_Time;
											if( second > lastSecond){
												lastSecond = second;
												Message m = new Message();
												m.what = 2;
												m.arg1 = (int)(AppConfig.PHONETIC_MAX_TIME-mRecord_Time);
												mRecordHandler.sendMessage(m);
											}
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}).start(); // 启动新线程
					}
					break;
				// A cancel from the system is handled like a release: the recording is stopped and
				// possibly sent.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopRecordVoice(event);
					break;
				case MotionEvent.ACTION_MOVE:
					LogHelper.t("event.getY()=" + event.getY() + ",downY=" + downY);
					// With maxY at 200px, a press at 900 and a move to 650 gives 250 > 200, so the
					// button shows the cancel text.
					if (downY - event.getY() > maxY) {//#移动超出区域，提示取消录音
						btnVoice.setText(R.string.voice_cancel);
					} else {
						btnVoice.setText(R.string.voice_nomarl);
					}
					break;
				}
				return false;
			}
		});
		
		final ImageView voice = (ImageView) findViewById(R.id.voice);
		voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between typing mode (input box and keyboard) and hold-to-talk mode
				// (voice button and image button); isSendVoice is flipped after the views change.
				if (isSendVoice) {
					btnVoice.setVisibility(View.GONE);
					btnImage.setVisibility(View.GONE);
					layoutMessage.setVisibility(View.VISIBLE);
					voice.setImageResource(R.drawable.chat_icon_voice);
					txtMessage.requestFocus();
					Tools.showKeyboard(Chat.this);
					resetSendButton();
				} else {
					btnVoice.setVisibility(View.VISIBLE);
					btnImage.setVisibility(View.VISIBLE);
					btnSendMessage.setVisibility(View.GONE);
					layoutMessage.setVisibility(View.GONE);
					voice.setImageResource(R.drawable.chat_icon_keyboard);
					Tools.hideKeyboard(Chat.this);
					hideFaceAndVoice();
				}
				isSendVoice = !isSendVoice;
			}
		});
		
		mRecordVolume = (ImageView) findViewById(R.id.voice_recording_volume);
		mRecordLight_1 = (ImageView) findViewById(R.id.voice_recordinglight_1);
		mRecordLight_2 = (ImageView) findViewById(R.id.voice_recordinglight_2);
		mRecordLight_3 = (ImageView) findViewById(R.id.voice_recordinglight_3);

		titleBar = findViewById(R.id.title_bar);
		Tools.setTitleBar(this, titleBar, R.drawable.common_icon_back, friendNickName, R.drawable.icon_profile);
		findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.hideKeyboard(Chat.this);
				finish();
			}
		});
		findViewById(R.id.title_bar_operate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.hideKeyboard(Chat.this);
				Intent intent = new Intent(Chat.this, PersonPage.class);
				// REORDER_TO_FRONT brings an existing profile screen forward instead of stacking a
				// new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("jid",friendJid);
				intent.putExtra("from",SysConstants.FROM_CHAT);
				startActivity(intent);
			}
		});

		txtMessage.setOnTouchListener(this);
		txtMessage.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {// 相应back按键
				// Back is consumed here only to close the face panel while it or the keyboard is
				// up; returning true keeps the activity from finishing.
				if( keyCode == KeyEvent.KEYCODE_BACK
					&&  (mWindowManagerParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE || isShowFace)){
					layoutFace.setVisibility(View.GONE);
					isShowFace = false;
					return true;
				}
				return false;
			}
		});
		
		txtMessage.addTextChangedListener(new TextWatcher()
				{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, 
					int after) 
			{
			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				// Shows the send button whenever the box holds any character and the image button
				// when it is empty.
				if (s.length() >0)
				{
					btnImage.setVisibility(View.GONE);
					btnSendMessage.setEnabled(true);
					btnSendMessage.setVisibility(View.VISIBLE);
					
				}
				else
				{
					btnSendMessage.setVisibility(View.GONE);
					btnImage.setVisibility(View.VISIBLE);
					btnSendMessage.setEnabled(false);
				 
				}
			}			
		});
		
		tab_chat_face = (RadioGroup) findViewById(R.id.tab_chat_face);
		// Each tab maps to an item type and face type pair for initViewPager; tab_dou uses voice
		// items with face type 0.
		tab_chat_face.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tab_emoji:
					initViewPager(SysConstants.ITEM_TYPE_TEXT, SysConstants.FACE_TYPE_TEXT_EMOJI);
					break;
				case R.id.tab_symbol:
					initViewPager(SysConstants.ITEM_TYPE_TEXT, SysConstants.FACE_TYPE_TEXT_SYMBOL);
					break;
				case R.id.tab_dabiaoqing:
					initViewPager(SysConstants.ITEM_TYPE_FACE, SysConstants.FACE_TYPE_DA_BIAO_QING);
					break;
				case R.id.tab_gongting:
					initViewPager(SysConstants.ITEM_TYPE_FACE, SysConstants.FACE_TYPE_GONG_TING);
					break;
				case R.id.tab_chaowen:
					initViewPager(SysConstants.ITEM_TYPE_FACE, SysConstants.FACE_TYPE_CHAO_WEN);
					break;
				case R.id.tab_dou:
					initViewPager(SysConstants.ITEM_TYPE_VOICE, 0);
					break;
				}
			}
		});
		
		refresh_layout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Pull-to-refresh prepends the page of records older than minMsgHistoryId and
				// moves minMsgHistoryId to the new first row. An empty page sets hasMoreRecord to
				// false, after which later pulls skip the query.
				newMessageCount = 0;
				if(listMsgHistory!=null && minMsgHistoryId > 0 && hasMoreRecord){	//#hasMoreRecord 对方是否有更多的历史记录 
					List<MsgHistory> newRecord = DbHelper.getInstance().pagingMsgHistory(friendJid, minMsgHistoryId);
					if(null != newRecord && newRecord.size() > 0){		//#分页查询根据 friendJid, minMsgHistoryId
						newMessageCount = newRecord.size();
						minMsgHistoryId = newRecord.get(0).getId();
						listMsgHistory.addAll(0, newRecord);
					}else{
						hasMoreRecord = false;
					}
				}
				if(hasMoreRecord){
					msgHistoryAdapter.notifyDataSetChanged();
				}
				// With nothing loaded, newMessageCount is 0 and the list jumps to the top.
				msgListView.setSelection(newMessageCount);//#listview定位
				refresh_layout.refreshFinish(PullToRefreshLayout.SUCCEED);
			}
		});
		msgListView.setOnTouchListener(this);
		// Only pulling down is used; the load-more footer is hidden.
		msgListView.setLoadmoreVisible(false);
		
		btnFace.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		btnSendMessage.setOnClickListener(this);
		findViewById(R.id.backspace).setOnClickListener(this);
	}
	
	private void initMsgHistory(){
		// The adapter receives this same list object, so the receiver's appends and the refresh's
		// prepends show after notifyDataSetChanged. The result may be null, which is checked
		// below.
		listMsgHistory = DbHelper.getInstance().pagingMsgHistoryFirstPage(friendJid);
		// When the nickname passed in equals the chat_match_title string, the stored nickname from
		// the message list replaces it, if that nickname is not empty.
		if(TextUtils.equals(friendNickName, getResources().getString(R.string.chat_match_title))){			
			MsgList msgList = DbHelper.getInstance().getMsgList(friendJid);
			if(null != msgList && !msgList.getNickname().equals("")){
				friendNickName = msgList.getNickname();
				((TextView)titleBar.findViewById(R.id.title_bar_title)).setText(friendNickName);
			}
		}
		msgHistoryAdapter = new MsgHistoryAdapter(this, chatType, friendJid,listMsgHistory);
		msgListView.setAdapter(msgHistoryAdapter);
		
		if(null != listMsgHistory && listMsgHistory.size() > 0){
			// Rows are ordered oldest first, so index 0 holds the smallest id, and the last row is
			// selected to open at the bottom.
			minMsgHistoryId = listMsgHistory.get(0).getId();
			msgListView.setSelection(listMsgHistory.size() - 1);
		}
	}
	
	/**
	 * Created on the UI thread, so the polling thread's messages touch views safely here: what 0
	 * is timeout-and-send, 1 resizes the volume bar, 2 shows the countdown and vibrates.
	 */
	Handler mRecordHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The state check ignores repeated timeout messages and any that arrive after the
				// user has already released.
				if (mRecord_State == RECORD_ING) {
					stopRecordLightAnimation();
					mRecord_State = RECORD_ED;
					recordVoice.stop();
					mRecord_Volume = 0.0f;
					sendPhoneticMessage();
					//超时不取消录音
					record_voice_layout.setVisibility(View.GONE);
					btnVoice.setText(R.string.voice_nomarl);
				}
				break;
			case 1:
				LayoutParams lp = (LayoutParams) mRecordVolume.getLayoutParams();
				// For example, an amplitude of 1000 falls between 800 and 1600, giving 4 ×
				// mMINVolume, which is 36px at density 2.0.
				if(mRecord_Volume < 200.0){
					lp.height = mMINVolume;
				}else if (mRecord_Volume > 200.0 && mRecord_Volume<400 ){
					lp.height = mMINVolume*2;
				}else if (mRecord_Volume > 400.0 && mRecord_Volume<800 ){
					lp.height = mMINVolume*3;
				}else if (mRecord_Volume > 800.0 && mRecord_Volume<1600 ){
					lp.height = mMINVolume*4;
				}else if (mRecord_Volume > 1600.0 && mRecord_Volume<3200 ){
					lp.height = mMINVolume*5;
				}else if (mRecord_Volume > 3200.0 && mRecord_Volume<5000 ){
					lp.height = mMINVolume*6;
				}else if (mRecord_Volume > 5000.0 && mRecord_Volume<7000 ){
					lp.height = mMINVolume*7;
				}else if (mRecord_Volume > 7000.0 && mRecord_Volume<10000.0 ){
					lp.height = mMINVolume*8;
				}else if (mRecord_Volume > 10000.0 && mRecord_Volume<14000.0 ){
					lp.height = mMINVolume*9;
				}else if (mRecord_Volume > 14000.0 && mRecord_Volume<17000.0 ){
					lp.height = mMINVolume*10;
				}else if (mRecord_Volume > 17000.0 && mRecord_Volume<20000.0 ){
					lp.height = mMINVolume*11;
				}else if (mRecord_Volume > 20000.0 && mRecord_Volume<24000.0 ){
					lp.height = mMINVolume*12;
				}else if (mRecord_Volume > 24000.0 && mRecord_Volume<28000.0 ){
					lp.height = mMINVolume*13;
				}else if (mRecord_Volume > 28000.0 ){
					lp.height = mMAXVolume;
				}
				mRecordVolume.setLayoutParams(lp);
				break;
			case 2:
				// arg1 carries the whole seconds left, computed by the polling thread.
				Tools.showMessage(Chat.this, "还能再录"+msg.arg1+"秒", 0);
				Vibrator vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(200);   //震动0.2秒
				break;
			}
		}

	};
	/**
	 * Cases 0 to 2 light the three indicators, which startRecordLightAnimation posts 1 s apart;
	 * case 3 clears them. The state check keeps a late delayed message from lighting an indicator
	 * after the recording has stopped.
	 */
	Handler mRecordLightHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(mRecord_State == RECORD_ING){
					mRecordLight_1.setVisibility(View.VISIBLE);
					mRecordLight_1_Animation = AnimationUtils.loadAnimation(Chat.this, R.anim.phonetic_record);
					mRecordLight_1.setAnimation(mRecordLight_1_Animation);
					mRecordLight_1_Animation.startNow();
				}
				break;
			case 1:
				if(mRecord_State == RECORD_ING){
					mRecordLight_2.setVisibility(View.VISIBLE);
					mRecordLight_2_Animation =  AnimationUtils.loadAnimation(Chat.this, R.anim.phonetic_record);
					mRecordLight_2.setAnimation(mRecordLight_2_Animation);
					mRecordLight_2_Animation.startNow();
				}
				break;
			case 2:
				if(mRecord_State == RECORD_ING){
					mRecordLight_3.setVisibility(View.VISIBLE);
					mRecordLight_3_Animation =  AnimationUtils.loadAnimation(Chat.this, R.anim.phonetic_record);
					mRecordLight_3.setAnimation(mRecordLight_3_Animation);
					mRecordLight_3_Animation.startNow();
				}
				break;
			case 3:
				// Each animation field is non-null only if that light was started at least once,
				// so lights that never came on are skipped.
				if (mRecordLight_1_Animation !=null){
					mRecordLight_1.clearAnimation();
					mRecordLight_1_Animation.cancel();
					mRecordLight_1.setVisibility(View.GONE);
				}
				if (mRecordLight_2_Animation !=null){
					mRecordLight_2.clearAnimation();
					mRecordLight_2_Animation.cancel();
					mRecordLight_2.setVisibility(View.GONE);
				}
				if (mRecordLight_3_Animation !=null){
					mRecordLight_3.clearAnimation();
					mRecordLight_3_Animation.cancel();
					mRecordLight_3.setVisibility(View.GONE);
				}
				break;
			}
			
		}

	};

	//#停止录音 默认自动发送语音
	private void stopRecordVoice(MotionEvent event) {
		// Recordings at or below PHONETIC_MIN_TIME are dropped, and the state goes back to
		// RECORD_NO with the bar height set to 0. A release more than maxY above the press point
		// discards the recording and returns early, hiding the overlay itself. Otherwise the file
		// is sent. Exceptions are swallowed, and the overlay is still hidden.
		if (mRecord_State == RECORD_ING) {  //正在录音中
			try {
				stopRecordLightAnimation();
				mRecord_State = RECORD_ED;
				recordVoice.stop();
				mRecord_Volume = 0.0f;
				if(mRecord_Time <=AppConfig.PHONETIC_MIN_TIME){
					Tools.showMessage(this, "录音时间过短");
					mRecord_State = RECORD_NO;
					mRecord_Time = 0;
					LayoutParams lp = (LayoutParams) mRecordVolume.getLayoutParams();
					lp.height = 0;
					mRecordVolume.setLayoutParams(lp);
				}else{
					if (downY - event.getY() > maxY) {
						btnVoice.setText(R.string.voice_nomarl);
						mRecord_State = RECORD_ED;
						record_voice_layout.setVisibility(View.GONE);
						return;
					}
					sendPhoneticMessage();
				}
			} catch (Exception e) {

			}
			record_voice_layout.setVisibility(View.GONE);
		}
		// The button label is reset even when no recording was running.
		btnVoice.setText(R.string.voice_nomarl);
	}
	
	/**
	 * The selection is applied 300 ms later; the runnable checks the fields again because
	 * onDestroy may have set them to null in the meantime.
	 */
	private void scrollToBottom(){
		if(null != listMsgHistory && listMsgHistory.size() > 0){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "scrollToBottom");
					if(null != msgListView && null != listMsgHistory){
						msgListView.setSelection(listMsgHistory.size() - 1);
					}
				}
			}, 300);
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFace:
			if (!isShowFace) {
				
				// The first open loads the emoji tab; later opens keep whichever tab was last
				// built.
				if(currentItemType == 0 && currentFaceType == 0){ //#首次打开时装载emoji
					initViewPager(SysConstants.ITEM_TYPE_TEXT, SysConstants.FACE_TYPE_TEXT_EMOJI);  //#初始化聊天界面tab的表情管理
				}

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
				btnFace.setImageResource(R.drawable.chat_icon_keyboard);
				layoutFace.startAnimation(animation);
				// The panel is made visible through delayVisible, which hides the keyboard first.
				delayVisible(layoutFace);
				txtMessage.requestFocus();
				isShowFace = true;
			} else {
				// Closing the panel brings the keyboard back and restores the image or send button
				// according to the text.
				layoutFace.setVisibility(View.GONE);
				inputMethodManager.showSoftInput(txtMessage, 0);
				btnFace.setImageResource(R.drawable.chat_icon_face_normal);
				showImageOrSendButton();
				txtMessage.requestFocus();
				isShowFace = false;
			}
			scrollToBottom();
			break;
		case R.id.btnImage:
			showPortraitDialog();
			break;
		case R.id.btnSendMessage:
			// Only text sends check the network here; the other paths find out inside sendMessage.
			if(Tools.isNetworkOk()){
				sendMessageIfNotNull();
			}else{
				Tools.showMessage(Chat.this, R.string.sys_network_error);
			}
			
			break;
		case R.id.backspace:{
			Tools.deleteInputEdit(txtMessage);
			}
			break;
		default:
			break;
		}
	}
	
	
	private void showPortraitDialog(){
		
		// The dialog is created once and reused; SendImageTask destroys it, so the next tap
		// creates a new one.
		if(null == portraitDialog){
			portraitDialog = new ChangePortraitDialog(this, null);
		}
		portraitDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(getClass().getSimpleName(), "onActivityResult");
		// Results other than RESULT_OK are ignored. A camera result takes the dialog's photo file;
		// an album result takes the first photo stored under "photos_return" in DataBus.
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case ChangePortraitDialog.REQUEST_CAMERA://拍摄照片
				case ChangePortraitDialog.REQUEST_ALBUM://从相册中选择
					try{
						if(requestCode == ChangePortraitDialog.REQUEST_CAMERA){//拍摄照片
							imageFile = portraitDialog.getPhotoFile();
						}else{//从相册中选择
							@SuppressWarnings("unchecked")
							LinkedList<AlbumListActivity.Photo> photos = (LinkedList<AlbumListActivity.Photo>) DataBus.get("photos_return");
							if(photos != null && !photos.isEmpty()){
								imageFile = new File(photos.get(0).data);
							}
						}
						
						if(null != imageFile){
							SendImageTask sendImageTask = new SendImageTask();
							sendImageTask.execute(imageFile);
						}else{
							Tools.showMessage(this, "图片无法打开");
						}
					}catch (Exception e) {
						
					}
				break;
				default:
					// Request codes that are not camera or album go to the share helper.
					UmSocialShareHelper.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around the background work; any
	 * exception in doInBackground leaves the result false, which shows the send error.
	 */
	private class SendImageTask extends AsyncTask<File, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			if(null != portraitDialog){
				portraitDialog.onDestroy();
				portraitDialog = null;
			}
			Tools.hideKeyboard(Chat.this);
			Tools.showLoadingDialog(Chat.this);
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			boolean sendResult = false;
			try{
				File imageFile = params[0];
				int maxSize = Tools.getImageMaxSize(Chat.this);
				// The image is decoded within the device's maximum size, rotated, and saved as a
				// new file under a path built from both jids. A thumbnail of that saved file
				// becomes the base64 body of the message.
				Bitmap bitmap = ImageHelper.decodeFile(imageFile.getAbsolutePath(), maxSize);
				bitmap = BitmapUtils.rotateOrientation(bitmap, imageFile.getPath());
				String newFilePath = ImageHelper.generateFilePath(myJid, friendJid);
				ImageHelper.saveBitmapToFile(bitmap, newFilePath);		//#先把图片存到本地
				imageFile = new File(newFilePath);
				bitmap = ImageHelper.generateThumbnail(imageFile, maxSize);
				String imageBase64 = Tools.bitmapToBase64(bitmap);		//#再把缩略图转换成base64
				// The size extension holds the thumbnail's dimensions as "width,height", for
				// example "320,240", not those of the full image.
				String size = bitmap.getWidth() + "," + bitmap.getHeight();
				bitmap.recycle();
				
				sendResult = sendImage(imageBase64, imageFile.getAbsolutePath(), size );
			}catch (Exception e) {
				
			}
			
			return sendResult;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
				Tools.showMessage(Chat.this, R.string.msg_chat_send_message_error);
			}
			Tools.hideLoadingDialog();
		}
		
	}
	
	//发送语音文件
	private void sendPhoneticMessage() {
		// An empty result means the voice file could not be read, and nothing is sent. The file
		// path goes to sendMessage so the history row refers to the local recording.
		String base64 = Tools.encodeFileToBase64(voiceFilePath);//解析成base64
		if (TextUtils.isEmpty(base64)) {
			Tools.showMessage(Chat.this, "读取录音文件出错");
		} else {
			org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
			msg.addExtension(new MessageExtension("msgType", "msgType", String.valueOf(msgType)));
			msg.addExtension(new MessageExtension("chatType", "chatType", String.valueOf(chatType)));
			msg.addExtension(new MessageExtension("itemType", "itemType", String.valueOf(SysConstants.ITEM_TYPE_PHONETIC)));	//#语音
			msg.setBody(base64);
			boolean result = this.sendMessage(msg, voiceFilePath);//#发送文件
			if (!result) {
				Tools.showMessage(Chat.this, "发送语音失败");
			}
		}
	}

	private boolean sendImage(String base64, String filePath, String size){
		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.addExtension(new MessageExtension("msgType", "msgType", String.valueOf(msgType)));
		msg.addExtension(new MessageExtension("chatType", "chatType", String.valueOf(chatType)));
		msg.addExtension(new MessageExtension("itemType", "itemType", String.valueOf(SysConstants.ITEM_TYPE_IMAGER)));	//#图片
		msg.addExtension(new MessageExtension("size", "size", size));
		msg.setBody(base64);
		return this.sendMessage(msg, filePath);
	}
	
	//#发送文字 message
	private void sendMessageIfNotNull() {
		// Any text of length one or more is sent, including spaces only. The button is disabled
		// while the send runs; success clears the box, and failure keeps the text.
		if (txtMessage.getText().length() >= 1) {
			btnSendMessage.setEnabled(false);
			
			//#构建Message
			org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
			msg.addExtension(new MessageExtension("msgType", "msgType", String.valueOf(msgType)));
			msg.addExtension(new MessageExtension("chatType", "chatType", String.valueOf(chatType)));
			msg.addExtension(new MessageExtension("itemType", "itemType", String.valueOf(SysConstants.ITEM_TYPE_TEXT)));	//#纯文字
			msg.setBody(txtMessage.getText().toString());	//#直接发送文字
			// sendMessage sets from and to again in server form, so these values are overwritten.
			msg.setFrom(XmppService.getMyJid());
			msg.setTo(Tools.parseJidToJidServer(friendJid));
			boolean result = this.sendMessage(msg);
			
			if (result) {
				txtMessage.setText(null);	//#发送成功后清空输入框
			} else {
				Tools.hideKeyboard(this);
				Tools.showMessage(Chat.this, R.string.msg_chat_send_message_error);
			}
			btnSendMessage.setEnabled(true);
		}
	}
	
	//仅在输入框有字符串时，显示发送按钮，否则显示图片按钮
	private void showImageOrSendButton(){
		if (!TextUtils.isEmpty(txtMessage.getText())) {
			btnImage.setVisibility(View.GONE);
			btnSendMessage.setVisibility(View.VISIBLE);
		}else{
			btnImage.setVisibility(View.VISIBLE);
			btnSendMessage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The keyboard is hidden first; if the input box has focus, the view appears 50 ms later,
	 * otherwise at once.
	 */
	private void delayVisible(final View view){
		Tools.hideKeyboard(this);
		if(txtMessage.isFocused()){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.VISIBLE);
				}
			}, 50);
		}else{
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared by msgListView and txtMessage; returning false lets the list still scroll and the
	 * text box still place its cursor.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.msgListView: {
			inputMethodManager.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
			hideFaceAndVoice();
			resetSendButton();
			break;
		}
		case R.id.txtMessage: {
			inputMethodManager.showSoftInput(txtMessage, 0);
			hideFaceAndVoice();
			resetSendButton();
			scrollToBottom();
			break;
		}
		}

		return false;
	}
	
	private void resetSendButton(){
		if(TextUtils.isEmpty(txtMessage.getText().toString())){
			btnImage.setVisibility(View.VISIBLE);
			btnSendMessage.setVisibility(View.GONE);
		}else{
			btnImage.setVisibility(View.GONE);
			btnSendMessage.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Always shows the image button and hides send, whatever the text; callers then run
	 * resetSendButton to show send again if there is text.
	 */
	private void hideFaceAndVoice(){
		btnFace.setImageResource(R.drawable.chat_icon_face_normal);
		layoutFace.setVisibility(View.GONE);
		btnImage.setVisibility(View.VISIBLE);
		btnSendMessage.setVisibility(View.GONE);
		isShowFace = false;
	}

	/**
	 * A cached tab restores its adapter, key list and indicators. Otherwise the method builds one
	 * GridView per page, creates the indicators and caches them under "itemType_faceType". The
	 * pager's page listener, set the first time a tab is built, stays on the one pager view.
	 */
	private void initViewPager(final int itemType, final int faceType) {
		currentItemType = itemType;
		currentFaceType = faceType;
		View chat_grid_bottom_divider = findViewById(R.id.chat_grid_bottom_divider);
		chat_grid_bottom_divider.setVisibility(View.GONE);
		if(faceType == SysConstants.FACE_TYPE_TEXT_SYMBOL){		//#颜文字 有一条分隔线
			chat_grid_bottom_divider.setVisibility(View.VISIBLE);
		}
		currentPageIndex = 0;
		
		String key = itemType + "_" + faceType;
		if (FACE_OBJECT_MAP.containsKey(key)) {  //表情选项卡当中已经存在，直接进行load
			pagerFace.setAdapter(FACE_OBJECT_MAP.get(key).adapter);
			pagerFace.setCurrentItem(currentPageIndex);
			faceList = FACE_OBJECT_MAP.get(key).faceList;
			// removeAllViews detaches the cached indicators, so the getParent check below re-adds
			// each one.
			pagerIndicatorFace.removeAllViews();

			List<ImageView> pageIndicator = FACE_OBJECT_MAP.get(key).listPageIndicator;
			listPageIndicator = pageIndicator;
			int count = pageIndicator.size();
			for (int i = 0; i < count; i++) {
				ImageView child = pageIndicator.get(i);
				if (child.getParent() == null) {
					pagerIndicatorFace.addView(child);
				}
			}
			setImageBackground(currentPageIndex);//重置底部圆点颜色
		} else {
			pagerIndicatorFace.removeAllViews();
			Set<String> keySet;
			int pageSize;
			if (itemType == SysConstants.ITEM_TYPE_FACE) {//图片消息
				keySet = FaceMap.getFaceMap(faceType).keySet();
				pageSize = FaceMap.getFacePageSize(faceType);
			} else if (itemType == SysConstants.ITEM_TYPE_TEXT) {//纯文字消息
				keySet = FaceMap.getFaceMap(faceType).keySet();
				pageSize = FaceMap.getFacePageSize(faceType);
			} else {
				keySet = FaceMap.getVoiceMap().keySet();
				pageSize = FaceMap.PAGE_SIZE_SHENG_YIN;
			}
			faceList = new ArrayList<String>();
			faceList.addAll(keySet);
			viewList = new ArrayList<View>();//#表情
			listPageIndicator = new ArrayList<ImageView>();	//#页数指示器
			// For example, 50 keys with a page size of 21 give ceil(2.38) = 3 pages and 3
			// indicators.
			int pageCount = (int) Math.ceil(faceList.size() / (double) pageSize);
			for (int i = 0; i < pageCount; i++) {
				viewList.add(getGridView(i, itemType, faceType));
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in raw pixels, not dp.
			params.setMargins(8, 0, 8, 0);
			for (int i = 0; i < pageCount; i++) {
				ImageView imgIndicator = new ImageView(this);
				imgIndicator.setLayoutParams(params);
				listPageIndicator.add(imgIndicator);
				pagerIndicatorFace.addView(imgIndicator);
				if (i == 0) {
					listPageIndicator.get(i).setBackgroundResource(
							R.drawable.page_indicator_gray_focused);
				} else {
					listPageIndicator.get(i).setBackgroundResource(
							R.drawable.page_indicator_gray);
				}
			}
			
			adapter = new FacePageAdapter(viewList);
			pagerFace.setCurrentItem(currentPageIndex);
			pagerFace.setAdapter(adapter);//viewpager的适配器
			pagerFace.setOnPageChangeListener(this);

			FaceObject faceObject = new FaceObject();
			faceObject.listPageIndicator = listPageIndicator;
			faceObject.viewList = viewList;
			faceObject.faceList = faceList;
			faceObject.pagerIndicatorFace = pagerIndicatorFace;
			faceObject.adapter = adapter;
			FACE_OBJECT_MAP.put(key, faceObject);
		}
	}

	private GridView getGridView(int pageIndex, final int itemType, final int faceType) {
		GridView gv = new GridView(this);
		// Four columns by default, two for voice items, and seven for the emoji tab.
		int numColumns = 4;
		
		if (itemType == SysConstants.ITEM_TYPE_VOICE) {
			numColumns = 2;
		}else if(itemType == SysConstants.ITEM_TYPE_TEXT && faceType == SysConstants.FACE_TYPE_TEXT_EMOJI){		//#emoji标签一行7个
			numColumns = 7;
		}
		gv.setNumColumns(numColumns);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		if(itemType == SysConstants.ITEM_TYPE_TEXT && faceType == SysConstants.FACE_TYPE_TEXT_SYMBOL){		//#颜文字分隔线
			gv.setBackgroundColor(getResources().getColor(R.color.chat_grid_divider));
		}else{
			gv.setBackgroundColor(Color.TRANSPARENT);
		}
		gv.setCacheColorHint(0);
		gv.setHorizontalSpacing(1);
		gv.setVerticalSpacing(1);
		gv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gv.setGravity(Gravity.CENTER);
		gv.setAdapter(new FaceAdapter(this, pageIndex, itemType, faceType));
		gv.setOnTouchListener(forbidScroll());
		gv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(Tools.isNetworkOk()){
					int pageSize = FaceMap.getFacePageSize(currentFaceType);
					// The position is turned into a key index; page 2 with a page size of 21 and
					// position 5 gives 47. Indexes past the end of the list, on a partly filled
					// last page, are ignored.
					int index = currentPageIndex * pageSize + position;
					if(index < faceList.size()){	
						String faceKey = faceList.get(index);
						int selectionIndex = txtMessage.getSelectionStart();
						// Text faces are inserted at the cursor, with emoji turned into an image
						// span; image and voice faces are sent at once with the key as the body.
						if (itemType == SysConstants.ITEM_TYPE_TEXT) {
							if(faceType == SysConstants.FACE_TYPE_TEXT_EMOJI){	//#emoji转换成图片插入
								CharSequence cs = Tools.stringToSpannable(XmppApplication.getInstance(), faceKey, false);	
								txtMessage.getText().insert(selectionIndex, cs);
							}else{		//#普通字符直接将key插入即可
								txtMessage.getText().insert(selectionIndex, faceKey);
							}
						} else {	//#图片或声音表情直接发送
							org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
							msg.addExtension(new MessageExtension("msgType", "msgType", String.valueOf(SysConstants.MSG_TYPE_NORMAL)));
							msg.addExtension(new MessageExtension("chatType", "chatType", String.valueOf(chatType)));
							msg.addExtension(new MessageExtension("itemType", "itemType", String.valueOf(itemType)));
							msg.setFrom(XmppService.getMyJid());
							msg.setTo(Tools.parseJidToJidServer(friendJid));
							msg.setBody(faceKey);
							boolean result = sendMessage(msg);
							if (!result) {
								Tools.showMessage(Chat.this, R.string.msg_chat_send_message_error);
							}
						}
					}
				}else{
					Tools.showMessage(Chat.this, R.string.sys_network_error);
				}
			}
		});
		return gv;
	}

	private OnTouchListener forbidScroll() {
		// Consumes only MOVE events, so the grid never scrolls vertically but taps still reach the
		// item click listener.
		return new OnTouchListener() { // #防止展示表情的时候，屏幕有可上下移动的可能
			// 防止点击屏幕时，gridview页面上下移动
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Empty; required by OnPageChangeListener.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// currentPageIndex feeds the key index in the grid item click, so it must follow the
		// visible page.
		setImageBackground(position % listPageIndicator.size());
		currentPageIndex = position;
	}

	private void setImageBackground(int selectItems) {
		// Exactly one indicator, the selected one, gets the focused drawable.
		for (int i = 0; i < listPageIndicator.size(); i++) {
			if (i == selectItems) {
				listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator_gray_focused);
			} else {
				listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator_gray);
			}
		}
	}

	public boolean sendMessage(org.jivesoftware.smack.packet.Message message) {
		// Messages without a file pass an empty path to the local history.
		return sendMessage(message, "");
	}

	/**
	 * Returns true only if the message was handed to the chat without an exception. The packet id
	 * is our jid plus the current millisecond time. The message is written to local history before
	 * the network send, so a send that throws afterwards leaves the saved row. On any failure the
	 * chat is closed and a reconnect is requested; when not connected, nothing is saved.
	 */
	public boolean sendMessage(org.jivesoftware.smack.packet.Message message, String filePath) {
		boolean result = false;
		message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
	
		if (XmppService.isConnected()) {
			ChatManager chatManager = ChatManager.getInstanceFor(XmppService.getConnection());
			if (chat == null) {
				chat = chatManager.createChat(XmppService.formatToJidServer(friendJid), null);
			}
			try {
				message.setPacketID(XmppService.getMyJid() + "-" + System.currentTimeMillis());		//#消息id: 自己的jid-时间戳
				message.setFrom(Tools.parseJidToJidServer(XmppService.getMyJid()));
				message.setTo(Tools.parseJidToJidServer(friendJid));
				//#msgHistory存入本地数据库
				MessageListener.savePrivateMsgHistory(message, 1, filePath);
				
				// A delivery receipt request is added to each message before it is sent.
				DeliveryReceiptManager.addDeliveryReceiptRequest(message);
				chat.sendMessage(message);
				result = true;
			} catch (Exception ex) {
				result = false;
				if(null != chat){
					chat.close();
					chat = null;
				}
				XmppService.reconnectToServer();
			}
		} else {
			if(null != chat){
				chat.close();
				chat = null;
			}
			XmppService.reconnectToServer();
		}
		return result;
	}
	

	//#开启录音指示灯动画
	private void startRecordLightAnimation(){
		// The three indicators start at 0, 1000 and 2000 ms after the press.
		mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
		mRecordLightHandler.sendEmptyMessageDelayed(1, 1000);
		mRecordLightHandler.sendEmptyMessageDelayed(2, 2000);
	}
	
	//#停止录音指示灯动画
	private void stopRecordLightAnimation(){
		mRecordLightHandler.sendEmptyMessage(3);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading equal to the sensor's maximum range counts as "far" and plays through the
		// speaker; any other reading switches to the earpiece mode.
		float range = event.values[0];  
	    if (range == mSensor.getMaximumRange()) {  
	        audioManager.setMode(AudioManager.MODE_NORMAL);//正常模式：使用扬声器播放声音  
	    } else {  
	        audioManager.setMode(AudioManager.MODE_IN_CALL);//听筒模式：手机靠近耳朵的时候  
	    } 
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	

}
