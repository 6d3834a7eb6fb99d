/*
 * Shows the loading_dialog layout in a dialog that a touch outside will not close; cancelling it,
 * as with the back key, calls the subclass's loadCancel.
 */
package com.midalia.blquan.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.midalia.blquan.R;

public abstract class LoadingDialog extends Dialog {

	/**
	 * 构造方法
	 * @param context
	 */
	public LoadingDialog(Context context,String loadMessage){
		super(context, R.style.DialogStyle);
        setCanceledOnTouchOutside(false);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a root attaches the layout to the new FrameLayout and returns that
		// FrameLayout, which becomes the content view.
		View layout = inflater.inflate(R.layout.loading_dialog, new FrameLayout(context));

		setContentView(layout);
		
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				loadCancel();
			}
		});
	}
	
	/**
	 * 按返回键时的回调
	 */
	public abstract void loadCancel();
	
}
