/*
 * Lists lights through GroupNetSetAdapter, and the set button opens GroupNetAdjustActivity. A
 * pull-to-refresh first checks that Bluetooth is on, then marks each light's rssi from its
 * connection state and starts a BLE scan. When the scan ends, the list redraws and the refresh
 * header closes. The light list is fetched once in initData and reused by every refresh.
 */
package com.prirara.renvinix.fragment.leftmenu;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.GroupNetAdjustActivity;
import com.prirara.renvinix.adapter.GroupNetSetAdapter;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.ble.BleScanCallback;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.Light;
import com.renvinix.znlib.common.MyToast;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

public class FragmentGroupNetworking extends BaseLeftMenu {
    private ListView mListView;
    private PtrFrameLayout prtLayout;
    private Button setBtn;
    private GroupNetSetAdapter groupNetSetAdapter;
    @Override
    public View initFragmentView() {
        View group = getInflater().inflate(R.layout.fragment_group_networking_set, null);
        prtLayout = (PtrFrameLayout) group.findViewById(R.id.fragment_group_network_set_ptr);
        mListView = (ListView) group.findViewById(R.id.fragment_group_network_set_listview);
        setBtn = (Button) group.findViewById(R.id.fragment_group_network_set_btn);
        return group;
    }
    
    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setRightButtonClick(R.drawable.icon_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void initEvent() {
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forward(GroupNetAdjustActivity.class);
            }
        });
    }

    @Override
    public void initData() {
        // The list is fetched once and captured by the handler, so later refreshes mark this same
        // list object.
        final List<Light> list = DataManager.getInstance().getData().getLights();
        groupNetSetAdapter = new GroupNetSetAdapter(getActivity());
        mListView.setAdapter(groupNetSetAdapter);
        prtLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the default handler finds that the content can
                // be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // With Bluetooth off, the refresh is completed at once so the pull header does not
                // stay open.
                if (!BleHepler.getBleApi().isBtEnabled()) {
                    MyToast.showShort(R.string.my_light_no_open_bluetooth);
                    frame.refreshComplete();
                    return;
                }
                reloadRssi(list);
            }
        });
    }
    private void reloadRssi(List<Light> list) {
        // Connected lights get rssi 4 and the others get -1 before scanning. A null or empty list
        // skips this marking, but the scan still starts.
        if (list != null && list.size() > 0) {
            for (Light light : list) {
                if (light.isConnected()) {
                    light.setRssi(4);
                } else {
                    light.setRssi(-1);
                }

            }
        }

        BleHepler.getBleApi().startScanning(new BleScanCallback() {
            @Override
            public void end() {
                // The rows redraw from the adapter's current state before the pull header is
                // closed.
                groupNetSetAdapter.notifyDataSetChanged();
                prtLayout.refreshComplete();
            }
        });
    }
}
