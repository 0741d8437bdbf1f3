package android.support.v7.e.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws three bars that morph into an arrow as progress k goes from 0 to 1. At k=0 the outer lines
 * are horizontal with length d. At k=1 they sit at 45 degrees with length c times the square root
 * of 2.
 */
public class b extends Drawable {

    // Arrow head angle
    private static final float b = (float) Math.toRadians(45.0d);
    private float c;
    private float e;
    private float f;
    private float d;
    private int m = 2;
    private boolean j_3 = false;
    private float k;
    private final Paint a_4 = new Paint();
    private final Path h = new Path();
    private final int i_2;
    private float l;
    private boolean g;

    /**
     * Gap, bar length and head length are rounded to whole pixels, but shaft length is not. The
     * drawableSize value serves as both intrinsic width and height.
     */
    public b(Context context){
        a_4.setStyle(Paint.Style.STROKE);
        a_4.setStrokeJoin(Paint.Join.MITER);
        a_4.setStrokeCap(Paint.Cap.BUTT);
        a_4.setAntiAlias(true);
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        a(obtainStyledAttributes.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
        a(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0f));
        a(obtainStyledAttributes.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
        b((float) Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.i_2 = obtainStyledAttributes.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.d = (float) Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.c = (float) Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.e = obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        obtainStyledAttributes.recycle();
    }

    // Linear interpolation between two values
    private static float a(float from, float to, float progress){
        return from + (progress * (to - from));
    }

    public void draw(Canvas canvas) {
        boolean z = false;
        Rect bounds = getBounds();
        boolean z2;
        // Mode 0 never flips and mode 1 always flips. Mode 3 flips when g(this) is 0. The default
        // case, which includes the initial 2, flips when it is 1.
        switch (this.m) {
            case 0:
                z2 = false;
                break;
            case 1:
                z2 = true;
                break;
            case 3:
                if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0) {
                    z2 = true;
                    break;
                }
                z2 = false;
                break;
            default:
                if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1) {
                    z2 = true;
                    break;
                }
                z2 = false;
                break;
        }
        // For example, c=6 gives an arrow-head line of about 8.49 at k=1.
        float lerp = a(this.d, (float) Math.sqrt((double) ((this.c * this.c) * 2.0f)), this.k);
        float lerp2 = a(this.d, this.e, this.k);
        float round = (float) Math.round(a(0.0f, this.l, this.k));
        float lerp3 = a(0.0f, b, this.k);
        float lerp4 = a(z2 ? 0.0f : -180.0f, z2 ? 180.0f : 0.0f, this.k);
        float round2 = (float) Math.round(((double) lerp) * Math.cos((double) lerp3));
        float round3 = (float) Math.round(((double) lerp) * Math.sin((double) lerp3));
        this.h.rewind();
        // This is the outer lines' vertical offset. With gap 3 and stroke 2 it is 5 at k=0 and
        // moves to -l at k=1.
        float lerp5 = a(this.f + a_4.getStrokeWidth(), -this.l, this.k);
        float f = (-lerp2) / 2.0f;
        this.h.moveTo(f + round, 0.0f);
        this.h.rLineTo((lerp2 - (round * 2.0f)), 0.0f);
        this.h.moveTo(f, lerp5);
        this.h.rLineTo(round2, round3);
        this.h.moveTo(f, -lerp5);
        this.h.rLineTo(round2, -round3);
        this.h.close();
        canvas.save();
        float strokeWidth = a_4.getStrokeWidth();
        // The int cast truncates. For height 24, stroke 2 and gap 3, barSpace is (24-6-6)/4 = 3
        // and the y translation is 6+3+3 = 12, which centres the bars.
        int barSpace = (int) ((((float) bounds.height()) - (3.0f * strokeWidth)) - (this.f * 2.0f)) / 4;
        float centerX = (float) bounds.centerX();
        canvas.translate(centerX, (float) ((float) (barSpace * 2) + (strokeWidth * 1.5d + this.f)));
        if (this.g) {
            float f2;
            // The spin direction is negated when exactly one of the direction flag and j_3 is set.
            if (z2 ^ this.j_3) {
                z = true;
            }
            if (z) {
                f2 = -1.0f;
            } else {
                f2 = 1.0f;
            }
            canvas.rotate((lerp4 * f2));
        } else if (z2) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.h, a_4);
        canvas.restore();
    }

    public int getIntrinsicHeight() {
        return this.i_2;
    }

    public int getIntrinsicWidth() {
        return this.i_2;
    }

    /**
     * -3 is PixelFormat.TRANSLUCENT, because the strokes leave transparent pixels.
     */
    public int getOpacity() {
        return -3;
    }

    public void setAlpha(int alpha) {
        if (alpha != a_4.getAlpha()) {
            a_4.setAlpha(alpha);
            invalidateSelf();
        }
    }

    // Sets the bar color
    public void a(int color) {
        if (color != a_4.getColor()) {
            a_4.setColor(color);
            invalidateSelf();
        }
    }

    // Sets the bar thickness
    public void a(float thickness) {
        if (a_4.getStrokeWidth() != thickness) {
            a_4.setStrokeWidth(thickness);
            // l is recomputed only here. For example, thickness 2 gives about 0.707.
            this.l = (float) (((double) (thickness / 2.0f)) * Math.cos((double) b));
            invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter colorFilter) {
        a_4.setColorFilter(colorFilter);
        invalidateSelf();
    }

    // Sets whether the bars rotate while animating
    public void a(boolean spin) {
        if (this.g != spin) {
            this.g = spin;
            invalidateSelf();
        }
    }

    // Sets the gap between the bars
    public void b(float gap) {
        if (gap != this.f) {
            this.f = gap;
            invalidateSelf();
        }
    }

    // Sets whether the rotation direction is flipped
    public void b(boolean flipped) {
        if (this.j_3 != flipped) {
            this.j_3 = flipped;
            invalidateSelf();
        }
    }

    // Sets the animation progress from bars to arrow
    public void c(float progress) {
        // Progress is not clamped, so values outside 0..1 extrapolate the shape.
        if (this.k != progress) {
            this.k = progress;
            invalidateSelf();
        }
    }
}
