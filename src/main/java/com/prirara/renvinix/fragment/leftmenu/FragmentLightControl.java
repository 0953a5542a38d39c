/*
 * Shows the current light's active scene as a header (scene name, use count, gear count,
 * temperature, battery, model name, light and speed sensor buttons) above a list of the scene's
 * gears. It also lets the user add, select and delete gears and switch the two sensors. Values
 * come from the current light in DataManager. Changes go out as byte-array commands through the
 * inherited whiteData/whiteDataWithoutLoading, whose success callbacks redraw the header
 * (initHeadData) and the list (adapter.reload). The fields currLight and currScene are shared by
 * all handlers and re-read from DataManager before most redraws. initData must run initHeadView
 * before anything calls initHeadData, since initHeadData writes into the header widgets it binds.
 */
package com.prirara.renvinix.fragment.leftmenu;

import android.animation.LayoutTransition;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.SeceneSwithActivity;
import com.prirara.renvinix.adapter.LightControlAdapter;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.ble.ReceiveManager;
import com.prirara.renvinix.cmd.BatteryInfo;
import com.prirara.renvinix.cmd.BrightAllDelete;
import com.prirara.renvinix.cmd.BrightRead;
import com.prirara.renvinix.cmd.BrightWrite;
import com.prirara.renvinix.cmd.LightWrite;
import com.prirara.renvinix.cmd.ProductModelInfo;
import com.prirara.renvinix.cmd.QueryInfo;
import com.prirara.renvinix.cmd.SenSiLumLightInfo;
import com.prirara.renvinix.cmd.SenSiLumSpeedInfo;
import com.prirara.renvinix.cmd.SpeedWrite;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.DataManager;
import com.prirara.renvinix.data.EventBusEndurance;
import com.prirara.renvinix.data.Gear;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.data.Scene;
import com.prirara.renvinix.fragment.BaseMagicFragment;
import com.prirara.renvinix.listener.LightControClickListener;
import com.prirara.renvinix.utils.ReceiveNotifyTimeUtil;
import com.renvinix.znlib.common.MyToast;
import com.renvinix.znlib.widget.TitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class FragmentLightControl extends BaseLeftMenu {
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("adada", "1分钟");
            List<byte[]> cmds = new ArrayList<>();
            cmds.add(new BatteryInfo().toByte());
            Log.v("liu_magic", "控灯页---queryScene()");
            whiteData(cmds, new BaseMagicFragment.Callback() {
                @Override
                public void success() {
                    flush();
                }
            }, false);
            super.handleMessage(msg);
        }
    };
    private final Timer timer = new Timer();
    private TimerTask task;

    /**
     * Inflates the list header with no parent and keeps it in mView, whose height onOpenViewClick
     * reads later. It binds every header widget and fills them at once through initHeadData, which
     * needs currLight to be set already.
     */
    private View initHeadView() {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.item_light_control_head, null);
        headRoadBtn= (Button) mView.findViewById(R.id.road_name_btn);
        headRoadIv= (ImageView) mView.findViewById(R.id.road_iv);
        headTptBtn= (Button) mView.findViewById(R.id.light_temperature);
        headBatteryBtn= (Button) mView.findViewById(R.id.light_battery);
        headUseCount= (TextView) mView.findViewById(R.id.use_count);
        headStallCount= (TextView) mView.findViewById(R.id.satll_count);
        tvModelName= (TextView) mView.findViewById(R.id.tvModelName);
        btLight= (ImageView) mView.findViewById(R.id.btLight);
        btSpeed= (ImageView) mView.findViewById(R.id.btSpeed);

        initHeadData();
        return mView;
    }
    @Override
    public View initFragmentView() {
        // Keeps the title, gear list and add button in fields so that initEvent, initView and
        // initData can wire them up after inflation.
        View view = getInflater().inflate(R.layout.fragment_light_control, null);
        mTitleView = (TitleView) view.findViewById(R.id.title);
        gearListview = (ListView) view.findViewById(R.id.light_gear_listview);
        addGeatBtn = (Button) view.findViewById(R.id.add_gear_tbn);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Visibility flag: true on creation, then kept in step with onHiddenChanged.
        isCurFragmentVisible = true;
    }

    @Override
    public void initEvent() {
        addGeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGear();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // Ends the 60-second refresh chain that initTitleBar started for this view.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if( hidden ){
            isCurFragmentVisible = false;
        }else {
            //显示
            isCurFragmentVisible=true;
        }
    }

    @Override
    public void initView() {
        super.initView();
        // LayoutTransition.enableTransitionType exists only from API 16 on, hence the version
        // guard. CHANGING animates list children whose bounds change.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            LayoutTransition lt = new LayoutTransition();
            lt.enableTransitionType(LayoutTransition.CHANGING);
            gearListview.setLayoutTransition(lt);
        }
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        // The refresh button runs the full queryScene, with its loading indicator and full flush
        // on success.
        setRightButtonClick(R.drawable.icon_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("liu_magic", "控灯页---刷新数据---queryScene");
                queryScene();
            }
        });
        // Starts the 60-second refresh chain. Each handled message posts the next one, so one
        // message keeps the chain alive until onDestroyView removes it.
        Message message=mHandler.obtainMessage(TIMER);
        mHandler.sendMessageDelayed(message,60000);
    }
    // 每60秒重新查询一次灯的状态
    Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Flags ReceiveNotifyTimeUtil in the same way queryScene does before it sends the same
            // five query commands.
            ReceiveNotifyTimeUtil.setNeedTime(true);

            Log.e("handleMessage: ","aaa" );
            List<byte[]> cmds= new ArrayList<>();
            cmds.add(new QueryInfo().toByte());
            cmds.add(new BatteryInfo().toByte());
            cmds.add(new SenSiLumLightInfo().toByte());
            cmds.add(new ProductModelInfo().toByte());
            cmds.add(new SenSiLumSpeedInfo().toByte());

            // A silent variant with no loading indicator; on success it redraws only the header
            // from currLight, not the gear list.
            whiteDataWithoutLoading(cmds, new Callback() {
                @Override
                public void success() {

                    initHeadData();
                }
            });
            Message message=mHandler.obtainMessage(TIMER);
            mHandler.sendMessageDelayed(message,60000);
            // Returning false lets Handler.handleMessage run too, and that method does nothing on
            // this plain Handler.
            return false;
        }
    });
    /**
     * Sends five query commands (info, battery, light sensor, model, speed sensor) with a loading
     * indicator, and on success runs flush. It is called from the refresh button, initData,
     * BLE_CONNECTED, INFO_RECEIVED_NOT_COMPLETE and after each sensor toggle.
     */
    private void queryScene() {

        ReceiveNotifyTimeUtil.setNeedTime(true);
        List<byte[]> cmds = new ArrayList<>();
        cmds.add(new QueryInfo().toByte());
        cmds.add(new BatteryInfo().toByte());
        cmds.add(new SenSiLumLightInfo().toByte());
        cmds.add(new ProductModelInfo().toByte());
        cmds.add(new SenSiLumSpeedInfo().toByte());
        Log.v("liu_magic", "控灯页---queryScene()");
        whiteData(cmds, new BaseMagicFragment.Callback() {
            @Override
            public void success() {
                flush();
            }
        }, false);
    }

    @Override
    public void initData() {
        setEnduranceVisiable();
        // Blocks focus on row children, so the rows' own controls cannot take focus away from the
        // list.
        gearListview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        currLight = DataManager.getInstance().getData().currLight();
        adapter = new LightControlAdapter(getContext(), listener);
        // The header is added before setAdapter; older Android versions reject addHeaderView once
        // an adapter is set.
        gearListview.addHeaderView(initHeadView());
        gearListview.setAdapter(adapter);
        // Header scene button and both sensor buttons route to this fragment's onClick.
        headRoadBtn.setOnClickListener(this);
        btLight.setOnClickListener(this);
        btSpeed.setOnClickListener(this);

        // A device query runs only when a current light exists.
        if (currLight != null) {
            currScene = currLight.currScene();
            queryScene();
        }
        List<Gear> gears = currScene.getGears();
        if (gears != null && gears.size() > 0) {
            // Writes the first gear in the scene's list to the device as an ADD_UPDATE brightness
            // command, with no callback and no redraw afterwards.
            BleHepler.getSelf()
                    .writeData(new BrightWrite().flag(BrightWrite.FLAG.ADD_UPDATE).whitch(gears.get(0).getNumber()).PwmBright(gears.get(0).getType(), 1, gears.get(0).getBright(), gears.get(0).getModel()).toByte());
        }
    }

    public void flush() {
        // ReceiveManager is reset before the current light and scene are re-read from DataManager.
        ReceiveManager.reset();
        currLight = DataManager.getInstance().getData().currLight();
        currScene = currLight.currScene();
        // For lights whose real name contains "M0-C0" or "M0-H0", UPDATE_CONTROL is sent and the
        // header and list are not refreshed here.
        if (currLight.getRealName().contains("M0-C0") || currLight.getRealName().contains("M0-H0")) {
            this.sendDataChangeBroadcast(BroadType.UPDATE_CONTROL, null);
            hideLoading();
            return;
        }
        initHeadData();
        adapter.reload();
    }

    private void initHeadData() {
        // Scene fields are written only when a scene exists; the gear count is the size of the
        // scene's gear list, so three gears show "3".
        if (currScene != null) {
            headRoadBtn.setText(currScene.getName());
            headUseCount.setText("" + currScene.getUseCount());
            headStallCount.setText("" + currScene.getGears().size());
        }
        String battery;
        // A late reply can arrive after the fragment left its activity: no context for the texts
        // and images below then.
        if (!isAdded()) {
            hideLoading();
            return;
        }
        // Temperature is formatted into the unit string resource.
        headTptBtn.setText(String.format(getContext().getString(R.string.fragment_light_control_temperature_unit), currLight.getTemperature()));
        int battPro = currLight.getBattery();
        Log.e("initHeadData: 0xb4", "" + battPro);
        int res = R.drawable.icon_battery_l;
        // Battery icon tiers: 51 to 100 high, 31 to 50 mid, anything else low (including values
        // above 100 or below 0). M2 and T2 lights show the raw percentage as text, others a tier
        // word. For example, 40 gives the mid icon and "40%" on an M2, or the mid string on other
        // lights; 120 gives the low icon and the low string.
        if (battPro <= 100 && battPro > 50) {
            res = R.drawable.icon_battery_h;
            battery = "M2".equals(currLight.getRealName()) || "T2".equals(currLight.getRealName()) ? battPro + "%" : getContext().getString(R.string.fragment_light_control_battery_height);
        } else if (battPro <= 50 && battPro > 30) {
            res = R.drawable.icon_battery_m;
            battery = "M2".equals(currLight.getRealName()) || "T2".equals(currLight.getRealName()) ? battPro + "%" : getContext().getString(R.string.fragment_light_control_battery_mid);
        } else {
            if (battPro <= 30) {
                battery = "M2".equals(currLight.getRealName()) || "T2".equals(currLight.getRealName()) ? battPro + "%" : getContext().getString(R.string.fragment_light_control_battery_low);
            } else {
                battery = "M2".equals(currLight.getRealName()) || "T2".equals(currLight.getRealName()) ? battPro + "%" : getContext().getString(R.string.fragment_light_control_battery_low);
            }
        }
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
        // first or the icon has zero size.
        Drawable drawable = getResources().getDrawable(res);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        headBatteryBtn.setCompoundDrawables(drawable, null, null, null);    //左、上边距为0，宽高取图片的最小尺寸
        headBatteryBtn.setText(battery);

        // Light state 0, 1 and 2 each choose an icon. Any other value leaves res at 0, so the
        // button keeps its previous background.
        int lightSensorRes = 0;
        if (currLight.getLightState() == 0) {
            lightSensorRes = R.drawable.ic_sensor;
        } else if (currLight.getLightState() == 1) {
            lightSensorRes = R.drawable.ic_sensor3;
        } else if (currLight.getLightState() == 2) {
            lightSensorRes = R.drawable.ic_sensor2;
        }
        //设置背景图片
        if (lightSensorRes != 0) {
            drawable = getResources().getDrawable(lightSensorRes);
            btLight.setBackground(drawable);
        }
        // Same mapping as the light sensor, for the speed sensor states 0, 1 and 2.
        int speedSensorRes = 0;
        if (currLight.getSpeedState() == 0) {
            speedSensorRes = R.drawable.ic_sensor_velocidad;
        } else if (currLight.getSpeedState() == 1) {
            speedSensorRes = R.drawable.ic_sensor_velocidad3;
        } else if (currLight.getSpeedState() == 2) {
            speedSensorRes = R.drawable.ic_sensor_velocidad2;
        }
        //设置背景图片
        if (speedSensorRes != 0) {
            drawable = getResources().getDrawable(speedSensorRes);
            btSpeed.setBackground(drawable);
        }
        tvModelName.setText(currLight.getModelName());
        // Ends any loading indicator started by the command that led to this redraw.
        hideLoading();
    }

    @Override
    public void dataChangeHander(int dataType, Bundle bundle) {
        super.dataChangeHander(dataType, bundle);
        switch (dataType) {
            case BroadType.BLE_CONNECTED:
                // The current light is re-read and the device queried again.
                setEnduranceVisiable();
                currScene = (currLight = DataManager.getInstance().getData().currLight()).currScene();
                queryScene();
                break;
            case BroadType.BLE_DISCONNECTED:
                // Timing data is reset and the view redrawn from local data, with no device
                // query.
                ReceiveNotifyTimeUtil.resetData();
                hideLoading();
                setEnduranceVisiable();
                currScene = (currLight = DataManager.getInstance().getData().currLight()).currScene();
                initHeadData();
                adapter.reload();
                break;
            // An incomplete info reply triggers a full query again.
            case BroadType.INFO_RECEIVED_NOT_COMPLETE:
                queryScene();
                break;
            case BroadType.INFO_RECEIVED_COMPLETE:
                hideLoading();
                break;
            case BroadType.SCENE_SWITH:
                // The whole current scene is sent again.
                List<byte[]> cmds = (currScene = (currLight = DataManager.getInstance().getData().currLight()).currScene()).toBytes();
                // The clear-all brightness command goes at index 0, so the device receives it
                // before every command of the scene.
                cmds.add(0, new BrightAllDelete().toByte());
                whiteData(cmds, new BaseMagicFragment.Callback() {
                    @Override
                    public void success() {
                        initHeadData();
                        adapter.reload();
                    }
                });
                break;
            // Redraws from local data only, with no device traffic.
            case BroadType.SCENE_TYEP:
                initHeadData();
                adapter.reload();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.road_name_btn:
                // Opens the scene selection screen.
                forward(SeceneSwithActivity.class);
                break;
            case R.id.btLight:
                // State 1 sends OPEN and state 2 sends CLOSE; any other state sends nothing. After
                // a successful write, queryScene reads the new state back and flush redraws it.
                if (currLight.getLightState() == 1) {
                    whiteData(new LightWrite().flag(LightWrite.FLAG.OPEN).toByte(), new Callback() {
                        @Override
                        public void success() {
                            queryScene();
                        }
                    });
                } else if (currLight.getLightState() == 2) {
                    whiteData(new LightWrite().flag(LightWrite.FLAG.CLOSE).toByte(), new Callback() {
                        @Override
                        public void success() {
                            queryScene();
                        }
                    });
                }
                break;
            case R.id.btSpeed:
                // The same two-state switch for the speed sensor, using SpeedWrite.
                if (currLight.getSpeedState() == 1) {
                    whiteData(new SpeedWrite().flag(SpeedWrite.FLAG.OPEN).toByte(), new Callback() {
                        @Override
                        public void success() {
                            queryScene();
                        }
                    });
                } else if (currLight.getSpeedState() == 2) {
                    whiteData(new SpeedWrite().flag(SpeedWrite.FLAG.CLOSE).toByte(), new Callback() {
                        @Override
                        public void success() {
                            queryScene();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Adapter callbacks for gear rows, set on the adapter in initData.
     */
    private LightControClickListener listener = new LightControClickListener() {

        @Override
        public void onOpenViewClick(Gear gear, int rowHeight) {
            // Matches by gear number. A matching gear that is already checked is unchecked.
            // Otherwise it is checked and its brightness is written to the device with no
            // callback. Every non-matching gear is unchecked, so at most one gear stays checked.
            for (Gear g : currScene.getGears()) {
                if (gear.getNumber() == g.getNumber()) {
                    if (gear.isCheck()) {
                        gear.setCheck(false);
                    } else {
                        gear.setCheck(true);
                        Log.v("liu_magic", "控灯页---调节档位" + gear.getNumber());
                        whiteData(new BrightWrite().flag(BrightWrite.FLAG.ADD_UPDATE).whitch(gear.getNumber()).PwmBright(gear.getType(), 1, gear.getBright(), gear.getModel()).toByte(), null);
                    }
                } else {
                    g.setCheck(false);
                }
            }
            int viewHeight = mView.getHeight() + mView.getPaddingBottom() + mView.getPaddingTop();   //头部视图的高度（含内边距）
            int yInParent = (gearListview.getHeight() - viewHeight) / 2; //列表剩余高度的一半
            // Redraws rows from the in-memory gears without re-reading DataManager.
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onDeleteGear(Gear gear) {
            // The gear leaves the local scene before the device replies. The DELETE for its number
            // is followed by a BrightRead, and only on success is the data synced to the server
            // and the view redrawn.
            currScene.removeGear(gear);
            List<byte[]> cmds = new ArrayList<>();
            cmds.add(new BrightWrite().flag(BrightWrite.FLAG.DELETE).whitch(gear.getNumber()).PwmBright(gear.getType(), 1, gear.getBright(), gear.getModel()).toByte());
            cmds.add(new BrightRead().toByte());
            Log.e("liu_magic", "控灯页---删除档位");
            whiteData(cmds, new BaseMagicFragment.Callback() {
                @Override
                public void success() {
                    DataManager.getInstance().syncServerData(null);
                    initHeadData();
                    adapter.reload();
                }
            });
        }
    };

    private void addGear() {
        final List<Gear> gears = currScene.getGears();
        // At most 20 gears: a scene that already has 20 shows a toast and adds nothing.
        if (gears.size() > 19) {
            MyToast.showShort(R.string.fragment_light_control_gear_full);
            return;
        }
        int whitch = getWhitch(gears);
        final Gear gear = new Gear();
        List<Gear> gs = currScene.getGears();
        gear.setNumber(whitch);
        // A new gear copies model, brightness and type from the last gear in the list, which
        // getWhitch has just sorted by Gear's own ordering. All existing gears are unchecked so
        // that only the new one is checked.
        if (gs != null && gs.size() > 0) {
            for (Gear g : gs) {
                g.setCheck(false);
            }
            gear.setModel(gs.get(gs.size() - 1).getModel());
            gear.setCheck(true);
            gear.setBright(gs.get(gs.size() - 1).getBright());
            gear.setType(gs.get(gs.size() - 1).getType());
        } else {
            gear.setModel(1);
            gear.setCheck(true);
            gear.setBright(10);
            if (DataManager.getInstance().getData().currLight().getName().contains("M3")) {
                gear.setType(0);
            } else {
                gear.setType(1);
            }
        }
        // The gear is written to the device first. It joins the local scene only on success,
        // followed by a server sync, a flush and a scroll of the list.
        whiteData(new BrightWrite().flag(BrightWrite.FLAG.ADD_UPDATE).whitch(whitch).PwmBright(gear.getType(), 1, gear.getBright(), gear.getModel()).toByte(), new BaseMagicFragment.Callback() {
            @Override
            public void success() {
                currScene.addOrUpdateGear(gear);
                DataManager.getInstance().syncServerData(null);
                flush();
                gearListview.setSelection(gearListview.getBottom());
            }
        });
    }

    /**
     * 找出最小的未使用档位号（1~254），都已占用时返回1
     */
    private int getWhitch(List<Gear> gears) {
        // Sorting works in place on the caller's list, which here is the scene's own gear list.
        // Trace: numbers {1, 2, 4} give 3; an empty list gives 1.
        Collections.sort(gears);
        int whitch = 1;
        List<Integer> gearWhitch = new ArrayList<>();
        for (int i = 0; i < gears.size(); i++) {
            gearWhitch.add(gears.get(i).getNumber());
        }
        for (int i = 1; i < 255; i++) {
            // The int autoboxes to Integer, so contains compares by value.
            if (!gearWhitch.contains(i)) {
                whitch = i;
                break;
            }
        }
        return whitch;
    }

    private void setEnduranceVisiable() {
        // Only M2 and T2 lights post an endurance event: 1 when connected, 0 when not. Other
        // lights post nothing.
        Light light = DataManager.getInstance().getData().currLight();
        if ("M2".equals(light.getRealName()) || "T2".equals(light.getRealName())) {
            if (light.isConnected()) {
                EventBus.getDefault().post(new EventBusEndurance(1));
            } else {
                EventBus.getDefault().post(new EventBusEndurance(0));
            }
        }
    }

    private ListView gearListview;
    private TitleView mTitleView;
    private Button headRoadBtn;
    private TextView headUseCount, headStallCount;
    private Button addGeatBtn, headTptBtn, headBatteryBtn;
    private ImageView headRoadIv, btLight, btSpeed;
    private LightControlAdapter adapter;
    /**
     * Current light and scene, shared by every handler and re-read from DataManager on flush and
     * on the broadcasts in dataChangeHander.
     */
    private Light currLight;
    private Scene currScene;
    private int scrolledX;
    private int scrolledY;
    /**
     * The header view from initHeadView.
     */
    private View mView;
    private TextView tvModelName;
    private boolean isCurFragmentVisible;
    /**
     * Message code for the 60-second refresh chain on mHandler.
     */
    private final static int TIMER = 999;

}
