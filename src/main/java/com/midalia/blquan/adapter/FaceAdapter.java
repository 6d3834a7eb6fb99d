/*
 * Fills one page of a face grid, mapping each cell position onto an entry of a FaceMap table
 * chosen by constructor arguments. itemType picks the cell layout and rendering path, with 0 and 1
 * reading FaceMap.getFaceMap(faceType) and any other value the voice map, while faceType fixes the
 * page size and whether captions show. A cell's entry is found at page*pageSize+position in key
 * order; its first string is the caption and, on the image path, its second is parsed as a
 * drawable resource id, decoded and scaled to a fixed width in dp.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppApplication;

import java.util.LinkedHashMap;

public class FaceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private LinkedHashMap<String, String[]> hashMap;
	private int currentPage = 0;
	private int itemType = 0; // 表情图
	private int faceType = 0; // emoj表情(小表情、大表情)、经典符号表情
	
	public FaceAdapter(Context context, int currentPage, int itemType, int faceType){
		inflater = LayoutInflater.from(context);
		this.currentPage = currentPage;
		this.faceType = faceType;
		this.itemType = itemType;
		if(itemType == 1)
			hashMap = FaceMap.getFaceMap(faceType);
		else if(itemType == 0)
			hashMap = FaceMap.getFaceMap(faceType);
		else
			hashMap = FaceMap.getVoiceMap();
	}
	
	@Override
	public int getCount() {
		// Always a full page; cells past the table's end get no content from getView and null from
		// getItem.
		return FaceMap.getFacePageSize(faceType);
	}
	
	@Override
	public Object getItem(int position) {
		int index = currentPage * FaceMap.getFacePageSize(faceType) + position;
		// toArray rebuilds the whole key array on each call to reach the key at this index.
		return index < hashMap.size() ? hashMap.get(hashMap.keySet().toArray()[index]) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			// itemType 1 always uses the face layout; 0 uses it only for faceType 3 and the symbol
			// layout otherwise; other values use the voice layout.
			if(itemType == 1){ // emoj表情
				convertView = inflater.inflate(R.layout.chat_pager_face, parent, false);
			}else if(itemType == 0){ // 经典符号表情或者大表情
				if(faceType == 3)
					convertView = inflater.inflate(R.layout.chat_pager_face, parent, false);
				else
					convertView = inflater.inflate(R.layout.chat_pager_symbol, parent, false);
			}else{ // 语音表情
				convertView = inflater.inflate(R.layout.chat_pager_voice, parent, false);
			}
			holder.imgFace = (ImageView)convertView.findViewById(R.id.imgFace);
			holder.txtFaceDesc = (TextView)convertView.findViewById(R.id.txtFaceDesc);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		int pageSize = FaceMap.getFacePageSize(faceType);
		int index = currentPage * pageSize + position;
		if(index < hashMap.size()){
			String[] strs = hashMap.get(hashMap.keySet().toArray()[index]);
			holder.txtFaceDesc.setText(strs[0]);
			holder.txtFaceDesc.setVisibility(View.VISIBLE);
			// Captions stay visible only for face types other than 1, 2 and 3, e.g. 4, where the
			// key replaces the caption.
			if(faceType == 2 || faceType == 1 || faceType == 3){
				holder.txtFaceDesc.setVisibility(View.GONE);
			}
			if(itemType == 2){ // 语音表情
				holder.txtFaceDesc.setBackgroundResource(R.drawable.chat_bg_voice);
			}else if(itemType == 0 && faceType == 4){ // 大表情
				holder.txtFaceDesc.setText(String.valueOf(hashMap.keySet().toArray()[index]));
			}else{ // 经典符号表情 或者 emoj表情或者小表情
				// decodeResource returns null when the resource cannot be decoded, and then the
				// image view is left unchanged.
				Bitmap bMap = BitmapFactory.decodeResource(XmppApplication.getInstance().getResources(),Integer.parseInt(strs[1])); // 图片转换成位图
		        if(bMap != null){
		        	int w = bMap.getWidth();  
			        int h = bMap.getHeight();  
			        // 设置想要的大小
			        int newWidth = 55; 
			        if(faceType == 3){
			        	newWidth = 32;
			        }
			        // 替换的大小, 比率:新高宽 / 原高宽
			        newWidth = Tools.dip2px(XmppApplication.getInstance(), newWidth);
			        // Height keeps the aspect ratio: a 64x48 bitmap with a 96px target width
			        // scales by 1.5 to 96x72.
			        float scaleWidth = (float)newWidth/w;
			        int newHeight = Math.round(h * scaleWidth); 
			        // 图片转换
			        Bitmap newBmp = Bitmap.createScaledBitmap(bMap, newWidth, newHeight, true);
					holder.imgFace.setImageBitmap(newBmp);
		        }
			}
		}
		return convertView;
	}
	
	/**
	 * Cached in the cell's tag so recycled cells skip findViewById.
	 */
	public static class ViewHolder{
		ImageView imgFace;
		TextView txtFaceDesc;
	}
}
