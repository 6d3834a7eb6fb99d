/*
 * Loads the image whose path is in the "image" extra and lets the user crop it in a CropImageView.
 * The title bar's confirm button saves the crop to a file and returns its path under the "crop
 * image" extra with RESULT_OK. Back finishes without setting a result.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.CropImageView;
import com.midalia.blquan.xmpp.XmppService;

/**
 * 裁剪extra "image" 路径的图片，裁剪结果存为文件，路径以 "crop image" 返回
 */
public class Cropper extends BaseActivity {

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);
        Tools.setTitleBar(this, findViewById(R.id.title_bar), R.drawable.common_icon_back, "裁剪", 0, "", "确定");
        cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
        Bitmap bitmap = ImageHelper.decodeFile(getIntent().getStringExtra("image"), AppConfig.IMAGE_MAX_SIZE);
        // An image that cannot be decoded ends the screen at once, before any listener is set, so
        // the caller never receives RESULT_OK.
        if (bitmap == null) {
            Tools.showMessage(this, "未读取到图片！");
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_bar_operate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name is generated from the current user's jid and the tag "crop"; this
                // path is what the caller later reads.
                String path = ImageHelper.generateFilePath(XmppService.getMyJid(), "crop");
                ImageHelper.saveBitmapToFile(cropImageView.getCroppedImage(), path);
                setResult(RESULT_OK, new Intent().putExtra("crop image", path));
                finish();
            }
        });
    }
}
