/*
 * Renders the list of lights found while scanning, one row per Light. Each row shows the name plus
 * the last eight MAC characters, a signal icon and a model icon and label chosen by name suffix.
 * Tapping a row's check button moves that light into the saved data, tells listeners through a
 * MY_LIGHT broadcast, and closes the find screen.
 */
package com.prirara.renvinix.adapter;

import android.view.View;

import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.FindLightActivity;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.utils.RssiImage;
import com.renvinix.adapter.base.BaseAdapterHelper;
import com.renvinix.adapter.base.QuickAdapter;
import com.renvinix.znlib.common.MyLogger;

import java.util.List;

public class FindLightAdapter extends QuickAdapter<Light> {
    private MyLogger logger = MyLogger.getLogger("FindLightAdapter");
    /**
     * The same list object given to the parent constructor, kept so the click handler can remove
     * entries from it.
     */
    private List<Light> data;
    private FindLightActivity findLightActivity;

    public FindLightAdapter(FindLightActivity findLightActivity, List<Light> data) {
        super(findLightActivity, R.layout.item_find_light, data);
        this.data = data;
        this.findLightActivity = findLightActivity;
    }

    @Override
    protected void convert(BaseAdapterHelper helper, final Light light) {
        String mac = light.getMac();
        // Requires a MAC of at least 8 characters. For example, AA:BB:CC:DD:EE:FF gives the suffix
        // DD:EE:FF.
        helper.setText(R.id.light_name, light.getName() + " " + mac.substring(mac.length() - 8, mac.length()));
        helper.setImageResource(R.id.secene_iv, RssiImage.getRssiMap(light.getRssi()));
        // The first matching branch wins, so a name containing both -B and -F gets the B icon. The
        // first three tests use getName and the rest use getRealName. A name with no suffix falls
        // back to the B icon and label.
        if (light.getName().contains("-B")) {
            helper.setImageResource(R.id.user_avtar, R.drawable.icon_b);
            helper.setText(R.id.light_info, helper.getView().getContext().getString(R.string.Magicshine_b));
        }else if(light.getName().contains("-F")){
            helper.setImageResource(R.id.user_avtar, R.drawable.icon_f);
            helper.setText(R.id.light_info, helper.getView().getContext().getString(R.string.Magicshine_f));
        }else if(light.getName().contains("-H")){
            helper.setImageResource(R.id.user_avtar, R.drawable.icon_h);
            helper.setText(R.id.light_info, helper.getView().getContext().getString(R.string.Magicshine_h));
        } else if (light.getRealName().contains("-C")) {
            helper.setImageResource(R.id.user_avtar, R.drawable.icon_c);
            helper.setText(R.id.light_info, helper.getView().getContext().getString(R.string.Magicshine_c));
        } else if (light.getRealName().contains("-T")) {
            helper.setImageResource(R.id.user_avtar, R.drawable.icon_t);
            helper.setText(R.id.light_info, helper.getView().getContext().getString(R.string.Magicshine_t));
        } else if (light.getRealName().contains("-E")) {
            helper.setImageResource(R.id.user_avtar, R.drawable.icon_e);
            helper.setText(R.id.light_info, helper.getView().getContext().getString(R.string.Magicshine_e));
        } else {
            helper.setImageResource(R.id.user_avtar, R.drawable.icon_b);
            helper.setText(R.id.light_info, helper.getView().getContext().getString(R.string.Magicshine_b));
        }
        helper.setOnClickListener(R.id.light_check_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed from the scan list first, so it disappears if the activity
                // stays visible before finish takes effect.
                data.remove(light);
                notifyDataSetChanged();

                // The light is saved into the shared data, and only then is the broadcast sent, so
                // receivers reading DataManager already see it.
                DataManager.getInstance().getData().addOrUpdateLight(light);
                findLightActivity.sendDataChangeBroadcast(BroadType.MY_LIGHT, null);
                findLightActivity.finish();

            }
        });

    }
}
