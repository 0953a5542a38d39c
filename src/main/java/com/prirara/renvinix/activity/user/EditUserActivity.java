/*
 * Sets the activity_edit_user layout before BaseUserActivity binds its views from it.
 */
package com.prirara.renvinix.activity.user;

import com.prirara.renvinix.R;

public class EditUserActivity extends BaseUserActivity {
    @Override
    public void initView() {
        setContentView(R.layout.activity_edit_user);
        super.initView();
    }
}
