/*
 * Lays out image thumbnails in a grid of up to three rows of three inside a caller-supplied
 * ViewGroup, inflating the three-row layout once and reusing it. A single image is shown at 35% of
 * screen width with free height; two or more become square cells, three to a row, with unused rows
 * hidden. A tap reports the image's index to the OnItemClickListener, and getOriPics gives
 * original-picture URLs in the same order. notifyChange clears the rows and the listener before
 * rebuilding, so the listener must be set again afterwards.
 */
package com.midalia.blquan.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midalia.blquan.R;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.bbs.Image;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;

import java.util.List;

/**
 * 图片容器。
 * <p/>
 * 用来画9宫格
 */
public class ImageViewGroup {
    private ViewGroup frame; //显示图片的容器布局

    private Image[] uris;
    private final int countOfLine = 3; //每行的图片数量
    private ViewGroup root;
    private OnItemClickListener listener;

    /**
     * Copies the list into an array of its size, then builds the grid; an empty list adds nothing.
     */
    public ImageViewGroup(ViewGroup group, List<Image> data) {
        frame = group;
        uris = new Image[data.size()];
        uris = data.toArray(uris);
        init();
    }

    public ImageViewGroup(ViewGroup group, Image[] data) {
        frame = group;
        uris = data;
        init();
    }

    /**
     * 获取原图地址列表
     *
     * @return 原图地址数组
     */
    public String[] getOriPics() {
        // Returns an empty array when uris is null, as after onDestroy; otherwise one URL per
        // image, matching click positions.
        String[] pics = new String[0];
        if (uris != null) {
            pics = new String[uris.length];
            for (int i = 0; i < uris.length; i++) {
                pics[i] = uris[i].getOriginalPic();
            }
            return pics;
        }
        return pics;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void init() {
        // Null or empty data adds no views and leaves root null.
        if (uris != null && uris.length != 0) {
            // root is inflated once and kept, so rebuilds reuse the same three row containers.
            if (root == null) {
                root = (ViewGroup) LayoutInflater.from(frame.getContext()).inflate(R.layout.view_image_group, frame, false);
                frame.addView(root);
            }
            int totalWidth = frame.getResources().getDisplayMetrics().widthPixels;

            ViewGroup lineGroup1 = (ViewGroup) root.findViewById(R.id.line_one);
            ViewGroup lineGroup2 = (ViewGroup) root.findViewById(R.id.line_two);
            ViewGroup lineGroup3 = (ViewGroup) root.findViewById(R.id.line_three);
            ImageView child;

            if (uris.length == 1) {
                // On a 1080 px wide screen this is ceil(378.0) = 378 px; the height follows the
                // image.
                int width = (int) Math.ceil(totalWidth * 0.35);
                child = (ImageView) LayoutInflater.from(frame.getContext()).inflate(R.layout.view_photo_select_item, lineGroup1, false);
                child.setScaleType(ImageView.ScaleType.FIT_START);
                child.setMinimumWidth(width);

                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.width = width;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lineGroup1.addView(child, params);
                child.setOnClickListener(new InnerOnClickListener(0));
                ImageloaderHelper.setImage(child, uris[0].getThumbnailPic(), R.drawable.default_src);
            } else {
                // Screen width less 48 dp on each side, split in three: at density 3, 1080 - 288 =
                // 792, so each cell is 264 px square.
                int rootWidth = totalWidth - Tools.dip2px(frame.getContext(), 48 * 2);
                int childWidth = rootWidth / countOfLine;

                // Indexes 0-2, 3-5 and 6-8 go to rows one to three; images past the ninth are not
                // shown.
                for (int i = 0; i < uris.length; i++) {
                    if (i < countOfLine) {
                        addChild(lineGroup1, childWidth, i);
                    } else if (i < countOfLine * 2) {
                        addChild(lineGroup2, childWidth, i);
                    } else if (i < countOfLine * 3) {
                        addChild(lineGroup3, childWidth, i);
                    }
                }

            }

            // Visibility is set again on every rebuild because the same rows are reused across
            // notifyChange calls.
            if (uris.length<= 3) {
                lineGroup2.setVisibility(View.GONE);
                lineGroup3.setVisibility(View.GONE);
            } else if (uris.length<= 6){
                lineGroup2.setVisibility(View.VISIBLE);
                lineGroup3.setVisibility(View.GONE);
            } else {
                lineGroup2.setVisibility(View.VISIBLE);
                lineGroup3.setVisibility(View.VISIBLE);
            }

        }
    }

    private void addChild(ViewGroup lineGroup, int childWidth, int i) {
        // Inflated against lineGroup so the item gets layout params, which are then sized to a
        // square.
        ImageView child = (ImageView)LayoutInflater.from(frame.getContext()).inflate(R.layout.view_photo_select_item, lineGroup, false);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        params.width = childWidth;
        params.height = childWidth;
        lineGroup.addView(child, params);
        child.setOnClickListener(new InnerOnClickListener(i));
        ImageloaderHelper.setImage(child, uris[i].getThumbnailPic(), R.drawable.default_src);
    }

    public void notifyChange(List<Image> data) {
        recycleChild();
        uris = new Image[data.size()];
        uris = data.toArray(uris);
        init();
    }

    public void notifyChange(Image[] data) {
        recycleChild();
        uris = data;
        init();
    }

    /**
     * Empties the three rows but keeps root, and clears the listener.
     */
    public void recycleChild() {
        if (root != null) {
            ViewGroup lineGroup1 = (ViewGroup) root.findViewById(R.id.line_one);
            ViewGroup lineGroup2 = (ViewGroup) root.findViewById(R.id.line_two);
            ViewGroup lineGroup3 = (ViewGroup) root.findViewById(R.id.line_three);

            lineGroup1.removeAllViews();
            lineGroup2.removeAllViews();
            lineGroup3.removeAllViews();
        }
        listener = null;
    }

    /**
     * 销毁
     */
    public void onDestroy() {
        // Removes the inflated root from frame; a later notifyChange inflates a new one because
        // root is null.
        frame.removeAllViews();
        root = null;
        uris = null;
    }

    private class InnerOnClickListener implements View.OnClickListener {

        int position;

        public InnerOnClickListener(int i) {
            this.position = i;
        }

        @Override
        public void onClick(View v) {
            // The listener is read at click time, so one set after the grid is built still
            // receives taps.
            if (listener != null) {
                listener.onItemClick(v, position);
            }
        }
    }
}
