/*
 * Lists every stored light for a group networking setup screen. Rows show a bordered image for
 * connected lights, a name built from a fixed prefix plus the MAC tail, a type label, a signal
 * icon and a checkbox that is always ticked.
 */
package com.prirara.renvinix.adapter;

import android.content.Context;

import com.prirara.renvinix.R;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.utils.RssiImage;
import com.prirara.renvinix.widget.RoundedImageView;
import com.renvinix.adapter.base.BaseAdapterHelper;
import com.renvinix.adapter.base.QuickAdapter;

public class GroupNetSetAdapter extends QuickAdapter<Light> {


    public GroupNetSetAdapter(Context context) {
        super(context, R.layout.item_networking_set);
        // The list is filled once here from DataManager; later changes to the stored lights are
        // not picked up by this adapter.
        addAll(DataManager.getInstance().getData().getLights());
    }

    @Override
    protected void convert(BaseAdapterHelper helper, final Light light) {
        String mac = light.getMac();
        RoundedImageView roundedImageView = (RoundedImageView) helper.getView().findViewById(R.id.item_networking_set_img);
        // The border width is set in both branches so a recycled row does not keep a connected
        // border from another light.
        if (light.isConnected()) {
            roundedImageView.setBorderWidth(2.0f);
        } else {
            roundedImageView.setBorderWidth(0.0f);
        }
        // Like the find-light list, this assumes the MAC has at least 8 characters.
        helper.setText(R.id.item_networking_set_name, "M1" + " " + mac.substring(mac.length() - 8, mac.length()));
        helper.setText(R.id.item_networking_set_desc,context.getString(R.string.activity_edit_light_type));
        helper.setImageResource(R.id.item_networking_set_signal, RssiImage.getRssiMap(light.getRssi()));
        helper.setChecked(R.id.item_networking_set_checkbox,true);
    }
}
