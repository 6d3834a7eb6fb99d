/*
 * Part of the share SDK stand-in (com.umeng.socialize.*, not served): the record of a delivered
 * share. No share service exists here, so UMSocialService keeps every share in SHARED, in order,
 * where a test can read it.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareRecord {

	public static final List<ShareRecord> SHARED = Collections.synchronizedList(new ArrayList<ShareRecord>());

	public final SHARE_MEDIA platform;
	public final String title;
	public final String content;
	public final String targetUrl;
	/** The image shared, or null. */
	public final UMImage image;

	ShareRecord(SHARE_MEDIA platform, String title, String content, String targetUrl, UMImage image) {
		this.platform = platform;
		this.title = title;
		this.content = content;
		this.targetUrl = targetUrl;
		this.image = image;
	}

	@Override
	public String toString() {
		return platform + ": " + title + " / " + content + " / " + targetUrl;
	}
}
