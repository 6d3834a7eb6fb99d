/*
 * Supplies pages of face type 3 from FaceMap to a ViewPager, each page a 7-column grid whose taps
 * insert the chosen face into the bound EditText at the cursor. Keys are copied once, in map
 * order, into faceList, so a page number and cell position map to key index
 * page*pageSize+position. Every page is built fresh by getGridView when instantiated, and the
 * container's height is then set to that grid's measured height.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.midalia.blquan.R;
import com.midalia.blquan.model.FaceMap;
import com.midalia.blquan.util.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EmojiAdapter extends PagerAdapter {
	/**
	 * Insertion order of the LinkedHashMap is what makes the key list's indexes match
	 * FaceAdapter's cells.
	 */
	LinkedHashMap<String, String[]> emojiMap = FaceMap.getFaceMap(3);
	private ArrayList<String> faceList = new ArrayList<String>();
	private EditText edit;

	public EmojiAdapter(EditText edit){
		faceList.addAll(emojiMap.keySet());
		this.edit = edit;
	}
	
	@Override
	public int getCount() {
		int pageSize = FaceMap.getFacePageSize(3);
		// Rounds up so a partial last page still exists, e.g. 50 keys with page size 21 give
		// ceil(2.38) = 3 pages.
		return (int) Math.ceil(faceList.size() * 1.0 / pageSize);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ViewGroup view = (ViewGroup) getGridView(edit.getContext(), edit, position);
		container.addView(view);
		// 底部区块控件
		ViewGroup.LayoutParams lparams = container.getLayoutParams();
		// 表情总高度,包含表情内间距,单个表情高度以首个表情为准.
		View grid = view.getChildAt(0);
		// Passing 0 gives UNSPECIFIED specs; EmojiGrid's override still measures every row, so
		// this is the full grid height.
		grid.measure(0, 0);
		int totalHeight = grid.getMeasuredHeight();
		// The params are changed in place, so the page instantiated last sets the container
		// height.
		if (lparams.height != totalHeight) {
			lparams.height = totalHeight;
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * 得到展示表情的GridView
	 */
	public View getGridView(final Context context, final EditText edit, final int page) {
		// 外层布局
		FrameLayout frame = new FrameLayout(context);
		// 表情布局
		EmojiGrid gv = new EmojiGrid(context);
		FrameLayout.LayoutParams glparam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		frame.addView(gv, glparam);
		
		gv.setNumColumns(7);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setSelector(context.getResources().getDrawable(R.drawable.selector_for_tab));
		gv.setBackgroundColor(context.getResources().getColor(R.color.theme_bg));
		gv.setGravity(Gravity.CENTER);
		// Same page and face type as the click handler, so cell positions line up with faceList
		// indexes.
		gv.setAdapter(new FaceAdapter(context, page, 0, 3));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int pageSize = FaceMap.getFacePageSize(3);
				// FaceAdapter always reports a full page, so trailing cells on the last page are
				// ignored: page 2, position 10 with size 21 gives 52, past 50 keys.
				int index = page*pageSize + position;
				if(index < faceList.size()){
					String key = faceList.get(index);
					// Inserts at the selection start; any selected text is kept, not replaced.
					int selectionStart = edit.getSelectionStart();
					CharSequence insert = Tools.stringToSpannable(context, key, false);
					edit.getText().insert(selectionStart, insert);
				}
			}
		});
		return frame;
	}

	public static class EmojiGrid extends GridView {
		public EmojiGrid(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public EmojiGrid(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public EmojiGrid(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, so AT_MOST lets
			// the grid report all rows instead of a scroll height.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
