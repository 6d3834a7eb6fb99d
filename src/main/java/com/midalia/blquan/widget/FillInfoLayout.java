/*
 * Hosts a form for completing a user profile (portrait, gender, birth date, hometown, residence
 * and college), and each tap is routed through onClick to a chooser dialog. A portrait chosen in
 * ChangePortraitDialog comes back through onActivityResult, which the host must call because View
 * has no such callback. The bitmap is decoded and uploaded, and it is shown only when a local
 * "Portrait_Upload" broadcast arrives. That broadcast also marks userInfo as having a head icon,
 * which saveInfos requires before it builds an XML fragment of the other fields and sends it with
 * XmppService.userinfoSave.
 */
package com.midalia.blquan.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.R;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.util.CityCollegeSelector;
import com.midalia.blquan.util.GetIdHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.XmlDataParser;
import com.midalia.blquan.xmpp.XmppService;

import java.io.File;

/**
 * 补全个人信息布局。填写基本信息
 */
public class FillInfoLayout extends FrameLayout implements View.OnClickListener{
    private TextView genderView, ageView, hometownView, collegeView, liveView;
    private Fragment mFragment;		//所在的fragmnet
    private ImageView portraitView;
    private ChangePortraitDialog portraitDialog;	//修改头像对话框
    private InnerReceiver receiver;
    /**
     * Only its head icon is used here: it becomes non-empty once a portrait upload is confirmed,
     * and saveInfos checks it before saving anything.
     */
    private UserInfo userInfo = new UserInfo();
    /**
     * Decoded portrait kept from the upload request until the confirmation broadcast, when it is
     * put into portraitView.
     */
    private Bitmap headBm = null;

    /**
     * Only this constructor sets mFragment; the XML-inflation constructors leave it null, and it
     * is passed unchanged to ChangePortraitDialog.
     */
    public FillInfoLayout(Context context, Fragment fragment) {
        super(context);
        mFragment = fragment;
        init();
    }

    public FillInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FillInfoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private View findView(int id) {
        return findViewById(id);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new receiver on each attach pairs with the unregister in onDetachedFromWindow, so
        // broadcasts are handled only while the view is in a window.
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter("Userinfo_Save");
        filter.addAction("Portrait_Upload");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        receiver = null;
        super.onDetachedFromWindow();
    }

    /**
     * 初始化
     */
    private void init() {
        // Inflates the form into this FrameLayout itself, so the findViewById calls below search
        // the inflated children.
        inflate(getContext(), R.layout.single_fragment_write_info, this);

        portraitView=(ImageView)findView(R.id.portrait);
        portraitView.setImageResource(R.drawable.common_icon_default_head);
        portraitView.setOnClickListener(this);

        genderView=(TextView)findView(R.id.sex);
        genderView.setOnClickListener(this);

        ageView=(TextView)findView(R.id.age);
        ageView.setOnClickListener(this);

        findView(R.id.save).setOnClickListener(this);

        liveView = (TextView) findViewById(R.id.address);
        liveView.setOnClickListener(this);

        hometownView = (TextView) findViewById(R.id.hometown);
        hometownView.setOnClickListener(this);

        collegeView = (TextView) findViewById(R.id.college);
        collegeView.setOnClickListener(this);
    }

    /**
     * 显示修改头像对话框
     */
    private void showPortraitDialog(){
        // Created once and reused; onActivityResult relies on this same instance for the camera
        // photo file and for dismissing it.
        if(portraitDialog==null){
            portraitDialog=new ChangePortraitDialog(getContext(), mFragment);
        }
        portraitDialog.show();
    }

    /**
     * 性别选择
     */
    @SuppressLint("NewApi")
    private void selectSex(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_LIGHT);
        final String[] items=new String[]{"男","女"};
        // Index 0 is pre-checked, but the text is set only when the user taps an item.
        builder.setSingleChoiceItems(items,0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                genderView.setText(items[which]);
            }
        });
        builder.show();
    }

    /**
     * 出生选择
     */
    @SuppressLint("NewApi")
    private void selectAge(){
        // The picker opens on 1 January 1990, since month 0 is January.
        DatePickerDialog dpd=new DatePickerDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, and month and day are zero-padded, so 1995, 2, 5
                // gives 1995-03-05.
                int month = monthOfYear + 1;
                ageView.setText(year + "-"
                        + (month < 10 ? "0" + month : month) + "-"
                        + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
            }
        }, 1990,0,1);
        dpd.show();
    }

    /**
     * 更新头像
     * @param bm 头像图片
     */
    private void updatePortrait(Bitmap bm) {
        try {
            // The loading dialog stays up until InnerReceiver gets the Portrait_Upload broadcast;
            // exceptions from encoding or sending are only printed.
            Tools.showLoadingDialog(getContext());
            XmppService.portraitUpload(0, Tools.bitmapToBase64(bm));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存资料
     */
    private void saveInfos(){
        String headIcon = userInfo.getHeadicon();
        // A confirmed portrait is required first, then gender and birthday; hometown, college and
        // residence are optional.
        if (TextUtils.isEmpty(headIcon)) {
            Tools.showMessage(getContext(), "亲，头像必须上传哦");
        } else {
            String gender = genderView.getText().toString().trim();
            String age = ageView.getText().toString().trim();
            if (TextUtils.isEmpty(gender)) {
                Tools.showMessage(getContext(), "性别必填");
            } else if (TextUtils.isEmpty(age)) {
                Tools.showMessage(getContext(), "生日必填");
            } else {
                String hometown = hometownView.getText().toString().trim();
                String college = collegeView.getText().toString().trim();
                String live = liveView.getText().toString().trim();
                StringBuffer userInfoBuffer = new StringBuffer();
                // Gender becomes 0 for 女 and 1 for any other text; optional fields are appended
                // only when non-empty and are sent as IDs, not names.
                userInfoBuffer.append("<sex>").append(gender.equals("女") ? 0 : 1).append("</sex>")
                        .append("<birthday>").append(age).append("</birthday>");
                if (!TextUtils.isEmpty(hometown)) {
                    String result = getPidCid(hometown);
                    userInfoBuffer.append("<home>").append(result).append("</home>");
                }
                if (!TextUtils.isEmpty(college)) {
                    String result = GetIdHelper.getCollegeId(college);
                    userInfoBuffer.append("<schoolName>").append(result).append("</schoolName>");
                }
                if (!TextUtils.isEmpty(live)) {
                    String result = getPidCid(live);
                    userInfoBuffer.append("<live>").append(result).append("</live>");
                }
                XmppService.userinfoSave(0, userInfoBuffer.toString());
                Log.d("-请求-", "保存资料开始邂逅之旅");
            }
        }
    }

    /**
     * 获取省市ID串
     * @param s 省市字符串
     * @return 省市ID串
     */
    private String getPidCid(String s) {
        String result = "";
        String[] strs = s.split(" ");
        // Expects a space-separated province and city; "A B" yields provinceId(A),cityId(B), while
        // a single token is used for both lookups.
        String pid = GetIdHelper.getProvinceId(strs[0]);
        String cid; // 如果分割后的数组大于1位,说明有城市信息,所以用户选择的是市,否则则选择的是省
        if (strs.length > 1) {
            cid = GetIdHelper.getCityId(strs[1]);
        } else {
            cid = GetIdHelper.getCityId(strs[0]);
        }
        result = result + pid + "," + cid;
        Log.i("-省市ID串-", result);
        return result;
    }

    /**
     * 获取拍照或相册选图结果
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("-->", "onActivityResult");
        // Cancelled or failed results are ignored, and unknown request codes also return without
        // decoding.
        if (resultCode == Activity.RESULT_OK) {
            File imageFile=null;
            BitmapFactory.Options options = null;
            switch (requestCode) {
                case ChangePortraitDialog.REQUEST_CAMERA:			//拍照
                    // The camera output is read from the file held by the same dialog that started
                    // the capture.
                    imageFile=portraitDialog.getPhotoFile();
                    break;
                case ChangePortraitDialog.REQUEST_ALBUM:			//相册
                    Uri uri = data.getData();
                    // Resolves the gallery URI to a file path through the DATA column; if the
                    // query returns no row, the user is told and nothing is decoded.
                    Cursor cursor = MediaStore.Images.Media.query(getContext().getContentResolver(), uri, new String[]{MediaStore.Images.Media.DATA});
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        Log.d("-->", "image path = " + path);
                        imageFile = new File(path);
                    } else {
                        Tools.showMessage(getContext(), "未读取到图片！");
                        return;
                    }
                    break;
                default:
                    return;
            }
            // 文件超过256KB时按比例缩小采样
            double rate = imageFile.length() * 1.0 / 1024 / 256;
            // rate is the file size in 256 KB units: a 600 KB file gives 614400/1024/256 ≈ 2.34,
            // rounded to inSampleSize 2. Files up to 256 KB decode with null options, at full
            // size.
            if(rate>1) {
                options = new BitmapFactory.Options();
                options.inSampleSize = (int)Math.round(rate);
                Log.d("-->", "sample size = " + options.inSampleSize);
            }
            headBm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            // Rotated according to the image's stored orientation before upload; portraitView
            // changes only after the upload broadcast.
            headBm = BitmapUtils.rotateOrientation(headBm, imageFile.getAbsolutePath());
            Log.d("-->", "bitmap = " + headBm.getWidth() + " x " + headBm.getHeight());
            updatePortrait(headBm);
            // The dialog closes only after the upload request has been sent.
            portraitDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.portrait:
                showPortraitDialog(); 		//头像
                break;
            case R.id.sex:			    //性别
                selectSex();
                break;
            case R.id.age:			    //生日
                selectAge();
                break;
            case R.id.address:              //所在地
                // The TextView is handed to the selector, and saveInfos later reads its text;
                // getContext() must be an Activity for this cast to succeed.
                CityCollegeSelector.selectFromMap((Activity) getContext(), liveView, XmlDataParser.cityMap, true);
                break;
            case R.id.hometown:             //家乡
                CityCollegeSelector.selectFromMap((Activity) getContext(), hometownView, XmlDataParser.cityMap, true);
                break;
            case R.id.college:              //学校
                CityCollegeSelector.selectFromMap((Activity) getContext(), collegeView, XmlDataParser.collegeMap, false);
                break;
            case R.id.save:			    //保存
                saveInfos();
                break;
            default:
                break;
        }
    }

    /**
     * Handles both actions registered in onAttachedToWindow; the profile-save confirmation is only
     * logged.
     */
    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("Userinfo_Save")) {
                Log.d("-保存资料开始邂逅-", "收到广播");
            } else if (action.equals("Portrait_Upload")) {
                Log.d("-上传头像-", "收到广播");
                Tools.hideLoadingDialog();
                // headBm is null unless a portrait was decoded in this view, so only a portrait
                // chosen here is shown and marks the head icon as set.
                if (headBm != null) {
                    portraitView.setImageBitmap(headBm);
                    userInfo.setHeadicon("View");
                }
            }
        }
    }
}
