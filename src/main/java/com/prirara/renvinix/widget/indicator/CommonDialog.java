/*
 * Keeps string resource ids and resolves them only when createDialog runs. The button lambdas read
 * the listener fields at click time, so listeners set after createDialog still take effect, and a
 * button with no listener does nothing here.
 */
package com.prirara.renvinix.widget.indicator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prirara.renvinix.widget.DialogCustom;

/**
 * Description with a left and a right button, built on DialogCustom. The click listeners get
 * this builder, the dialog and the button code; they dismiss the dialog themselves.
 */
public class CommonDialog {

    private Context context;
    private int descRes, leftRes, rightRes;
    private OnClickListener leftListener, rightListener;

    public CommonDialog(Context context, int descRes, int leftRes, int rightRes) {
        this.context = context;
        this.descRes = descRes;
        this.leftRes = leftRes;
        this.rightRes = rightRes;
    }

    public CommonDialog setOnLeftClickListener(OnClickListener listener) {
        leftListener = listener;
        return this;
    }

    public CommonDialog setOnRightClickListener(OnClickListener listener) {
        rightListener = listener;
        return this;
    }

    /**
     * Each call builds a new Dialog through DialogCustom.Builder and passes this builder as
     * source, along with the dialog and the which code from DialogCustom.
     */
    public Dialog createDialog() {
        return new DialogCustom.Builder(context)
                .setDesc(context.getString(descRes))
                .setLeftBtn(context.getString(leftRes), (dialog, which) -> {
                    if (leftListener != null) {
                        leftListener.onClick(this, dialog, which);
                    }
                })
                .setRightBtn(context.getString(rightRes), (dialog, which) -> {
                    if (rightListener != null) {
                        rightListener.onClick(this, dialog, which);
                    }
                })
                .create();
    }

    public interface OnClickListener {
        void onClick(CommonDialog source, DialogInterface dialog, int which);
    }
}
