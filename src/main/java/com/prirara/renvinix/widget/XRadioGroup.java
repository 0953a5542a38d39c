/*
 * onFinishInflate walks the inflated tree once and gives every RadioButton, however deeply nested,
 * the same listener, so the group sees each check. checkedId holds the last checked id; a new
 * check unchecks that button by id, stores the new id and notifies the group listener.
 */
package com.prirara.renvinix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Radio group whose RadioButtons may sit at any depth inside nested layouts. Checking one button
 * unchecks the one checked before and reports the new id.
 */
public class XRadioGroup extends LinearLayout {

    /**
     * View.NO_ID until a button is found checked at inflation or is checked later.
     */
    private int checkedId = View.NO_ID;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // An unchecked button needs nothing; only the newly checked one is reported.
            if (!isChecked) {
                return;
            }
            // Runs before checkedId is updated because it looks up the old id; unchecking that
            // button calls back here with isChecked false and returns at once.
            uncheckPrevious(buttonView.getId());
            checkedId = buttonView.getId();
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(XRadioGroup.this, checkedId);
            }
        }
    };

    public XRadioGroup(Context context) {
        super(context);
    }

    public XRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bind(this);
    }

    /**
     * Depth-first walk; if several buttons are checked in the layout, each later one unchecks the
     * one before, so only the last stays checked. The group listener is not notified during this
     * walk.
     */
    private void bind(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            button.setOnCheckedChangeListener(childListener);
            if (button.isChecked()) {
                uncheckPrevious(button.getId());
                checkedId = button.getId();
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bind(group.getChildAt(i));
            }
        }
    }

    private void uncheckPrevious(int newId) {
        // Nothing to do when no button was checked yet or the same one is checked again.
        if (checkedId == View.NO_ID || checkedId == newId) {
            return;
        }
        // findViewById searches this group's subtree and returns the first match, so the buttons
        // need distinct ids.
        View previous = findViewById(checkedId);
        if (previous instanceof RadioButton) {
            ((RadioButton) previous).setChecked(false);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(XRadioGroup group, int checkedId);
    }
}
