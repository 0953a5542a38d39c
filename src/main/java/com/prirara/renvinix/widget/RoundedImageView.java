/*
 * onSizeChanged rebuilds the clip circle for each new size, and draw applies it around super.draw,
 * then paints the border after the clip is restored so the stroke is not cut. No border is drawn
 * until setBorderWidth is given a positive value.
 */
package com.prirara.renvinix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn as a circle (image and background), with an optional ring border whose width
 * is given in dp.
 */
public class RoundedImageView extends ImageView {

    private Path clipPath = new Path();
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float borderWidth;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFEA5504);
    }

    public void setBorderWidth(float width) {
        // dp to px: 2 dp at density 2 gives a 4 px stroke.
        borderWidth = width * getResources().getDisplayMetrics().density;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // The circle is centred and fits the shorter side, so a 200 x 100 view gets radius 50 at
        // (100, 50).
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
        if (borderWidth > 0) {
            // The radius is reduced by the stroke width because the stroke is centred on it: a 100
            // px view with a 4 px stroke uses radius 48, so the ring spans 46 to 50 and stays
            // inside the view.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    (Math.min(getWidth(), getHeight()) - borderWidth) / 2f, borderPaint);
        }
    }
}
