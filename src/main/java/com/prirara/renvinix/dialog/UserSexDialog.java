/*
 * Shows a two-option sex picker in the bottom dialog of BaseAnimDialog and passes the chosen
 * option to the listener as its localized string.
 */
package com.prirara.renvinix.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.prirara.renvinix.R;

public class UserSexDialog extends BaseAnimDialog {

    private Activity mActivity;
    private CheckSeOnClick checkSeOnClick;

    public UserSexDialog(Activity activity, CheckSeOnClick checkSeOnClick) {
        super(activity);
        this.mActivity = activity;
        this.checkSeOnClick = checkSeOnClick;
    }

    public void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.dialog_user_sex, null);
        view.findViewById(R.id.user_sex_boy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSeOnClick != null) {
                    // The listener receives display text from string resources, not a fixed code,
                    // so the value depends on the device language; the dialog stays open after a
                    // tap.
                    checkSeOnClick.checkSexOnClick(mActivity.getString(R.string.dialog_user_sex_boy));
                }
            }
        });
        view.findViewById(R.id.user_sex_gril).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSeOnClick != null) {
                    checkSeOnClick.checkSexOnClick(mActivity.getString(R.string.dialog_user_sex_gril));
                }
            }
        });
        showShareDialog(view);
    }

    /**
     * Callback for a picked option; it may be null, and then taps do nothing.
     */
    public interface CheckSeOnClick {
        public void checkSexOnClick(String sex);
    }

}
