/*
 * Edits one stored light chosen by the mac extra. initData looks it up in DataManager, the save
 * button renames it and stores it, and the title bar's delete button removes it unless it is
 * connected. Both changes send a MY_LIGHT data-change broadcast and close the screen 300 ms later.
 */
package com.prirara.renvinix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prirara.renvinix.R;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.renvinix.znlib.common.MyToast;
import com.renvinix.znlib.widget.TitleView;

import cz.msebera.android.httpclient.util.TextUtils;

public class EditLightActivity extends BaseMagicActivity {
    private EditText lightNameEt;
    private Button editLightBtn;
    private TitleView mTitleview;

    private Light light;

    @Override
    public void initTitleBar() {
        // mTitleview is assigned in initView, so that method must have run before this one.
        setLeftButtonDefaultClick();
        mTitleview.setTitle(getString(R.string.my_light_edit_light));
        mTitleview.setRightButtonColor(getString(R.string.comm_delete),
                getResources().getColor(R.color.color_ea5504),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A connected light can't be deleted: the user gets a toast and the screen
                        // stays open.
                        if (light.isConnected()) {
                            MyToast.showShort(R.string.activity_edit_light_undelete);
                        } else {
                            DataManager.getInstance().getData().removeLight(light);
                            sendDataChangeBroadcast(BroadType.MY_LIGHT, null);
                            finishDelay();
                        }
                    }
                });
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_edit_light);
        mTitleview = (TitleView) findViewById(R.id.title);
        lightNameEt = (EditText) findViewById(R.id.light_name);
        editLightBtn = (Button) findViewById(R.id.edit_light_btn);
    }

    @Override
    public void initData() {
        // The light found here is the same object that is later renamed or removed, and its
        // current name is put in the field for editing.
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            String mac = mBundle.getString("mac");
            light = DataManager.getInstance().getData().findLight(mac);
            lightNameEt.setText(light.getName());
        }
    }

    @Override
    public void initEvent() {
        editLightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed, so a name made only of spaces counts as empty
                // and is rejected with a toast.
                String name = lightNameEt.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    light.setName(name);
                    // The same light object is renamed and stored again, then MY_LIGHT is
                    // broadcast.
                    DataManager.getInstance().getData().addOrUpdateLight(light);
                    sendDataChangeBroadcast(BroadType.MY_LIGHT, null);
                    finishDelay();
                } else {
                    MyToast.showShort(R.string.activity_edit_light_name_null);
                }
            }
        });
    }
}
