package com.midalia.blquan.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.utils.BitmapUtils;
import com.midalia.blquan.R;
import com.midalia.blquan.album.AlbumListActivity;
import com.midalia.blquan.util.ImageHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.ImageViewer;

import java.util.LinkedList;
import java.util.List;

public class AddImageContainer {

	private ViewGroup group;
	private LinearLayout imageLine1;
	private LinearLayout imageLine2;
	private LinearLayout imageLine3;
	private FrameLayout.LayoutParams params;
	private View imagePlusView;
	/**
	 * Public and mutable, but the rows only place indices 0 to 8.
	 */
	public int MAX = 9;
	
    private final int columns = 3;
    private LinkedList<AlbumListActivity.Photo> images = new LinkedList<AlbumListActivity.Photo>();
    private LinkedList<String> imageUrls = new LinkedList<String>();
    /**
     * Cell size in pixels; 0 means init derives it from the screen width.
     */
    private int dimen = 0;

    public AddImageContainer(ViewGroup group) {
        init(group);
    }

    public AddImageContainer(ViewGroup group, int dimen) {
        this.dimen = dimen;
        init(group);
    }

    public void setAddImageListener(View.OnClickListener l) {
        imagePlusView.setOnClickListener(l);
    }

    public LinkedList<AlbumListActivity.Photo> getImages() {
        return this.images;
    }

    public void recycle() {
        images.clear();
        images = null;

        group = null;
        imageLine1 = null;
        imageLine2 = null;
        imageLine3 = null;
        imageUrls.clear();
        imageUrls = null;
    }

    private void init(ViewGroup parent) {

        this.group = parent;

        // Inflated without attaching, so the parent only supplies layout params; the view is added
        // at the end of init, after sizing.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_add_image_container, parent ,false);
        imagePlusView = view.findViewById(R.id.image_plus);
        imageLine1 = (LinearLayout) view.findViewById(R.id.image_line_one);
        imageLine2 = (LinearLayout) view.findViewById(R.id.image_line_two);
        imageLine3 = (LinearLayout) view.findViewById(R.id.image_line_three);


        int dimen;
        if(this.dimen > 0) {
            dimen = this.dimen;
        }else{
            // Screen width minus 36 dp of padding and gaps (12 + 12 + 6 × 2 for three columns),
            // split three ways. For example, if 36 dp is 108 px on a 1080 px screen, each cell is
            // (1080 - 108) / 3 = 324 px.
            dimen = (parent.getContext().getResources().getDisplayMetrics().widthPixels - Tools.dip2px(parent.getContext(), 12 + 12 + 6 * (columns - 1))) / columns;
        }
        int margin = Tools.dip2px(parent.getContext(), 2);
        // Shared by every thumbnail. The plus tile gets its own LinearLayout params of the same
        // size.
        params = new FrameLayout.LayoutParams(dimen, dimen);
        params.setMargins(margin, margin, margin, margin);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimen, dimen);
        layoutParams.setMargins(margin, margin, margin, margin);
        imagePlusView.setLayoutParams(layoutParams);
        parent.addView(view);
    }

    public void addImages(List<AlbumListActivity.Photo> photos) {

        removePlus();

        // New photos start right after the existing ones. For example, with 2 present and 3 added,
        // they get indices 2, 3 and 4 and land in rows one and two.
        int index = images.size();
        images.addAll(photos);
        for (int i = 0; i < photos.size(); ++i) {
            addImageView(index + i, photos.get(i));
        }

        addPlus();
    }

    public void addImage(AlbumListActivity.Photo photo) {
        removePlus();

        images.add(photo);
        int index = images.size() - 1;
        addImageView(index, photo);

        addPlus();

    }

    private void addImageView(int index, AlbumListActivity.Photo photo) {
        // Appended here so that each URL's position matches the photo's index in images.
        imageUrls.add("file://" + photo.data);
        // imageLine1 only provides layout params; the row the item actually joins is chosen below
        // by index.
        ViewGroup item = (ViewGroup) LayoutInflater.from(group.getContext()).inflate(R.layout.view_image_item, imageLine1, false);
        ImageView imageView = (ImageView) item.getChildAt(0);
        // Listeners capture the index at creation time. Deletion rebuilds every view, so a
        // captured index always matches the current position.
        imageView.setOnClickListener(new ImageClickListener(index));
        imageView.setLayoutParams(params);
        Bitmap bitmap = ImageHelper.decodeFile(photo.data, 150);
        imageView.setImageBitmap(BitmapUtils.rotateOrientation(bitmap, photo.data));
        View deleteView = item.getChildAt(1);
        deleteView.setOnClickListener(new DeleteClickListener(index));
        // Indices 0–2 go to row one, 3–5 to row two and 6–8 to row three; a larger index is placed
        // in no row.
        if(index < 3)
            imageLine1.addView(item);
        else if(index < 6)
            imageLine2.addView(item);
        else if(index < 9)
            imageLine3.addView(item);

    }

    private void addPlus(){
    	int size = images.size();
    	// With MAX at 9 and nine photos, no plus tile is shown; with four photos it sits in row
    	// two after the fourth thumbnail.
    	if(size < MAX){
	    	if(size < 3)
	            imageLine1.addView(imagePlusView);
	        else if(size < 6)
	            imageLine2.addView(imagePlusView);
	        else if(size < 9)
	            imageLine3.addView(imagePlusView);
    	}
    }

    private void removePlus() {
        // The plus tile has no parent before the first add, or after the rows were cleared, so
        // removal is skipped then.
        ViewGroup group = (ViewGroup) imagePlusView.getParent();
        if(group != null)
            group.removeView(imagePlusView);
    }

    private class ImageClickListener implements View.OnClickListener{

        int pos;

        public ImageClickListener(int i) {
            this.pos = i;
        }

        @Override
        public void onClick(View v) {

            if(!imageUrls.isEmpty()){
                Intent intent = new Intent(v.getContext(), ImageViewer.class);
                // Passes every path so the viewer can page through all photos, starting at pos.
                intent.putExtra("array", imageUrls.toArray(new String[imageUrls.size()]));
                intent.putExtra("index", pos);
                v.getContext().startActivity(intent);
            }

        }
    }
    private class DeleteClickListener implements View.OnClickListener{

        int pos;

        public DeleteClickListener(int i) {
            this.pos = i;
        }

        @Override
        public void onClick(View v) {
            // 删除后重新排列全部图片
            images.remove(pos);
            // The removal shifted later photos down by one. URLs and rows are therefore cleared
            // and each photo is re-added under its new index, keeping listeners, URLs and rows
            // aligned.
            imageUrls.clear();
            imageLine1.removeAllViews();
            imageLine2.removeAllViews();
            imageLine3.removeAllViews();
            removePlus();
            for (int i = 0; i < images.size(); i++) {
                addImageView(i, images.get(i));
            }
            addPlus();
        }
    }
}
