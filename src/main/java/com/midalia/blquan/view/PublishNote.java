/*
 * Composes and publishes a forum post: content text, an optional topic, up to six images, an
 * anonymous flag and an emoji panel. Images come from camera or album through
 * ChangePortraitDialog; onActivityResult adds them to AddImageContainer, which publish, isEmpty
 * and the album limit all read. publish re-decodes each image, encodes it as JPEG into a multipart
 * request and sends it; on a success code it broadcasts the new post's id inside the app and
 * closes. Leaving with content or images asks first, and the emoji panel and keyboard take turns,
 * with focus or taps on either text field closing the panel.
 */
package com.midalia.blquan.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.EmojiAdapter;
import com.midalia.blquan.album.AlbumListActivity;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.multipart.MultipartRequestParams;
import com.midalia.blquan.http.request.PublishNoteRequest;
import com.midalia.blquan.util.AppToast;
import com.midalia.blquan.util.DataBus;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.AddImageContainer;
import com.midalia.blquan.widget.ChangePortraitDialog;
import com.midalia.blquan.xmpp.XmppApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;

/**
 * 发帖
 */
public class PublishNote extends BaseActivity implements View.OnClickListener
        , View.OnFocusChangeListener, ChangePortraitDialog.OnOpenCustomAlbumListener {

    /**
     * The six-image limit, used for addImageContainer.MAX and in onOpen.
     */
    public final int countLimit = 6;
    /**
     * Thumbnail edge in pixels for the image container, set once in onCreate from 80 dp.
     */
    private int imageDimen;
    private EditText topicEdit, contentEdit;
    private ViewGroup imagesFrame;
    private AddImageContainer addImageContainer;
    private CheckBox emojiCheck, nmCheck, huatiCheck;
    private View backspaceView, actionLayout;
    private ViewPager emojiContainer;
    private LinkedList<AlbumListActivity.Photo> images = new LinkedList<AlbumListActivity.Photo>();
    private ChangePortraitDialog dialog;
    private CheckBoxClickListener checkClickListener;

    @Override
    protected void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        imageDimen = Tools.dip2px(this, 80);
        // Created before initView, because the add-image listener there and onDestroy both use it.
        dialog = new ChangePortraitDialog(this, null);
        dialog.setOnOpenCustomAlbumListener(this);
        checkClickListener = new CheckBoxClickListener();
        setContentView(R.layout.activity_publish_note);
        initView();
    }

    @Override
    protected void onDestroy() {
        // The container is released first, then every view and list reference is dropped.
        addImageContainer.recycle();
        addImageContainer = null;
        dialog.onDestroy();
        dialog = null;
        imagesFrame = null;
        images.clear();
        images = null;
        emojiContainer = null;
        backspaceView = null;
        actionLayout = null;
        super.onDestroy();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText("发帖");
        TextView publishView = (TextView) findViewById(R.id.publish);
        publishView.setOnClickListener(this);
        publishView.setText("发表");
        topicEdit = (EditText) findViewById(R.id.topic);
        topicEdit.setOnClickListener(this);
        topicEdit.setOnFocusChangeListener(this);
        contentEdit = (EditText) findViewById(R.id.content);
        contentEdit.setOnClickListener(this);
        contentEdit.setOnFocusChangeListener(this);
        imagesFrame = (ViewGroup) findViewById(R.id.images_frame);
        addImageContainer = new AddImageContainer(imagesFrame, imageDimen);
        addImageContainer.setAddImageListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        // Caps the container at countLimit, the same six that onOpen subtracts from.
        addImageContainer.MAX = countLimit;
        emojiCheck = (CheckBox) findViewById(R.id.emoji);
        emojiCheck.setOnClickListener(checkClickListener);
        nmCheck = (CheckBox) findViewById(R.id.nm);
        nmCheck.setOnClickListener(checkClickListener);
        huatiCheck = (CheckBox) findViewById(R.id.huati);
        huatiCheck.setOnClickListener(checkClickListener);
        emojiContainer = (ViewPager) findViewById(R.id.emoji_container);
        backspaceView = findViewById(R.id.backspace);
        backspaceView.setOnClickListener(this);
        // The backspace key's parent row is shown and hidden together with the emoji pager.
        actionLayout = (View) backspaceView.getParent();
        // A non-empty "trend_text" extra fixes the topic: the checkbox stays checked and disabled
        // and the topic field is filled and read-only.
        String trendText = getIntent().getStringExtra("trend_text");
        if (!TextUtils.isEmpty(trendText)) {
            huatiCheck.setChecked(true);
            huatiCheck.setEnabled(false);
            topicEdit.setText(trendText);
            topicEdit.setEnabled(false);
        }
        // Sets the topic row's visibility from the checkbox; when checked it briefly focuses the
        // topic field.
        showOrHideTopic();
        // Runs last so the content field ends up focused, even after showOrHideTopic focused the
        // topic.
        contentEdit.requestFocus();
    }

    private void addImage(ViewGroup group, AlbumListActivity.Photo photo) {
        ImageView image = (ImageView)LayoutInflater.from(this).inflate(R.layout.view_photo_select_item, group, false);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = imageDimen;
        params.height = imageDimen;
        group.addView(image, params);
        if (photo == null) {
            image.setImageResource(R.drawable.note_add_img);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });
        } else {
            Bitmap bitmap = ImageHelper.decodeFile(photo.data, 120);
            bitmap = BitmapUtils.rotateOrientation(bitmap, photo.data);
            image.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the dialog is dismissed only on the two OK
        // branches.
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                case ChangePortraitDialog.REQUEST_CAMERA:
                    // The camera wrote to the dialog's photo file, so its absolute path becomes
                    // the new Photo's data.
                    File photoFile = dialog.getPhotoFile();
                    AlbumListActivity.Photo cameraPhoto = new AlbumListActivity.Photo();
                    cameraPhoto.data = photoFile.getAbsolutePath();
                    addImageContainer.addImage(cameraPhoto);
                    dialog.dismiss();
                    break;
                case ChangePortraitDialog.REQUEST_ALBUM:
                    LinkedList<AlbumListActivity.Photo> photos =
                            (LinkedList<AlbumListActivity.Photo>) DataBus.get("photos_return");
                    if (photos != null && !photos.isEmpty()) {
                        addImageContainer.addImages(photos);
                    }
                    dialog.dismiss();
                    break;
            }
        }
    }

    private String[] imageUrls = null;
    private class ImageClickListener implements View.OnClickListener {

        int pos;

        public ImageClickListener(int i) {
            this.pos = i;
        }

        @Override
        public void onClick(View v) {
            if (imageUrls != null) {
                Intent intent = new Intent(getApplicationContext(), ImageViewer.class);
                intent.putExtra("array", imageUrls);
                intent.putExtra("index", pos);
                PublishNote.this.startActivity(intent);
            }
        }
    }

    private void setImageUrls() {
        imageUrls = new String[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageUrls[i] = "file://" + images.get(i).data;
            imagesFrame.getChildAt(i + 1).setOnClickListener(new ImageClickListener(i));
        }
    }

    /**
     * Only content text and images count; a topic with no content and no images still counts as
     * empty.
     */
    private boolean isEmpty() {
        return TextUtils.isEmpty(contentEdit.getText())
                && addImageContainer.getImages().isEmpty();
    }

    /**
     * "果断离开" hides the keyboard and finishes; "我再想想" just closes the dialog.
     */
    private void prompt() {
        new AlertDialog.Builder(this)
                .setMessage("辛苦码好的帖子，忍心现在离开吗？")
                .setNegativeButton("果断离开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tools.hideKeyboard(PublishNote.this);
                        PublishNote.this.finish();
                    }
                })
                .setPositiveButton("我再想想", null)
                .show();
    }

    private void publish() {
        String content = contentEdit.getText().toString();

        // The publish button stays unclickable from here until either callback, so a second tap
        // can't send twice.
        if (!isEmpty()) {
            PublishNote.this.findViewById(R.id.publish).setClickable(false);
            MultipartRequestParams params = new MultipartRequestParams("images");
            // Appending "" turns the uid into a String.
            params.put("uid", Tools.getUserUid(getApplicationContext()) + "");
            // 话题内容
            String trendText = topicEdit.getText().toString();
            // Read whether or not the topic row is visible; sent only when non-empty.
            if (!TextUtils.isEmpty(trendText))
                params.put("trend_text", trendText);
            params.put("text", content);
            String type;
            // isEmpty already ruled out both being empty, so no content means images only, no
            // images means text only, and both give "text_image".
            if (TextUtils.isEmpty(content)) {
                type = "image";
            } else if (addImageContainer.getImages().isEmpty()) {
                type = "text";
            } else {
                type = "text_image";
            }
            params.put("bbs_type", type);
            params.put("is_anonymity", nmCheck.isChecked() ? "1" : "0");

            // maxSize is the size argument for the small-image re-decode; fileSize is the 200 KB
            // unit for the sample factor.
            int maxSize = 1000;
            int fileSize = 200 * 1024;
            // add params
            for (AlbumListActivity.Photo photo : addImageContainer.getImages()) {
                File file = new File(photo.data);
                BitmapFactory.Options op = new BitmapFactory.Options();
                // Integer division of file length by 200 KB: a 900 KB file gives 4 and a 150 KB
                // file gives 0, which the next line raises to 1. Android rounds sample sizes down
                // to a power of two.
                op.inSampleSize = (int) (file.length() / fileSize);
                if (op.inSampleSize < 1)
                    op.inSampleSize = 1;
                Log.d("-->", "图片压缩系数：" + op.inSampleSize);
                Bitmap bitmap = BitmapFactory.decodeFile(photo.data, op);
                // A photo that no longer decodes (moved, deleted, not an image) is left out, as
                // one that fails to encode below.
                if (bitmap == null)
                    continue;
                // A sampled width under 500 pixels is decoded again through ImageHelper with 1000
                // as its size argument.
                if (bitmap.getWidth() < 500) {
                    Log.d("-->", "尺寸过小，重新压缩");
                    bitmap = ImageHelper.decodeFile(photo.data, maxSize);
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(5 * 1024);
                    // Rotation is applied to the decoded bitmap before JPEG encoding at quality
                    // 100, so the uploaded bytes include it.
                    bitmap = BitmapUtils.rotateOrientation(bitmap, photo.data);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    baos.flush();
                    // The part name is the text after the last slash, or the whole path when there
                    // is none: "/sdcard/DCIM/a.jpg" gives "a.jpg".
                    int last = photo.data.lastIndexOf("/");
                    String fileName = photo.data.substring(last == -1 ? 0 : last + 1);
                    params.put(fileName, new ByteArrayInputStream(baos.toByteArray()), fileName);
                    baos.close();
                } catch (Exception e) {
                    Log.e("发帖", e.getMessage());
                }
            }

            // The loading dialog stays up until one of the callbacks hides it.
            Tools.showLoadingDialog(this);
            PublishNoteRequest re = new PublishNoteRequest();
            re.send(params, new HttpListener() {
                @Override
                public void onSuccess(Object data) {
                    findViewById(R.id.publish).setClickable(true);
                    Tools.hideLoadingDialog();
                    Gson gson = new Gson();
                    // The response text is parsed as JSON into ResponseObj, and its code is
                    // compared with SYS_RESPONSE_SUCCESS.
                    ResponseObj obj = gson.fromJson(data.toString(), ResponseObj.class);
                    if (obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
                        // The server's msg is shown when non-empty, otherwise the default text.
                        showMessage(obj.msg, "发表成功");
                        Intent intent = new Intent();
                        // Sent through LocalBroadcastManager on the application instance, so only
                        // receivers in this process registered for "Bbs_Send_New_Post" get the new
                        // bbs_id.
                        intent.setAction("Bbs_Send_New_Post");
                        intent.putExtra("bbs_id", obj.bbs_id);
                        LocalBroadcastManager localBroadcastManager =
                                LocalBroadcastManager.getInstance(XmppApplication.getInstance());
                        localBroadcastManager.sendBroadcast(intent);
                        PublishNote.this.finish();
                    } else {
                        showMessage(obj.msg, "发表失败");
                    }
                }

                @Override
                public void onFail(VolleyError error) {
                    // Re-enables publishing and hides the loading dialog before logging and a
                    // toast, so the user can retry.
                    PublishNote.this.findViewById(R.id.publish).setClickable(true);
                    Tools.hideLoadingDialog();
                    if (error != null)
                        Log.e("发帖", error.getMessage() + "");
                    AppToast.show(getApplicationContext(), "网络错误，发表失败");
                }
            });

        } else {
            // Nothing is sent and the button stays clickable.
            AppToast.show(getApplicationContext(), "内容和图片不能都为空");
        }
    }

    private void showMessage(String msg, String defaultMsg) {
        if (!TextUtils.isEmpty(msg)) {
            AppToast.show(getApplicationContext(), msg);
        } else {
            AppToast.show(getApplicationContext(), defaultMsg);
        }
    }

    @Override
    public void onOpen() {
        Intent intent = new Intent(getApplicationContext(), AlbumListActivity.class);
        // Passes the remaining slots, for example 6 minus 2 chosen images gives a limit of 4.
        intent.putExtra("limit", countLimit - addImageContainer.getImages().size());
        startActivityForResult(intent, ChangePortraitDialog.REQUEST_ALBUM);
    }

    private class CheckBoxClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.huati:
                    // 话题由checkbox控制
                    showOrHideTopic();
                    break;
                case R.id.emoji:
                    // Checking hides the keyboard, binds an EmojiAdapter to the content field on
                    // first use only, then shows the panel after 100 ms; unchecking brings the
                    // keyboard back and hides the panel.
                    if (emojiCheck.isChecked()) {
                        Tools.hideKeyboard(PublishNote.this);
                        PagerAdapter adapter = emojiContainer.getAdapter();
                        if (adapter == null)
                            emojiContainer.setAdapter(new EmojiAdapter(contentEdit));
                        // 稍微延迟下
                        delayShowEmoji(100);
                    } else {
                        Tools.showKeyboard(PublishNote.this);
                        hideEmoji();
                    }
                    break;

            }
        }
    }

    private void showOrHideTopic() {
        // The field's parent is the whole topic row, so hiding it also hides its label.
        View parent = (View) topicEdit.getParent();
        if (huatiCheck.isChecked()) {
            parent.setVisibility(View.VISIBLE);
            topicEdit.requestFocus();
        } else {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Posted on the pager, so the panel and backspace row appear only after the delay.
     */
    private void delayShowEmoji(int time) {
        emojiContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                emojiContainer.setVisibility(View.VISIBLE);
                actionLayout.setVisibility(View.VISIBLE);
            }
        }, time);
    }

    private void hideEmoji() {
        // Unchecks the box too, so a later tap on it opens the panel again.
        emojiCheck.setChecked(false);
        emojiContainer.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the back view: leave at once when empty, otherwise ask.
        if (isEmpty()) {
            super.onBackPressed();
        } else {
            prompt();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                if (isEmpty()) {
                    Tools.hideKeyboard(PublishNote.this);
                    PublishNote.this.finish();
                } else {
                    prompt();
                }
                break;
            case R.id.publish:
                publish();
                break;
            // A tap on either text field closes the emoji panel, returning to typing.
            case R.id.topic:
            case R.id.content:
                hideEmoji();
                break;
            case R.id.backspace:
                // Always edits the content field, even while the topic field has focus.
                Tools.deleteInputEdit(contentEdit);
                break;
        }
    }

    /**
     * 焦点改变处理位置
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus in either field closes the emoji panel; losing focus changes nothing.
        switch (v.getId()){
            case R.id.topic:
            case R.id.content:
                if (hasFocus)
                    hideEmoji();
                break;

        }
    }

    /**
     * Gson fills these by field name from the response JSON; bbs_id is read only on success.
     */
    private class ResponseObj{
        private String code, msg;
        private int bbs_id;
    }
}
