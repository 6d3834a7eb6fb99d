/*
 * Runs one group chat screen: it loads stored group messages from the local database into a
 * pull-to-refresh list, sends text, emoji, sticker, voice and image messages over XMPP as
 * groupchat packets, and keeps the list current through local broadcasts. onCreateView builds
 * everything once and caches the root view. initData must run before initView and initMsgHistory,
 * because both read the groupId, myJid and group user list it loads. Every outgoing message passes
 * through sendMessage(Message, String). Voice recording is driven by a touch listener, a polling
 * thread and two Handlers that share the mRecord_State flag, while a proximity sensor switches the
 * audio mode.
 */
package com.midalia.blquan.fragment;

import android.annotation.SuppressLint;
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
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.FaceAdapter;
import com.midalia.blquan.adapter.FacePageAdapter;
import com.midalia.blquan.adapter.GroupMsgHistoryAdapter;
import com.midalia.blquan.album.AlbumListActivity;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupMsgHistory;
import com.midalia.blquan.db.model.GroupUserInfo;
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

import org.jivesoftware.smack.util.MessageExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The fragment is its own touch listener for the message list and text field, its own click
 * listener for the face, image, send and backspace buttons, the page listener for the face pager
 * and the proximity sensor listener; the touch and click callbacks choose their branch by view id.
 */
@SuppressWarnings("deprecation")
public class GroupChatFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener, ViewPager.OnPageChangeListener, SensorEventListener {
	private static final String TAG = "ChatBase";
	/**
	 * Values held in mRecord_State: the voice button, the polling thread and both Handlers read
	 * it, and only RECORD_ING keeps the polling loop running and lets the delayed light animations
	 * start.
	 */
	private static final int RECORD_NO = 0;
    private static final int RECORD_ING = 1;
    private static final int RECORD_ED = 2;
	
	private View rootView = null;
	
	/**
	 * Public and static so it can be read without an instance; set from the launching intent in
	 * initData and reset to 0 in onDestroy, and the receivers act only when it is above 0 and
	 * equals the message's group.
	 */
	public static int groupId = 0;
	/**
	 * True while this chat is built and shown to the user; setUserVisibleHint(false) and onDestroy
	 * clear it.
	 */
	public static boolean isChatting = false;
	private List<GroupUserInfo> listGroupUser;
	
	private int chatType = SysConstants.CHAT_TYPE_GROUP_CHAT;
	private int msgType = SysConstants.MSG_TYPE_NORMAL;
	
	private PullableListView msgListView;
	private PullToRefreshLayout refresh_layout;
	private TextView btnSendMessage;
	private EditText txtMessage;
	private LinearLayout layoutFace;
	private LinearLayout pagerIndicatorFace;
	private ViewPager pagerFace;
	private InputMethodManager inputMethodManager;
	private ImageButton btnFace;
	private ImageButton btnImage;
	private int currentPageIndex = 0;
	private boolean isShowFace = false;
	private LinearLayout inputBar;
	private String groupName = null;
	/**
	 * Id of the oldest loaded message, at list index 0; paging loads the rows before it, and while
	 * it is 0 (nothing loaded) the pull-to-refresh handler does not query.
	 */
	private int minMsgHistoryId = 0;
	private GroupMsgHistoryAdapter msgHistoryAdapter;
	private List<GroupMsgHistory> listMsgHistory;
	/**
	 * Becomes false once a page query returns nothing; after that, pulls no longer query the
	 * database or notify the adapter.
	 */
	private boolean hasMoreRecord = true;
	private InnerReceiver innerReceiver;
	private int currentItemType = 0; // 记录表情类型：表情，大表情，超文，图片
	private int currentFaceType = 0; // 记录表情的不同表情包数据
	private String myJid;
	/**
	 * Cache of built face tabs keyed by "itemType_faceType", for example "1_3", so switching tabs
	 * reuses pages, adapter and indicators instead of rebuilding them; created in onCreateView and
	 * dropped in onDestroy.
	 */
	private static HashMap<String, FaceObject> FACE_OBJECT_MAP = null;
	
	private FragmentActivity activity;
	private RadioGroup tab_chat_face;

	private File imageFile = null;
	private WindowManager.LayoutParams mWindowManagerParams;
	/**
	 * Count of older messages prepended by the last pull, used as the list position to restore, so
	 * the row that was on top before the pull stays in view.
	 */
	private int newMessageCount = 0;
	private MultiUserChat muc = null;
	Thread loginThread = null;
	
	private boolean isSendVoice; // 语音、键盘切换按钮
	private RelativeLayout record_voice_layout; // 录音面板
	private Button btnVoice; // 发送语音按钮
	private int mRecord_State = RECORD_NO;		// 录音标志
	/**
	 * Elapsed recording time in seconds; the polling thread adds 0.2 every 200 ms, and it is
	 * compared with AppConfig.PHONETIC_MIN_TIME and PHONETIC_MAX_TIME.
	 */
	private float mRecord_Time;
	private double mRecord_Volume;
	/**
	 * Pixel heights of the volume bar: one step of 4.5dp and a cap of 65dp, converted in initData.
	 */
	private int mMINVolume;
	private int mMAXVolume;
	private ImageView mRecordVolume; //控制音量高度
	private Animation mRecordLight_1_Animation, mRecordLight_2_Animation, mRecordLight_3_Animation;
	private ImageView mRecordLight_1, mRecordLight_2, mRecordLight_3;
	private String voiceFilePath; // 录音文件路径
	private RecordVoice recordVoice;	// 录音对象
	private SensorManager mSensorManager;
	private AudioManager audioManager;
    private Sensor mSensor;
    private MediaPlayer mMediaPlayer;
    private ChangePortraitDialog portraitDialog;
    private float downY;	// 按下发送语音按钮时的y轴坐标
    /**
     * Upward drag distance in pixels (100dp, set in initData) beyond which releasing the voice
     * button cancels the recording instead of sending it.
     */
    private float maxY = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Built only once. Later calls return the cached rootView, so none of the setup below runs
		// again when the fragment's view is recreated.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.chat_group, container, false);
			isChatting = true;
			
			audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			
			activity = getActivity();
			FACE_OBJECT_MAP = new HashMap<String, FaceObject>();
			// initData must come first: initView and initMsgHistory use groupId, myJid, maxY and
			// listGroupUser, which it sets.
			initData();
			initView();
			
			initMsgHistory();
			
			registerReceiver();
		}
		
		// 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
		
		return rootView;
	}	
	
	/**
	 * Subscribes InnerReceiver to the six local actions that add messages, update send state and
	 * refresh user names and portraits.
	 */
	private void registerReceiver() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		innerReceiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter("Message_Action_Receive_Group_Msg");
        filter.addAction("Message_Action_Send_Group_Msg");
        filter.addAction("Message_Action_Update_Group_User_Info");
        filter.addAction("Message_Action_Group_Msg_State_Update");
        filter.addAction("Userinfo_Detail_Result");
        filter.addAction("Userinfo_UpdateMyPortrait");
        
        manager.registerReceiver(innerReceiver, filter);
        // The proximity listener is registered when the view is first built and again on each
        // resume, and onPause unregisters it.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	public void onDestroy() {
		// Pairs with registerReceiver and drops views, adapters, the face cache, the dialog and
		// the media player, so the cached fragment keeps none of them; groupId and isChatting are
		// reset for readers of the statics.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		manager.unregisterReceiver(innerReceiver);
		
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
		if (msgHistoryAdapter != null) {
			msgHistoryAdapter.onDestroy();
			msgHistoryAdapter = null;
		}
		
		tab_chat_face = null;
		isChatting = false;
		FACE_OBJECT_MAP = null;
		adapter = null;
		viewList = null;
		imageFile = null;
		groupId = 0;
		
		if (portraitDialog != null) {
			portraitDialog.onDestroy();
			portraitDialog = null;
		}
		
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		recordVoice = null;
		record_voice_layout = null;
		btnVoice = null;
		audioManager = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		mSensorManager.unregisterListener(this);
		// With the sensor gone, a near reading would leave the whole device in in-call mode.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// 设置正在聊天Fragment标志
		if (isVisibleToUser) {
			isChatting = true;
		} else {
			isChatting = false;
			if (msgHistoryAdapter != null) {
				msgHistoryAdapter.onPause();
			}
		}
		
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	private void initData() {
		// Converts dp to pixels for this screen and truncates. For example, at density 1.5 the
		// step 4.5dp becomes 6.75 and then 6px, and the cap 65dp becomes 97px.
		mMINVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics());
		mMAXVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65f, getResources().getDisplayMetrics());
		
		myJid = XmppService.getMyJid();
		
		// Extras come from the hosting activity's intent, which must carry groupId and groupName;
		// unread is read from the same bundle.
		Bundle bundle = getActivity().getIntent().getExtras();
		groupId = bundle.getInt("groupId");
		maxY = Tools.dip2px(getActivity(), 100.0f);
		groupName = bundle.getString("groupName");
		int unread = bundle.getInt("unread");
		// If the screen was opened with unread messages, the stored unread count is cleared, the
		// same extras are rebroadcast as MESSAGE_UNREAD_REFRESH so receivers can recount, and the
		// group notification is cancelled.
		if (unread > 0) {
			// 刷新群未读消息数量
			DbHelper.getInstance().resetGroupMsgUnreadCount(groupId);
			Intent intent = new Intent(LocalAction.MESSAGE_UNREAD_REFRESH);
			intent.putExtras(bundle);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			// 取消群消息通知栏的提醒
			NotificationManager notiMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			notiMgr.cancel(7303);
		}
		
		// Group member list that the history adapter uses to show each sender; InnerReceiver
		// replaces or edits it when member info changes.
		listGroupUser = DbHelper.getInstance().getGroupUserList();
		
		chatType = SysConstants.CHAT_TYPE_GROUP_CHAT;
		msgType = SysConstants.MSG_TYPE_NORMAL;
	}

	private void initView() {
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mWindowManagerParams = activity.getWindow().getAttributes();
		
		msgListView = (PullableListView) rootView.findViewById(R.id.msgListView);
		refresh_layout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_layout);
		inputBar = (LinearLayout)rootView.findViewById(R.id.inputBar);
		btnSendMessage = (TextView) rootView.findViewById(R.id.btnSendMessage);
		txtMessage = (EditText) rootView.findViewById(R.id.txtMessage);
		pagerIndicatorFace = (LinearLayout) rootView.findViewById(R.id.pagerIndicatorFace);
		final FrameLayout layoutMessage = (FrameLayout)rootView.findViewById(R.id.layoutMessage);
		layoutFace = (LinearLayout) rootView.findViewById(R.id.layoutFace);
		pagerFace = (ViewPager) rootView.findViewById(R.id.pagerFace);
		btnFace = (ImageButton) rootView.findViewById(R.id.btnFace);
		btnImage = (ImageButton) rootView.findViewById(R.id.btnImage);

		record_voice_layout = (RelativeLayout)rootView.findViewById(R.id.record_voice_layout);
		// Releasing over the recording panel ends the recording through the same stopRecordVoice
		// path as the voice button; returning false leaves the event unconsumed.
		record_voice_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP: // 松开就停止录音并发送
						stopRecordVoice(event);
						break;
					default:
						break;
				}
				
				return false;
			}
		});
		btnVoice = (Button) rootView.findViewById(R.id.btnVoice);
		btnVoice.setOnTouchListener(new View.OnTouchListener() { // 录音事件
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// A press records the press height for cancel detection. A new recording
					// starts only if none is running: it gets a fresh file path for this sender
					// and group, starts the recorder, shows the panel and the lights, and launches
					// the polling thread.
					case MotionEvent.ACTION_DOWN:
						downY = event.getY();
						btnVoice.setText(R.string.voice_down);
						if (mRecord_State != RECORD_ING) {
							voiceFilePath = Tools.generateVoiceFilePath(myJid, String.valueOf(groupId));
							recordVoice = new RecordVoice(voiceFilePath);
							recordVoice.start();
							mRecord_State = RECORD_ING;
							record_voice_layout.setVisibility(View.VISIBLE);
							startRecordLightAnimation();
							
							// Polls every 200 ms while the state is RECORD_ING. It samples the
							// amplitude for the volume bar (what 1), and in the last 10 seconds it
							// posts a countdown (what 2) at most once per new whole second;
							// lastSecond starts at 0, so the first tick in that window always
							// posts.
							new Thread(new Runnable() {
								int lastSecond = 0;
								
								@Override
								public void run() {
									mRecord_Time = 0.0f;
									while (mRecord_State == RECORD_ING) {
										if (mRecord_Time >= AppConfig.PHONETIC_MAX_TIME) {
											// Once the limit is reached, mRecordHandler stops the
											// recorder, sends the voice message and changes
											// mRecord_State, which ends this loop.
											mRecordHandler.sendEmptyMessage(0);
										} else {
											try {
												Thread.sleep(200);
												mRecord_Time += 0.2;
												// The state is checked again after the sleep because
												// a release during the sleep may already have
												// stopped the recorder.
												if (mRecord_State == RECORD_ING) {
													mRecord_Volume = recordVoice.getAmplitude();
													mRecordHandler.sendEmptyMessage(1);
												}
												
												if ((AppConfig.PHONETIC_MAX_TIME - mRecord_Time) <= 10) {
													int second = (int)mRecord_Time;
													if (second > lastSecond) {
														lastSecond = second;
														Message msg = new Message();
														msg.what = 2;
														// Whole seconds left, truncated: with 8.6 s
														// remaining the toast says 8.
														msg.arg1 = (int)(AppConfig.PHONETIC_MAX_TIME - mRecord_Time);
														mRecordHandler.sendMessage(msg);
													}
												}
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}).start();
						}
						break;
					case MotionEvent.ACTION_UP:
						stopRecordVoice(event);
						break;						
					case MotionEvent.ACTION_MOVE:
						// Upward drag from the press point. Above maxY the label switches to
						// cancel, matching the check stopRecordVoice makes on release, so the
						// label tells the user what a release will do.
						float moveY = downY - event.getY();
						if (moveY > maxY) { // 取消录音
							btnVoice.setText(R.string.voice_cancel);
						} else {
							btnVoice.setText(R.string.voice_nomarl);
						}
						
						break;
					default:
						break;
				}
				
				return false;
			}
		});
		final ImageView voice = (ImageView) rootView.findViewById(R.id.voice);
		// isSendVoice true means the hold-to-talk button is showing. Each click swaps it with the
		// text field, opens or hides the keyboard to match, and in voice mode also closes the face
		// panel.
		voice.setOnClickListener(new View.OnClickListener() { // 键盘与语音切换按钮
			@Override
			public void onClick(View v) {
				if (isSendVoice) { // 本身为发送语音
					btnVoice.setVisibility(View.GONE); // 隐藏语音按钮
					btnImage.setVisibility(View.GONE);
					layoutMessage.setVisibility(View.VISIBLE); // 显示文字编辑区
					voice.setImageResource(R.drawable.chat_icon_voice);
					txtMessage.requestFocus();
					Tools.showKeyboard(activity);
					resetSendButton();
				} else { // 本身为发送文字
					btnVoice.setVisibility(View.VISIBLE); // 显示语音按钮
					btnImage.setVisibility(View.VISIBLE);
					btnSendMessage.setVisibility(View.GONE);
					layoutMessage.setVisibility(View.GONE); // 隐藏文字编辑区
					voice.setImageResource(R.drawable.chat_icon_keyboard);
					
					hideFaceAndVoice();
					Tools.hideKeyboard(activity, voice);
				}
				
				isSendVoice = !isSendVoice;
			}
		});
		mRecordVolume = (ImageView) rootView.findViewById(R.id.voice_recording_volume);
		mRecordLight_1 = (ImageView) rootView.findViewById(R.id.voice_recordinglight_1);
		mRecordLight_2 = (ImageView) rootView.findViewById(R.id.voice_recordinglight_2);
		mRecordLight_3 = (ImageView) rootView.findViewById(R.id.voice_recordinglight_3);
		
		txtMessage.setOnTouchListener(this);
		txtMessage.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back closes the face panel and is consumed only when the window's soft input
				// state is visible or the panel is open; otherwise it passes on to the activity.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mWindowManagerParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE || isShowFace) {
						layoutFace.setVisibility(View.GONE);
						isShowFace = false;
						return true;
					}
				}
				
				return false;
			}
		});
		
		txtMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including inserted emoji and the clear after a successful send,
				// swaps the send and image buttons through showOrHiddenSendButton.
				showOrHiddenSendButton();
			}
		});

		tab_chat_face = (RadioGroup)rootView.findViewById(R.id.tab_chat_face);
		tab_chat_face.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab maps to an itemType and faceType pair for initViewPager; tab_dou uses
				// the voice item type with faceType 0, because voice items come from one map.
				switch (checkedId) {
				case R.id.tab_dabiaoqing:
					initViewPager(SysConstants.ITEM_TYPE_FACE, SysConstants.FACE_TYPE_DA_BIAO_QING);
					break;
				case R.id.tab_emoji:
					initViewPager(SysConstants.ITEM_TYPE_TEXT, SysConstants.FACE_TYPE_TEXT_EMOJI);
					break;
				case R.id.tab_gongting:
					initViewPager(SysConstants.ITEM_TYPE_FACE, SysConstants.FACE_TYPE_GONG_TING);
					break;
				case R.id.tab_dou:
					initViewPager(SysConstants.ITEM_TYPE_VOICE, 0);
					break;
				case R.id.tab_chaowen:
					initViewPager(SysConstants.ITEM_TYPE_FACE, SysConstants.FACE_TYPE_CHAO_WEN);
					break;
				case R.id.tab_symbol:
					initViewPager(SysConstants.ITEM_TYPE_TEXT, SysConstants.FACE_TYPE_TEXT_SYMBOL);
					break;
				}
			}
		});
		
		refresh_layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
				// Loads the page of rows older than minMsgHistoryId and prepends it. Selecting
				// newMessageCount keeps the old top row in place: after 20 rows are prepended,
				// position 20 is the row that was at index 0. An empty page leaves the count at 0,
				// so the list jumps to the top.
				newMessageCount = 0;
				if (listMsgHistory != null && minMsgHistoryId > 0 && hasMoreRecord) {
					List<GroupMsgHistory> newRecord = DbHelper.getInstance().pagingGroupMsgHistory(groupId, minMsgHistoryId);
					if (newRecord != null && newRecord.size() > 0) {
						newMessageCount = newRecord.size();
						// The list is kept oldest first (initMsgHistory scrolls to the last index
						// for the newest), so the first row of the new page becomes the new lower
						// bound.
						minMsgHistoryId = newRecord.get(0).getId();
						listMsgHistory.addAll(0, newRecord);
					} else {
						hasMoreRecord = false;
					}
				}
				
				if (hasMoreRecord) {
					msgHistoryAdapter.notifyDataSetChanged();
				}
				
				msgListView.setSelection(newMessageCount);
				// 千万别忘了告诉控件刷新完毕了哦！
				refresh_layout.refreshFinish(0);
			}
		});
		
		// Touches on the list and the text field both go to onTouch, which closes the face panel
		// and shows or hides the keyboard.
		msgListView.setOnTouchListener(this);
		msgListView.setLoadmoreVisible(false);
		btnFace.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		btnSendMessage.setOnClickListener(this);
		
		rootView.findViewById(R.id.backspace).setOnClickListener(this);
	}
	
	/**
	 * Ends a running recording. A recording no longer than PHONETIC_MIN_TIME is discarded with a
	 * toast and the bar is reset; a release more than maxY above the press cancels without
	 * sending; otherwise the file is sent. With a null event nothing is sent, but the panel is
	 * still hidden.
	 */
	private void stopRecordVoice(MotionEvent event) { // 停止录音
		if (mRecord_State == RECORD_ING) {	// 正在录音，点击停止录音按钮直接发送消息
			try {
				stopRecordLightAnimation();
				mRecord_State = RECORD_ED;
				recordVoice.stop();
				mRecord_Volume = 0.0;
				
				if (mRecord_Time <= AppConfig.PHONETIC_MIN_TIME) {
					Tools.showMessage(getActivity(), "录音时间过短");	
					mRecord_State = RECORD_NO;
					mRecord_Time = 0.0f;
					// Sets the volume bar to zero height, so the next recording starts from an
					// empty bar.
					ViewGroup.LayoutParams params = mRecordVolume.getLayoutParams();
					params.height = 0;
					mRecordVolume.setLayoutParams(params);
				} else {
					if (event != null) {
						float moveY = downY - event.getY();
						if (moveY > maxY) { // 取消录音
							btnVoice.setText(R.string.voice_nomarl);
							// The cancel path returns early, so it resets the label and hides the
							// panel itself instead of reaching the steps at the end of the method.
							mRecord_State = RECORD_ED;
							record_voice_layout.setVisibility(View.GONE);
							return;
						}
						
						sendPhoneticMessage();
					}
				}
			} catch (Exception e) {}
			
			record_voice_layout.setVisibility(View.GONE);
		}
		
		// Runs even when no recording was running, so a second release event still restores the
		// normal label.
		btnVoice.setText(R.string.voice_nomarl);
	}
	
	/**
	 * The send button shows and is enabled only while the field has text, and takes the image
	 * button's place; with an empty field the image button comes back.
	 */
	private void showOrHiddenSendButton() {
		if (txtMessage.getText().length() > 0) {
			btnImage.setVisibility(View.GONE);
			btnSendMessage.setEnabled(true);
			btnSendMessage.setVisibility(View.VISIBLE);
		} else {
			btnSendMessage.setVisibility(View.GONE);
			btnImage.setVisibility(View.VISIBLE);
			btnSendMessage.setEnabled(false);
		}
	}
	/**
	 * Loads the newest page, binds it, notes its first row as the paging bound and scrolls to the
	 * last (newest) row. A null or empty page leaves minMsgHistoryId at 0, so pull paging stays
	 * off.
	 */
	private void initMsgHistory() {
		listMsgHistory = DbHelper.getInstance().pagingGroupMsgHistoryFirstPage(groupId);
		
		msgHistoryAdapter = new GroupMsgHistoryAdapter(activity, chatType, groupId, listMsgHistory, listGroupUser);
		msgListView.setAdapter(msgHistoryAdapter);
		if (listMsgHistory != null && listMsgHistory.size() > 0) {
			minMsgHistoryId = listMsgHistory.get(0).getId();
			msgListView.setSelection(listMsgHistory.size() - 1);
		}
	}
	
	/**
	 * The scroll is posted on the main looper 300 ms later, so it runs after new rows or a
	 * keyboard change have been laid out; the null checks cover onDestroy running in between.
	 */
	private void scrollToBottom() {
		if (listMsgHistory != null && listMsgHistory.size() > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "scrollToBottom");
					if (msgListView != null && listMsgHistory != null) {
						msgListView.setSelection(listMsgHistory.size() - 1);
					}
				}
			}, 300);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnFace: // 表情按钮
				// Opening the panel builds the emoji tab on first use (both type fields still 0),
				// swaps the icon to a keyboard, animates the panel in and hides the keyboard
				// through delayVisible. Closing it brings back the keyboard and the right send or
				// image button.
				if (!isShowFace) {
					if (currentItemType == 0 && currentFaceType == 0) {
						initViewPager(SysConstants.ITEM_TYPE_TEXT, SysConstants.FACE_TYPE_TEXT_EMOJI);
					}
					
					btnFace.setImageResource(R.drawable.chat_icon_keyboard);
					
				    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_bottom_in); 
					layoutFace.startAnimation(animation);
					
					delayVisible(layoutFace);
					
					txtMessage.requestFocus();
					isShowFace = true;
				} else {
					layoutFace.setVisibility(View.GONE);
					inputMethodManager.showSoftInput(txtMessage, 0);
					txtMessage.requestFocus();
					btnFace.setImageResource(R.drawable.chat_icon_face_normal);
					showImageOrSendButton();
					isShowFace = false;
				}
				
				scrollToBottom();
				break;
			case R.id.btnImage: // 显示图片按钮
				showPortraitDialog();
				break;
			case R.id.btnSendMessage: // 发送消息按钮
				// Sending stops early with a toast when Tools reports no network, before the
				// button is disabled or the field is touched.
				if (!Tools.isNetworkOk()) {
					Tools.showMessage(activity, R.string.sys_network_error);
					return;
				}
				
				sendMessage();
				break;
			case R.id.backspace:
				Tools.deleteInputEdit(txtMessage);
				break;
		}
	}
	
	/**
	 * The dialog is created on demand and reused; SendImageTask destroys it before an upload, so
	 * the next tap builds a new one.
	 */
	private void showPortraitDialog() {
		if (portraitDialog == null) {
			portraitDialog = new ChangePortraitDialog(activity, null);
		}
		
		portraitDialog.show();
	}
	
	/**
	 * Only OK results are handled. A camera result takes the photo file from the dialog, and an
	 * album result takes the first photo the album screen left in DataBus under "photos_return".
	 * The file is then scaled and sent off the main thread by SendImageTask, and other request
	 * codes go to the share helper.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(this.getClass().getSimpleName(), "onActivityResult");
		
		if (resultCode == FragmentActivity.RESULT_OK) {
			switch (requestCode) {
				case ChangePortraitDialog.REQUEST_CAMERA:
				case ChangePortraitDialog.REQUEST_ALBUM:
					try {
						if (requestCode == ChangePortraitDialog.REQUEST_CAMERA) {
							imageFile = portraitDialog.getPhotoFile();
						} else {
							@SuppressWarnings("unchecked")
							LinkedList<AlbumListActivity.Photo> photos = (LinkedList<AlbumListActivity.Photo>) DataBus.get("photos_return");
							if (photos != null && !photos.isEmpty()) {
								imageFile = new File(photos.get(0).data);
							}
						}
						
						if (imageFile != null) {
							SendImageTask sendImageTask = new SendImageTask();
							sendImageTask.execute(imageFile);
						} else {
							Tools.showMessage(activity, "图片无法打开");
						}
					} catch (Exception e) {
						
					}
					
					break;
				default:
					// 其它请求交给分享组件处理
					UmSocialShareHelper.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The voice file is sent inline as a base64 body with the ITEM_TYPE_PHONETIC item type, and
	 * its local path goes to sendMessage for the history record; an empty encoding reports a read
	 * error and sends nothing.
	 */
	private void sendPhoneticMessage() {
		String base64 = Tools.encodeFileToBase64(voiceFilePath);
		if (TextUtils.isEmpty(base64)) {
			Tools.showMessage(getActivity(), "读取录音文件出错");
		} else {
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
			message.addExtension(new MessageExtension("msgType", "msgType", String.valueOf(msgType)));
			message.addExtension(new MessageExtension("chatType", "chatType", String.valueOf(chatType)));
			message.addExtension(new MessageExtension("itemType", "itemType", String.valueOf(SysConstants.ITEM_TYPE_PHONETIC)));
			message.setBody(base64);
			
			boolean result = sendMessage(message, voiceFilePath);
			if (!result) {
				Tools.showMessage(getActivity(), "发送语音失败");
			}
		}
	}

	/**
	 * Sends the field's text. The button is disabled while sending to block double taps and
	 * re-enabled at the end; the field is cleared only on success, so failed text stays for a
	 * retry.
	 */
	private void sendMessage() { // 发送文字和表情消息
		if (txtMessage.getText().length() < 1) {
			return;
		} else {
			btnSendMessage.setEnabled(false);
		}
		
		org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
		message.addExtension(new MessageExtension("msgType", "msgType", String.valueOf(msgType)));
		message.addExtension(new MessageExtension("chatType", "chatType", String.valueOf(chatType)));
		message.addExtension(new MessageExtension("itemType", "itemType", String.valueOf(SysConstants.ITEM_TYPE_TEXT)));
		message.setBody(txtMessage.getText().toString());
		
		boolean result = sendMessage(message);
		if (result) {
			txtMessage.setText(null);
		} else {
			Tools.hideKeyboard(activity);
			Tools.showMessage(activity, R.string.msg_chat_send_message_error);
		}
		
		btnSendMessage.setEnabled(true);
	}

	/**
	 * Image messages carry the base64 thumbnail as the body and a "size" extension of
	 * "width,height", such as "240,320", next to the type fields.
	 */
	private boolean sendImage(String imageBase64, String filePath, String size) {
		org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
		message.addExtension(new MessageExtension("msgType", "msgType", String.valueOf(msgType)));
		message.addExtension(new MessageExtension("chatType", "chatType", String.valueOf(chatType)));
		message.addExtension(new MessageExtension("itemType", "itemType", String.valueOf(SysConstants.ITEM_TYPE_IMAGER)));
		message.addExtension(new MessageExtension("size", "size", size));
		message.setBody(imageBase64);
		
		return sendMessage(message, filePath);
	}
	
	/**
	 * Same button swap as resetSendButton; used when the face panel closes.
	 */
	private void showImageOrSendButton() {
		if (!TextUtils.isEmpty(txtMessage.getText())) {
			btnImage.setVisibility(View.GONE);
			btnSendMessage.setVisibility(View.VISIBLE);
		} else {
			btnImage.setVisibility(View.VISIBLE);
			btnSendMessage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When the text field has focus, the panel appears 50 ms after the keyboard is told to hide,
	 * so the keyboard has started closing first; without focus it appears at once.
	 */
	private void delayVisible(final View view) {
		Tools.hideKeyboard(activity);
		if (txtMessage.isFocused()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.VISIBLE);
				}
			}, 50);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.msgListView:
				inputMethodManager.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
				hideFaceAndVoice();
				resetSendButton();
				break;
			case R.id.txtMessage:
				inputMethodManager.showSoftInput(txtMessage, 0);
				hideFaceAndVoice();
				resetSendButton();
				scrollToBottom();
				break;
		}
		
		return false;
	}
	
	private void resetSendButton() {
		if (TextUtils.isEmpty(txtMessage.getText().toString())) {
			btnImage.setVisibility(View.VISIBLE);
			btnSendMessage.setVisibility(View.GONE);
		} else { // 显示发送按钮，隐藏其它按钮
			btnImage.setVisibility(View.GONE);
			btnSendMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always shows the image button, whatever the text; the touch handlers call resetSendButton
	 * right after to put the send button back when there is text.
	 */
	private void hideFaceAndVoice() {
		btnFace.setImageResource(R.drawable.chat_icon_face_normal);
		layoutFace.setVisibility(View.GONE);
		btnImage.setVisibility(View.VISIBLE);
		btnSendMessage.setVisibility(View.GONE);
		isShowFace = false;
	}
	//-------- for face
	private List<View> viewList;
	private FacePageAdapter adapter;
	private List<ImageView> listPageIndicator;
	private List<String> faceList;
		
	@SuppressWarnings("static-access") 
	private void initViewPager(final int itemType, final int faceType) {
		currentItemType = itemType;
		currentFaceType = faceType;
		
		View chat_grid_bottom_divider = rootView.findViewById(R.id.chat_grid_bottom_divider);
		chat_grid_bottom_divider.setVisibility(View.GONE);
		if (faceType == SysConstants.FACE_TYPE_TEXT_SYMBOL) {
			chat_grid_bottom_divider.setVisibility(View.VISIBLE);
		}
		
		currentPageIndex = 0;
		String key = itemType + "_" + faceType;
		
		if (FACE_OBJECT_MAP.containsKey(key)) {
			pagerFace.setAdapter(FACE_OBJECT_MAP.get(key).adapter);
			pagerFace.setCurrentItem(currentPageIndex);
			
			faceList = FACE_OBJECT_MAP.get(key).faceList;
			
			pagerIndicatorFace.removeAllViews();
			List<ImageView> pageIndicator = FACE_OBJECT_MAP.get(key).listPageIndicator;
			listPageIndicator = pageIndicator;
			for (int i = 0, c = pageIndicator.size(); i < c; i++) {
				ImageView child = pageIndicator.get(i);
				// removeAllViews just detached the cached indicators, so they are re-added; the
				// parent check skips any indicator still attached, which addView would reject.
				if (child.getParent() == null) {
					pagerIndicatorFace.addView(child);
				}
			}
				
			setImageBackground(currentPageIndex);
		} else {
			pagerIndicatorFace.removeAllViews();
			
			Set<String> keySet = null;
			int pageSize = 0;
			if (itemType == SysConstants.ITEM_TYPE_FACE) {	//大表情
				keySet = FaceMap.getFaceMap(faceType).keySet();
				pageSize = FaceMap.getFacePageSize(faceType);
			} else if (itemType == SysConstants.ITEM_TYPE_TEXT) {
				keySet = FaceMap.getFaceMap(faceType).keySet();
				pageSize = FaceMap.getFacePageSize(faceType);
			} else {	// 抖动
				keySet = FaceMap.getVoiceMap().keySet();
				pageSize = FaceMap.PAGE_SIZE_SHENG_YIN;
			}
			
			faceList = new ArrayList<String>();
			faceList.addAll(keySet);
			
			viewList = new ArrayList<View>();
			listPageIndicator = new ArrayList<ImageView>();
			// Pages needed for all keys, rounded up: 50 keys at 20 per page give ceil(2.5) = 3
			// pages, and the last grid has 10 items.
			int pageCount = (int) Math.ceil(faceList.size() / (double)pageSize);
			
			for (int i = 0; i < pageCount; i++) {
				viewList.add(getGridView(i, itemType, faceType));
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are raw pixels, not dp, so indicator spacing changes with screen density.
			params.setMargins(8, 0, 8, 0);
		
			for (int i = 0; i < pageCount; i++) {
				ImageView imgIndicator = new ImageView(activity);
				imgIndicator.setLayoutParams(params);
				listPageIndicator.add(imgIndicator);
				pagerIndicatorFace.addView(imgIndicator);
				if (i == 0) { // 默认第一个被选中
					listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator_gray_focused);
				} else {
					listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator_gray);
				}
			}
			
			adapter = new FacePageAdapter(viewList);
			pagerFace.setCurrentItem(currentPageIndex);
			pagerFace.setAdapter(adapter);
			pagerFace.setOnPageChangeListener(this);
			
			FaceObject item = new FaceObject();
			item.listPageIndicator = this.listPageIndicator;
			item.viewList =  this.viewList;
			item.faceList = this.faceList;
			item.pagerIndicatorFace = this.pagerIndicatorFace;
			item.adapter = this.adapter;
			FACE_OBJECT_MAP.put(key, item);
		}
	}

	/**
	 * Builds the grid for page i of a tab: 2 columns for voice items, 7 for default emoji and 4
	 * otherwise. FaceAdapter gets the page index to pick its slice of keys, and the symbol tab
	 * uses a divider colour behind 1px spacing to draw grid lines.
	 */
	private GridView getGridView(final int i, final int itemType, final int faceType) {
		GridView gv = new GridView(activity);
		int numColumns = 4;
		if (itemType == SysConstants.ITEM_TYPE_VOICE) {	// 抖动
			numColumns = 2;
		} else if (itemType == SysConstants.ITEM_TYPE_TEXT && faceType == SysConstants.FACE_TYPE_TEXT_EMOJI) {	// 默认表情
			numColumns = 7;
		}
		
		gv.setNumColumns(numColumns);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		if (itemType == SysConstants.ITEM_TYPE_TEXT && faceType == SysConstants.FACE_TYPE_TEXT_SYMBOL) { // 输入符号
			gv.setBackgroundColor(getResources().getColor(R.color.chat_grid_divider));
		} else {
			gv.setBackgroundColor(Color.TRANSPARENT);
		}
		
		gv.setCacheColorHint(0);
		gv.setHorizontalSpacing(1);
		gv.setVerticalSpacing(1);
		gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gv.setGravity(Gravity.CENTER);
		gv.setAdapter(new FaceAdapter(activity, i, itemType, faceType));
		// Move events are consumed, so the grid itself never scrolls; taps still reach the item
		// click listener.
		gv.setOnTouchListener(forbidScroll());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (!Tools.isNetworkOk()) {
					Tools.showMessage(activity, R.string.sys_network_error);
					return;
				}
					
				// Grid positions are page-relative. Adding currentPageIndex * pageSize gives the
				// faceList index: item 3 on page 2 with 20 per page is index 43. Indexes past the
				// end of faceList are ignored.
				int pageSize = FaceMap.getFacePageSize(currentFaceType);
				position += currentPageIndex * pageSize;
				if (position < faceList.size()) {
					String faceKey = faceList.get(position);
					
					int selectionIndex = txtMessage.getSelectionStart();
					// Text types are inserted at the cursor, and emoji are turned into a spannable
					// first; other types are sent at once as their own message, with the key as
					// the body and the grid's itemType.
					if (itemType == SysConstants.ITEM_TYPE_TEXT) {
						if (faceType == SysConstants.FACE_TYPE_TEXT_EMOJI) { // emoji
							CharSequence content = Tools.stringToSpannable(XmppApplication.getInstance(), faceKey, false);
							txtMessage.getText().insert(selectionIndex, content);
						} else {
							txtMessage.getText().insert(selectionIndex, faceKey);
						}
					} else {
						org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
						message.addExtension(new MessageExtension("msgType", "msgType", String.valueOf(SysConstants.MSG_TYPE_NORMAL)));
						message.addExtension(new MessageExtension("chatType", "chatType", String.valueOf(chatType)));
						message.addExtension(new MessageExtension("itemType", "itemType", String.valueOf(itemType)));
						message.setBody(faceKey);
						
						boolean result = sendMessage(message);
						if (!result) {
							Tools.showMessage(activity, R.string.msg_chat_send_message_error);
						}
					}
				}
			}
		});
		
		return gv;
	}
	
	/**
	 * Shared by every grid page; see its use in getGridView.
	 */
	private View.OnTouchListener forbidScroll() {
		return new View.OnTouchListener() {	
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}
	
	// ------ for face
	@Override public void onPageScrollStateChanged(int arg0) {}
	@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
	
	@Override
	public void onPageSelected(int position) {
		// The selected position is reduced modulo the indicator count before being marked; the raw
		// position becomes currentPageIndex for the click offset.
		setImageBackground(position % listPageIndicator.size());
		currentPageIndex = position;
	}
	
	/**
	 * Marks only selectedIndex as focused and resets every other indicator, so exactly one is
	 * highlighted while the index is in range.
	 */
	private void setImageBackground(int selectedIndex) {
		for (int i = 0; i < listPageIndicator.size(); i++) {
			if (i == selectedIndex) {
				listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator_gray_focused);
			} else {
				listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator_gray);
			}
		}
	}

	// smack发送消息
	public boolean sendMessage(org.jivesoftware.smack.packet.Message message) {
		// Text, emoji and sticker messages have no local file, so an empty path goes to the
		// history record.
		return sendMessage(message, "");
	}
	
	// smack发送消息
	public boolean sendMessage(org.jivesoftware.smack.packet.Message message, String filePath) {
		boolean result = false;
		
		if (XmppService.isConnected() ) {
			try {
				message.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
				message.setPacketID(XmppService.getMyJid() + "-" + System.currentTimeMillis());
				message.addExtension(new MessageExtension("groupId", "groupId", String.valueOf(groupId)));
				message.addExtension(new MessageExtension("uid", "uid", XmppService.getMyJid()));
				MessageListener.saveGroupMsgHistory(message, 1, filePath);
				XmppService.sendGroupMessage(message);
				
				result = true;
			} catch (Exception e) {
				XmppService.reconnectToServer();
			}
			
			scrollToBottom();
		} else {
			XmppService.reconnectToServer();
		}
		
		return result;
	}
	
	// 录音动画
	@SuppressLint("HandlerLeak") Handler mRecordHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
	        super.handleMessage(msg);
	        switch(msg.what) {	        	
		        case 0:
		        	if (mRecord_State == RECORD_ING){ //正在录音，则停止录音
		        		stopRecordLightAnimation();	 //结束动画
		        		mRecord_State = RECORD_ED;
		        		recordVoice.stop(); //停止录音
		        		mRecord_Volume = 0; //恢复值，以显示默认的音频条
		        		sendPhoneticMessage();
		        		//停止录音完成后，关闭话筒面板
		        		record_voice_layout.setVisibility(View.GONE);
		        		btnVoice.setText(R.string.voice_nomarl);
		        	}
		        	break;
		        case 1:
		        	//根据系统提供的录音值来改变录音条所显示的高度
		        	ViewGroup.LayoutParams params = mRecordVolume.getLayoutParams();
		        	LogHelper.t(mRecord_Volume + "");
		        	// Maps the amplitude to 1 to 13 steps of mMINVolume, or to mMAXVolume above
		        	// 28000: 1000 falls in 800 to 1600 and gets 4 steps. A value exactly on a
		        	// boundary, such as 400, matches no branch and keeps the bar's previous
		        	// height.
		        	if(mRecord_Volume < 200.0){
		        		params.height = mMINVolume;
		        	}else if (mRecord_Volume > 200.0 && mRecord_Volume < 400){
		        		params.height = mMINVolume * 2;
		        	}else if (mRecord_Volume > 400.0 && mRecord_Volume < 800){
		        		params.height = mMINVolume * 3;
		        	}else if (mRecord_Volume > 800.0 && mRecord_Volume < 1600){
		        		params.height = mMINVolume * 4;
		        	}else if (mRecord_Volume > 1600.0 && mRecord_Volume < 3200){
		        		params.height = mMINVolume * 5;
		        	}else if (mRecord_Volume > 3200.0 && mRecord_Volume < 5000){
		        		params.height = mMINVolume * 6;
		        	}else if (mRecord_Volume > 5000.0 && mRecord_Volume < 7000){
		        		params.height = mMINVolume * 7;
					}else if (mRecord_Volume > 7000.0 && mRecord_Volume < 10000){
						params.height = mMINVolume * 8;
					}else if (mRecord_Volume > 10000.0 && mRecord_Volume < 14000){
						params.height = mMINVolume * 9;
					}else if (mRecord_Volume > 14000.0 && mRecord_Volume < 17000){
						params.height = mMINVolume * 10;
					}else if (mRecord_Volume > 17000.0 && mRecord_Volume < 20000){
						params.height = mMINVolume * 11;
					}else if (mRecord_Volume > 20000.0 && mRecord_Volume < 24000){
						params.height = mMINVolume * 12;
					}else if (mRecord_Volume > 24000.0 && mRecord_Volume < 28000){
						params.height = mMINVolume * 13;
					}else if (mRecord_Volume > 28000.0){
						params.height = mMAXVolume;
					}
		        	mRecordVolume.setLayoutParams(params);
		        	break;
		        case 2:
		        	Tools.showMessage(getActivity(), "还能再录" + msg.arg1 + "秒");
		        	Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
				    vibrator.vibrate(200);	//震动
		        	break;
	        }
        }
    };
    
    /**
     * Drives the three recording lights: what 0, 1 and 2 start one light each, and what 3 cancels
     * and hides every light that has been started.
     */
    Handler mRecordLightHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
	        super.handleMessage(msg);
	        switch(msg.what){
		        case 0:
		        	// Each start checks RECORD_ING, so light messages still queued after a quick
		        	// release show nothing.
		        	if (mRecord_State == RECORD_ING){ //正在录音
			        	mRecordLight_1.setVisibility(View.VISIBLE);
			        	mRecordLight_1_Animation = AnimationUtils.loadAnimation(getActivity(), R.anim.phonetic_record);
			        	mRecordLight_1.setAnimation(mRecordLight_1_Animation);
			        	mRecordLight_1_Animation.startNow();//开始动画
		        	}
		        	break;
		        case 1:
		        	if (mRecord_State == RECORD_ING){ //正在录音
			        	mRecordLight_2.setVisibility(View.VISIBLE);
			        	mRecordLight_2_Animation = AnimationUtils.loadAnimation(getActivity(), R.anim.phonetic_record);
			        	mRecordLight_2.setAnimation(mRecordLight_2_Animation);
			        	mRecordLight_2_Animation.startNow();//开始动画
		        	}
		        	break;
		        case 2:
		        	if (mRecord_State == RECORD_ING){ //正在录音
			        	mRecordLight_3.setVisibility(View.VISIBLE);
			        	mRecordLight_3_Animation = AnimationUtils.loadAnimation(getActivity(), R.anim.phonetic_record);
			        	mRecordLight_3.setAnimation(mRecordLight_3_Animation);
			        	mRecordLight_3_Animation.startNow();//开始动画
		        	}
		        	break;
		        case 3:
		        	if(mRecordLight_1_Animation != null){
			        	mRecordLight_1.clearAnimation();
			        	mRecordLight_1_Animation.cancel();//取消动画
			        	mRecordLight_1.setVisibility(View.GONE);
		        	}
		        	
		        	if(mRecordLight_2_Animation != null){
			        	mRecordLight_2.clearAnimation();
			        	mRecordLight_2_Animation.cancel();//取消动画
			        	mRecordLight_2.setVisibility(View.GONE);
		        	}
		        	
		        	if(mRecordLight_3_Animation != null){
			        	mRecordLight_3.clearAnimation();
			        	mRecordLight_3_Animation.cancel();//取消动画
			        	mRecordLight_3.setVisibility(View.GONE);
		        	}
		        	break;
	        }
        }
    };
    
    /**
     * Staggers the lights at 0, 1 and 2 seconds, so they come on one after another.
     */
    private void startRecordLightAnimation() {
    	mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
    	mRecordLightHandler.sendEmptyMessageDelayed(1, 1000);
    	mRecordLightHandler.sendEmptyMessageDelayed(2, 2000);
    }
    
    private void stopRecordLightAnimation() {
    	// Stops whichever lights have started; it does not remove light starts still queued, which
    	// the RECORD_ING checks skip.
    	mRecordLightHandler.sendEmptyMessage(3);
    }

	/**
	 * Applies local broadcasts to the open chat. Each branch checks that its data exists and,
	 * where a group id is involved, that it matches groupId.
	 */
	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Sent and received messages for this group are appended. The list scrolls only if the
			// user was near the end: with 50 rows after the append, the last visible position must
			// be at least 48, so reading older history is not interrupted.
			if (action.equals("Message_Action_Receive_Group_Msg") || action.equals("Message_Action_Send_Group_Msg")) {
				GroupMsgHistory msgHistory = (GroupMsgHistory)intent.getExtras().getSerializable("groupMsgHistory");
				if (msgHistory != null && listMsgHistory != null && msgHistoryAdapter != null 
						&& groupId > 0 && groupId == msgHistory.getGroupId()) {
					listMsgHistory.add(msgHistory);
					msgHistoryAdapter.notifyDataSetChanged();
					if (msgListView != null) {
						if (msgListView.getLastVisiblePosition() >= listMsgHistory.size() - 2) {
							scrollToBottom();
						}
					}
				}
			} else if (action.equals("Message_Action_Update_Group_User_Info")) {
				if (msgHistoryAdapter != null) {
					listGroupUser = DbHelper.getInstance().getGroupUserList();
					msgHistoryAdapter.updateUserInfo(listGroupUser);
				}
			} else if (action.equals("Userinfo_UpdateMyPortrait")) {
				if (msgHistoryAdapter != null) {
					// Clears the adapter's static myPortraitBitmap before the redraw, so rows do
					// not keep the old own portrait.
					GroupMsgHistoryAdapter.myPortraitBitmap = null;
					msgHistoryAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("Message_Action_Group_Msg_State_Update")) {	// 消息发送状态更新
				int id = intent.getIntExtra("groupId", 0);
				int state = intent.getIntExtra("state", 0);
				String msgId = intent.getStringExtra("msgId");
				// Finds the first loaded message of this group whose msgId matches and sets its
				// send state, then redraws.
				if (groupId > 0 && groupId == id) {
					for (GroupMsgHistory msg : listMsgHistory) {
						if (msg.getGroupId() == groupId && msg.getMsgId().equals(msgId)) {
							msg.setIsSuccess(state);
							msgHistoryAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} else if (action.equals("Userinfo_Detail_Result")) { // 用户详细信息查询结果
				// Looks for the member whose friend uid, as a string, equals the result's jid,
				// copies its nickname and thumbnail, refreshes the adapter and stops at the first
				// match.
				UserInfo usrInfo = (UserInfo) intent.getSerializableExtra("usrInfo");
				if (usrInfo != null && listGroupUser != null) {
					for (int i = 0; i < listGroupUser.size(); i++) {
						if (usrInfo.getMyJid().equals(String.valueOf(listGroupUser.get(i).getFriendUid()))) {
							listGroupUser.get(i).setNickname(usrInfo.getNickname());
							listGroupUser.get(i).setThumbnail(usrInfo.getThumbnail());
							
							if (msgHistoryAdapter != null) {
								msgHistoryAdapter.updateUserInfo(listGroupUser);
							}
							
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading equal to the sensor's maximum range means nothing is near and sets normal
		// mode; any other reading sets in-call mode. For a sensor with a 5.0 range, 0.0 gives
		// in-call mode and 5.0 gives normal mode.
		float range = event.values[0];
        if (range == mSensor.getMaximumRange()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * onPreExecute closes the picker dialog and shows a loading dialog. doInBackground decodes the
	 * image within the screen's size limit, fixes its orientation, saves a copy under a new path
	 * for this sender and group, and sends a base64 thumbnail of that copy through sendImage.
	 * onPostExecute reports failure and hides the loading dialog.
	 */
	private class SendImageTask extends AsyncTask<File, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			if (portraitDialog != null) {
				portraitDialog.onDestroy();
				portraitDialog = null;
			}
			
			Tools.hideKeyboard(activity);
			Tools.showLoadingDialog(activity);
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			boolean sent = true;
			try {
				File imageFile = params[0];
				
				int maxSize = Tools.getImageMaxSize(activity);
				Bitmap bitmap = ImageHelper.decodeFile(imageFile.getAbsolutePath(), maxSize);
				bitmap = BitmapUtils.rotateOrientation(bitmap, imageFile.getPath());
				
				String newFilePath = ImageHelper.generateFilePath(myJid, String.valueOf(groupId));
				ImageHelper.saveBitmapToFile(bitmap, newFilePath);
				
				// This local imageFile hides the field of the same name, and from here on refers
				// to the saved copy; the field is not changed.
				imageFile = new File(newFilePath);
				bitmap = ImageHelper.generateThumbnail(imageFile, maxSize);
				String imageBase64 = Tools.bitmapToBase64(bitmap);
				// The size string comes from the thumbnail, not the saved copy, and is read before
				// recycle frees the bitmap.
				String size = bitmap.getWidth() + "," + bitmap.getHeight();
				bitmap.recycle();

				sent = sendImage(imageBase64, imageFile.getAbsolutePath(), size);
			} catch (Exception e) {
				// Any failure in decoding, saving, encoding or sending ends up here, and
				// onPostExecute shows the generic send error.
				sent = false;
			}
			
			return sent;
		}
		
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Tools.showMessage(activity, R.string.msg_chat_send_message_error);
			}
			
			Tools.hideLoadingDialog();
		}
	}
	
	/**
	 * One cached face tab: its page indicators, grid pages, key list, indicator container and
	 * pager adapter, all stored together by initViewPager.
	 */
	private class FaceObject {
		List<ImageView> listPageIndicator;
		List<View> viewList;
		List<String> faceList;
		LinearLayout pagerIndicatorFace;
		FacePageAdapter adapter;
	}
}
