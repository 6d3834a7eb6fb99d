/*
 * Binds stored group chat messages to list rows, sharing row inflation, backgrounds, media display
 * and audio players with ChatItemAdapter. Each bind fills the row from one GroupMsgHistory:
 * portrait and nickname, date header, a body chosen by item type, then a send-state icon for
 * outgoing messages. Sender portraits and nicknames come from the member list, which
 * updateUserInfo can replace later so rows refresh once member details arrive. Remote images are
 * downloaded, saved to a file and written back to the database and the item. onDestroy releases
 * players and drops the data, so the adapter should not be bound again after it.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupMsgHistory;
import com.midalia.blquan.db.model.GroupUserInfo;
import com.midalia.blquan.http.Volley;
import com.midalia.blquan.util.GroupUserInfoHelper;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;
import com.midalia.blquan.xmpp.listener.MessageStateListener;

import java.util.List;

public class GroupMsgHistoryAdapter extends ChatItemAdapter {
	/**
	 * Spinner shown on outgoing messages still sending; one animation object is started on each
	 * such row.
	 */
	private RotateAnimation refreshingAnimation;

	private List<GroupMsgHistory> groupMsgHistoryData;
	private List<GroupUserInfo> groupUserInfoData;
	private int groupId;
	/**
	 * Passed to ImageloaderHelper.setImage for every portrait; built from the own jid and group
	 * id, e.g. jid "100" and group 7 give "100/group/7".
	 */
	private String dir;

	/**
	 * Static, so shared by every instance: the own portrait URL and decoded bitmap are read once
	 * and reused across rows, and the constructor clears them so a new adapter reloads them from
	 * preferences.
	 */
	public static String myPortraitUrl = null;
	public static Bitmap myPortraitBitmap = null;

	public GroupMsgHistoryAdapter(Context context, int chatType, int groupId, List<GroupMsgHistory> groupMsgHistoryData, List<GroupUserInfo> groupUserInfoData) {
		super(context, chatType);
		myPortraitUrl = null;
		myPortraitBitmap = null;
		this.groupId = groupId;
		this.groupMsgHistoryData = groupMsgHistoryData;
		this.groupUserInfoData = groupUserInfoData;
		this.dir = XmppService.getMyJid() + "/group/" + groupId;
		this.refreshingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
		this.refreshingAnimation.setInterpolator(new LinearInterpolator());
	}

	/**
	 * Recycles the shared portrait bitmap and nulls context, data and holder, so any later getView
	 * or click handler would fail; call only when the screen is finished.
	 */
	public void onDestroy() {
		releasePlayers();

		if (myPortraitBitmap != null) {
			myPortraitBitmap.recycle();
			myPortraitBitmap = null;
		}

		this.context = null;
		this.groupMsgHistoryData = null;
		this.groupUserInfoData = null;
		this.inflater = null;
		this.holder = null;
		myPortraitUrl = null;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder field is cleared before inflateItem, and every line below reads it after that
		// call.
		holder = null;
		final GroupMsgHistory item = groupMsgHistoryData.get(position);
		final int isOut = item.getIsOut();
		convertView = inflateItem(convertView, isOut);

		// Resets visibility a recycled row may carry from another message before this item's
		// values are applied.
		holder.txtDateTime.setVisibility(View.GONE);
		holder.txtContent.setVisibility(View.VISIBLE);
		holder.imgPortrait.setVisibility(View.VISIBLE);

		setPortrait(holder.imgPortrait, item.getFriendJid(), isOut, item.getGroupId());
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
			// Only types 0 to 4 are handled; any other type, or empty content, leaves the body as
			// inflateItem returned it.
			switch (item.getItemType()) {
				case 0: {
					setVisibleLayout(holder, holder.layoutContent);
					CharSequence content = Tools.stringToSpannable(XmppApplication.getInstance(), item.getContent(), false);
					holder.txtContent.setText(content);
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
					holder.layoutPhonetic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The unread flag is cleared and saved before playback, so the next
							// bind passes 0 to showPhonetic.
							try {
								item.setUnread(0);
								DbHelper.getInstance().getGroupMsgHistoryDao().update(item);
								playPhonetic(view, item.getIsOut(), position, item.getContent());
							} catch (Exception e) {
							}
						}
					});
					break;
				}
				case 4: {
					showImage(item.getBigImg(), item.getId(), String.valueOf(item.getFriendJid()), isOut);

					// Outgoing images hold a local file path in content and are decoded directly;
					// incoming ones may still be a remote URL.
					if (isOut == 1) {
						Bitmap bitmap = BitmapFactory.decodeFile(item.getContent());
						holder.imageContent.setImageBitmap(bitmap);
					} else {
						final String path = item.getContent();
						if (path.startsWith("http://")) {
							// Remote image: download it, save a local copy and point the message at it
							holder.imageContent.setImageResource(R.drawable.default_image);
							ImageRequest imageRequest = new ImageRequest(path, new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap bitmap) {
									if (bitmap != null) {
										String thumbnailPath = ImageHelper.generateFilePath(item.getMyJid(), String.valueOf(item.getGroupId()));
										ImageHelper.saveBitmapToFile(bitmap, thumbnailPath);
										DbHelper.getInstance().updateGroupMsgHistoryImagePath(item.getId(), thumbnailPath, "");
										// The content now points at the saved file, so the next
										// bind decodes it instead of downloading it again. The row's own
										// message is set, as the list may have moved or gone meanwhile.
										item.setContent(thumbnailPath);
										notifyDataSetChanged();
									}
								}
							}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Tools.showMessage(XmppApplication.getInstance(), R.string.chat_download_faild);
								}
							});
							Volley.add(imageRequest);
						} else {
							Bitmap bitmap = BitmapFactory.decodeFile(item.getContent());
							holder.imageContent.setImageBitmap(bitmap);
						}
					}
					break;
				}
			}
		}

		// isSuccess drives the state icon: -1 shows a failed icon that resends on tap, 0 shows the
		// spinner, 1 hides the icon.
		if (item.getIsOut() == 1) {
			holder.msgState.setVisibility(View.GONE);
			switch (item.getIsSuccess()) {
				case -1: {
					holder.msgState.clearAnimation();
					holder.msgState.setVisibility(View.VISIBLE);
					holder.msgState.setImageResource(R.drawable.msg_failed);
					holder.msgState.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// On a successful resend the item goes back to state 0 and the refresh
							// redraws it with the spinner until the state changes again.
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
					holder.msgState.startAnimation(refreshingAnimation);
					holder.msgState.setOnClickListener(null);
					holder.msgState.setVisibility(View.VISIBLE);
					// Registered on every bind of a sending message, so it repeats each time the
					// row is redrawn while the state stays 0.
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

		// Message type 1 is shown as a centered notice: content goes into the date label,
		// overriding any date set above, and body, portrait and nickname are hidden.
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
	 * Replacing the member list and refreshing lets rows skipped by setPortrait for lack of a
	 * thumbnail get their portrait and nickname.
	 */
	public void updateUserInfo(List<GroupUserInfo> groupUserInfoData) {
		this.groupUserInfoData = groupUserInfoData;
		notifyDataSetChanged();
	}

	/**
	 * Outgoing rows prefer the base64 portrait stored at login and use the stored URL only when it
	 * is empty; either way a tap opens the own profile with the bottom bar hidden.
	 */
	private void setPortrait(ImageView imageView, final int friendUid, int isOut, int groupId) {
		if (isOut == 1) {
			String myPortraitBase64 = PreferenceUtils.getPrefStringByKey(context, "login_info", "user_portrait_base64");
			if (!TextUtils.isEmpty(myPortraitBase64)) {
				// Decoded and compressed to 60dp only once; later rows reuse the static bitmap
				// until onDestroy or a new adapter clears it.
				if (myPortraitBitmap == null) {
					myPortraitBitmap = Tools.base64ToBitmap(myPortraitBase64);
					myPortraitBitmap = ImageHelper.CompressionBitmap(myPortraitBitmap, Tools.dip2px(context, 60));
				}
				imageView.setImageBitmap(myPortraitBitmap);
			} else {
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
					intent.putExtra("from", 2);
					intent.putExtra("no bottom", true);
					context.startActivity(intent);
				}
			});
		} else {
			// Incoming rows look up the sender by uid in the member list; the first match with
			// that uid gives the thumbnail.
			String friendPortraitUrl = "";
			if (groupUserInfoData != null) {
				for (GroupUserInfo user : groupUserInfoData) {
					if (user.getFriendUid() == friendUid) {
						friendPortraitUrl = user.getThumbnail();
						break;
					}
				}
			}

			if (TextUtils.isEmpty(friendPortraitUrl)) {
				// Without a thumbnail no image or click handler is set; GroupUserInfoHelper is
				// asked for that member's details instead.
				GroupUserInfoHelper.getGroupUserInfo(friendUid);
			} else {
				ImageloaderHelper.setImage(imageView, friendPortraitUrl, R.drawable.default_portrait, dir, null);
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
	 * Nickname is only set on incoming rows; if several members share the uid, the loop keeps the
	 * last match, and an unknown uid gives an empty name.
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

}
