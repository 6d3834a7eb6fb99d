/*
 * Stand-in for com.umeng.socialize.controller.UMSocialService (share SDK, not served). There is
 * no share platform here: a share to a platform whose handler was added (addToSocialSDK) is
 * delivered by recording it in ShareRecord.SHARED and reporting status 200, as a delivered share
 * reports. Authorization (doOauthVerify) is granted at once and remembered for checkTokenExpired.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UMSocialService {

	/** Status of a delivered share or a completed request. */
	private static final int STATUS_OK = 200;
	/** Status of a share to a platform no handler was added for. */
	private static final int STATUS_NO_PLATFORM = 404;

	/** Platforms whose handler was added (addToSocialSDK). */
	private static final Set<SHARE_MEDIA> addedPlatforms = Collections.synchronizedSet(EnumSet.noneOf(SHARE_MEDIA.class));
	/** Platforms the user has authorized (doOauthVerify). */
	private static final Set<SHARE_MEDIA> authorized = Collections.synchronizedSet(EnumSet.noneOf(SHARE_MEDIA.class));

	private final SocializeEntity entity;
	private final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	/** Called by the platform handlers' addToSocialSDK. */
	public static void addPlatform(SHARE_MEDIA platform) {
		addedPlatforms.add(platform);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	/** Sets what a share to the content's platform sends. */
	public synchronized void setShareMedia(BaseShareContent content) {
		contents.put(content.getTargetPlatform(), content);
	}

	/** Shares the content set for the platform, reporting to listener on the calling thread. */
	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		boolean delivered = deliver(platform);
		if (listener != null) {
			listener.onComplete(platform, delivered ? STATUS_OK : STATUS_NO_PLATFORM, entity);
		}
	}

	/** Shares the SMS content. */
	public void shareSms(Context context) {
		deliver(SHARE_MEDIA.SMS);
	}

	/**
	 * Reports, for each platform, whether it holds a valid authorization (map key: the platform's
	 * name, value: Boolean). May be called off the main thread; the listener runs on the main thread.
	 */
	public void checkTokenExpired(Context context, final SHARE_MEDIA[] platforms, final SocializeListeners.UMDataListener listener) {
		final Map<String, Object> result = new HashMap<String, Object>();
		for (SHARE_MEDIA platform : platforms) {
			result.put(platform.toString(), authorized.contains(platform));
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(STATUS_OK, result);
			}
		});
	}

	/** Authorizes the app with the platform; granted at once here. */
	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		authorized.add(platform);
		listener.onComplete(new Bundle(), platform);
	}

	private boolean deliver(SHARE_MEDIA platform) {
		BaseShareContent content;
		synchronized (this) {
			content = contents.get(platform);
		}
		if (content == null || !addedPlatforms.contains(platform)) {
			return false;
		}
		ShareRecord.SHARED.add(new ShareRecord(platform, content.getTitle(), content.getShareContent(),
				content.getTargetUrl(), content.getShareImage()));
		return true;
	}
}
