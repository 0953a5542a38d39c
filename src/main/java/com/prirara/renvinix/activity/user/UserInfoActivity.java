/*
 * Shows the user info screen by setting its layout and then running the inherited view setup.
 */
package com.prirara.renvinix.activity.user;

import com.prirara.renvinix.R;

public class UserInfoActivity extends BaseUserActivity {
    @Override
    public void initView() {
        // The layout is set before the inherited initView runs.
        setContentView(R.layout.activity_user_info);
        super.initView();
    }

}
