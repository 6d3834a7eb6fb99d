/*
 * An ImageSpan that centres its drawable on the middle of the text line rather than the baseline.
 * It grows the line when the drawable is taller than the font.
 */
package com.midalia.blquan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 与文字行垂直居中对齐的ImageSpan(用于表情)
 */
public class ImageSpanAlignCenter extends ImageSpan {

	public ImageSpanAlignCenter(Context context, int resourceId) {
		super(context, resourceId);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Rect rect = getDrawable().getBounds();
		if (fm != null) {
			// 图片比文字高时，按图片高度以文字中线为中心撑开行高
			Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
			int fontHeight = pfm.descent - pfm.ascent;
			int drawableHeight = rect.bottom - rect.top;
			// With ascent -30 and descent 10, fontHeight is 40 and center is -10. A 60-high
			// drawable gives half 30, so ascent becomes -40 and descent 20.
			int center = pfm.ascent + fontHeight / 2;
			int half = Math.max(fontHeight, drawableHeight) / 2;
			fm.ascent = center - half;
			fm.descent = center + half;
			fm.top = fm.ascent;
			fm.bottom = fm.descent;
		}
		// The span's width is the drawable's right bound.
		return rect.right;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		Drawable drawable = getDrawable();
		canvas.save();
		// Centres the drawable's height between the line's top and bottom.
		int transY = top + ((bottom - top) - drawable.getBounds().bottom) / 2;
		canvas.translate(x, transY);
		drawable.draw(canvas);
		canvas.restore();
	}
}
