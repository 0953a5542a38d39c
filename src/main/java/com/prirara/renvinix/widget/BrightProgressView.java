/*
 * Draws a square dial whose ring has a gap of openDegrees at the bottom. The ring fills clockwise
 * from the gap's left edge in proportion to progress, and the value is printed as a percentage in
 * the middle. onMeasure fixes the size, ring radius and text baseline; onAttachedToWindow decodes
 * the three bitmaps that onDraw reads, and onDetachedFromWindow recycles them. Touches go through
 * measureP, which turns the angle of a point on the ring into a value from 1 to 100, then either
 * sets progress at once or animates to it through setValue before the listener is told.
 */
package com.prirara.renvinix.widget;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import com.prirara.renvinix.R;

public class BrightProgressView extends View {
    private Paint bitmapPaint, mFontPaint;
    private Context mContext;
    private int backgroundColor;

    private Bitmap layer1, layer2, layerPoint;
    private Path clipPath = new Path();
    private Matrix matrix = new Matrix();
    private RectF rMaxRect;
    private int baseline;

    private int openDegrees = 100;//开口角度
    private static int radios;//底背景半径
    private static int width, height;//控件宽高
    private float progress = 70;//亮度进度

    /**
     * Offset added to the value passed to setProgress, only when it is positive.
     */
    private int addProgressValue = 0;
    /**
     * Floor that setProgress clamps to; a touch at the very start of the arc also maps to this
     * value.
     */
    private int minProgress = 1;

    /**
     * Last target value, truncated to a whole number; onUpEvent reports it because progress may
     * still be mid-animation.
     */
    private float finalProgress = 0;

    ValueAnimator valueAnimator;
    private OnBrightTouchListener onBrightTouchListener;


    public BrightProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mContext = context;
        backgroundColor = ContextCompat.getColor(context, R.color.color_212121);
        opt = new BitmapFactory.Options();
        //只解码 alpha 通道，减少图片内存占用
        opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
    }

    protected BitmapFactory.Options opt;

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        // The ring spans 360 - openDegrees degrees and progress is a percentage of that span, so
        // 100 and 70 give 260 / 100 * 70 = 182 degrees.
        float sweepAngles = (360 - openDegrees) / 100f * progress;
        //绘制底图、进度条、指针
        matrix.reset();
        // Scales the bitmap so its width equals the ring diameter, with the same factor on y to
        // keep its aspect; the translate by -radios then puts its center on the origin, which the
        // canvas translate moves to the view center.
        float sx = radios * 2 * 1.0f / layer1.getWidth();
        float sy = sx;
        matrix.postScale(sx, sy);
        matrix.postTranslate(-radios, -radios);
        canvas.save();
        canvas.translate(width / 2, height / 2);
        // Inner save so the restore below removes only the clip before the unclipped layers are
        // drawn; the outer save is restored at the end.
        canvas.save();
        clipPath.reset();
        clipPath.moveTo(0, 0);
        // Uses integer division, so the half gap is 50 degrees. The wedge follows the arc starting
        // at 90 + 50 = 140 degrees clockwise from the x axis, so only the swept part of layer1
        // shows.
        double cutX = Math.toRadians(openDegrees / 2);
        clipPath.lineTo((float) (radios * Math.sin(cutX)), (float) (radios * Math.cos(cutX)));
        clipPath.arcTo(rMaxRect, 90 + openDegrees / 2, sweepAngles);
        clipPath.close();
        canvas.clipPath(clipPath);
        canvas.drawBitmap(layer1, matrix, bitmapPaint);
        canvas.restore();
        // Drawn after the clip is removed, so layer2 shows in full over the partly revealed
        // layer1.
        canvas.drawBitmap(layer2, matrix, bitmapPaint);
        // Post-rotations act after the centering translate, so the pointer turns about the dial
        // center: first to the arc's start, then by the swept angle, ending where the fill ends.
        matrix.postRotate(90 + openDegrees / 2);
        matrix.postRotate(sweepAngles);
        canvas.drawBitmap(layerPoint, matrix, bitmapPaint);
        //绘制数字
        canvas.drawText(percentStr(), rMaxRect.centerX(), baseline, mFontPaint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions come from the width spec, so the view is square and its height follows
        // its width.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, widthMeasureSpec));
        width = height = MeasureSpec.getSize(widthMeasureSpec);
        // Ring radius is 40% of the side, so a 1000 px view gives 400. rMaxRect is centered on the
        // origin because onDraw draws from the view center.
        radios = (int) (width * 0.4);
        rMaxRect = new RectF(-radios, -radios, radios, radios);
        mFontPaint.setStrokeWidth(3);
        mFontPaint.setTextSize(100);
        //白色文字
        mFontPaint.setColor(Color.WHITE);
        Paint.FontMetricsInt fontMetricsInt = mFontPaint.getFontMetricsInt();
        // Centers the font box on the rect center: with top at -r and bottom at r, this is
        // -(fontBottom + fontTop) / 2.
        baseline = (int) ((rMaxRect.bottom + rMaxRect.top - fontMetricsInt.bottom - fontMetricsInt.top) / 2);
        mFontPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Decoded again on every attach, because onDetachedFromWindow recycles them; onDraw reads
        // all three, so they must exist before the first draw.
        layer1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bright_layer1, opt);
        layer2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bright_layer2, opt);
        layerPoint = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bright_point, opt);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!layer1.isRecycled()) {
            layer1.recycle();
        }
        if (!layer2.isRecycled()) {
            layer2.recycle();
        }
        if (!layerPoint.isRecycled()) {
            layerPoint.recycle();
        }
    }

    private String percentStr() {
        // The cast truncates, so 70.9 shows as "70%"; %% prints a literal percent sign.
        return String.format("%d%%", (int) progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE://移动
                // Move and cancel set progress at once so the dial follows the finger, while down
                // and up animate. The listener is told only when measureP accepts the point.
                if (measureP(x, y, false) && onBrightTouchListener != null) {
                    onBrightTouchListener.onMoveEvent((int) progress);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (measureP(x, y, true) && onBrightTouchListener != null) {
                    onBrightTouchListener.onDownEvent((int) progress);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (measureP(x, y, true) && onBrightTouchListener != null) {
                    // Reports the target, because progress is still animating toward it at this
                    // point.
                    onBrightTouchListener.onUpEvent((int) finalProgress);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (measureP(x, y, false) && onBrightTouchListener != null) {
                    onBrightTouchListener.onCancelEvent((int) progress);
                }
                break;
        }
        // Returning true for every event, even ones off the ring, keeps the rest of the gesture
        // coming to this view.
        return true;
    }


    private boolean measureP(float x, float y, boolean isAnimation) {
        // A point off the view or off the ring returns false and leaves progress unchanged.
        if (x < 0 || y < 0 || x > width || y > height) return false;
        float xLen = x - width / 2;
        float yLen = y - height / 2;
        // A zero component becomes the smallest positive float so the strict sign tests below
        // still pick a quadrant; a point straight above the center then falls in branch 1.
        if (xLen == 0) xLen = Float.MIN_VALUE;
        if (yLen == 0) yLen = Float.MIN_VALUE;
        // Only points between 100 px and radios from the center count as on the ring.
        if (Math.sqrt(xLen * xLen + yLen * yLen) > radios || Math.sqrt(xLen * xLen + yLen * yLen) <100) return false;
        double degrees;
        // Angle between the touch direction and the vertical axis, from 0 to 90 degrees in every
        // quadrant.
        degrees = Math.abs(180 / Math.PI * Math.atan(xLen / yLen));
        //四个象限
        if (xLen > 0 && yLen < 0) {//1
            // The top of the dial lies 180 - 50 = 130 degrees along the arc, so straight up gives
            // 130.
            degrees += 180 - openDegrees / 2;
        } else if (xLen > 0 && yLen > 0) {//2
            // A point within 33 degrees of straight down lies in the gap and is ignored; between
            // 33 and 50 it snaps to the arc's end, 260.
            if (degrees < openDegrees / 3) {
                return false;
            } else if (degrees < openDegrees / 2) {
                degrees = 360 - openDegrees;
            } else {
                degrees = 360 - openDegrees / 2 - degrees;
            }
        } else if (xLen < 0 && yLen > 0) {//3
            // Mirror of the lower-right case: a point just inside the gap snaps to the start, 0.
            if (degrees < openDegrees / 3) {
                return false;
            } else if (degrees < openDegrees / 2) {
                degrees = 0;
            } else {
                degrees = degrees - openDegrees / 2;
            }
        } else if (xLen < 0 && yLen < 0) {//4
            degrees = 180 - openDegrees / 2 - degrees;
        }
        // Maps 0 to 260 degrees onto 1 to 100. For example, 130 degrees gives (int)(0.5 * 99) + 1
        // = 50, and 260 gives 100.
        float progressTemp = (int) ((1.0 * degrees / (360 - openDegrees)) * (100 - minProgress)) + minProgress;
        if (isAnimation) {
            setValue((int) progressTemp);
        } else {
            progress = progressTemp;
            invalidate();
        }
        finalProgress = (int) progressTemp;
        return true;
    }

    public void setProgress(int progress) {
        // Stores the requested value as the target before any offset is added. The shown value is
        // clamped to at least minProgress, so setProgress(0) animates to 1.
        finalProgress = progress;
        if (addProgressValue > 0) {
            progress = progress + addProgressValue;
        }
        setValue(Math.max(progress, minProgress));


    }

    public int getProgress() {
        // Returns the shown value truncated; it can be mid-animation.
        return (int) progress;
    }

    /**
     * Animates progress from its shown value to the target over 300 ms, using one shared animator.
     * A call made while the animation is running restarts it from the shown value.
     */
    private void setValue(float progress) {
        if (valueAnimator == null) {
            valueAnimator = ValueAnimator.ofFloat(this.progress, progress);
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    // Ease-out cubic, 1 - (1 - t)^3: halfway through the time (t = 0.5), the value
                    // has covered 0.875 of the distance.
                    t = 1.0f - t;
                    return 1.0f - t * t * t;
                }
            });
            // Plain linear blend between start and end, applied to the eased fraction.
            valueAnimator.setEvaluator(new FloatEvaluator() {
                @Override
                public Float evaluate(float fraction, Number startValue, Number endValue) {
                    float startFloat = startValue.floatValue();
                    return startFloat + fraction * (endValue.floatValue() - startFloat);
                }
            });
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    BrightProgressView.this.progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });

        } else {
            // The listeners and timing set on first use are kept; only the range changes.
            valueAnimator.cancel();
            valueAnimator.setFloatValues(this.progress, progress);
        }
        valueAnimator.start();
    }

    public void setOnBrightTouchListener(OnBrightTouchListener onBrightTouchListener) {
        this.onBrightTouchListener = onBrightTouchListener;
    }

    /**
     * 监听触摸事件
     */
    public interface OnBrightTouchListener {

        void onDownEvent(int progress);

        void onMoveEvent(int progress);

        void onUpEvent(int progress);

        void onCancelEvent(int progress);
    }

}
