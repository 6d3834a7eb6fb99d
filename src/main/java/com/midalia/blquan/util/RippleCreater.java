/*
 * Wraps a view in a MaterialRippleLayout ripple with a 250 duration, 0.2 alpha and hover enabled.
 * The color comes from a hex string passed to Color.parseColor, with #F7C154 used when none is
 * given.
 */
package com.midalia.blquan.util;

import android.graphics.Color;
import android.view.View;

import com.balysv.materialripple.MaterialRippleLayout;

public class RippleCreater {

    public static void create(View view) {
        create(view, "#F7C154");
    }

    public static void create(View view, String color) {
        MaterialRippleLayout.on(view)
                            .rippleDuration(250)
                            .rippleColor(Color.parseColor(color))
                            .rippleAlpha(0.2f)
                            .rippleHover(true)
                            .create();
    }
}
