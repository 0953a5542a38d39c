/*
 * Screen with one button that opens MainActivity and then closes itself 300 ms later through
 * finishDelay, with the default back action on the title bar. initEvent needs initView to have run
 * first, since it uses the button found there.
 */
package com.prirara.renvinix.activity;

import android.view.View;
import android.widget.Button;

import com.prirara.renvinix.R;

public class BluetroothActivity extends BaseMagicActivity {

    private Button bluetoothBtn;

    @Override
    public void initTitleBar() {
        setLeftButtonDefaultClick();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_bluetooth);
        bluetoothBtn = (Button) findViewById(R.id.bluetooth_info_btn);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {
        bluetoothBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forward(MainActivity.class);
                finishDelay();
            }
        });
    }
}
