/*
 * Clickable text span drawn without an underline, in a colour resource that is the theme colour
 * unless one is passed to the constructor.
 */
package com.midalia.blquan.widget;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.midalia.blquan.R;
import com.midalia.blquan.xmpp.XmppApplication;

public class NoLineClickSpan extends ClickableSpan {
    private int defaultColorRes = R.color.theme;

    public NoLineClickSpan() {
        super();
    }

    public NoLineClickSpan(int colorRes) {
        super();
        defaultColorRes = colorRes;
    }

    public NoLineClickSpan(SpannableString content) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        // The colour is looked up from the application's resources on every draw.
        ds.setColor(XmppApplication.getInstance().getResources().getColor(defaultColorRes));
    }

    @Override
    public void onClick(View widget) {

    }
}
