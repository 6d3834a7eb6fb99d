/*
 * Bottom-anchored dialog offering album, camera and cancel for choosing a portrait image. Camera
 * creates an empty timestamped .jpg in the cache directory and asks a capture activity to write
 * into it. Album either calls the custom listener or opens AlbumListActivity limited to one pick.
 * Launches go through the fragment when one was given, otherwise through the activity, so results
 * arrive at that host's onActivityResult under these request codes. photoFile is shared by
 * takePhoto, cutPhoto and the getter and setter, which lets the host find the captured file and
 * crop it.
 */
package com.midalia.blquan.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.midalia.blquan.R;
import com.midalia.blquan.album.AlbumListActivity;

import java.io.File;
import java.io.IOException;

public class ChangePortraitDialog extends Dialog implements View.OnClickListener {
	public static final String TEMP_FILE = "tempImage";
	/**
	 * Request codes the host matches in its result callback to tell camera, album and crop results
	 * apart.
	 */
	public static final int  REQUEST_CAMERA = 7301,
							REQUEST_ALBUM = 7302, 
							REQUEST_PHOTO_CUT = 7303;
	private Activity activity;
    private Fragment mfragment;
	private OnOpenCustomAlbumListener openCustomAlbumListener;
	private boolean showAlbum = true;
	private boolean showCamera = true;
	private File photoFile;

    public ChangePortraitDialog(){super(null);}

	/**
	 * context must be an Activity, or an IllegalArgumentException is thrown. fragment may be null,
	 * in which case results go to the activity.
	 */
	public ChangePortraitDialog(Context context,Fragment fragment) {
		super(context, R.style.custom_dialog);
		if(context instanceof Activity)
            this.activity = (Activity)context;
		else
			throw new IllegalArgumentException("context be not Activity");
        this.mfragment = fragment;
	}

	/**
	 * These flags are read only in onCreate, so this must be called before the dialog is first
	 * shown.
	 */
	public void setVisibility(boolean showAlbum,boolean showCamera) {
		this.showAlbum = showAlbum;
		this.showCamera = showCamera;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCanceledOnTouchOutside(true);

		setContentView(R.layout.dialog_change_portrait);
		// Full width, content height, pinned to the bottom of the screen.
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attributes.gravity = Gravity.BOTTOM;

		findViewById(R.id.album).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		if(!showAlbum)findViewById(R.id.album).setVisibility(View.GONE);
		if(!showCamera)findViewById(R.id.camera).setVisibility(View.GONE);
	}

	private void takePhoto() {
		// Named by the current milliseconds, so each capture gets a new file.
		photoFile = new File(getCachePath(),System.currentTimeMillis()+".jpg");
		try {
			photoFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        if(mfragment == null)
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        else
            mfragment.startActivityForResult(intent, REQUEST_CAMERA);
	}

	protected void openAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
        if(mfragment == null)
            activity.startActivityForResult(intent, REQUEST_ALBUM);
        else
            mfragment.startActivityForResult(intent, REQUEST_ALBUM);
	}

	protected void cutPhoto() {
		// Needs photoFile set first, either by takePhoto or by setPhotoFile.
		Uri uri = Uri.fromFile(photoFile);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 aspect with 100 × 100 output. return-data asks for the cropped bitmap in the
		// result extras.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
        if(mfragment == null)
            activity.startActivityForResult(intent, REQUEST_PHOTO_CUT);
        else
            mfragment.startActivityForResult(intent, REQUEST_PHOTO_CUT);
	}

    public String getCachePath(){
		String cachePath = null;
		// The external cache is preferred. When it is unavailable or yields an empty path, the
		// internal cache is used.
		if(activity.getExternalCacheDir() != null)
			cachePath = activity.getExternalCacheDir().getAbsolutePath();
		if(TextUtils.isEmpty(cachePath))
        	cachePath = activity.getCacheDir().getAbsolutePath();
        return cachePath;
    }

	public File getPhotoFile() {
		return photoFile;
	}

	public void setPhotoFile(File photoFile){
		this.photoFile = photoFile;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			dismiss();
			break;
		case R.id.album:
			// A custom listener replaces the built-in album screen entirely.
			if (openCustomAlbumListener != null) {
				openCustomAlbumListener.onOpen();
			} else {
				Intent  intent = new Intent(activity,AlbumListActivity.class);
				intent.putExtra("limit",1);
                if(mfragment == null)
                    activity.startActivityForResult(intent, REQUEST_ALBUM);
                else
                    mfragment.startActivityForResult(intent, REQUEST_ALBUM);
			}
			break;
		case R.id.camera:
			takePhoto();
			break;
		default:
			break;
		}
	}

	/**
	 * Dismisses the dialog and drops the host references, so nothing can be launched through it
	 * afterwards.
	 */
	public void onDestroy(){
		dismiss();
        activity = null;
        mfragment = null;
	}

	public OnOpenCustomAlbumListener getOnOpenCustomAlbumListener() {
		return openCustomAlbumListener;
	}

	public void setOnOpenCustomAlbumListener(OnOpenCustomAlbumListener listener) {
		this.openCustomAlbumListener = listener;
	}

	public interface OnOpenCustomAlbumListener {
		public void onOpen();
	}
}
