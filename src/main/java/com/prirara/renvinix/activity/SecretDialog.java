/*
 * Shows a privacy-agreement dialog with three text buttons: agree, exit, and a link that opens the
 * agreement page in WebViewActivity. Agree and exit both dismiss the dialog first and then notify
 * an optional OnSecretClickListener, which only hears clicks made after it is set. The agreement
 * link leaves the dialog open underneath the web page.
 */
package com.prirara.renvinix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prirara.renvinix.R;

public class SecretDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept to read the title string and to start WebViewActivity from the link.
     */
    private Context context;
    private OnSecretClickListener onSecretClickListener;

    public SecretDialog(Context context, int style) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_secret);
        // Back and outside taps cannot close it, so the only ways out are agree and exit.
        setCancelable(false);
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView user_xieyi = (TextView) this.findViewById(R.id.user_xieyi);
        TextView tv_agree = (TextView) this.findViewById(R.id.tv_agree);
        TextView tv_logout = (TextView) this.findViewById(R.id.tv_logout);

        user_xieyi.setOnClickListener(this);
        tv_agree.setOnClickListener(this);
        tv_logout.setOnClickListener(this);
    }

    public void setOnSecretClickListener(OnSecretClickListener onSecretClickListener) {
        this.onSecretClickListener = onSecretClickListener;
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.tv_agree) {
            dismiss();
            if (onSecretClickListener != null) {
                onSecretClickListener.onAgreeClick();
            }
        } else if (i == R.id.tv_logout) {
            dismiss();
            if (onSecretClickListener != null) {
                onSecretClickListener.onExitClick();
            }
        } else if (i == R.id.user_xieyi) {
            // The keys must match the ones WebViewActivity.initData reads for the title and the
            // address.
            Bundle mbundle = new Bundle();
            mbundle.putString("webview_title", context.getString(R.string.fragment_setting_agreement));
            mbundle.putString("webview_url", "https://www.vendor.example/nd.jsp?id=35#_jcp=1");
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtras(mbundle);
            context.startActivity(intent);

        }
    }

    public interface OnSecretClickListener {
        public void onAgreeClick();

        public void onExitClick();
    }
}
