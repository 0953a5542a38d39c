/*
 * Hosts AdPageFragment: initView inflates the layout, shows the shared loading dialog from
 * BaseMagicActivity, then replaces whatever is in the fragment container with a newly created
 * fragment and commits. The title bar, data and event hooks do nothing here.
 */
package com.prirara.renvinix.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirara.renvinix.R;
import com.prirara.renvinix.fragment.AdPageFragment;

public class AdPageActivity extends BaseMagicActivity {

    @Override
    public void initView() {
        setContentView(R.layout.activity_ad_page);
        // The dialog stays up after this method returns, because hideLoading is not called
        // anywhere in this class.
        showLoading();
        // 创建一个Fragment
        Fragment myFragment = Fragment.instantiate(this, AdPageFragment.class.getName());
        // 获取FragmentManager
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 开始事务（Fragment替换逻辑）
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 替换Fragment
        fragmentTransaction.replace(R.id.fragment_ad_container, myFragment);
        // 提交事务
        fragmentTransaction.commit();
    }

    @Override
    public void initTitleBar() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishDelay();
    }
}
