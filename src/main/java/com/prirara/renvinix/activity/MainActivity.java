/*
 * Hosts the main screen: a drawer holding a left menu fragment, beside a content area whose
 * fragment is switched by menu item id. All navigation goes through replaceId. It is called with
 * the "home_show_index" extra of the launching or re-delivered intent, from data-change events,
 * and from the menu. replaceId swaps the content fragment, records the page in showIndex, syncs
 * the menu's checked button and closes the drawer. Pages that need a live Bluetooth connection
 * open only while connected, and a disconnect event leaves them. Back must be pressed twice within
 * two seconds to tear down the BLE helper and end the process.
 */
package com.prirara.renvinix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.prirara.renvinix.R;
import com.prirara.renvinix.ble.BleHepler;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.fragment.FragmentLeftMenu;
import com.prirara.renvinix.fragment.leftmenu.FragmentEndurance;
import com.prirara.renvinix.fragment.leftmenu.FragmentGroupNetworking;
import com.prirara.renvinix.fragment.leftmenu.FragmentLightControl;
import com.prirara.renvinix.fragment.leftmenu.FragmentMyLights;
import com.prirara.renvinix.fragment.leftmenu.FragmentSceneManager;
import com.prirara.renvinix.fragment.leftmenu.FragmentSetting;
import com.renvinix.znlib.base.BaseFragmentActivity;
import com.renvinix.znlib.common.MyToast;

public class MainActivity extends BaseFragmentActivity {
	private FragmentManager fManager;
	private FragmentLightControl frgLightControl;
	private FragmentEndurance frgEndurance;
	private FragmentSceneManager frgSceneManager;
	private FragmentSetting frgSet;
	private FragmentGroupNetworking frgGroupNetworking;
	private FragmentLeftMenu leftMenu;
	private DrawerLayout mDrawerLayout;
	private FragmentMyLights frgMyLights;

	/**
	 * Set to the running activity in initData so other code can reach it; nothing here ever clears
	 * it.
	 */
	public static MainActivity instance;
	/**
	 * Menu item id of the page on screen; it starts at my lights and is changed only inside
	 * replaceId.
	 */
	private int showIndex = R.id.menu_my_light;

	@Override
	public void initTitleBar() {

	}

	/**
	 * Each page fragment is created once here and reused by every later switch. The left menu is
	 * looked up in the layout rather than created, so activity_main must declare it under
	 * fg_left_menu.
	 */
	@Override
	public void initView() {
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		fManager = getSupportFragmentManager();
		leftMenu = (FragmentLeftMenu) fManager.findFragmentById(R.id.fg_left_menu);
		frgLightControl = new FragmentLightControl();
		frgMyLights = new FragmentMyLights();
		frgSceneManager = new FragmentSceneManager();
		frgSet = new FragmentSetting();

		frgEndurance = new FragmentEndurance();
		frgGroupNetworking = new FragmentGroupNetworking();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered while the activity is already running can pick a page too; without
		// the extra, my lights is shown.
		showIndex = intent.getIntExtra("home_show_index", R.id.menu_my_light);
		replaceId(showIndex);
	}

	@Override
	public void initData() {
		instance = this;
		showIndex = getIntent().getIntExtra("home_show_index", R.id.menu_my_light);
		replaceId(showIndex);
	}

	public void openLeftMenu() {
		mDrawerLayout.openDrawer(Gravity.START);
	}

	@Override
	public void initEvent() {

	}

	/**
	 * 左边菜单点击切换页面
	 * 
	 * @param morder
	 *            菜单项 id
	 */
	public synchronized void replaceId(int morder) {

		switch (morder) {
		case R.id.menu_my_light:
			// 我的灯
			switchDiffFragmentContent(frgMyLights, R.id.content_fragment, morder,
					false);
			showIndex = R.id.menu_my_light;
			break;
		case R.id.menu_light_control:
			// 灯的控制面板
			if (BleHepler.getBleApi().isConnected()) {
				hideLoading();
				switchDiffFragmentContent(frgLightControl,
						R.id.content_fragment, morder, false);
				showIndex = R.id.menu_light_control;
			} else {
				MyToast.showLong(R.string.activity_scene_manager_light_disconnent);
			}
			break;
		case R.id.menu_scene_manager:
			// 情景模式
			if (BleHepler.getBleApi().isConnected()) {
				switchDiffFragmentContent(frgSceneManager, R.id.content_fragment, morder, false);
				showIndex = R.id.menu_scene_manager;
			} else {
				MyToast.showLong(R.string.activity_scene_manager_light_disconnent);
			}
			break;
		case R.id.menu_endurance:
			switchDiffFragmentContent(frgEndurance, R.id.content_fragment,
					morder, false);
			showIndex = R.id.menu_endurance;
			break;
		case R.id.menu_networking:
			// 组网
			switchDiffFragmentContent(frgGroupNetworking, R.id.content_fragment,
					morder, false);
			showIndex = R.id.menu_networking;
			break;
		// Only the menu mark moves to help; no fragment is switched, so the content area keeps the
		// previous page.
		case R.id.menu_faqs:
			// 帮助
			showIndex = R.id.menu_faqs;
			break;
		case R.id.menu_set:
			// 设置
			switchDiffFragmentContent(frgSet, R.id.content_fragment, morder,
					false);
			showIndex = R.id.menu_set;
			break;
		}

		// Runs for every id, including ones no case matches, so the menu check always reflects
		// showIndex and the drawer is closed after any call.
		leftMenu.checkRadioButton(showIndex);
		mDrawerLayout.closeDrawer(Gravity.START);

	}

	/**
	 * 数据改变
	 */
	@Override
	public void dataChangeHander(int actionId, Bundle bundle) {
		super.dataChangeHander(actionId, bundle);
		switch (actionId) {
		case BroadType.BLE_DISCONNECTED: {// 在灯控制或情景页面时跳转至我的灯
			if (showIndex == R.id.menu_light_control
					|| showIndex == R.id.menu_scene_manager) {
				replaceId(R.id.menu_my_light);
			}
			break;
		}
		case BroadType.UPGRADE_FLASH: {// 跳转至我的灯
			replaceId(R.id.menu_my_light);
			break;
		}
		case BroadType.BLE_FORWARD_PAGE: {// 跳转至灯控制页面
			replaceId(R.id.menu_light_control);
			break;
		}
		case BroadType.UPDATE_CONTROL: {// 跳转至设置页面
			replaceId(R.id.menu_set);
			break;
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's ACTION_DOWN is consumed here; every other key event goes to the base
		// class.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			exit();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show the hint.
	 */
	private long exitTime = 0;

	public void exit() {
		// Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500 (1500 ms
		// later) exits, while one at 12500 only shows the toast again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			MyToast.showShort(R.string.activity_back_key);
			exitTime = System.currentTimeMillis();
		} else {
			// The BLE helper is released before finish, and System.exit then ends the whole
			// process rather than just this activity.
			BleHepler.destory();
			finish();
			System.exit(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

}
