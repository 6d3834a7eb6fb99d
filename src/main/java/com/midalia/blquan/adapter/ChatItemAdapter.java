/*
 * Shared base for the private and group chat history adapters. A caller first gets a row from
 * inflateItem, which also sets the holder field for that row. It then calls one of showFace,
 * showSound, showPhonetic or showImage to fill that row's bubble. setVisibleLayout leaves only one
 * content layout showing, so a recycled row never keeps an old kind of content. Sound clips play
 * through a static SoundPool that every instance shares, while recorded audio plays through one
 * MediaPlayer per adapter. That player remembers the last row and animation it started, so a new
 * tap stops the earlier playback.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.ImageViewer;
import com.midalia.blquan.xmpp.XmppApplication;

import java.io.IOException;

/**
 * 私聊(MsgHistoryAdapter)和群聊(GroupMsgHistoryAdapter)记录共用的部分：左右两种气泡行，
 * 表情、神音、语音、图片四种内容的显示，以及声音的播放。
 * Rows with isOut 0 use the left layout and rows with isOut 1 the right.
 */
public abstract class ChatItemAdapter extends BaseAdapter {
	protected Context context;
	protected LayoutInflater inflater = null;
	protected int chatType = 0;
	/**
	 * Set by each inflateItem call and read by the show methods, so those must run after
	 * inflateItem for the same row and before the next row is inflated.
	 */
	protected ViewHolder holder = null;
	/**
	 * Static, so a clip tapped in any chat adapter stops the clip started from another one.
	 */
	private static SoundPool soundPool;
	/**
	 * Holds the value soundPool.load returned; showSound treats a value above 0 as a loaded clip
	 * that may be stopped.
	 */
	private static int streamID;
	/**
	 * Last face or sound resource looked up; 0 when the face key matched no face map.
	 */
	int resourceId = 0;

	private MediaPlayer mediaPlayer;
	/**
	 * Position and animation of the last recorded audio started; playPhonetic uses them to stop
	 * the old animation and to treat a second tap on the same position as stop.
	 */
	private int lastPlayPosition;
	private AnimationDrawable lastPlayAnima;

	protected ChatItemAdapter(Context context, int chatType) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.chatType = chatType;
	}

	/**
	 * Releases the shared sound pool and the media player.
	 */
	protected void releasePlayers() {
		// Setting the static field to null stops showSound from stopping or releasing a pool that
		// is already released.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}

		// The media player is stopped and released only while it is playing; otherwise it is kept.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void onPause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		// selectDrawable(0) puts the play icon back on its first frame so the row looks idle.
		if (lastPlayAnima != null) {
			lastPlayAnima.stop();
			lastPlayAnima.selectDrawable(0);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the row view for this side and sets holder to its ViewHolder.
	 */
	protected View inflateItem(View convertView, int isOut) {
		// Each side keeps its holder under the key tag_firstLayout + isOut. A recycled left row
		// has nothing under tag_firstLayout + 1, so reusing it for an outgoing message inflates a
		// new right row instead.
		if (convertView == null || convertView.getTag(R.id.tag_firstLayout + isOut) == null) {
			if (isOut == 0) {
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
		return convertView;
	}

	/**
	 * Item type 1: a face picture, or the key as plain text when it is not a known face.
	 */
	protected void showFace(String key, int isOut) {
		int rId = 0;
		// The prefix picks the face map, and element 1 of the entry is the drawable id as text. A
		// key with none of the three prefixes keeps rId 0 and is shown as plain text.
		if (key.startsWith("[dabiaoqing_")) {
			rId = Integer.parseInt(FaceMap.getDaBiaoQing().get(key)[1]);
		} else if (key.startsWith("[gongting_")) {
			rId = Integer.parseInt(FaceMap.getGongTing().get(key)[1]);
		} else if (key.startsWith("[chaowen_")) {
			rId = Integer.parseInt(FaceMap.getChaoWen().get(key)[1]);
		}
		resourceId = rId;
		if (resourceId > 0) {
			setVisibleLayout(holder, holder.layoutFace);
			// Clears text left over from a recycled row.
			holder.txtContent.setText(null);
			holder.faceContent.setImageResource(resourceId);
			// The face is decoded only to read its pixel size.
			Bitmap bitmap = BitmapFactory.decodeResource(XmppApplication.getInstance().getResources(), resourceId);
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			int newSize = Tools.dip2px(XmppApplication.getInstance(), 80);
			// Resetting to wrap content first stops a size set for an earlier face on a recycled
			// row from carrying over.
			holder.faceContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Scale oversized faces down to fit within newSize, keeping the aspect ratio
			if (width > newSize || height > newSize) {
				// The longer side is scaled to newSize. For example, a 200x100 bitmap with newSize
				// 160 gives scale 0.8 and a 160x80 view.
				if (width > height) {
					float scale = ((float) newSize) / width;
					float scaledHeight = height * scale;
					holder.faceContent.setLayoutParams(new RelativeLayout.LayoutParams(newSize, (int) scaledHeight));
				} else {
					float scale = ((float) newSize) / height;
					float scaledWidth = width * scale;
					holder.faceContent.setLayoutParams(new RelativeLayout.LayoutParams((int) scaledWidth, newSize));
				}
			}
		} else {
			setVisibleLayout(holder, holder.layoutContent);
			holder.txtContent.setText(key);
			setBackground(holder.layoutContent, chatType, isOut);
		}
	}

	/**
	 * Item type 2: a sound clip bubble that plays its raw sound when tapped.
	 */
	protected void showSound(final String key) {
		setVisibleLayout(holder, holder.layoutVoice);
		// Element 0 of the entry is the label shown in the bubble.
		holder.voiceContent.setText(FaceMap.getShengYin().get(key)[0]);
		holder.voiceContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw sound resource is looked up on each tap, from element 1 of the voice map
				// entry.
				resourceId = Integer.parseInt(FaceMap.getVoiceMap().get(key)[1]);
				// Any earlier clip is stopped and its pool released before a new single-stream
				// pool is built for this one.
				if (soundPool != null && streamID > 0) {
					soundPool.stop(streamID);
					soundPool.release();
				}

				soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
				streamID = soundPool.load(context, resourceId, 1);
				// Playback waits for the load to finish, because SoundPool loads asynchronously.
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						soundPool.play(1, 1, 1, 1, 0, 1f);
					}
				});
			}
		});
	}

	/**
	 * Item type 3: a recorded audio bubble; the caller sets the click that calls playPhonetic.
	 */
	protected void showPhonetic(String ext, int unread) {
		setVisibleLayout(holder, holder.layoutPhonetic);
		// ext is the length in seconds as text, shown followed by a seconds mark.
		holder.phoneticTime.setText(ext + "″");
		int count = Integer.parseInt(ext);
		// The play bar grows 2dp per second from 60dp, so 5 seconds gives 70dp. An ext that is not
		// an integer throws NumberFormatException here.
		holder.phoneticPlay.setWidth(Tools.dip2px(context, (60 + (count * 2))));
		// unread 1 shows the notice icon above the duration; any other value clears it, which
		// matters on recycled rows.
		if (1 == unread) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.notice);
			holder.phoneticTime.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		} else {
			holder.phoneticTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * Plays the audio file of the tapped row (view is its layoutPhonetic).
	 */
	protected void playPhonetic(View view, int isOut, final int position, String path) throws IOException {
		if (lastPlayAnima != null) {
			lastPlayAnima.stop();
			lastPlayAnima.selectDrawable(0);
		}

		TextView phoneticTime = (TextView) view.findViewById(R.id.phoneticTime);
		// Playing counts as listening, so the unread icon is removed at once.
		phoneticTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		TextView phoneticPlay = (TextView) view.findViewById(R.id.phoneticPlay);
		// Left rows hold the animation as the left compound drawable (index 0), right rows as the
		// right one (index 2).
		final AnimationDrawable phoneticPlayAnima = (AnimationDrawable) phoneticPlay.getCompoundDrawables()[isOut == 0 ? 0 : 2];
		lastPlayAnima = phoneticPlayAnima;
		phoneticPlayAnima.start();

		// One MediaPlayer is reused; reset returns it to idle so that setDataSource may be called
		// again.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				// Tapping the item that is playing only stops it
				if (lastPlayPosition == position) {
					// The animation started above is stopped again, so this tap leaves the row
					// idle.
					if (phoneticPlayAnima.isRunning()) {
						phoneticPlayAnima.stop();
						phoneticPlayAnima.selectDrawable(0);
					}
					return;
				}
			}
			mediaPlayer.reset();
		}
		// Recorded only when a new playback starts, so the next tap on this position stops it.
		lastPlayPosition = position;

		mediaPlayer.setDataSource(path);
		// prepare runs synchronously and may throw IOException for an unreadable path;
		// playPhonetic passes that on to its caller.
		mediaPlayer.prepare();
		mediaPlayer.start();

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Puts the icon back on its first frame when the file ends.
				if (phoneticPlayAnima.isRunning()) {
					phoneticPlayAnima.stop();
					phoneticPlayAnima.selectDrawable(0);
				}

				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			}
		});
	}

	/**
	 * Item type 4: the image bubble, sized to the screen, opening ImageViewer when tapped. The
	 * caller loads the picture into holder.imageContent.
	 */
	protected void showImage(final String bigImg, final int id, final String friendJid, int isOut) {
		setVisibleLayout(holder, holder.layoutImage);
		setBackground(holder.layoutImage, 0, isOut);

		// Screen size is read once per adapter and cached; context must be an Activity for this
		// cast.
		if (screenWidth == 0 || screenHeight == 0) {
			int[] size = Tools.getScreenSize((Activity) context);
			screenWidth = size[0];
			screenHeight = size[1];
		}

		holder.imageContent.setAdjustViewBounds(true);
		// With setAdjustViewBounds the picture keeps its aspect ratio within a third of the screen
		// each way. For example, a 1080x1920 screen allows at most 360x640.
		holder.imageContent.setMaxWidth(screenWidth / 3);
		holder.imageContent.setMaxHeight(screenHeight / 3);
		holder.imageContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ImageViewer gets the big image, the message id as text and the friend jid in one
				// array, plus the isFromChat flag.
				String[] param = new String[] { bigImg, String.valueOf(id), friendJid };
				Intent intent = new Intent(context, ImageViewer.class);
				intent.putExtra("array", param);
				intent.putExtra("isFromChat", true);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Called on every bind, because a recycled row may still show another content layout.
	 */
	protected void setVisibleLayout(ViewHolder holder, View layout) {
		holder.layoutContent.setVisibility(View.GONE);
		holder.layoutFace.setVisibility(View.GONE);
		holder.layoutVoice.setVisibility(View.GONE);
		holder.layoutImage.setVisibility(View.GONE);
		holder.layoutPhonetic.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);
	}

	protected void setBackground(RelativeLayout layoutContent, int chatType, int isOut) {
		if (isOut == 0) {
			layoutContent.setBackgroundResource(R.drawable.chat_bg_left);
		} else {
			layoutContent.setBackgroundResource(R.drawable.chat_bg_right);
		}
	}

	/**
	 * Both stay 0 until showImage first reads the screen size.
	 */
	private int screenWidth, screenHeight = 0;

	/**
	 * Views of one row side, stored by inflateItem as that row's tag.
	 */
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
