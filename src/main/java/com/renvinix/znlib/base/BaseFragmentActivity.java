/*
 * Provides an abstract FragmentActivity base that in onCreate locks portrait orientation,
 * registers a data-change receiver and joins ActivityStackControlUtil, and undoes the last two in
 * onDestroy. It shows one fragment at a time per container by hiding the current one and adding or
 * showing the next, keyed by an integer tag stored in the fragment's arguments. A touch outside a
 * focused EditText closes the soft keyboard. Requests and broadcasts go through a BaseHelper built
 * with this activity, which calls back into the binding and loading methods.
 */
package com.renvinix.znlib.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.loopj.android.http.RequestParams;
import com.renvinix.znlib.R;
import com.renvinix.znlib.common.ActivityStackControlUtil;
import com.renvinix.znlib.receiver.DataChangeBroadcastReceiver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述:继承fragemnt的Activity
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements
    BaseInterface {

  /**
   * Built with this activity, so BaseHelper delivers responses and broadcasts to this class's
   * BaseInterface methods.
   */
  private BaseHelper baseUtils = new BaseHelper(this);
  protected DataChangeBroadcastReceiver mReceiver;
  /**
   * The fragment last shown by switchDiffFragmentContent; its index argument is compared so that
   * switching to the tab already shown can be skipped.
   */
  private BaseFragment mCurrentFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    mReceiver = baseUtils.regeditBroadcastReceiver(this);
    ActivityStackControlUtil.add(this);
    // The hooks run after receiver and stack registration, in the order initView, initTitleBar,
    // initData, initEvent.
    initView();
    initTitleBar();
    initData();
    initEvent();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters the receiver from onCreate and drops the activity from the shared stack.
    unregisterReceiver(mReceiver);
    ActivityStackControlUtil.remove(this);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Only the first touch of a gesture is checked, and the event is always passed on below, so
    // the touch still reaches its target.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      // v is non-null whenever this returns true, because isShouldHideInput returns false for
      // null.
      if (isShouldHideInput(v, ev)) {
        hideSoftInput(v.getWindowToken());
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * 判断是否需要隐藏键盘: 焦点在输入框且点击位置在输入框之外
   */
  private boolean isShouldHideInput(View v, MotionEvent event) {
    // Only a focused EditText qualifies; any other focused view, or none, leaves the keyboard
    // alone.
    if (v != null && (v instanceof EditText)) {
      int[] leftTop = {0, 0};
      v.getLocationInWindow(leftTop);
      int left = leftTop[0];
      int top = leftTop[1];
      int bottom = top + v.getHeight();
      int right = left + v.getWidth();
      // The bounds are exclusive, so a touch on an edge counts as outside. For example, a field at
      // (20,100) sized 200x50 has right 220 and bottom 150; a touch at (100,120) keeps the
      // keyboard, and one at (100,160) hides it.
      if (event.getX() > left && event.getX() < right && event.getY() > top
          && event.getY() < bottom) {
        return false;
      } else {
        return true;
      }
    }
    return false;
  }

  private void hideSoftInput(IBinder token) {
    // A null token means the view has no window, so there is nothing to hide.
    if (token != null) {
      InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      im.hideSoftInputFromWindow(token,
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Declared synchronized, so concurrent callers on this activity run one at a time.
   */
  protected synchronized void switchDiffFragmentContent(final Fragment fragment,
      final int containerId, int tag, boolean isAnimation) {

    if (fragment == null) {
      return;
    }
    // Switching to the tag already shown does nothing; this check needs the current fragment's
    // arguments to hold an index.
    if (mCurrentFragment != null
        && mCurrentFragment.getArguments().getInt("index") == tag) {
      return;
    }
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    if (isAnimation) {
      ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
    }
    // A fragment's arguments and tag are set only when it is first added, and its tag string is
    // the index; for example, tag 2 is added as "2".
    if (!fragment.isAdded()) {
      Bundle bd = new Bundle();
      bd.putInt("index", tag);
      fragment.setArguments(bd);
      if (mCurrentFragment != null) {
        ft.hide(mCurrentFragment);
      }
      ft.add(containerId, fragment, String.valueOf(tag));
      // commitAllowingStateLoss lets the switch run even after state has been saved, but the
      // change may then not be restored with that state.
      ft.commitAllowingStateLoss();
    } else {
      if (mCurrentFragment != null) {
        ft.hide(mCurrentFragment);
      }
      ft.show(fragment);
      ft.commitAllowingStateLoss();
    }

    // The cast requires every fragment passed here to be a BaseFragment.
    mCurrentFragment = (BaseFragment) fragment;

  }

  /**
   * 跳转到目标Activity,动画效果:左入右出;
   */
  @Override
  public void forward(Class<?> clazz) {
    // -1 adds no launch flags, because forward only applies flags greater than zero.
    forward(clazz, null, -1);
  }

  /**
   * 跳转到目标Activity,动画效果:右入左出;
   */
  public void backforward(Class<?> clazz) {
    if (clazz == null) {
      return;
    }
    Intent intent = new Intent(BaseFragmentActivity.this, clazz);
    startActivity(intent);
    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
  }

  /**
   * 跳转到目标Activity,并带上携带的参数;
   */
  @Override
  public void forward(Class<?> clazz, Bundle bundle) {
    forward(clazz, bundle, -1);
  }

  /**
   * 跳转到目标Activity,并带上携带的参数和启动模式;
   *
   * @param clazz 目标页面
   * @param bundle 携带的参数
   * @param flags 启动模式
   */
  @Override
  public void forward(Class<?> clazz, Bundle bundle, int flags) {
    if (clazz == null) {
      return;
    }
    Intent intent = new Intent(BaseFragmentActivity.this, clazz);
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    if (flags > 0) {
      intent.addFlags(flags);
    }
    startActivity(intent);
    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
  }


  @Override
  public void requestForGet(String actionUrl, String bodyField) {
  }

  @Override
  public void requestForGet(String actionUrl, RequestParams params, String bodyField) {
  }

  @Override
  public void requestForGet(String actionUrl, int requestTag,
      String bodyField) {
  }

  @Override
  public void requestForGet(String url, int requestTag, RequestParams aparams,
      String bodyField) {
    // Defaults to NOCACHE, so the request is sent every time and the response is never stored.
    requestForGet(url, requestTag, aparams, bodyField, BaseHelper.CacheTime.NOCACHE);
  }

  @Override
  public void requestForGet(String url, int requestTag, RequestParams aparams,
      String bodyField, BaseHelper.CacheTime cacheTime) {
    // BaseHelper drops the request when requestTag is negative but not -1.
    baseUtils.requestForGet(url, requestTag, aparams, bodyField, cacheTime);
  }

  @Override
  public void requestForPost(String actionUrl, RequestParams param, String bodyField) {
  }


  /**
   * 必须重写的重载方法 <br/>
   * 发送请求
   *
   * @param actionUrl 服务器接口
   * @param param 请求参数
   * @param requestTag
   * @param bodyField
   */
  @Override
  public final void requestForPost(final String actionUrl,
      RequestParams param, int requestTag, final String bodyField) {

    /**
     * 默认不加密
     */
    requestForPost(actionUrl, param, requestTag, bodyField, false);
  }

  @Override
  public void requestForPost(String actionUrl, RequestParams param, int requestTag,
      String bodyField, boolean isHaveSen) {
    // BaseHelper never caches POST responses.
    baseUtils.requestForPost(actionUrl, param, requestTag, bodyField, isHaveSen);
  }


  @Override
  public void showLoading() {

  }

  @Override
  public void hideLoading() {

  }

  @Override
  public void onError(JSONObject jobj) {
  }

  @Override
  public void onDataBinding(JSONObject jobj, int requestTag)
      throws JSONException {

  }

  @Override
  public void onDataBinding(JSONArray jarr, int requestTag)
      throws JSONException {

  }

  @Override
  public void sendDataChangeBroadcast(int tag, Bundle bundle) {
    // Reaches every receiver registered for this action, including this activity's own.
    baseUtils.sendDataChangeBroadcast(tag, bundle, this);
  }

  @Override
  public void dataChangeHander(int tag, Bundle bundle) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every fragment in the manager receives every result, so each must filter by requestCode.
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
  }
}
