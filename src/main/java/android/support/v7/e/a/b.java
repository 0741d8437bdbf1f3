package android.support.v7.e.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;
import android.view.View;

/**
 * Draws three bars that morph into an arrow as progress goes from 0 to 1. At 0 the outer lines
 * are horizontal with length barLength. At 1 they sit at 45 degrees with length arrowHeadLength
 * times the square root of 2.
 */
public class b extends Drawable {

    // Arrow head angle
    private static final float ARROW_HEAD_ANGLE = (float) Math.toRadians(45.0d);
    private float arrowHeadLength;
    private float arrowShaftLength;
    private float barGap;
    private float barLength;
    private int direction = 2;
    private boolean verticalMirror = false;
    private float progress;
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final int size;
    private float maxBarCut;
    private boolean spin;

    /**
     * Gap, bar length and head length are rounded to whole pixels, but shaft length is not. The
     * drawableSize value serves as both intrinsic width and height.
     */
    public b(Context context){
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        setColor(attributes.getColor(R.styleable.DrawerArrowToggle_color, 0));
        setBarThickness(attributes.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        setSpinEnabled(attributes.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        setGapSize(Math.round(attributes.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.size = attributes.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.barLength = Math.round(attributes.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.arrowHeadLength = Math.round(attributes.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.arrowShaftLength = attributes.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        attributes.recycle();
    }

    // Linear interpolation between two values
    private static float lerp(float from, float to, float progress){
        return from + (progress * (to - from));
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        boolean flip;
        // Mode 0 never flips and mode 1 always flips. Mode 3 flips when the layout direction is
        // LTR. The default case, which includes the initial 2, flips when it is RTL.
        switch (this.direction) {
            case 0:
                flip = false;
                break;
            case 1:
                flip = true;
                break;
            case 3:
                if (DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_LTR) {
                    flip = true;
                    break;
                }
                flip = false;
                break;
            default:
                if (DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL) {
                    flip = true;
                    break;
                }
                flip = false;
                break;
        }
        // For example, arrowHeadLength 6 gives an arrow-head line of about 8.49 at progress 1.
        float headBarLength = lerp(this.barLength, (float) Math.sqrt(this.arrowHeadLength * this.arrowHeadLength * 2.0f), this.progress);
        float shaftLength = lerp(this.barLength, this.arrowShaftLength, this.progress);
        float shaftCut = Math.round(lerp(0.0f, this.maxBarCut, this.progress));
        float headAngle = lerp(0.0f, ARROW_HEAD_ANGLE, this.progress);
        float rotation = lerp(flip ? 0.0f : -180.0f, flip ? 180.0f : 0.0f, this.progress);
        float headWidth = Math.round(headBarLength * Math.cos(headAngle));
        float headHeight = Math.round(headBarLength * Math.sin(headAngle));
        this.path.rewind();
        // This is the outer lines' vertical offset. With gap 3 and stroke 2 it is 5 at progress 0
        // and moves to -maxBarCut at progress 1.
        float barOffset = lerp(this.barGap + paint.getStrokeWidth(), -this.maxBarCut, this.progress);
        float left = -shaftLength / 2.0f;
        this.path.moveTo(left + shaftCut, 0.0f);
        this.path.rLineTo(shaftLength - shaftCut * 2.0f, 0.0f);
        this.path.moveTo(left, barOffset);
        this.path.rLineTo(headWidth, headHeight);
        this.path.moveTo(left, -barOffset);
        this.path.rLineTo(headWidth, -headHeight);
        this.path.close();
        canvas.save();
        float strokeWidth = paint.getStrokeWidth();
        // The int cast truncates. For height 24, stroke 2 and gap 3, barSpace is (24-6-6)/4 = 3
        // and the y translation is 6+3+3 = 12, which centres the bars.
        int barSpace = (int) (bounds.height() - 3.0f * strokeWidth - this.barGap * 2.0f) / 4;
        float centerX = bounds.centerX();
        canvas.translate(centerX, (float) (barSpace * 2 + (strokeWidth * 1.5d + this.barGap)));
        if (this.spin) {
            float spinSign;
            // The spin direction is negated when exactly one of flip and verticalMirror is set.
            if (flip ^ this.verticalMirror) {
                spinSign = -1.0f;
            } else {
                spinSign = 1.0f;
            }
            canvas.rotate(rotation * spinSign);
        } else if (flip) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.path, paint);
        canvas.restore();
    }

    public int getIntrinsicHeight() {
        return this.size;
    }

    public int getIntrinsicWidth() {
        return this.size;
    }

    /**
     * Translucent, because the strokes leave transparent pixels.
     */
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setAlpha(int alpha) {
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    // Sets the bar color
    public void setColor(int color) {
        if (color != paint.getColor()) {
            paint.setColor(color);
            invalidateSelf();
        }
    }

    // Sets the bar thickness
    public void setBarThickness(float thickness) {
        if (paint.getStrokeWidth() != thickness) {
            paint.setStrokeWidth(thickness);
            // maxBarCut is recomputed only here. For example, thickness 2 gives about 0.707.
            this.maxBarCut = (float) (thickness / 2.0f * Math.cos(ARROW_HEAD_ANGLE));
            invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    // Sets whether the bars rotate while animating
    public void setSpinEnabled(boolean spin) {
        if (this.spin != spin) {
            this.spin = spin;
            invalidateSelf();
        }
    }

    // Sets the gap between the bars
    public void setGapSize(float gap) {
        if (gap != this.barGap) {
            this.barGap = gap;
            invalidateSelf();
        }
    }

    // Sets whether the rotation direction is flipped
    public void setVerticalMirror(boolean flipped) {
        if (this.verticalMirror != flipped) {
            this.verticalMirror = flipped;
            invalidateSelf();
        }
    }

    // Sets the animation progress from bars to arrow
    public void setProgress(float progress) {
        // Progress is not clamped, so values outside 0..1 extrapolate the shape.
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }
}
