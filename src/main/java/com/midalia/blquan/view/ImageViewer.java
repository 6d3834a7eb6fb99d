/*
 * Shows images full screen in a swipeable pager, starting at the "index" extra. In gallery mode
 * each URL from the "array" extra is loaded with its thumbnail shown first and a "n / total"
 * indicator. In chat mode a single page shows element 0, either downloaded into a per-friend
 * folder or decoded from a local path. MyImageLoadingListener removes the loading view and the
 * thumbnail once a download ends, and a tap on the image closes the screen with a fade.
 */
package com.midalia.blquan.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片浏览
 */
public class ImageViewer extends BaseActivity {
	/**
	 * In chat mode, element 0 is the image location and element 2 is the friend id.
	 */
	private String[] imageArray; 
	private TextView indicator; 
	private ViewPager viewPager;
	/**
	 * Starting page from the intent, then updated to whichever page becomes primary.
	 */
	private int index;
	private boolean isFromChat = false;
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		imageArray = getIntent().getStringArrayExtra("array");
		index = getIntent().getIntExtra("index", 0);
		isFromChat = getIntent().getBooleanExtra("isFromChat", false);
		setContentView(R.layout.activity_image_viewer);
		indicator = (TextView)findViewById(R.id.indicator);
		viewPager = (ViewPager)findViewById(R.id.view_pager);
		viewPager.setAdapter(new ImageAdapter());
		// ViewPager clamps an index outside the page range to the nearest valid page.
		viewPager.setCurrentItem(index);
		if (imageArray == null || imageArray.length == 0) {
			Tools.showMessage(this, "没有图片可显示");
		}
	}
	
	private class ImageAdapter extends PagerAdapter implements PhotoViewAttacher.OnViewTapListener{

		@Override
		public int getCount() {
			// Chat mode always has one page; otherwise one page per URL, or none for a missing
			// array.
			return (isFromChat ? 1 : (imageArray == null ? 0 : imageArray.length));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's frame itself as the key.
			return view == object;
		}
		
		@Override
	    public void setPrimaryItem(ViewGroup container, int position, Object object) {
	        super.setPrimaryItem(container, position, object);
	        index = position;
	        // 设置index
	        if (isFromChat) {
	        	indicator.setVisibility(View.GONE);
	        } else if (imageArray.length > 1) {
	        	indicator.setText(new StringBuilder().append(position + 1).append(" / ").append(imageArray.length).toString());
	        }
	    }

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Children added later draw on top: the zoomable image fills the frame, with the
			// thumbnail and loading view centered above it.
			FrameLayout frame = new FrameLayout(container.getContext());
			PhotoView imagePhotoView = new PhotoView(container.getContext());
			imagePhotoView.setOnViewTapListener(this);
			frame.addView(imagePhotoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			ImageView smallImageView = (ImageView) LayoutInflater.from(container.getContext())
					.inflate(R.layout.view_photo_select_item, frame, false);
			frame.addView(smallImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			
			View loadingView = LayoutInflater.from(container.getContext())
					.inflate(R.layout.loading_dialog, frame, false);
			frame.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			
			container.addView(frame);
			if (isFromChat && imageArray.length > 0) {
				String url = imageArray[0];
				String friendId = imageArray[2];
				if (url.startsWith("http://")) {
					// Downloads are cached under the user's id plus the friend id, keeping each
					// conversation's images apart.
					String dir = XmppService.getMyJid() + "/" + friendId;
					ImageloaderHelper.setImage(imagePhotoView, url, 0, dir, new MyImageLoadingListener(loadingView));
				} else {
					// A local decode is synchronous, so no loading view is needed.
					frame.removeView(loadingView);
					Bitmap bitmap = ImageHelper.decodeFile(url, AppConfig.IMAGE_MAX_SIZE);					
					imagePhotoView.setImageBitmap(bitmap);
				}
			} else {
				// The thumbnail URL replaces every "pic" with "icon", so ".../pic/1.jpg" becomes
				// ".../icon/1.jpg".
				ImageloaderHelper.setImage(smallImageView, imageArray[position].replace("pic", "icon"));
				ImageloaderHelper.setImage(imagePhotoView, imageArray[position], 0, AppConfig.IMAGE_CACHE_DIR, new MyImageLoadingListener(loadingView, smallImageView));
			}
			return frame;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the frame returned by instantiateItem.
			container.removeView((View) object);
		}
		
		@Override
		public void onViewTap(View view, float x, float y) {
			// A tap anywhere on the image closes the viewer with a fade.
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	/**
	 * Removes the overlays passed to it once a load completes or fails; a started or cancelled
	 * load leaves them in place.
	 */
	protected class MyImageLoadingListener implements ImageLoadingListener {
		View mLoadingView;
		View mSmallImageView;
		
		public MyImageLoadingListener() {
			// Delegates to the one-argument constructor with no loading view.
			this(null);
		}
		
		public MyImageLoadingListener(View loadingView) {
			mLoadingView = loadingView;
		}
		
		public MyImageLoadingListener(View loadingView, View smallImageView) {
			mLoadingView = loadingView;
			mSmallImageView = smallImageView;
		}
		
		@Override
		public void onLoadingStarted() {
			
		}

		@Override
		public void onLoadingComplete(Bitmap loadedImage) {
			removeLoading();
		}

		@Override
		public void onLoadingFailed(FailReason failReason) {
			removeLoading();
			Tools.showMessage(ImageViewer.this, R.string.download_image_faild);
		}

		@Override
		public void onLoadingCancelled() {
			
		}
		
		private void removeLoading() {
			if (mLoadingView != null) {
				// A view without a parent is kept, and each removed reference is nulled so a
				// second call does nothing.
				if (mLoadingView.getParent() != null) {
					ViewGroup vg = (ViewGroup) mLoadingView.getParent();
					vg.removeView(mLoadingView);
					mLoadingView = null;
				}
			}
			
			if (mSmallImageView != null) {
				if (mSmallImageView.getParent() != null) {
					ViewGroup vg = (ViewGroup) mSmallImageView.getParent();
					vg.removeView(mSmallImageView);
					mSmallImageView = null;
				}
			}
		}
	}
}
