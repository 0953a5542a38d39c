/*
 * Left-hand navigation menu: a radio group whose checked item is passed to MainActivity.replaceId,
 * a header that shows the stored user's nickname and opens the profile editor on touch, and an
 * endurance item shown or hidden by EventBus events. User data is read from the "userInfo"
 * preference, and initData runs again on an UPDATE_USER broadcast to refresh the header. The
 * EventBus subscription made in initData is removed in onDestroyView.
 */
package com.prirara.renvinix.fragment;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.activity.WebViewActivity;
import com.prirara.renvinix.activity.user.EditUserActivity;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.data.EventBusEndurance;
import com.prirara.renvinix.data.User;
import com.prirara.renvinix.utils.PreferenceUtils;
import com.prirara.renvinix.widget.RoundedImageView;
import com.prirara.renvinix.widget.XRadioGroup;

import cz.msebera.android.httpclient.util.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentLeftMenu extends BaseMagicFragment implements View.OnTouchListener {

    private RoundedImageView headIv;

    private TextView userNameTv;

    private RadioButton lightControlRb;

    private RadioButton myLightlRb;

    private RadioButton sceneManagerlRb;

    private RadioButton settingRb;

    private RadioButton enduranceRb;

    private RadioButton groupNetworkRb;

    private XRadioGroup menuLight;

    private RadioButton faqsRb;

    @Override
    public View initFragmentView() {
        View view = getInflater().inflate(R.layout.fragment_left, null);
        userNameTv = view.findViewById(R.id.user_name_tv);
        headIv = view.findViewById(R.id.user_avtar_riv);
        lightControlRb = view.findViewById(R.id.menu_light_control);
        myLightlRb = view.findViewById(R.id.menu_my_light);
        sceneManagerlRb = view.findViewById(R.id.menu_scene_manager);
        settingRb = view.findViewById(R.id.menu_set);
        enduranceRb = view.findViewById(R.id.menu_endurance);
        groupNetworkRb = view.findViewById(R.id.menu_networking);
        menuLight = view.findViewById(R.id.menu_light);
        faqsRb = view.findViewById(R.id.menu_faqs);
        return view;
    }

    /**
     * Lets the host select an item by its view ID; the FAQ ID opens the about page instead of
     * checking a button, and any other ID does nothing.
     */
    public void checkRadioButton(int ID) {
        switch (ID) {
            case R.id.menu_endurance:
                enduranceRb.setChecked(true);
                break;
            case R.id.menu_faqs:
                toAbout();
                break;
            case R.id.menu_light_control:
                lightControlRb.setChecked(true);
                break;
            case R.id.menu_my_light:
                myLightlRb.setChecked(true);
                break;
            case R.id.menu_networking:
                groupNetworkRb.setChecked(true);
                break;
            case R.id.menu_scene_manager:
                sceneManagerlRb.setChecked(true);
                break;
            case R.id.menu_set:
                settingRb.setChecked(true);
                break;
        }

    }

    @Override
    public void initData() {
        super.initData();
        headIv.setOnTouchListener(this);
        // Null means no stored user, so the app name and the default avatar background are shown;
        // a stored user with an empty nickname also falls back to the app name.
        User user = (User) PreferenceUtils.getSerializable("userInfo");

        if (user != null) {
            if (!TextUtils.isEmpty(user.getNickname())) {
                userNameTv.setText(user.getNickname());
            } else {
                userNameTv.setText(R.string.app_name);
            }
        } else {
            userNameTv.setText(R.string.app_name);
            headIv.setBackgroundResource(R.drawable.usericon);
        }
        // initData runs again when dataChangeHander gets UPDATE_USER, and EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void initEvent() {
        // The host must be MainActivity, since each change casts getActivity() and passes the
        // newly checked ID to replaceId.
        menuLight.setOnCheckedChangeListener(new XRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(XRadioGroup xrg, int checkedId) {
                ((MainActivity) getActivity()).replaceId(checkedId);
            }
        });
    }

    /**
     * Opens the profile editor only while a user is stored; returning false leaves the touch
     * unconsumed for other handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        User user = (User) PreferenceUtils.getSerializable("userInfo");
        if (user != null) {
            forward(EditUserActivity.class);
        }
        return false;
    }

    @Override
    public void dataChangeHander(int what, Bundle bundle) {
        super.dataChangeHander(what, bundle);
        if (what == BroadType.UPDATE_USER) {
            initData();
        }
    }

    @Subscribe
    public void onEventMainThread(EventBusEndurance event) {
        // Type 1 shows the endurance item and any other type hides it; requestLayout makes the
        // group measure again after the visibility change.
        if (event.getType() == 1) {
            enduranceRb.setVisibility(View.VISIBLE);
            menuLight.requestLayout();
        } else {
            enduranceRb.setVisibility(View.GONE);
            menuLight.requestLayout();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the guarded register in initData, so no subscription outlives the view.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void toAbout() {
        String url;
        // A device country of "CN" selects the first address, and any other value, an empty
        // country included, selects the second; the page title comes from the about string
        // resource.
        String country = getResources().getConfiguration().locale.getCountry();
        if (country.equals("CN")) {
            url = "https://www.vendor-cn.example/";
        } else {
            url = "https://www.vendor-global.example/art/contact-us-9.html";
        }
        Bundle bundle = new Bundle();
        bundle.putString("webview_title", getString(R.string.fragment_setting_about));
        bundle.putString("webview_url", url);
        forward(WebViewActivity.class, bundle);
    }
}
