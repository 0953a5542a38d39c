/*
 * Loading dialog whose layout shows a frame animation and up to two text lines; the animation runs
 * only while the dialog is shown, starting in show() and stopping in dismiss().
 */
package com.prirara.renvinix.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirara.renvinix.R;

public class LoaddingDialog extends android.app.Dialog {
    private ImageView iv;
    private AnimationDrawable animationDrawable;

    private TextView tv_message1;
    private TextView tv_message2;

    public LoaddingDialog(Context context) {
        super(context, R.style.YxTopDialog_Alert);
        setContentView(R.layout.dialog_loadding);

        iv = findViewById(R.id.loadding_iv);
        // The image view's drawable must be an AnimationDrawable, or this cast throws while the
        // dialog is built.
        animationDrawable = (AnimationDrawable) iv.getDrawable();
        tv_message1 = findViewById(R.id.tv_message1);
        tv_message2 = findViewById(R.id.tv_message2);


    }

    @Override
    public void show() {
        animationDrawable.start();
        super.show();
    }

    @Override
    public void dismiss() {
        animationDrawable.stop();
        super.dismiss();
    }

    /**
     * Each null or empty message hides its line with GONE, so setLoadingText("Saving", null) shows
     * one line and the layout closes the gap left by the other.
     */
    public void setLoadingText(String message1, String message2) {
        if (!TextUtils.isEmpty(message1)) {
            tv_message1.setVisibility(View.VISIBLE);
            tv_message1.setText(message1);
        } else {
            tv_message1.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(message2)) {
            tv_message2.setVisibility(View.VISIBLE);
            tv_message2.setText(message2);
        } else {
            tv_message2.setVisibility(View.GONE);
        }
    }


}
