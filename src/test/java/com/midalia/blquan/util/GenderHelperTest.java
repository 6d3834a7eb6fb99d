/*
 * Checks that GenderHelper maps gender codes to packaged drawable ids, under Robolectric with a
 * plain Application in place of the app's own. The ids are checked by resource name and by
 * decoding one into a bitmap.
 */
package com.midalia.blquan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenderHelperTest {

    @Test
    public void genderIconsAreTheBuiltResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int male = GenderHelper.getGenderRes(GenderHelper.MALE);
        // getResourceName returns package:type/entry, so comparing it pins the exact drawable and
        // not just a non-zero id.
        assertEquals("com.midalia.blquan:drawable/common_icon_male", res.getResourceName(male));
        assertEquals("com.midalia.blquan:drawable/common_icon_female", res.getResourceName(GenderHelper.getGenderRes(GenderHelper.FEMALE)));
        BitmapDrawable icon = (BitmapDrawable) res.getDrawable(male);
        assertNotNull(icon.getBitmap());
        // unknown codes fall back to male; "-1" has no icon
        assertEquals(male, GenderHelper.getGenderRes("7"));
        assertEquals(0, GenderHelper.getGenderRes("-1"));
    }
}
