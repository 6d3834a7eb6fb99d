package com.midalia.blquan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupMsgHistory;
import com.midalia.blquan.db.model.GroupUserInfo;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.util.GroupUserInfoHelper;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.ImageViewer;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;
import com.midalia.blquan.xmpp.listener.MessageStateListener;

import java.util.List;

/**
 * Lists group chat history. Rows with isOut 0 use the left layout and rows with isOut 1 the right.
 * Item type selects the content: 0 text, 1 face, 2 sound clip, 3 recorded audio, 4 image.
 */
public class GroupMsgHistoryAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater = null;
	private int chatType = 0;
	private ViewHolder holder = null;
	private RotateAnimation refreshingAnimation;

	private List<GroupMsgHistory> groupMsgHistoryData;
	private List<GroupUserInfo> groupUserInfoData;
	private int groupId;
	private String dir;
	private static SoundPool soundPool;
	private static int streamID;
	int resourceId = 0;

	private MediaPlayer mediaPlayer;
	/**
	 * Tapping the row at this position while it is playing stops playback instead of restarting
	 * it.
	 */
	private int lastPlayPosition;
	private AnimationDrawable lastPlayAnima;

	public static String myProtraitUrl = null;
	public static Bitmap myProtraitBitmap = null;

	public GroupMsgHistoryAdapter(Context context, int chatType, int groupId, List<GroupMsgHistory> groupMsgHistoryData, List<GroupUserInfo> groupUserInfoData) {
		// The portrait cache is static and shared across instances, so each new adapter clears it
		// and reads the preferences again.
		myProtraitUrl = null;
		myProtraitBitmap = null;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.chatType = chatType;
		this.groupId = groupId;
		this.groupMsgHistoryData = groupMsgHistoryData;
		this.groupUserInfoData = groupUserInfoData;
		// This directory is used as the image cache for portraits, one per user and group.
		this.dir = XmppService.getMyJid() + "/group/" + groupId;
		this.refreshingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
		LinearInterpolator lir = new LinearInterpolator();
		this.refreshingAnimation.setInterpolator(lir);
	}

	/**
	 * This releases the shared sound pool and the static portrait bitmap. Afterwards getCount
	 * returns 0.
	 */
	public void onDestroy() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (myProtraitBitmap != null) {
			myProtraitBitmap.recycle();
			myProtraitBitmap = null;
		}

		this.context = null;
		this.groupMsgHistoryData = null;
		this.groupUserInfoData = null;
		this.inflater = null;
		this.holder = null;
		myProtraitUrl = null;
	}

	/**
	 * Stops playback and rewinds the playing animation to its first frame.
	 */
	public void onPause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		if (lastPlayAnima != null) {
			lastPlayAnima.stop();
			lastPlayAnima.selectDrawable(0);
		}
	}

	@Override
	public int getCount() {
		return groupMsgHistoryData == null ? 0 : groupMsgHistoryData.size();
	}

	@Override
	public Object getItem(int position) {
		return groupMsgHistoryData == null ? null : groupMsgHistoryData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		final GroupMsgHistory item = groupMsgHistoryData.get(position);
		final int isOut = item.getIsOut();
		// The holder is stored under a key that differs for incoming and outgoing rows. A recycled
		// view inflated for the other side has no tag under this key, so it is inflated again
		// instead of reusing the wrong layout.
		if (convertView == null || convertView.getTag(R.id.tag_firstLayout + isOut) == null) {
			if (item.getIsOut() == 0) {
				convertView = inflater.inflate(R.layout.chat_item_left, null);
			} else {
				convertView = inflater.inflate(R.layout.chat_item_right, null);
			}

			holder = new ViewHolder();
			holder.layoutContent = (RelativeLayout) convertView.findViewById(R.id.layoutContent);
			holder.layoutFace = (RelativeLayout) convertView.findViewById(R.id.layoutFace);
			holder.layoutVoice = (RelativeLayout) convertView.findViewById(R.id.layoutVoice);
			holder.layoutPhonetic = (RelativeLayout) convertView.findViewById(R.id.layoutPhonetic);
			holder.layoutImage = (RelativeLayout) convertView.findViewById(R.id.layoutImage);

			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.imgPortrait = (ImageView) convertView.findViewById(R.id.imgPortrait);
			holder.txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
			holder.msgState = (ImageView) convertView.findViewById(R.id.msgState);
			holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
			holder.faceContent = (ImageView) convertView.findViewById(R.id.faceContent);
			holder.voiceContent = (TextView) convertView.findViewById(R.id.voiceContent);
			holder.phoneticTime = (TextView) convertView.findViewById(R.id.phoneticTime);
			holder.phoneticPlay = (TextView) convertView.findViewById(R.id.phoneticPlay);
			holder.imageContent = (ImageView) convertView.findViewById(R.id.imageContent);
			convertView.setTag(R.id.tag_firstLayout + isOut, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.tag_firstLayout + isOut);
		}

		// These views are reset on every bind because a recycled row may have been hidden by the
		// system-notice branch below.
		holder.txtDateTime.setVisibility(View.GONE);
		holder.txtContent.setVisibility(View.VISIBLE);
		holder.imgPortrait.setVisibility(View.VISIBLE);

		setProtrait(holder.imgPortrait, item.getFriendJid(), isOut, item.getGroupId());
		setNickname(holder.nickname, item.getFriendJid(), isOut);

		if (!TextUtils.isEmpty(item.getChatDate())) {
			holder.txtDateTime.setText(item.getChatDate());
			holder.txtDateTime.setVisibility(View.VISIBLE);
			holder.txtDateTime.setBackgroundResource(R.drawable.chat_bg_normal_time);
			if (chatType == 0) {
				holder.txtDateTime.setBackgroundResource(R.drawable.chat_bg_normal_time);
			}
		}

		if (!TextUtils.isEmpty(item.getContent())) {
			switch (item.getItemType()) {
				case 0: {
					setVisableLayout(holder, holder.layoutContent);
					CharSequence content = Tools.stringToSpannable(XmppApplication.getInstance(), item.getContent(), false);
					holder.txtContent.setText(content);
					setBackgroud(holder.layoutContent, chatType, isOut);
					break;
				}
				case 1: {
					String key = item.getContent();
					int rId = 0;
					// The prefix selects the face map, and the key must be present in that map.
					// Keys with any other prefix leave rId at 0 and are shown as plain text.
					if (key.startsWith("[dabiaoqing_")) {
						rId = Integer.parseInt(FaceMap.getDaBiaoQing().get(key)[1]);
					} else if (key.startsWith("[gongting_")) {
						rId = Integer.parseInt(FaceMap.getGongTing().get(key)[1]);
					} else if (key.startsWith("[chaowen_")) {
						rId = Integer.parseInt(FaceMap.getChaoWen().get(key)[1]);
					}
					// This field is shared with the sound-clip click handler, which overwrites it.
					resourceId = rId;
					if (resourceId > 0) {
						setVisableLayout(holder, holder.layoutFace);
						holder.txtContent.setText(null);
						holder.faceContent.setImageResource(resourceId);
						Bitmap bitmap = BitmapFactory.decodeResource(XmppApplication.getInstance().getResources(), resourceId);
						final int width = bitmap.getWidth();
						final int height = bitmap.getHeight();
						int newSize = Tools.dip2px(XmppApplication.getInstance(), 80);
						// Go back to WRAP_CONTENT first, or a recycled view keeps the scaled size
						// of the previous face.
						holder.faceContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

						// Scale oversized faces down to fit within newSize, keeping the aspect ratio
						if (width > newSize || height > newSize) {
							// For example, with newSize 160, a 320×200 face scales by 0.5 to
							// 160×100, and a 100×400 face scales by 0.4 to 40×160.
							if (width > height) {
								float scale = ((float) newSize) / width;
								float temp = height * scale;
								holder.faceContent.setLayoutParams(new RelativeLayout.LayoutParams(newSize, (int) temp));
							} else {
								float scale = ((float) newSize) / height;
								float temp = width * scale;
								holder.faceContent.setLayoutParams(new RelativeLayout.LayoutParams((int) temp, newSize));
							}
						}
					} else {
						setVisableLayout(holder, holder.layoutContent);
						holder.txtContent.setText(item.getContent());
						setBackgroud(holder.layoutContent, chatType, isOut);
					}
					break;
				}
				case 2: {
					setVisableLayout(holder, holder.layoutVoice);
					// Index 0 of the map entry is the label shown on the bubble.
					holder.voiceContent.setText(FaceMap.getShenYin().get(item.getContent())[0]);
					holder.voiceContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Index 1 of the voice map entry is parsed as the raw resource to
							// load.
							resourceId = Integer.parseInt(FaceMap.getVoiceMap().get(item.getContent())[1]);
							// Only one sound plays at a time. The previous pool is stopped and
							// released before a one-stream pool replaces it.
							if (soundPool != null && streamID > 0) {
								soundPool.stop(streamID);
								soundPool.release();
							}

							soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
							streamID = soundPool.load(context, resourceId, 1);
							soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
								@Override
								public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
									// Loading is asynchronous, so playback starts only once the
									// load-complete callback fires.
									soundPool.play(1, 1, 1, 1, 0, 1f);
								}
							});
						}
					});
					break;
				}
				case 3: {
					setVisableLayout(holder, holder.layoutPhonetic);
					// Ext holds the clip length in seconds as an integer string. The bar is 60 dp
					// plus 2 dp per second, so a 10-second clip is 80 dp wide.
					holder.phoneticTime.setText(item.getExt() + "″");
					int count = Integer.parseInt(item.getExt());
					holder.phoneticPlay.setWidth(Tools.dip2px(context, (60 + (count * 2))));
					// An unread clip shows the notice icon above its length. Tapping the clip
					// clears the flag and saves it to the database.
					if (1 == item.getUnread()) {
						Drawable drawable = context.getResources().getDrawable(R.drawable.notice);
						holder.phoneticTime.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
					} else {
						holder.phoneticTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					}
					holder.layoutPhonetic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								if (lastPlayAnima != null) {
									lastPlayAnima.stop();
									lastPlayAnima.selectDrawable(0);
								}
								item.setUnread(0);
								DbHelper.getInstance().getGroupMsgHistoryDao().update(item);

								TextView phoneticTime = (TextView) view.findViewById(R.id.phoneticTime);
								phoneticTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

								TextView phoneticPlay = (TextView) view.findViewById(R.id.phoneticPlay);
								// Compound drawables are ordered left, top, right, bottom.
								// Incoming rows animate the left drawable (0) and outgoing rows
								// the right (2), and that drawable must be an AnimationDrawable.
								final AnimationDrawable phoneticPlayAnima = (AnimationDrawable) phoneticPlay.getCompoundDrawables()[item.getIsOut() == 0 ? 0 : 2];
								lastPlayAnima = phoneticPlayAnima;
								phoneticPlayAnima.start();

								if (mediaPlayer == null) {
									mediaPlayer = new MediaPlayer();
								} else {
									if (mediaPlayer.isPlaying()) {
										mediaPlayer.stop();
										// Tapping the item that is playing only stops it
										if (lastPlayPosition == position) {
											if (phoneticPlayAnima.isRunning()) {
												phoneticPlayAnima.stop();
												phoneticPlayAnima.selectDrawable(0);
											}
											return;
										}
									}
									// A used MediaPlayer must be reset to the idle state before
									// setDataSource can be called again.
									mediaPlayer.reset();
								}
								lastPlayPosition = position;

								mediaPlayer.setDataSource(item.getContent());
								mediaPlayer.prepare();
								mediaPlayer.start();

								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										if (phoneticPlayAnima.isRunning()) {
											phoneticPlayAnima.stop();
											phoneticPlayAnima.selectDrawable(0);
										}

										if (mediaPlayer != null && mediaPlayer.isPlaying()) {
											mediaPlayer.stop();
										}
									}
								});
							} catch (Exception e) {
							}
						}
					});
					break;
				}
				case 4: {
					setVisableLayout(holder, holder.layoutImage);
					setBackgroud(holder.layoutImage, 0, isOut);

					// The screen size is read once, on the first image row. The cast requires the
					// context to be an Activity.
					if (screenWidth == 0 || screenHeight == 0) {
						int[] size = Tools.getScreenSize((Activity) context);
						screenWidth = size[0];
						screenHeight = size[1];
					}

					holder.imageContent.setAdjustViewBounds(true);
					holder.imageContent.setMaxWidth(screenWidth / 3);
					// Images are capped at one third of the screen in each direction, and
					// adjustViewBounds keeps the aspect ratio.
					holder.imageContent.setMaxHeight(screenHeight / 3);
					holder.imageContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The array is passed by position in the order big image, message id,
							// sender jid.
							String[] param = new String[] { item.getBigImg(), String.valueOf(item.getId()), String.valueOf(item.getFriendJid()) };
							Intent intent = new Intent(context, ImageViewer.class);
							intent.putExtra("array", param);
							intent.putExtra("isFromChat", true);
							context.startActivity(intent);
						}
					});

					// Outgoing image content is always a local file path.
					if (isOut == 1) {
						Bitmap bitmap = BitmapFactory.decodeFile(item.getContent());
						holder.imageContent.setImageBitmap(bitmap);
					} else {
						final String path = item.getContent();
						if (path.startsWith("http://")) {
							// Remote image: download it, save a local copy and point the message at it
							holder.imageContent.setImageResource(R.drawable.default_image);
							RequestQueue mQueue = Volley.newRequestQueue(context);
							ImageRequest imageRequest = new ImageRequest(path, new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap bitmap) {
									if (bitmap != null) {
										String thumbnailPath = ImageHelper.generateFilePath(item.getMyJid(), String.valueOf(item.getGroupId()));
										ImageHelper.saveBitmapToFile(bitmap, thumbnailPath);
										DbHelper.getInstance().updateGroupMsgHistoryImagePath(item.getId(), thumbnailPath, "");
										// The content now points at the saved file, so the next
										// bind decodes it instead of downloading it again.
										groupMsgHistoryData.get(position).setContent(thumbnailPath);
										notifyDataSetChanged();
									}
								}
							}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Tools.showMessage(context, R.string.chat_download_faild);
								}
							});
							mQueue.add(imageRequest);
						} else {
							Bitmap bitmap = BitmapFactory.decodeFile(item.getContent());
							holder.imageContent.setImageBitmap(bitmap);
						}
					}
					break;
				}
			}
		}

		if (item.getIsOut() == 1) {
			holder.msgState.setVisibility(View.GONE);
			// The values mean -1 failed, 0 sending and 1 sent. Any other value leaves the state
			// icon hidden.
			switch (item.getIsSuccess()) {
				case -1: {
					holder.msgState.clearAnimation();
					holder.msgState.setVisibility(View.VISIBLE);
					holder.msgState.setImageResource(R.drawable.msg_failed);
					holder.msgState.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The row goes back to sending only when the resend call reports
							// success.
							boolean result = XmppService.sendGroupMessage(item.getMsgId(), item.getMsgXml());
							if (result) {
								item.setIsSuccess(0);
								notifyDataSetChanged();
							}
						}
					});
					break;
				}
				case 0: {
					holder.msgState.setImageResource(R.drawable.msg_sending);
					// This single rotating animation instance is shared by every row that is
					// sending.
					holder.msgState.startAnimation(refreshingAnimation);
					holder.msgState.setOnClickListener(null);
					holder.msgState.setVisibility(View.VISIBLE);
					MessageStateListener.getInstance().addGroupMessageStateListener(item.getGroupId(), item.getMsgId());
					break;
				}
				case 1: {
					holder.msgState.clearAnimation();
					holder.msgState.setVisibility(View.GONE);
					holder.msgState.setOnClickListener(null);
					break;
				}
			}
		}

		// System notices reuse the date bubble for their text and hide the portrait and nickname.
		// This runs after the content switch so it overrides what that switch showed.
		if (item.getMsgType() == 1) {
			holder.txtDateTime.setText(item.getContent());
			holder.txtDateTime.setBackgroundResource(R.drawable.chat_bg_normal_time);
			holder.txtDateTime.setVisibility(View.VISIBLE);
			holder.layoutContent.setVisibility(View.GONE);

			holder.imgPortrait.setVisibility(View.GONE);

			holder.nickname.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Exactly one content layout is visible at a time.
	 */
	private void setVisableLayout(ViewHolder hodler, View layout) {
		hodler.layoutContent.setVisibility(View.GONE);
		hodler.layoutFace.setVisibility(View.GONE);
		hodler.layoutVoice.setVisibility(View.GONE);
		hodler.layoutImage.setVisibility(View.GONE);
		hodler.layoutPhonetic.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);
	}

	private void setBackgroud(RelativeLayout layoutContent, int chatType, int isOut) {
		if (isOut == 0) {
			layoutContent.setBackgroundResource(R.drawable.chat_bg_left);
		} else {
			layoutContent.setBackgroundResource(R.drawable.chat_bg_right);
		}
	}

	public void updateUserInfo(List<GroupUserInfo> groupUserInfoData) {
		this.groupUserInfoData = groupUserInfoData;
		notifyDataSetChanged();
	}

	/**
	 * For outgoing rows, a portrait stored as base64 in preferences wins over the URL. It is
	 * decoded and compressed to 60 dp once into the static bitmap. Unknown group members trigger a
	 * fetch of their info, and updateUserInfo later rebinds the rows.
	 */
	private void setProtrait(ImageView imageView, final int friendUid, int isOut, int groupId) {
		if (isOut == 1) {
			String myProtraitBase64 = PreferenceUtils.getPrefStringByKey(context, "login_info", "user_portrait_base64");
			if (!TextUtils.isEmpty(myProtraitBase64)) {
				if (myProtraitBitmap == null) {
					myProtraitBitmap = Tools.base64ToBitmap(myProtraitBase64);
					myProtraitBitmap = ImageHelper.CompressionBitmap(myProtraitBitmap, Tools.dip2px(context, 60));
				}
				imageView.setImageBitmap(myProtraitBitmap);
			} else {
				if (myProtraitUrl == null) {
					myProtraitUrl = PreferenceUtils.getPrefStringByKey(context, "login_info", "user_portrait_url");
				}
				ImageloaderHelper.setImage(imageView, myProtraitUrl, R.drawable.default_portrait, dir, null);
			}

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PersonPage.class);
					intent.putExtra("jid", XmppService.getMyJid());
					intent.putExtra("from", 2);
					intent.putExtra("no bottom", true);
					context.startActivity(intent);
				}
			});
		} else {
			String friendProtraitUrl = "";
			if (groupUserInfoData != null) {
				for (GroupUserInfo user : groupUserInfoData) {
					if (user.getFriendUid() == friendUid) {
						friendProtraitUrl = user.getThumbnail();
						break;
					}
				}
			}

			if (TextUtils.isEmpty(friendProtraitUrl)) {
				GroupUserInfoHelper.getGroupUserInfo(friendUid);
			} else {
				ImageloaderHelper.setImage(imageView, friendProtraitUrl, R.drawable.default_portrait, dir, null);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, PersonPage.class);
						intent.putExtra("jid", String.valueOf(friendUid));
						intent.putExtra("from", 2);
						context.startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * There is no break, so the last entry with this uid supplies the name. The name is empty when
	 * no entry matches. Outgoing rows never show a nickname.
	 */
	private void setNickname(TextView txtNickname, int friendUid, int isOut) {
		if (isOut != 1) {
			String nickname = "";
			if (groupUserInfoData != null) {
				for (GroupUserInfo user : groupUserInfoData) {
					if (user.getFriendUid() == friendUid) {
						nickname = user.getNickname();
					}
				}
			}

			txtNickname.setText(nickname);
			txtNickname.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zero means not measured yet, and the values are filled in lazily.
	 */
	private int screenWidth, screenHeight = 0;

	static final class ViewHolder {
		public TextView nickname;
		public ImageView imgPortrait;
		public TextView txtDateTime;
		public ImageView msgState;

		public RelativeLayout layoutContent;
		public RelativeLayout layoutFace;
		public RelativeLayout layoutVoice;
		public RelativeLayout layoutPhonetic;
		public RelativeLayout layoutImage;

		public TextView txtContent;
		public ImageView faceContent;
		public TextView voiceContent;
		public TextView phoneticTime;
		public TextView phoneticPlay;
		public ImageView imageContent;
	}

}
