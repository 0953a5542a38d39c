/*
 * Dialog with a text field and one button. It loads its layout on construction and closes on a
 * touch outside, returns the trimmed field text, and lets the caller attach the button's click
 * handler.
 */
package com.prirara.renvinix.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prirara.renvinix.R;

public class ModifyNameDialog extends Dialog {

    private Button edit_light_btn;
    private EditText light_name;
    private Context mContext;

    public ModifyNameDialog(Context context, int theme) {
        super(context, theme);
        // initDialog runs before mContext is assigned, so it must not rely on mContext.
        initDialog();
        this.mContext = context;
    }

    public ModifyNameDialog(Context context) {
        this(context, R.style.custom_alert_Dialog);
        initDialog();
    }

    /**
     * 初始化对话框视图
     */
    private void initDialog() {
        setContentView(R.layout.modify_name_dialog);
        edit_light_btn = findViewById(R.id.edit_light_btn);
        light_name = findViewById(R.id.light_name);
        setCanceledOnTouchOutside(true);
    }

    public String getContextText() {
        // Surrounding whitespace is trimmed, so whitespace-only input gives an empty string.
        return light_name.getText().toString().trim();
    }

    public void setSureButtonClickListener(View.OnClickListener listener) {
        // A null listener is ignored, which keeps any handler already set.
        if (null == listener) {
            return;
        }
        edit_light_btn.setOnClickListener(listener);
    }

}
