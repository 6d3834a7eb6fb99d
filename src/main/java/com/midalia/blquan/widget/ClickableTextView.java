/*
 * A TextView whose touches count as handled only when they land on a ClickableSpan, so other
 * touches reach the parent. LocalLinkMovementMethod finds the span under a down or up event. It
 * selects the span on down, clicks it on up, and sets the view's linkHit flag. onTouchEvent clears
 * that flag, calls super (which runs the movement method), then returns the flag instead of
 * super's result.
 */
package com.midalia.blquan.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 可点击链接的TextView：只有点中ClickableSpan时才消费触摸事件，
 * 点在普通文字上时事件交给父view(列表项的点击仍然有效)
 */
public class ClickableTextView extends TextView {

	/** 本次触摸是否点中了链接，由LocalLinkMovementMethod设置 */
	private boolean linkHit;

	public ClickableTextView(Context context) {
		super(context);
	}

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Cleared on every event because the movement method only ever sets it, and only on a hit.
		linkHit = false;
		boolean handled = super.onTouchEvent(event);
		// With any other movement method, the normal TextView result is returned.
		if (getMovementMethod() instanceof LocalLinkMovementMethod) {
			return linkHit;
		}
		return handled;
	}

	/**
	 * 只处理落在ClickableSpan上的触摸，其余触摸不消费
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {

		private static LocalLinkMovementMethod sInstance;

		/**
		 * Created lazily on first call and shared by all views; it keeps no per-view state.
		 */
		public static LocalLinkMovementMethod getInstance() {
			if (sInstance == null) {
				sInstance = new LocalLinkMovementMethod();
			}
			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// Turns the touch point into layout coordinates by removing padding and adding
				// scroll.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				Layout layout = widget.getLayout();
				if (layout != null) {
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);
					ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
					if (links.length != 0) {
						if (action == MotionEvent.ACTION_UP) {
							links[0].onClick(widget);
						} else {
							Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
						}
						if (widget instanceof ClickableTextView) {
							((ClickableTextView) widget).linkHit = true;
						}
						return true;
					}
				}
				// A miss clears any span selection and still lets Touch handle scrolling, but
				// reports the event as not consumed.
				Selection.removeSelection(buffer);
				Touch.onTouchEvent(widget, buffer, event);
				return false;
			}
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
