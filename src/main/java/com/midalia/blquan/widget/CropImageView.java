/*
 * Draws a bitmap scaled to fit and centred in the view, with a crop box on top that can be dragged
 * or resized from its bottom-right corner. imageRect is where the bitmap is drawn and cropRect is
 * the crop box, both in view pixels. layoutRects sets both on a size change, or before drawing if
 * still empty. Touch handling keeps cropRect inside imageRect, and getCroppedImage maps it back to
 * bitmap pixels by the display scale.
 */
package com.midalia.blquan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.midalia.blquan.R;

/**
 * 裁剪视图：按比例缩放显示图片，其上一个可拖动、可缩放的裁剪框（fixAspectRatio时保持aspectRatioX:aspectRatioY），
 * guidelines非0时画三分线。getCroppedImage()返回框内的原图部分。
 */
public class CropImageView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private Bitmap bitmap;
    private int guidelines;
    private boolean fixAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    /**
     * Previous touch position, used to turn each move event into a delta.
     */
    private float lastX, lastY;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture.
     */
    private boolean resizing;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
        // Guidelines default to on. The ratio defaults to 1:1 and is only used when fixAspectRatio
        // is set.
        guidelines = a.getInteger(R.styleable.CropImageView_guidelines, 1);
        fixAspectRatio = a.getBoolean(R.styleable.CropImageView_fixAspectRatio, false);
        aspectRatioX = a.getInteger(R.styleable.CropImageView_aspectRatioX, 1);
        aspectRatioY = a.getInteger(R.styleable.CropImageView_aspectRatioY, 1);
        a.recycle();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutRects(w, h);
    }

    private void layoutRects(int w, int h) {
        if (bitmap == null || w == 0 || h == 0) {
            return;
        }
        // A 1000x500 bitmap in a 500x500 view gives min(0.5, 1.0) = 0.5. It is drawn 500x250,
        // centred from y 125 to 375.
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
        imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
        // The crop box starts at 80% of the shown image. With a fixed ratio the height follows the
        // width; if that passes 80% of the height, the width is derived from the height instead. A
        // 500x250 image at 1:1 gives width 400 and height 400 > 200, so the box becomes 200x200.
        float cw = iw * 0.8f, ch = ih * 0.8f;
        if (fixAspectRatio) {
            ch = cw * aspectRatioY / aspectRatioX;
            if (ch > ih * 0.8f) {
                ch = ih * 0.8f;
                cw = ch * aspectRatioX / aspectRatioY;
            }
        }
        cropRect.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2,
                imageRect.centerX() + cw / 2, imageRect.centerY() + ch / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // Covers a bitmap that was set after the view was sized, when onSizeChanged ran with no
        // bitmap and returned early.
        if (imageRect.isEmpty()) {
            layoutRects(getWidth(), getHeight());
        }
        canvas.drawBitmap(bitmap, null, imageRect, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // These four rectangles shade the image above, below, left and right of the crop box,
        // leaving the box itself unshaded.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, paint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(cropRect, paint);
        if (guidelines != 0) {
            // Draws two vertical and two horizontal lines at one third and two thirds of the box.
            for (int i = 1; i < 3; i++) {
                float x = cropRect.left + cropRect.width() * i / 3, y = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, paint);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按在右下角附近时缩放裁剪框，否则移动
                resizing = Math.abs(x - cropRect.right) < 48 && Math.abs(y - cropRect.bottom) < 48;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                if (resizing) {
                    // Width is kept between 48 and the room to the image's right edge. With a
                    // fixed ratio the height follows the width; otherwise it is clamped the same
                    // way against the bottom edge.
                    float w = Math.max(48, Math.min(cropRect.width() + dx, imageRect.right - cropRect.left));
                    float h = fixAspectRatio ? w * aspectRatioY / aspectRatioX
                            : Math.max(48, Math.min(cropRect.height() + dy, imageRect.bottom - cropRect.top));
                    // A resize whose height would pass the image bottom is dropped whole; this
                    // keeps a fixed-ratio box inside the image.
                    if (cropRect.top + h <= imageRect.bottom) {
                        cropRect.right = cropRect.left + w;
                        cropRect.bottom = cropRect.top + h;
                    }
                } else {
                    // Clamps the move so no side of the box can leave imageRect.
                    dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
                    dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
                    cropRect.offset(dx, dy);
                }
                invalidate();
                break;
        }
        // Updated on every action, so the first move after a down measures from the down point.
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * 裁剪框内的原图部分
     */
    public Bitmap getCroppedImage() {
        // View-to-bitmap scale. A 1000-wide bitmap shown 500 wide gives 2, so a box edge 50 px
        // right of imageRect.left starts at bitmap x 100.
        float scale = bitmap.getWidth() / imageRect.width();
        Rect r = new Rect(Math.round((cropRect.left - imageRect.left) * scale), Math.round((cropRect.top - imageRect.top) * scale),
                Math.round((cropRect.right - imageRect.left) * scale), Math.round((cropRect.bottom - imageRect.top) * scale));
        // Clips any rounding overshoot to the bitmap bounds before copying.
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }
}
