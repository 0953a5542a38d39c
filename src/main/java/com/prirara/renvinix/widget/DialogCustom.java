/*
 * Dialog with a message and up to two buttons, built through the nested Builder. The builder only
 * stores text and listeners; create inflates the layout, fills or hides each part, and wires each
 * button to call its stored listener with the dialog.
 */
package com.prirara.renvinix.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirara.renvinix.R;

public class DialogCustom extends Dialog {

    public DialogCustom(Context context, int theme) {
        super(context, theme);

    }

    /**
     * Each setter returns the builder so calls chain, and a later call replaces the earlier value.
     */
    public static class Builder {


        private Context context;

        private String desc;
        private String leftBtnText;
        /**
         * OnClickListener resolves to DialogInterface.OnClickListener, which Dialog implements, so
         * the listener receives the dialog and the pressed button.
         */
        private OnClickListener leftBtnClickListener;
        private String rightBtnText;
        private OnClickListener rightBtnClickListener;


        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDesc(int resId) {
            this.desc = (String) context.getText(resId);
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }


        public Builder setLeftBtn(int resId, OnClickListener listener) {
            this.leftBtnText = (String) context.getText(resId);
            this.leftBtnClickListener = listener;
            return this;
        }

        public Builder setLeftBtn(String text, OnClickListener listener) {
            this.leftBtnText = text;
            this.leftBtnClickListener = listener;
            return this;
        }

        public Builder setRightBtn(int resId, OnClickListener listener) {
            this.rightBtnText = (String) context.getText(resId);
            this.rightBtnClickListener = listener;
            return this;
        }

        public Builder setRightBtn(String text, OnClickListener listener) {
            this.rightBtnText = text;
            this.rightBtnClickListener = listener;
            return this;
        }

        public DialogCustom create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Each call builds a new dialog and view from the stored values, so one builder can
            // produce several dialogs.
            final DialogCustom dialog = new DialogCustom(context, R.style.app_customDialog);
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View layout = inflater.inflate(R.layout.dialog_custom, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // A null or empty message hides the text view with GONE, removing it from the layout.
            if (!TextUtils.isEmpty(desc))
                ((TextView) layout.findViewById(R.id.dialog_desc_txt)).setText(desc);
            else
                ((TextView) layout.findViewById(R.id.dialog_desc_txt)).setVisibility(View.GONE);

            // set the left button
            if (!TextUtils.isEmpty(leftBtnText)) {
                ((Button) layout.findViewById(R.id.dialog_left_btn))
                        .setText(leftBtnText);
                // A button with text but no listener is shown but does nothing when clicked. A
                // click never dismisses the dialog here, so a listener that should close it must
                // call dismiss on the dialog it receives.
                if (leftBtnClickListener != null) {
                    ((Button) layout.findViewById(R.id.dialog_left_btn))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // BUTTON1 equals BUTTON_POSITIVE, so a listener shared by both
                                    // buttons can tell the left one by it.
                                    leftBtnClickListener.onClick(dialog,
                                            DialogInterface.BUTTON1);
                                }
                            });
                }
            } else {
                // With no text, the button is removed from the layout rather than left as an empty
                // button.
                layout.findViewById(R.id.dialog_left_btn).setVisibility(
                        View.GONE);
            }


            if (!TextUtils.isEmpty(rightBtnText)) {
                ((Button) layout.findViewById(R.id.dialog_right_btn))
                        .setText(rightBtnText);
                if (rightBtnClickListener != null) {
                    ((Button) layout.findViewById(R.id.dialog_right_btn))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The right button reports BUTTON2, which equals
                                    // BUTTON_NEGATIVE.
                                    rightBtnClickListener.onClick(dialog,
                                            DialogInterface.BUTTON2);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.dialog_right_btn).setVisibility(
                        View.GONE);
            }
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
