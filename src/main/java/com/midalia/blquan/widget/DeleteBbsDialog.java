/*
 * Asks the user to confirm deleting a post (type 0) or a comment (type 1). On confirm, it sends
 * the matching delete request, with results going to the listener from setHttpListener. The
 * message states how many keys are deducted: 2 for a post, 1 otherwise.
 */
package com.midalia.blquan.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.util.Tools;

public class DeleteBbsDialog{
	private HttpListener httpListener;
	private int mDeleteId, mCommentId, mDeleteType;
	/**
	 * deleteBbsId is the post id in both cases; commentId is used only for type 1.
	 */
	public DeleteBbsDialog(int deleteType, int deleteBbsId, int commentId){
		mDeleteType = deleteType;
		mDeleteId = deleteBbsId;
		mCommentId = commentId;
	}
	
	public void setHttpListener(HttpListener httpListener){
		this.httpListener = httpListener;
	}
	
	public void show(Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		int num = 1;
		// 0: 删除帖子, 1: 删除评论
		if(mDeleteType == 0)
			num = 2;
		builder.setMessage("确定删除吗？ 会扣掉"+num+"把爱情钥匙哦")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any type other than 0 or 1 closes the dialog without sending a request.
				switch (mDeleteType) {
				case 0:
					deleteNote();
					break;
				case 1:
					deleteComment();
					break;
				}
			}
		}).setNegativeButton("取消", null).show();
	}
		
	private void deleteNote(){
		DeleteNoteRequest request = new DeleteNoteRequest();
		// list carries the single post id as a string; for example, 42 becomes "42".
		request.list = String.valueOf(mDeleteId);
		request.send(httpListener);
	}

	private void deleteComment(){
		DeleteCommentRequest request = new DeleteCommentRequest();
		// bbsId names the post that owns the comment, and list names the comment itself.
		request.bbsId = String.valueOf(mDeleteId);
		request.list = String.valueOf(mCommentId);
		request.send(httpListener);
	}
	public class DeleteNoteRequest extends HttpCommonRequest<HttpParseResult>{
		/**
		 * Read from Tools when the request object is created, which happens at confirm time.
		 */
		public String uid = Tools.getUserUid();
		public String list;
		@Override
		protected String getInterface() {
			return "/bbs/posts/delete";
		}
	}
	public class DeleteCommentRequest extends HttpCommonRequest<HttpParseResult>{
		public String uid = Tools.getUserUid();
		public String bbsId;
		public String list;

		@Override
		protected String getInterface() {
			return "/bbs/comment/delete";
		}
	}

}
