/*
 * Shows text in one shared Toast with a custom view. The first call builds the Toast: a
 * full-width, centred, white TextView on a drawable background, placed near the top of the screen.
 * Every later call reuses that Toast, swaps in the new text and shows it again. The int overload
 * resolves a string resource first, and the two-argument overload uses Toast.LENGTH_LONG.
 */
package com.midalia.blquan.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midalia.blquan.R;

/**
 * Toast工具类
 */
public class AppToast {

    /**
     * Null until the first show call, then kept for the life of the process. It holds the Context
     * passed to that first call, and its duration is set only then, so duration arguments on later
     * calls don't change it.
     */
    private static Toast toast;

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void show(Context context, CharSequence text, int duration) {
        if (toast == null) {
            toast = new Toast(context);
            toast.setDuration(duration);
            // Top gravity with a vertical offset of Tools.dip2px(context, 56).
            toast.setGravity(Gravity.TOP, 0, Tools.dip2px(context, 56));
            FrameLayout frameLayout = new FrameLayout(context);
            int padding = Tools.dip2px(context, 10);
            frameLayout.setPadding(padding, 0, padding, 0);
            // Screen width minus the padding on both sides. For example, a 1080 px screen with 30
            // px padding gives a 1020 px wide TextView.
            int width = context.getResources().getDisplayMetrics().widthPixels - padding * 2;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            TextView tv = new TextView(context);
            // The else branch finds the TextView again by this id 999, so the two must match.
            tv.setId(999);
            tv.setBackgroundResource(R.drawable.common_toast_bg);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(15);
            tv.setText(text);
            frameLayout.addView(tv, params);
            toast.setView(frameLayout);
        } else {
            ((TextView) toast.getView().findViewById(999)).setText(text);
        }
        toast.show();
    }

}
