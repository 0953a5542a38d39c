/*
 * Builds a confirm dialog from fluent setters: the title, message and two button labels are stored
 * first and applied only when show() inflates the layout. The OK button runs the subclass's
 * callback() and then dismisses, while the cancel button only dismisses. The window is made
 * focusable, and the soft keyboard is requested visible.
 */
package com.prirara.renvinix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.prirara.renvinix.R;
import com.renvinix.znlib.common.StringUtil;

public abstract class CustomTextViewDialog implements BaseDialog {
    private String btnText;
    private String btnText2;
    private String title;
    private String message;
    private TextView textName;

    protected Context mContext;
    protected int itemResourceId;

    public CustomTextViewDialog(Context c) {
        this.mContext = c;
    }

    @Override
    public CustomTextViewDialog setBtnText(String btnText) {
        this.btnText = btnText;
        return this;
    }

    @Override
    public CustomTextViewDialog setBtnText2(String btnText2) {
        this.btnText2 = btnText2;
        return this;
    }

    @Override
    public CustomTextViewDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Resolves the string resource at call time, so mContext must be set; the String overload
     * stores the text as given.
     */
    public CustomTextViewDialog setTitle(int title) {
        this.title = mContext.getResources().getString(title);
        return this;
    }

    public CustomTextViewDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CustomTextViewDialog setMessage(int message) {
        this.message = mContext.getResources().getString(message);
        return this;
    }

    @Override
    public void show() {
        // The custom layout goes onto the window only after show(), because the AlertDialog
        // installs its own content when first shown and would replace a view set earlier.
        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.YxTopDialog_Alert).create();
        dialog.show();

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_base_confirm, null);
        dialog.getWindow().setContentView(view);

        TextView titleTv = view.findViewById(R.id.tv_confirm_title);
        // The title and button labels are applied only when StringUtil.isNotNullString accepts
        // them, otherwise the layout's own text stays; the message is always set, so a null
        // message shows as empty.
        if (StringUtil.isNotNullString(this.title)) {
            titleTv.setText(this.title);
        }
        textName = (TextView) view.findViewById(R.id.tv_confirm_content);
        textName.setText(this.message);

        Button btnOk = (Button) view.findViewById(R.id.confirm_ok_btn);
        if (StringUtil.isNotNullString(this.btnText)) {
            btnOk.setText(this.btnText);
        }
        Button btnCancle = (Button) view.findViewById(R.id.confirm_cancel_btn);
        if (StringUtil.isNotNullString(this.btnText2)) {
            btnCancle.setText(this.btnText2);
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback();
                dialog.dismiss();
            }
        });
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Clearing these flags lets the window take focus and input-method input, which the
        // visible keyboard requested on the next line needs.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCanceledOnTouchOutside(true);
    }

    public abstract void callback();

}
