/*
 * Base for the left-menu fragments: the title bar's left button shows the menu icon, and a tap
 * casts the host activity to MainActivity and opens its left menu.
 */
package com.prirara.renvinix.fragment.leftmenu;

import android.view.View;

import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.fragment.BaseMagicFragment;

public class BaseLeftMenu extends BaseMagicFragment {
    @Override
    public void initTitleBar() {
        setLeftButtonClick("", R.drawable.icon_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openLeftMenu();
            }
        });
    }
}
