/*
 * Renders one private conversation: for each MsgHistory the base class picks the left or right
 * bubble by isOut, the date line is shown when present, the avatar is set, and itemType chooses
 * text (0), face (1), sound clip (2), recorded audio (3) or image (4). Avatars are cached in
 * static fields that the constructor and onDestroy both reset, so a new adapter starts without the
 * previous conversation's avatars. onDestroy releases the players and the decoded avatar bitmap
 * when the screen closes.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.MsgHistory;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

import java.util.List;

/**
 * 私聊记录。与GroupMsgHistoryAdapter共用ChatItemAdapter；私聊没有昵称和发送状态，
 * 对方头像取friendPortraitUrl(Chat收到对方资料后更新)
 */
public class MsgHistoryAdapter extends ChatItemAdapter {

	private String friendJid;
	private List<MsgHistory> msgHistoryData;
	/**
	 * Per-conversation key passed to the image loader with each avatar, built as my jid, a slash,
	 * then the friend's jid.
	 */
	private String dir;
	/** 本地没有对方头像时只向服务器查询一次 */
	private boolean isFriendInfoRequested = false;

	/**
	 * Static, so every instance shares them; setPortrait fills them lazily.
	 */
	public static String friendPortraitUrl = null;
	public static String myPortraitUrl = null;
	public static Bitmap myPortraitBitmap = null;

	public MsgHistoryAdapter(Context context, int chatType, String friendJid, List<MsgHistory> msgHistoryData) {
		super(context, chatType);
		// 头像缓存是静态的，每次新建时清空并重新读取
		friendPortraitUrl = null;
		myPortraitUrl = null;
		myPortraitBitmap = null;
		this.friendJid = friendJid;
		this.msgHistoryData = msgHistoryData;
		this.dir = XmppService.getMyJid() + "/" + friendJid;
	}

	public void onDestroy() {
		releasePlayers();

		if (myPortraitBitmap != null) {
			myPortraitBitmap.recycle();
			myPortraitBitmap = null;
		}

		// After these are cleared getCount returns 0, so the list asks for no more rows.
		this.context = null;
		this.msgHistoryData = null;
		this.inflater = null;
		this.holder = null;
		myPortraitUrl = null;
		friendPortraitUrl = null;
	}

	@Override
	public int getCount() {
		return msgHistoryData == null ? 0 : msgHistoryData.size();
	}

	@Override
	public Object getItem(int position) {
		return msgHistoryData == null ? null : msgHistoryData.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reset so that inflateItem assigns this row's holder, whether the view is new or
		// recycled.
		holder = null;
		final MsgHistory item = msgHistoryData.get(position);
		final int isOut = item.getIsOut();
		convertView = inflateItem(convertView, isOut);

		// All three are hidden first because a recycled row may have shown them; only the date can
		// become visible again below.
		holder.txtDateTime.setVisibility(View.GONE);
		holder.nickname.setVisibility(View.GONE);
		holder.msgState.setVisibility(View.GONE);

		setPortrait(holder.imgPortrait, isOut);

		if (!TextUtils.isEmpty(item.getChatDate())) {
			holder.txtDateTime.setText(item.getChatDate());
			holder.txtDateTime.setBackgroundResource(R.drawable.chat_bg_normal_time);
			holder.txtDateTime.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(item.getContent())) {
			switch (item.getItemType()) {
				case 0: {
					setVisibleLayout(holder, holder.layoutContent);
					holder.txtContent.setText(Tools.stringToSpannable(XmppApplication.getInstance(), item.getContent(), false));
					setBackground(holder.layoutContent, chatType, isOut);
					break;
				}
				case 1: {
					showFace(item.getContent(), isOut);
					break;
				}
				case 2: {
					showSound(item.getContent());
					break;
				}
				case 3: {
					showPhonetic(item.getExt(), item.getUnread());
					// A new listener is set on each bind so it captures this row's item, position
					// and side; the stored content is the audio file path given to playPhonetic.
					holder.layoutPhonetic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								item.setUnread(0);
								DbHelper.getInstance().getMsgHistoryDao().update(item);
								playPhonetic(view, isOut, position, item.getContent());
							} catch (Exception e) {
							}
						}
					});
					break;
				}
				case 4: {
					showImage(item.getBigImg(), item.getId(), item.getFriendJid(), isOut);
					// 发出的图片是本地文件；收到的是"小图url"，由图片加载器下载缓存
					String path = item.getContent();
					// Only content starting with an http or https scheme goes to the image loader;
					// anything else is decoded as a local file path.
					if (path.startsWith("http://") || path.startsWith("https://")) {
						ImageloaderHelper.setImage(holder.imageContent, path, R.drawable.default_image);
					} else {
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						holder.imageContent.setImageBitmap(bitmap);
					}
					break;
				}
			}
		}
		return convertView;
	}

	/**
	 * 自己的头像优先用偏好里的base64，其次用头像url；对方的头像用friendPortraitUrl，
	 * 没有时从本地用户资料或会话列表取，再没有就向服务器查询
	 */
	private void setPortrait(ImageView imageView, int isOut) {
		if (isOut == 1) {
			String myPortraitBase64 = PreferenceUtils.getPrefStringByKey(context, "login_info", "user_portrait_base64");
			if (!TextUtils.isEmpty(myPortraitBase64)) {
				// The base64 avatar is decoded and compressed to 60 dp once, then the cached
				// static bitmap is reused by every later outgoing row.
				if (myPortraitBitmap == null) {
					myPortraitBitmap = Tools.base64ToBitmap(myPortraitBase64);
					myPortraitBitmap = ImageHelper.CompressionBitmap(myPortraitBitmap, Tools.dip2px(context, 60));
				}
				imageView.setImageBitmap(myPortraitBitmap);
			} else {
				// The URL preference is read only while the cached field is null, so once until
				// the constructor or onDestroy clears it.
				if (myPortraitUrl == null) {
					myPortraitUrl = PreferenceUtils.getPrefStringByKey(context, "login_info", "user_portrait_url");
				}
				ImageloaderHelper.setImage(imageView, myPortraitUrl, R.drawable.default_portrait, dir, null);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PersonPage.class);
					intent.putExtra("jid", XmppService.getMyJid());
					// The own profile uses the same from value as the friend's profile but also
					// adds the no bottom extra.
					intent.putExtra("from", 2);
					intent.putExtra("no bottom", true);
					context.startActivity(intent);
				}
			});
		} else {
			// Without a cached URL the lookup order is the local user info thumbnail, then the
			// conversation list entry's portrait URL.
			if (TextUtils.isEmpty(friendPortraitUrl)) {
				UserInfo userInfo = DbHelper.getInstance().getUserInfo(friendJid);
				if (userInfo != null && !TextUtils.isEmpty(userInfo.getThumbnail())) {
					friendPortraitUrl = userInfo.getThumbnail();
				} else {
					MsgList msgList = DbHelper.getInstance().getMsgList(friendJid);
					if (msgList != null && !TextUtils.isEmpty(msgList.getPortraitUrl())) {
						friendPortraitUrl = msgList.getPortraitUrl();
					}
				}
			}
			if (TextUtils.isEmpty(friendPortraitUrl)) {
				imageView.setImageResource(R.drawable.default_portrait);
				// The flag is per instance, so binding more incoming rows before a reply arrives
				// sends no further requests, while a new adapter may ask once more.
				if (!isFriendInfoRequested) {
					isFriendInfoRequested = true;
					// 查询会等待服务器回复，不放在主线程；结果由Chat收到后更新friendPortraitUrl
					final String jid = friendJid;
					new Thread(new Runnable() {
						@Override
						public void run() {
							XmppService.getUserInfoDetail(jid, 1);
						}
					}).start();
				}
			} else {
				ImageloaderHelper.setImage(imageView, friendPortraitUrl, R.drawable.default_portrait, dir, null);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PersonPage.class);
					intent.putExtra("jid", friendJid);
					intent.putExtra("from", 2);
					context.startActivity(intent);
				}
			});
		}
	}
}
