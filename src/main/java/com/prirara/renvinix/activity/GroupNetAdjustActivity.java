/*
 * Sets up the group adjustment screen: initView inflates the layout and looks up the brightness
 * progress view, the radio group, and the sync and disband buttons. initData and initEvent attach
 * no data or listeners to these controls.
 */
package com.prirara.renvinix.activity;

import android.widget.Button;
import android.widget.RadioGroup;

import com.prirara.renvinix.R;
import com.prirara.renvinix.widget.BrightProgressView;

/**
 * Describe: 编组调节
 */
public class GroupNetAdjustActivity extends BaseMagicActivity {

    // 编组调节进度条
    private BrightProgressView brightProgressView;
    private RadioGroup radioGroup;
    // 同步按钮
    private Button syncBtn;
    // 解散编组按钮
    private Button disbandBtn;

    @Override
    public void initTitleBar() {
        setLeftButtonDefaultClick();
    }

    @Override
    public void initView() {
        // All four lookups below depend on ids in this layout.
        setContentView(R.layout.activity_group_networking_adjust);
        brightProgressView = (BrightProgressView)findViewById(R.id.group_net_adjust_bpv);
        radioGroup = (RadioGroup)findViewById(R.id.group_net_adjust_group);
        syncBtn = (Button)findViewById(R.id.group_net_adjust_sync_btn);
        disbandBtn = (Button)findViewById(R.id.group_net_adjust_disband_btn);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }
}
