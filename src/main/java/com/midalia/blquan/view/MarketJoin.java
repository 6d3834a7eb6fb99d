/*
 * Runs a sign-up form where the user enters height, weight, a self-introduction and a pastime, and
 * attaches photos that are sent together as one multipart request. Photos come from the camera or
 * from AlbumListActivity through ChangePortraitDialog, and are collected in AddImageContainer,
 * which is given imageLimit as its MAX. The join button calls join(), which runs checkData()
 * first. It then re-encodes each photo as a JPEG in memory and posts the form fields and images
 * through MarketJoinRequest. The button stays unclickable from the send until the success or
 * failure callback runs, and a success response closes the screen.
 */
package com.midalia.blquan.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.album.AlbumListActivity;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.multipart.MultipartRequestParams;
import com.midalia.blquan.http.request.MarketJoinRequest;
import com.midalia.blquan.util.AppToast;
import com.midalia.blquan.util.DataBus;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.AddImageContainer;
import com.midalia.blquan.widget.ChangePortraitDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;

public class MarketJoin extends BaseActivity implements ChangePortraitDialog.OnOpenCustomAlbumListener {
    private ChangePortraitDialog dialog;
    private AddImageContainer addImageContainer;
    /**
     * Upper bound on attached photos; it is handed to the container and also used to work out how
     * many more the album may return.
     */
    private int imageLimit = 9;
    private Button btnJoin;
    private EditText height, weight, summary, like;
    private LinkedList<AlbumListActivity.Photo> images;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_join);
        initView();
	}

    private void initView() {
        View titleView = findViewById(R.id.title_bar);
        Tools.setTitleBar(this, titleView, R.drawable.common_icon_back, "报名", 0);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		// Any touch on the scroll area hides the soft keyboard; returning false lets the scroll
		// view still handle the touch itself.
		findViewById(R.id.scrollView).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Tools.hideKeyboard(MarketJoin.this);
				return false;
			}
		});


        // The listener set next calls back onOpen(); the REQUEST_CAMERA and REQUEST_ALBUM codes
        // handled in onActivityResult() belong to this dialog.
        dialog = new ChangePortraitDialog(this, null);
        dialog.setOnOpenCustomAlbumListener(this);
        ViewGroup vg = (ViewGroup) findViewById(R.id.images);
        addImageContainer = new AddImageContainer(vg);
        addImageContainer.MAX = imageLimit;
        // The container's add control only opens the chooser dialog; where the photos come from is
        // decided there.
        addImageContainer.setAddImageListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        btnJoin = (Button) findViewById(R.id.btnJoin);
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join();
            }
        });

        height = (EditText) findViewById(R.id.height);
        weight = (EditText) findViewById(R.id.weight);
        summary = (EditText) findViewById(R.id.summary);
        like = (EditText) findViewById(R.id.like);
    }

	@Override
	protected void onDestroy() {
		Tools.hideKeyboard(MarketJoin.this);
		super.onDestroy();
	}

    /**
     * Opens the album with a "limit" extra of the slots still free, e.g. with 3 photos already
     * attached it allows 9 - 3 = 6 more.
     */
    @Override
    public void onOpen() {
        Intent intent = new Intent(getApplicationContext(), AlbumListActivity.class);
        intent.putExtra("limit", imageLimit - addImageContainer.getImages().size());
        startActivityForResult(intent, ChangePortraitDialog.REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the dialog is left as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ChangePortraitDialog.REQUEST_CAMERA:
                    // A camera shot is taken from the file the dialog supplied for the capture and
                    // added as a single Photo holding its absolute path.
                    File file = dialog.getPhotoFile();
                    AlbumListActivity.Photo photo = new AlbumListActivity.Photo();
                    photo.data = file.getAbsolutePath();
                    addImageContainer.addImage(photo);
                    dialog.dismiss();
                    break;
                case ChangePortraitDialog.REQUEST_ALBUM:
                    // The chosen photos are read from DataBus under the key "photos_return", not
                    // from the result Intent.
                    LinkedList<AlbumListActivity.Photo> photos = (LinkedList<AlbumListActivity.Photo>) DataBus.get("photos_return");
                    addImageContainer.addImages(photos);
                    dialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Checks the fields in order and stops at the first failure, showing a message and, for text
     * fields, moving focus there. Returns true only when height is 101 to 300, weight 26 to 300,
     * both text fields are non-empty and at least 4 photos are attached; e.g. a height of 100
     * fails the <= 100 test while 101 passes.
     */
    private boolean checkData() {
        if (TextUtils.isEmpty(height.getText().toString())) {
            Tools.showMessage(MarketJoin.this, "请填写您的身高");
            height.requestFocus();
        } else {
            int mHeight = Integer.parseInt(height.getText().toString());
            if (mHeight <= 100 || mHeight > 300) {
                Tools.showMessage(MarketJoin.this, "请准确填写您的身高");
                height.requestFocus();
            } else {
                if (TextUtils.isEmpty(weight.getText().toString())) {
                    Tools.showMessage(MarketJoin.this, "请填写您的体重");
                    weight.requestFocus();
                } else {
                    int mWeight = Integer.parseInt(weight.getText().toString());
                    if (mWeight <= 25 || mWeight > 300) {
                        Tools.showMessage(MarketJoin.this, "请准确填写您的体重");
                        weight.requestFocus();
                    } else {
                        if (TextUtils.isEmpty(summary.getText().toString())) {
                            Tools.showMessage(MarketJoin.this, "请填写自我介绍");
                            summary.requestFocus();
                        } else if (TextUtils.isEmpty(like.getText().toString())) {
                            Tools.showMessage(MarketJoin.this, "请填写您业余常做的事");
                            like.requestFocus();
                        } else if (addImageContainer.getImages().size() < 4) {
                            Tools.showMessage(MarketJoin.this, "请至少上传4张照片");
                        } else return true;
                    }
                }
            }
        }
        return false;
    }

	/**
	 * Hides the keyboard, then validates; nothing is built or sent when checkData() returns false.
	 */
	public void join() {
		Tools.hideKeyboard(MarketJoin.this);
		if (checkData()) {
            // Blocks repeat taps so the form is not submitted twice; both callbacks below make the
            // button clickable again.
            btnJoin.setClickable(false);

            // Form fields go in as plain strings and each photo as a stream part keyed by its file
            // name.
            MultipartRequestParams params = new MultipartRequestParams("images");
            params.put("uid", Tools.getUserUid(getApplicationContext()) + "");
            // maxSize is passed to ImageHelper.decodeFile for narrow images; size is the number of
            // file bytes per step of inSampleSize.
            int maxSize = 1000;
            int size = 204800;
            params.put("height", height.getText().toString());
            params.put("weight", weight.getText().toString());
            params.put("summary", summary.getText().toString());
            params.put("like", like.getText().toString());
            for (AlbumListActivity.Photo photo : addImageContainer.getImages()) {
                File file = new File(photo.data);
                // downsample roughly in proportion to the file size
                BitmapFactory.Options op = new BitmapFactory.Options();
                // E.g. a 1,000,000-byte file gives 1000000 / 204800 = 4, so it decodes at about a
                // quarter of its width and height; a file under 204800 bytes gives 0, raised to 1
                // below, meaning full size.
                op.inSampleSize = (int) (file.length() / size);
                if (op.inSampleSize < 1) {
                    op.inSampleSize = 1;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(photo.data, op);
                // a photo that no longer decodes (moved, deleted, not an image) is left out, as one
                // that fails to encode below
                if (bitmap == null) {
                    continue;
                }
                // When the sampled bitmap is narrower than 500 pixels, the file is decoded again
                // through ImageHelper with maxSize 1000 instead.
                if (bitmap.getWidth() < 500) {
                    bitmap = ImageHelper.decodeFile(photo.data, maxSize);
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(5120);
                    // The bitmap is turned to match the photo's stored orientation before it is
                    // written as a JPEG at quality 100.
                    bitmap = BitmapUtils.rotateOrientation(bitmap, photo.data);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    baos.flush();
                    // The part name is the text after the last slash, e.g. "dir/photo1.jpg" gives
                    // "photo1.jpg"; a path with no slash is used whole.
                    int index = photo.data.lastIndexOf("/");
                    int startIndex = (index == -1 ? 0 : index + 1);
                    String file_name = photo.data.substring(startIndex);
                    params.put(file_name, new ByteArrayInputStream(baos.toByteArray()), file_name);
                    baos.close();
                } catch (Exception e) {
                }
            }
            // The loading dialog opens only after every photo has been encoded on this thread, and
            // each callback closes it.
            Tools.showLoadingDialog(MarketJoin.this);
            MarketJoinRequest re = new MarketJoinRequest();
            re.send(params, new HttpListener() {
                @Override
                public void onSuccess(Object data) {
                    btnJoin.setClickable(true);
                    Tools.hideLoadingDialog();
                    Gson gson = new Gson();
                    ResponseObj obj = gson.fromJson(data.toString(), ResponseObj.class);
                    // A success code shows a message and closes the screen; otherwise the server's
                    // msg is shown if present, or else a generic failure text.
                    if (obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
                        Tools.showMessage(MarketJoin.this, "报名成功");
                        finish();
                    } else if (!TextUtils.isEmpty(obj.msg)) {
                        Tools.showMessage(MarketJoin.this, obj.msg);
                    } else {
                        Tools.showMessage(MarketJoin.this, "报名失败");
                    }
                }

                @Override
                public void onFail(VolleyError error) {
                    btnJoin.setClickable(true);
                    Tools.hideLoadingDialog();
                    // The screen stays open with its fields and photos kept, so the user can tap
                    // join again.
                    AppToast.show(getApplicationContext(), "网络错误，报名失败");
                }
            });
		}
	}

    /**
     * Gson fills these private fields by name from the response JSON's "code" and "msg" keys.
     */
    private class ResponseObj {
        private String code;
        private String msg;
    }
}
