/*
 * Checks resource lookups and drawing through the support classes: colour state lists and a
 * drawable fetched by resource id through one class, and the points a second class strokes as its
 * progress goes from 0 to 1.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportCopiesTest {

    /**
     * An AppCompat theme wraps the application so that resources referring to theme attributes can
     * be resolved.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);

    @Test
    public void colorStateListsAndDrawablesByResourceId() {
        ColorStateList plain = android.support.v7.d.a.b.getColorStateList(context, android.support.v7.appcompat.R.color.material_grey_800);
        assertFalse(plain.isStateful());
        assertEquals(0xff424242, plain.getDefaultColor());

        ColorStateList selector = android.support.v7.d.a.b.getColorStateList(context,
                android.support.v7.appcompat.R.color.abc_secondary_text_material_light);
        assertEquals(0x8a000000, selector.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
        // With no states set, state_enabled is absent, so the lookup gets a different colour from
        // the enabled one.
        assertEquals(0x24000000, selector.getColorForState(new int[0], 0));

        Drawable back = android.support.v7.d.a.b.getDrawable(context, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        assertEquals(24, back.getIntrinsicWidth());
    }

    // The points of the path the drawable strokes at this progress (graphics mode LEGACY paints no pixels).
    private static String drawn(android.support.v7.e.a.b arrow, float progress) {
        final StringBuilder out = new StringBuilder();
        arrow.setProgress(progress);
        // Only drawPath is overridden, so the points are recorded before any canvas translation or
        // rotation, which is why they centre on zero rather than on the 24 by 24 bounds.
        arrow.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                // approximate gives three floats per point, the fraction along the path and then x
                // and y; only x and y are printed, to one decimal.
                float[] p = path.approximate(0.5f);
                for (int i = 0; i < p.length; i += 3) {
                    out.append(String.format(Locale.US, "(%.1f,%.1f)", p[i + 1], p[i + 2]));
                }
            }
        });
        return out.toString();
    }

    @Test
    public void drawerArrowTurnsThreeBarsIntoAnArrow() {
        android.support.v7.e.a.b arrow = new android.support.v7.e.a.b(context);
        assertEquals(24, arrow.getIntrinsicWidth());
        assertEquals(24, arrow.getIntrinsicHeight());
        arrow.setBounds(0, 0, 24, 24);

        assertEquals("(-9.0,0.0)(9.0,0.0)(-9.0,5.0)(9.0,5.0)(-9.0,-5.0)(9.0,-5.0)(9.0,-5.0)", drawn(arrow, 0f));
        assertEquals("(-7.0,0.0)(7.0,0.0)(-8.0,-0.7)(0.0,7.3)(-8.0,0.7)(0.0,-7.3)(0.0,-7.3)", drawn(arrow, 1f));
    }
}
