/*
 * Drives a registration screen with two modes, work email and a photo plus a mobile number, and a
 * third choice that skips registration and opens the main screen. A button click first runs a form
 * check that posts any error to registerHandler. Photo mode then uploads the compressed picture,
 * and its reply text becomes the image field of the register request. register() posts a JSON
 * LoginObj with a random six-digit password, and parseResponse stores the returned uid and
 * reordered password before signalling SUCCESS. Every outcome reaches the UI through
 * registerHandler, which onDestroy nulls so late network replies are dropped.
 */
package com.midalia.blquan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.RegisterAdapter;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpPostRequest;
import com.midalia.blquan.http.HttpResponse;
import com.midalia.blquan.http.Volley;
import com.midalia.blquan.http.multipart.MultipartRequestParams;
import com.midalia.blquan.model.LoginObj;
import com.midalia.blquan.model.ResponseObj;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.UmSocialShareHelper;
import com.midalia.blquan.widget.AutoScrollViewPager;
import com.midalia.blquan.widget.PageControl;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppBroadcastReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to touches on the scroll view to hide the keyboard, and to page changes to move the dot
 * indicator along with the banner pager.
 */
public class Register extends Activity implements View.OnTouchListener, ViewPager.OnPageChangeListener{

	private AutoScrollViewPager viewPager;
	
	private PageControl pageControl;
	
	private RegisterAdapter adapter;
	int currentPageIndex = 0;
	
	private EditText txtEmail;
	private EditText txtMobile;
	private TextView txtToLogin;
	private Button btnEmailRegister;
	private Button btnPhotoRegister;
	
	private ScrollView scrollView;
	
	private AlertDialog dialog;
	private String username;
	private String password;
	private String uid;
	private ImageView imgIsVisible;
	private boolean isPasswordVisible = false;
	
	private ImageView image;
	private File photoFile; 
	
	/**
	 * Request code for the camera capture; onActivityResult matches it, and any other code goes to
	 * the share helper.
	 */
	private static final int REQUEST_CAMERA = 7301;
	private Message message = null;
	private Thread registerThread;
	private Gson gson = new Gson();
	
	private XmppBroadcastReceiver userInfoReceiver;
	/**
	 * Type codes for sendMessage, which stores them in Message.arg1 as-is, except MESSAGE (0),
	 * which it turns into 2; handleMessage switches on -1, 1 and 2.
	 */
	private static final int SUCCESS = 1;
	private static final int MESSAGE = 0;
	private static final int ERROR = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		initView();
		initViewPager(0);
		registerReceiver();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Hides the soft keyboard for every touch the activity itself gets, that is, touches no
		// child view consumed.
		Tools.hideKeyboard(this);
		return super.onTouchEvent(ev);
	}
	
	private void registerReceiver(){
		// The receiver is given registerHandler and hears local broadcasts with the action
		// "Userinfo_Detail"; onDestroy unregisters it.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		userInfoReceiver = new XmppBroadcastReceiver(registerHandler);
	    IntentFilter userInfoFilter = new IntentFilter("Userinfo_Detail");
		broadcastManager.registerReceiver(userInfoReceiver, userInfoFilter);
	}

	private void initViewPager(int layout_index){
		List<View> viewList = new ArrayList<View>();
		ArrayList<Integer> imageList = new ArrayList<Integer>();
		// Index 0 is the email banner: one image, no indicator and no auto-scroll. Any other index
		// shows two images that rotate every 3000 ms, starting at item 2 × 100 = 200.
		if(layout_index == 0){
			imageList.add(R.drawable.top_mail_login);
			pageControl.setVisibility(View.GONE);
			viewPager.stopAutoScroll();
		}else{
			imageList.add(R.drawable.top_photo_login);
			imageList.add(R.drawable.top_photo_login2);
			viewPager.setCurrentItem(imageList.size()*100);//设置轮播图位置
			viewPager.setInterval(3000);	//设置轮播图间隔
			viewPager.setStopScrollWhenTouch(true);	//是否按下停止
			viewPager.startAutoScroll();
			viewPager.setOnPageChangeListener(this);
			pageControl.setVisibility(View.VISIBLE);
			pageControl.setPageCount(imageList.size());
			pageControl.setActiveDrawable(getResources().getDrawable(R.drawable.page_indicator_current));
			pageControl.setInactiveDrawable(getResources().getDrawable(R.drawable.page_indicator));
		}
		
		// One inflated page per image, so the view list and the image list have the same length
		// when they reach the adapter.
		for(int i=0; i<imageList.size(); i++){
			View imgLayout = LayoutInflater.from(this).inflate(R.layout.register_photo_item, viewPager, false);
			viewList.add(imgLayout);
		}

		viewPager.removeAllViews();
		// The adapter is built once; later mode switches swap its data instead of setting a new
		// adapter.
		if(adapter == null){
			adapter = new RegisterAdapter(this, viewList, imageList);
			viewPager.setAdapter(adapter);
		}else{
			adapter.updateData(viewList, imageList);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The pager position is passed to the indicator unchanged.
		pageControl.setCurrentPage(position);
	}
	
	private void initView(){
		imgIsVisible = (ImageView) findViewById(R.id.imgIsVisible);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtMobile = (EditText) findViewById(R.id.txtMobile);
		txtToLogin = (TextView) findViewById(R.id.txtToLogin);
		btnEmailRegister = (Button) findViewById(R.id.btnEmailRegister);
		btnPhotoRegister = (Button) findViewById(R.id.btnPhotoRegister);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		image = (ImageView) findViewById(R.id.btnAddPhoto);
		
		viewPager = (AutoScrollViewPager) findViewById(R.id.viewPager);
		pageControl = (PageControl) findViewById(R.id.pageControl);
		
		RadioGroup rgLoginType = (RadioGroup) findViewById(R.id.rbtn_group);
		final LinearLayout layout_email = (LinearLayout) findViewById(R.id.layout_email);
		final LinearLayout layout_photo = (LinearLayout) findViewById(R.id.layout_photo);
		rgLoginType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each mode switch toggles the two form layouts, focuses that mode's input, which
				// scrolls the form through its focus listener, and rebuilds the banner for that
				// mode.
				switch (checkedId) {
				case R.id.rbtn_email:
					pageControl.setVisibility(View.GONE);
					layout_email.setVisibility(View.VISIBLE);
					layout_photo.setVisibility(View.GONE);
					txtEmail.requestFocus();
					initViewPager(0);
					break;

				case R.id.rbtn_photo:
					pageControl.setVisibility(View.VISIBLE);
					layout_email.setVisibility(View.GONE);
					layout_photo.setVisibility(View.VISIBLE);
					txtMobile.requestFocus();
					initViewPager(1);
					break;
					
				case R.id.rbtn_stroll:
					// The stroll choice saves user_status "0", opens the main screen on tab 0 and
					// finishes this screen.
					PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_status", String.valueOf(0));
					Intent intent = new Intent(Register.this, MainFragment.class);
					intent.putExtra("tab_index", 0);
					startActivity(intent);
					Register.this.finish();
					break;

				default:
					break;
				}
			}
		});
		
		//跳转到登录
		txtToLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Register.this, Login.class);
				startActivity(intent);
				Register.this.finish();
			}
		});
		
		//注册按钮
		btnEmailRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button stays disabled while the request runs; registerHandler enables it
				// again for any message. When the check fails, it is enabled here at once, and the
				// check's own error message enables it again later.
				v.setEnabled(false);
				Tools.showLoadingDialog(Register.this);
				if(checkEmailForm()){
					register(v, 0, "");
				} else{
					v.setEnabled(true);
					Tools.hideLoadingDialog();
				}
			}
		});
		
		//注册按钮
		btnPhotoRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				Tools.showLoadingDialog(Register.this);
				if(checkPhotoForm()){
					photoRegister(v, 1);
				}else{
					v.setEnabled(true);
					Tools.hideLoadingDialog();
				}
			}
		});
		
		//上传图片
		findViewById(R.id.btnAddPhoto).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The camera writes the full-size picture into this timestamped file in the cache
				// directory through EXTRA_OUTPUT, and photoRegister later reads it back.
				photoFile = new File(getCachePath(), System.currentTimeMillis() + ".jpg");// record the file
				try {
					photoFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);	//相片拍摄时的角度
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(intent, REQUEST_CAMERA);
			}
		});
		
		//当EditText获取焦点滚动至最底部
		txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					scrollToBottom();
				}
			}
		});
		
		//当EditText获取焦点滚动至最底部
		txtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					scrollToBottom();
				}
			}
		});
		
		//监听滑动事件
		scrollView.setOnTouchListener(this);
		
	}
	
	//上传照片后注册
	private void photoRegister(final View v, final int verifyType){
		// Upload step of photo registration: the picture is decoded within Tools.getImageMaxSize,
		// turned upright with BitmapUtils.rotateOrientation and compressed as a quality-100 JPEG.
		// It is sent with the uid as a multipart form to /file/upload. If it succeeds, register()
		// runs with the server's msg as the image field. Every failure path ends in a handler
		// message, and that message enables the buttons again.
		try {
			MultipartRequestParams params = new MultipartRequestParams("byte");
			params.put("uid",  Tools.getUserUid(getApplicationContext()) + "");
			ByteArrayOutputStream baos = new ByteArrayOutputStream(5 * 1024);
			Bitmap bitmap = ImageHelper.decodeFile(photoFile.getAbsolutePath(), Tools.getImageMaxSize(Register.this));
			bitmap = BitmapUtils.rotateOrientation(bitmap, photoFile.getAbsolutePath());
			// A file that can't be decoded returns early; the handler message it posts also hides
			// the loading dialog.
			if(bitmap == null){
				sendMessage(Register.MESSAGE, "没有读取到图片");
				return;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			baos.flush();
			// The file part takes the file's name both as its form key and as its file name.
			params.put(photoFile.getName(), new ByteArrayInputStream(baos.toByteArray()), photoFile.getName());
			baos.close();
			
			HttpPostRequest<HttpResponse> photoRequest = new HttpPostRequest<HttpResponse>() {
				
				@Override
				protected String getInterface() {
					return "";
				}
				
				@Override
				protected String getUrl() {
					return AppConfig.WEB_SERVER_URL + "/file/upload";
				}
			};
			
			photoRequest.send(params, new HttpListener() {
				
				@Override
				public void onSuccess(Object response) {
					if (registerHandler == null) return; // the screen is gone (onDestroy)
					Gson gson = new Gson();
					ResponseObj obj = gson.fromJson(response.toString(), ResponseObj.class);
					if(obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)){
						register(v, verifyType, obj.msg);
					}else{
						sendMessage(Register.MESSAGE, "照片上传失败");
						Tools.hideLoadingDialog();
					}
					
				}
				
				@Override
				public void onFail(VolleyError error) {
					sendMessage(Register.MESSAGE, "照片上传失败");
					Tools.hideLoadingDialog();
				}
			});
			
		} catch (IOException e) {
			e.printStackTrace();
			sendMessage(Register.MESSAGE, "照片上传失败");
			Tools.hideLoadingDialog();
		}
	}
	
	/** 注册 */
	private void register(View v, final int verifyType, final String imageInfo){
		// Disabled again here because the photo path arrives from an upload callback and not from
		// a click.
		v.setEnabled(false);
		Tools.hideKeyboard(Register.this);
		
		final LoginObj temp = new LoginObj();
		// Without a network the request is skipped and the button and dialog are reset here, since
		// no handler message is posted on this path.
		if (!Tools.isNetworkOk()) {
			v.setEnabled(true);
			Tools.hideLoadingDialog();
			Tools.showMessage(Register.this, R.string.sys_network_error);
		} else {
			// verifyType 0 takes the email field and 1 the mobile field; both are turned into a
			// JID by Tools.parseEmailToJid, and any other value leaves username unset.
			if(verifyType == 0){
				temp.username = Tools.parseEmailToJid(txtEmail.getText().toString());
			}else if(verifyType == 1){
				temp.username = Tools.parseEmailToJid(txtMobile.getText().toString());
			}
			temp.password =  generatePassword();//随机生成6位数的字符
			temp.verifyType = verifyType;
			temp.image = imageInfo;
			temp.resource = Tools.getResource();
			temp.channel = Tools.getChannel();

			// Kept on the activity because handleMessage later saves parseJidToEmail(username) as
			// the login email.
			this.username = temp.username;
			this.password = temp.password;
			
			StringRequest postRequest = new StringRequest(Request.Method.POST,
					AppConfig.WEB_SERVER_URL + "/user/register", new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							parseResponse(response, verifyType);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							sendMessage(ERROR, null);
							Tools.hideLoadingDialog();
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					// The whole LoginObj travels as one form field, "data", holding its Gson JSON
					// run through Uri.encode.
					String data = Uri.encode(Register.this.gson.toJson(temp));
					params.put("data", data);
					return params;
				}
			};
			Volley.add(postRequest);
		}
	}
	
	/**
	 * Codes "405", "407" and "408" count as accepted, just as the success code does, but only
	 * plain success shows the verification hint. The response code is passed on as the SUCCESS
	 * message text so the handler can route "405" separately.
	 */
	private void parseResponse(String response, int verifyType){
		try {
			ResponseObj object = gson.fromJson(response, ResponseObj.class);
			if(object.code.equals(SysConstants.SYS_RESPONSE_SUCCESS) || object.code.equals("405") || object.code.equals("407") || object.code.equals("408")){
				this.uid = object.uid;
				
				if(object.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)){
					Tools.showMessage(this, verifyType == 0 ? "请到企业邮箱中验证" : "审核通过后，短信通知");
				}
				
				String arrPwd = object.password;
				// Swaps the two three-character halves of the returned password before saving it,
				// so "123456" is stored as "456123". A password shorter than six characters throws
				// here, and a missing code throws earlier; the catch reports either as ERROR.
				String pwd = arrPwd.substring(3, 6) + arrPwd.substring(0, 3);
				PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_password", pwd);
				sendMessage(SUCCESS, object.code);
			}else{
				sendMessage(MESSAGE, object.msg);
			}
		} catch (Exception e) {
			sendMessage(ERROR, null);
		}
	}

	//获取缓存文件
	public String getCachePath() {
	    // Uses the external cache directory when one exists and its path is not empty, and
	    // otherwise the internal cache directory.
	    String cachePath = null;
	    File file = getExternalCacheDir();
	    if (file != null) {
	        cachePath = file.getAbsolutePath();
	    }
	    if (TextUtils.isEmpty(cachePath)) {
	        cachePath = getCacheDir().getAbsolutePath();
	    }
	    return cachePath;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results skip both the thumbnail and the share helper and go straight
		// to the superclass.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				case REQUEST_CAMERA:
					try {
						if(photoFile == null){
							Tools.showMessage(this, "图片无法打开");
						} else {
							// Decodes the captured file within 56 dp converted to pixels, just for
							// the button preview; any exception leaves the old image in place.
							Bitmap bitmap = ImageHelper.decodeFile(photoFile.getAbsolutePath(), Tools.dip2px(this, 56));
							image.setImageBitmap(BitmapUtils.rotateOrientation(bitmap, photoFile.getAbsolutePath()));
						}
					} catch (Exception e) {
						
					}
					break;
				default: 
					UmSocialShareHelper.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String generatePassword(){
		// Six SecureRandom draws of 0 to 9 joined as text, so leading zeros are kept, for example
		// "048213".
		SecureRandom random = new SecureRandom();
		StringBuilder buffer = new StringBuilder();
		while (buffer.length() < 6) {
			buffer.append(random.nextInt(10));
		}
		return buffer.toString();
	}
	
	private void scrollToBottom(){
		// After 500 ms, scrollTo is called in 50-pixel steps from 0 until just below the screen
		// height. Only the last call counts: with a 1920-pixel screen it is scrollTo(0, 1900), and
		// ScrollView clamps that to its bottom.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				int currY = 0;
				int screenHeight = Tools.getScreenSize(Register.this)[1];
				while(currY < screenHeight){
					scrollView.scrollTo(0, currY);
					currY += 50;
				}
			}
		}, 500);
	}
	
    //发送消息
  	private void sendMessage(int type, String msg) {
  		// onDestroy sets registerHandler to null, and an upload or register answer can still come after that.
  		if (registerHandler == null) return;
  		// ERROR posts no text, so the handler shows the generic error. MESSAGE and SUCCESS carry
  		// msg, and SUCCESS uses it for the response code. An unknown type keeps arg1 at 0, which
  		// only resets the dialog and buttons.
  		message = registerHandler.obtainMessage();
  		Bundle bundle = new Bundle();
  		bundle.putString("msg", msg);
  		switch (type) {
  		case ERROR:
  			message.arg1 = ERROR;
  			break;
  		case MESSAGE:
  			message.arg1 = 2;
  			message.setData(bundle);
  			break;
  		case SUCCESS:
  			message.arg1 = SUCCESS;
  			message.setData(bundle);
  			break;
  		}
  		registerHandler.sendMessage(message);
  	}
  	
	//注册表单验证
	private boolean checkEmailForm(){
		// Checks run in order: empty, bad format, then a domain found in
		// AppConfig.PERSONAL_EMAIL_LIST, compared in lower case, so "Example.COM" is tested as
		// "example.com". Only the first failure posts an arg1 2 message, and true means every
		// check passed.
		boolean result = false;
		String email = txtEmail.getText().toString();
		
		message = registerHandler.obtainMessage();
		Bundle bundle = new Bundle();
		
		if(TextUtils.isEmpty(email)){
			message.arg1 = 2;
			bundle.putString("msg", getResources().getString(R.string.sys_email_is_empty));
			message.setData(bundle);
			registerHandler.sendMessage(message);
		} else if(!Tools.isEmail(email)){
			message.arg1 = 2;
			bundle.putString("msg", getResources().getString(R.string.sys_email_format_error));
			message.setData(bundle);
			registerHandler.sendMessage(message);
		} else{
			String domain = Tools.parseToDomain(email);
			if(Arrays.asList(AppConfig.PERSONAL_EMAIL_LIST).contains(domain.toLowerCase())){
				message.arg1 = 2;
				bundle.putString("msg", getResources().getString(R.string.reg_email_domain_invalid));
				message.setData(bundle);
				registerHandler.sendMessage(message);
			}else{
				result = true;
			}
		}
		return result;
	}
	
	//注册验证图片
	private boolean checkPhotoForm(){
		// Checks run in order: a captured photo file, an empty mobile field, then the mobile
		// format. Each failure posts one arg1 2 message with its resource string.
		boolean result = false;
		String mobile = txtMobile.getText().toString();
		
		message = registerHandler.obtainMessage();
		Bundle bundle = new Bundle();
		
		if(photoFile == null){
			message.arg1 = 2;
			bundle.putString("msg", getResources().getString(R.string.reg_photo_is_empty));
			message.setData(bundle);
			registerHandler.sendMessage(message);
		}else if(TextUtils.isEmpty(mobile)){
			message.arg1 = 2;
			bundle.putString("msg", getResources().getString(R.string.sys_mobile_is_empty));
			message.setData(bundle);
			registerHandler.sendMessage(message);
		} else if(!Tools.isMobile(mobile)){
			message.arg1 = 2;
			bundle.putString("msg", getResources().getString(R.string.sys_mobile_format_error));
			message.setData(bundle);
			registerHandler.sendMessage(message);
		} else{
			result = true;
		}
		return result;
	}
	
	/**
	 * Created as a field of the activity, so it runs on the thread that built the activity. Every
	 * message first hides the loading dialog and enables both register buttons, whatever its type.
	 */
	private Handler registerHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Tools.hideLoadingDialog();
			btnEmailRegister.setEnabled(true);
			btnPhotoRegister.setEnabled(true);
			Bundle bundle = msg.getData();
			String message = "";
			if (bundle != null && !TextUtils.isEmpty(bundle.getString("msg"))) {
				message = bundle.getString("msg");
			}
			
			switch (msg.arg1) {
			case ERROR:
				Tools.showMessage(Register.this, R.string.sys_error);
				break;
			case SUCCESS:
				// SUCCESS acts only when there is a response code and a uid that is not empty and
				// not "0"; otherwise only the reset above takes effect.
				if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(uid) && !uid.equals("0")){
					PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_uid", uid);
					PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_status", String.valueOf(0));
					PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_login_email", Tools.parseJidToEmail(username));
					// Code "405" saves login type "1" and opens ApplyJoin but keeps this screen.
					// Every other accepted code saves type "0", opens the main screen on tab 0 and
					// finishes.
					if(message.equals("405")){
						PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_login_type", "1");
						Intent intent = new Intent(Register.this, ApplyJoin.class);
						startActivity(intent);
					}else{
						PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_login_type", "0");
						Intent intent = new Intent(Register.this, MainFragment.class);
						intent.putExtra("tab_index", 0);
						startActivity(intent);
						Register.this.finish();
					}
				}
				break;
			// Shows the text posted with the message, or the generic error when that text is
			// empty.
			case 2:
				if(!TextUtils.isEmpty(message)){
					Tools.showMessage(Register.this, message);
				} else{
					Tools.showMessage(Register.this, R.string.sys_error);
				}
				break;
			}
		}
		
	};
	
	@Override
	protected void onDestroy() {
		// The receiver goes first, so no broadcast reaches registerHandler after it is nulled. A
		// null registerHandler makes sendMessage and the upload callback ignore replies that
		// arrive after the screen is gone.
		if(userInfoReceiver != null){
			LocalBroadcastManager  broadcastManager = LocalBroadcastManager.getInstance(this);
			broadcastManager.unregisterReceiver(userInfoReceiver);
			userInfoReceiver = null;
		}
		txtToLogin = null;
		btnEmailRegister = null;
		txtEmail = null;
		txtMobile = null;
		
		message = null;
		adapter = null;

		registerThread = null;
		registerHandler = null;
		
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears focus from the email field each time the screen resumes.
		txtEmail.clearFocus();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The top banner area gets whatever height is left in the scroll view after the bottom
		// form and a 10 dp gap. For example, 1600 − 900 − 30 = 670 pixels at a density of 3. This
		// runs on each focus gain because the heights exist only after layout.
		if(hasFocus){
			FrameLayout layout_top = (FrameLayout) findViewById(R.id.layout_top);
			LinearLayout layout_bottom = (LinearLayout) findViewById(R.id.layout_bottom);
			int bottom_height = layout_bottom.getHeight();
			int scroll_height = scrollView.getHeight();
			int other_height = Tools.dip2px(this, 10);
			ViewGroup.LayoutParams params = layout_top.getLayoutParams();
			params.height = scroll_height-bottom_height-other_height;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layout_top.setLayoutParams(params);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the ScrollView still handles the touch and scrolls; only the keyboard
		// and the email field's focus are cleared.
		Tools.hideKeyboard(Register.this);
		txtEmail.clearFocus();
		return false;
	}

}
