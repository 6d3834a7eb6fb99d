/*
 * Stand-in for com.umeng.socialize.controller.listener.SocializeListeners (share SDK, not
 * served): the callbacks the app implements.
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocializeListeners {

	/** A share: onStart, then onComplete with status code 200 when delivered. */
	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}

	/** An authorization with a platform. */
	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onError(SocializeException e, SHARE_MEDIA platform);

		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	/** A data request: onStart, then onComplete with a status code and the data. */
	public interface UMDataListener {
		void onStart();

		void onComplete(int status, Map<String, Object> data);
	}
}
