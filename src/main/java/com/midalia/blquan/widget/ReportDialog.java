/*
 * Shows a list of fixed report reasons and, when one is picked, sends a report for the given
 * target id and category. The outcome appears in a toast. The object only carries the activity, id
 * and category from show to the request callbacks.
 */
package com.midalia.blquan.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.http.request.ReportRequest;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;

/**
 * 举报对话框：选择举报原因后提交
 */
public class ReportDialog {

	/**
	 * 被举报对象的类别
	 */
	public enum ReportCat {
		USER, BBS, COMMENT
	}

	/**
	 * The reason text itself is sent, not its index, so changing a label changes what the server
	 * receives.
	 */
	private static final String[] REASONS = { "色情低俗", "广告骚扰", "人身攻击", "虚假信息", "政治敏感", "其他" };

	private Activity activity;
	private String id;
	private ReportCat cat;

	public ReportDialog(Activity activity, String id, ReportCat cat) {
		this.activity = activity;
		this.id = id;
		this.cat = cat;
	}

	public void show() {
		new AlertDialog.Builder(activity)
				.setTitle("举报")
				.setItems(REASONS, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is an index into REASONS, because the same array backs the list
						// items.
						send(REASONS[which]);
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private void send(String reason) {
		ReportRequest request = new ReportRequest();
		// The category is sent as its lowercased enum name; for example BBS becomes "bbs".
		request.type = cat.name().toLowerCase();
		request.id = id;
		request.reason = reason;
		request.send(new HttpListener() {

			@Override
			public void onSuccess(Object response) {
				HttpParseResult result = (HttpParseResult) response;
				if (result != null && SysConstants.SYS_RESPONSE_SUCCESS.equals(result.code)) {
					Tools.showMessage(activity, "举报成功，我们会尽快处理");
				} else if (result != null && !TextUtils.isEmpty(result.msg)) {
					Tools.showMessage(activity, result.msg);
				} else {
					Tools.showMessage(activity, R.string.sys_error);
				}
			}

			@Override
			public void onFail(VolleyError error) {
				Tools.showMessage(activity, R.string.sys_network_error);
			}
		});
	}
}
