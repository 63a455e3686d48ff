/*
 * Builds a ScrimInsetsFrameLayout whose insetForeground attribute is opaque red, gives it 100 by
 * 200 bounds and insets of 24 at the top and 48 at the bottom, then draws it into a bitmap of the
 * same size. The test passes when only the two inset bands come out red.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

    @Test
    public void scrimFromTheStyleableIsPaintedOverTheInsetsOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // The theme is applied before the layout is built, so the constructor already sees it when
        // it reads the attribute set.
        app.setTheme(R.style.MaterialTheme);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app, attrs);
        // These bounds match the 100 by 200 bitmap below, so view coordinates and pixel
        // coordinates are the same.
        layout.layout(0, 0, 100, 200);

        // With top 24 and bottom 48, the top band is rows 0 to 23 and the bottom band is rows 152
        // to 199 of the 200-pixel height. The true return means the layout reports the insets as
        // handled.
        assertTrue(layout.fitSystemWindows(new Rect(0, 24, 0, 48)));

        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Row 10 lies in the top band and row 190 in the bottom band. Row 100 lies in neither, so
        // it keeps the new bitmap's fully transparent value, 0.
        assertEquals(Color.RED, bitmap.getPixel(50, 10));
        assertEquals(Color.RED, bitmap.getPixel(50, 190));
        assertEquals(0, bitmap.getPixel(50, 100));
    }
}
