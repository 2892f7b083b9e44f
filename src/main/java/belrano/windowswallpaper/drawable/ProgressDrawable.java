/*
 * Draws a white 270-degree arc whose start angle follows the drawable's level, so a ProgressBar
 * that steps the level makes it spin. draw sizes the stroke from the current bounds on every call,
 * and onLevelChange asks for that redraw.
 */
package belrano.windowswallpaper.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The progress dialogs' spinner: a plain arc. A ProgressBar animates an indeterminate drawable
 * through its level (0 to 10000), and the arc turns one full circle over that range.
 */
public class ProgressDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ProgressDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, with a floor of 4 px: 48×48 bounds give 4.8,
        // while 30×30 give 3, raised to 4.
        float stroke = Math.max(4f, Math.min(getBounds().width(), getBounds().height()) / 10f);
        paint.setStrokeWidth(stroke);
        oval.set(getBounds());
        oval.inset(stroke, stroke);
        // Level 2500 gives a start angle of 90 degrees, measured clockwise from three o'clock, and
        // the arc then sweeps 270 degrees from there.
        canvas.drawArc(oval, getLevel() * 360f / 10000f, 270f, false, paint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
