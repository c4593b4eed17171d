/*
 * Draws a filled circle of radius 10 in the primary colour at each point passed to setPoints; new
 * points trigger a redraw, and null draws nothing.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {
    private PointF[] points;
    private Paint pointPaint;

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        pointPaint = new Paint();
        pointPaint.setColor(AppUtils.getColorCompat(this.getContext(), R.color.colorPrimary));
        pointPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (points != null) {
            for (PointF point : points) {
                canvas.drawCircle(point.x, point.y, 10, pointPaint);
            }
        }
    }

    /**
     * Keeps the array reference as given and invalidates the view so draw runs again.
     */
    public void setPoints(PointF[] points) {
        this.points = points;
        invalidate();
    }
}
