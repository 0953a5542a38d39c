// Stands in for carbswang's NumberPickerView: a wheel of shown values, picked by dragging up or down.
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class NumberPickerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private String[] displayedValues = new String[0];
    private int minValue, maxValue, value, startValue;
    private int normalTextColor = Color.GRAY, selectedTextColor = Color.BLACK, dividerColor = Color.BLACK;
    private float lastY, drag;
    private OnValueChangeListener listener;

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        rowHeight = paint.getTextSize() * 2;
    }

    public void setDisplayedValues(String[] values) {
        displayedValues = values;
        invalidate();
    }

    public void setMinValue(int min) {
        minValue = min;
        value = Math.max(value, min);
        invalidate();
    }

    public void setMaxValue(int max) {
        maxValue = max;
        value = Math.min(value, max);
        invalidate();
    }

    public String getContentByCurrValue() {
        return displayedValues[value - minValue];
    }

    public void setOnValueChangedListener(OnValueChangeListener l) {
        listener = l;
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        invalidate();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (rowHeight * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float baseline = (paint.descent() + paint.ascent()) / 2;
        for (int i = -2; i <= 2; i++) {
            int v = value + i;
            if (v >= minValue && v <= maxValue && v - minValue < displayedValues.length) {
                paint.setColor(i == 0 ? selectedTextColor : normalTextColor);
                canvas.drawText(displayedValues[v - minValue], cx, cy + i * rowHeight + drag - baseline, paint);
            }
        }
        paint.setColor(dividerColor);
        canvas.drawLine(0, cy - rowHeight / 2, getWidth(), cy - rowHeight / 2, paint);
        canvas.drawLine(0, cy + rowHeight / 2, getWidth(), cy + rowHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = ev.getY();
                startValue = value;
                break;
            case MotionEvent.ACTION_MOVE:
                drag += ev.getY() - lastY;
                lastY = ev.getY();
                // Dragging down by half a row brings in the smaller value, up the larger one.
                while (drag > rowHeight / 2 && value > minValue) {
                    value--;
                    drag -= rowHeight;
                }
                while (drag < -rowHeight / 2 && value < maxValue) {
                    value++;
                    drag += rowHeight;
                }
                drag = Math.max(-rowHeight / 2, Math.min(rowHeight / 2, drag));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drag = 0;
                invalidate();
                if (value != startValue && listener != null) {
                    listener.onValueChange(this, startValue, value);
                }
                break;
        }
        return true;
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }
}
