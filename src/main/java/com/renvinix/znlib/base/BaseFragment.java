/*
 * Provides an abstract fragment base that builds its view once, can wrap it in a watermark layout,
 * and wires up the title bar, loading indicator, navigation and network helpers. onCreateView
 * caches the view from initFragmentView and registers a data-change receiver, and onDestroyView
 * unregisters it, so the two must stay paired. onActivityCreated then finds the title bar and
 * progress bar and runs initData, initTitleBar and initEvent in that order. Requests and
 * broadcasts go to a BaseHelper built with this fragment, which calls back into showLoading,
 * hideLoading and the binding methods.
 */
package com.renvinix.znlib.base;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.loopj.android.http.RequestParams;
import com.renvinix.znlib.R;
import com.renvinix.znlib.common.MyLogger;
import com.renvinix.znlib.receiver.DataChangeBroadcastReceiver;
import com.renvinix.znlib.widget.TitleView;

import java.util.List;

/**
 * 类描述:基础Fragment<br>
 * <p>
 * 使用方法: <br>
 * 1. 继承基础Fragment.<br>
 * 2. 实现抽象方法initFragmentView().<br>
 * 3. 重写必须的生命周期方法(可选).<br>
 * 4. 重写非必须的生命周期方法(可选).
 */
@SuppressWarnings("unused")
public abstract class BaseFragment extends Fragment implements
    OnClickListener, BaseInterface {

  /**
   * The helper is built with this fragment as its callback target, so request results and
   * data-change broadcasts come back through this class's BaseInterface methods.
   */
  private BaseHelper baseUtils = new BaseHelper(this);
  /**
   * Set only when the layout contains a view with id progress_bar. showLoading and hideLoading use
   * it when there is no title bar.
   */
  protected ProgressBar mProgressBar;
  /**
   * A new receiver is created on every onCreateView and unregistered in onDestroyView.
   */
  protected DataChangeBroadcastReceiver mReceiver;
  private MyLogger logger = MyLogger.getLogger("BaseFragment");
  /**
   * Null when the layout has no view with id title; every title-bar helper checks for null before
   * using it.
   */
  protected TitleView mTitleBar;
  private FragmentActivity mActivity;
  private View mParent;
  /**
   * Kept after the view is destroyed, so initFragmentView runs only once per fragment instance and
   * later onCreateView calls reuse the same view tree.
   */
  private View rootView;
  /**
   * Read only in onCreateView, so addWaterMark or closeWaterMark must be called before the view is
   * created to take effect.
   */
  private boolean isWaterMark = false;

  /**
   * 初始化Fragment的布局
   *
   * @return 返回fragment布局的View.
   */
  protected abstract View initFragmentView();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Stored for getInflater, which returns null until the first onCreateView.
    this.inflater = inflater;
    if (rootView == null) {
      /**
       * 防止view被重新加载
       */
      Log.d("FragmentPage", "onCreateView");
      rootView = initFragmentView();
    }
    // A reused rootView may still belong to the previous container or to the old watermark
    // wrapper. A view can have only one parent, so adding it again without detaching it first
    // would throw.
    ViewGroup parent = (ViewGroup) rootView.getParent();
    if (parent != null) {
      parent.removeView(rootView);
    }
    // Registered with the activity, because getContext is overridden to return it; the unregister
    // in onDestroyView balances each call.
    mReceiver = baseUtils.regeditBroadcastReceiver(getContext());
    if (isWaterMark) {
      // The watermark layout is inflated without a parent, and rootView is added to its
      // content_view filling both dimensions, so the view returned is the wrapper, not rootView.
      ViewGroup rootWaterView = (ViewGroup) inflater.inflate(
          R.layout.water_mark_layout, null);
      ViewGroup contentView = (ViewGroup) rootWaterView
          .findViewById(R.id.content_view);
      contentView.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      return rootWaterView;
    } else {
      // An SDK_INT greater than ICE_CREAM_SANDWICH_MR1 means API 16 or higher. There the CHANGING
      // transition type animates children whose bounds change without being added or removed.
      if (rootView instanceof ViewGroup
          && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        LayoutTransition lt = new LayoutTransition();
        lt.enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) rootView).setLayoutTransition(lt);
      }
      return rootView;
    }
  }

  /**
   * 关闭水印
   */
  protected final void closeWaterMark() {
    isWaterMark = false;
  }

  /**
   * 添加水印
   */
  protected final void addWaterMark() {
    isWaterMark = true;
  }

  @Override
  public Context getContext() {
    // Returns the hosting activity, so this is null while the fragment is not attached; receiver
    // registration, unregistration and broadcasts all rely on it.
    return getActivity();
  }

  private LayoutInflater inflater;

  public LayoutInflater getInflater() {
    return inflater;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mActivity = getActivity();
    // getView returns what onCreateView returned, which is the watermark wrapper when that is
    // enabled; findViewById searches inside the wrapper, so the ids below are still found.
    mParent = getView();
    // The cast assumes that any view with id title is a TitleView.
    mTitleBar = (TitleView) mParent.findViewById(R.id.title);
    View progressBar = mParent.findViewById(R.id.progress_bar);
    if (progressBar != null) {
      mProgressBar = (ProgressBar) progressBar;
    }
    // Views are looked up first so that the hooks can use mTitleBar and mProgressBar; here
    // initData runs before initTitleBar, unlike in BaseFragmentActivity.
    initData();
    initTitleBar();
    initEvent();
  }

  /**
   * 跳转到目标Activity,动画效果:左入右出;
   */
  @Override
  public final void forward(Class<?> clazz) {
    // -1 means no launch flags, because forward only adds flags greater than zero.
    forward(clazz, null, -1);
  }

  /**
   * 跳转到目标Activity,动画效果:右入左出;
   */
  @Override
  public void backforward(Class<?> clazz) {
    if (clazz == null) {
      return;
    }
    Intent intent = new Intent(mActivity, clazz);
    // The activity is started through the fragment, but the transition override is applied on the
    // activity, which plays the right-side animation.
    startActivity(intent);
    mActivity.overridePendingTransition(R.anim.push_right_in,
        R.anim.push_right_out);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Every result launch from this fragment, including forwardForResult, gets the left-side
    // animation after the system starts the activity.
    super.startActivityForResult(intent, requestCode);
    mActivity.overridePendingTransition(R.anim.push_left_in,
        R.anim.push_left_out);
  }

  /**
   * 跳转到目标Activity,并带上携带的参数;
   */
  @Override
  public final void forward(Class<?> clazz, Bundle bundle) {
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
  public final void forward(Class<?> clazz, Bundle bundle, int flags) {
    if (clazz == null) {
      return;
    }
    Intent intent = new Intent(mActivity, clazz);
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    // Zero or negative values, such as the -1 default, add no flags.
    if (flags > 0) {
      intent.addFlags(flags);
    }
    // Started from the activity rather than the fragment, so any result goes to the activity and
    // not to this fragment's onActivityResult.
    mActivity.startActivity(intent);
    mActivity.overridePendingTransition(R.anim.push_left_in,
        R.anim.push_left_out);
  }

  /**
   * 启动新的Activity并等待返回; the result comes back to this fragment's onActivityResult with
   * request code 0.
   *
   * @param clazz 目标页面
   * @param bundle 携带的参数
   * @param flags 启动模式
   */
  public final void forwardForResult(Class<?> clazz, Bundle bundle, int flags) {
    if (clazz == null) {
      return;
    }
    Intent intent = new Intent(mActivity, clazz);
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    if (flags > 0) {
      intent.addFlags(flags);
    }
    // Goes through this class's startActivityForResult override, which already applies the
    // left-side transition.
    startActivityForResult(intent, 0);
    mActivity.overridePendingTransition(R.anim.push_left_in,
        R.anim.push_left_out);
  }

  /**
   * 设置标题.
   *
   * @param title 标题
   */
  protected final void setTitle(String title) {
    // A null title is ignored, as is any call when the layout has no title bar.
    if (title != null && mTitleBar != null) {
      mTitleBar.setTitle(title);
    }
  }

  /**
   * 获取标题栏对象.
   */
  protected final TitleView getTitleBar() {
    return this.mTitleBar;
  }

  /**
   * 左边按钮点击事件.
   *
   * @param listener 按钮监听
   */
  protected final void setLeftButtonClick(OnClickListener listener) {
    // The overloads fill in an empty string for text and -1 for background; TitleView decides how
    // those defaults are treated.
    setLeftButtonClick("", listener);
  }

  /**
   * 左边按钮点击事件.
   *
   * @param text 按钮的文本
   * @param listener 按钮监听
   */
  protected final void setLeftButtonClick(String text, OnClickListener listener) {
    setLeftButtonClick(text, -1, listener);
  }

  /**
   * 左边按钮点击事件.
   *
   * @param background 背景
   * @param listener 按钮监听
   */
  protected final void setLeftButtonClick(int background,
      OnClickListener listener) {
    setLeftButtonClick("", background, listener);
  }

  /**
   * 左边按钮点击事件.
   *
   * @param text 文字
   * @param background 背景
   * @param listener 点击监听
   */
  protected final void setLeftButtonClick(String text, int background,
      OnClickListener listener) {
    if (mTitleBar != null) {
      mTitleBar.setLeftButton(text, background, listener);
    }
  }

  /**
   * 右边按钮点击事件.
   *
   * @param listener 按钮监听
   */
  protected final void setRightButtonClick(OnClickListener listener) {
    // Uses the same defaults as the left button: empty text and a background of -1.
    setRightButtonClick("", listener);
  }

  /**
   * 右边按钮点击事件.
   *
   * @param text 按钮的文本
   * @param listener 按钮监听
   */
  protected final void setRightButtonClick(String text,
      OnClickListener listener) {
    setRightButtonClick(text, -1, listener);
  }

  /**
   * 右边按钮点击事件.
   *
   * @param background 背景
   * @param listener 按钮监听
   */
  protected final void setRightButtonClick(int background,
      OnClickListener listener) {
    setRightButtonClick("", background, listener);
  }

  /**
   * 右边按钮点击事件.
   *
   * @param text 文字
   * @param background 背景
   * @param listener 按钮监听
   */
  protected final void setRightButtonClick(String text, int background,
      OnClickListener listener) {
    if (mTitleBar != null) {
      mTitleBar.setRightButton(text, background, listener);
    }
  }

  /**
   * 发送请求,不使用缓存;
   */
  @Override
  public final void requestForGet(String actionUrl, String bodyField) {
    // Every GET overload funnels into the five-argument form, with defaults of tag -1, no
    // parameters and NOCACHE.
    requestForGet(actionUrl, -1, bodyField);
  }


  /**
   * 附带不同内容的重载方法 <br/>
   * 发送请求
   */
  @Override
  public final void requestForGet(String actionUrl, RequestParams rp,
      String bodyField) {
    requestForGet(actionUrl, -1, rp, bodyField);
  }

  @Override
  public final void requestForGet(String actionUrl, int requestTag,
      String bodyField) {
    requestForGet(actionUrl, requestTag, null, bodyField);
  }


  @Override
  public final void requestForGet(String url, int requestTag, RequestParams aparams,
      String bodyField) {
    // With NOCACHE, BaseHelper sends the request every time and never stores the response.
    requestForGet(url, requestTag, aparams, bodyField, BaseHelper.CacheTime.NOCACHE);
  }


  @Override
  public final void requestForGet(String url,
      int requestTag, RequestParams aparams, final String bodyField,
      BaseHelper.CacheTime cacheTime) {
    // BaseHelper drops the request when requestTag is negative and not -1; for example, a tag of
    // -2 sends nothing.
    baseUtils.requestForGet(url, requestTag, aparams, bodyField, cacheTime);
  }


  /**
   * 必须重写的重载方法 <br/>
   * 发送请求
   *
   * @param actionUrl 服务器接口
   * @param param 请求参数
   * @param bodyField
   */
  @Override
  public final void requestForPost(final String actionUrl,
      RequestParams param, final String bodyField) {
    // The POST overloads add tag -1 and no encryption, then end in the non-final five-argument
    // form, which a subclass may override to intercept every POST.
    requestForPost(actionUrl, param, -1, bodyField);
  }
  /**
   * 必须重写的重载方法 <br/>
   * 发送请求
   *
   * @param actionUrl 服务器接口
   * @param param 请求参数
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


  /**
   * 非必须重写的方法 <br/>
   * 发送请求
   *
   * @param actionUrl 服务器接口
   * @param param 请求参数
   * @param bodyField
   * @param isHaveSen 指定是否加密
   */
  @Override
  public void requestForPost(final String actionUrl, RequestParams param,
      int requestTag, final String bodyField, boolean isHaveSen) {
    // BaseHelper never caches POST responses, whatever the caller passes.
    baseUtils.requestForPost(actionUrl, param, requestTag, bodyField, isHaveSen);
  }

  @Override
  public void showLoading() {
    // Picks the first indicator available: the title-bar spinner, then this layout's progress bar,
    // then the parent fragment's, then the hosting BaseActivity's. If none of these exists,
    // nothing is shown.
    if (mTitleBar != null) {
      mTitleBar.showProgressBar();
    } else if (mProgressBar != null) {
      mProgressBar.setVisibility(View.VISIBLE);
    } else {
      Fragment parentFragment = getParentFragment();
      // The cast requires any parent fragment to be a BaseFragment; each level repeats the same
      // search, so nested fragments climb upward until one has an indicator.
      if (parentFragment != null) {
        ((BaseFragment) parentFragment).showLoading();
      } else {
        if (getActivity() instanceof BaseActivity) {
          ((BaseActivity) getActivity()).showLoading();
        }
      }
    }
  }

  /**
   * 隐藏等待进度
   */
  @Override
  public void hideLoading() {
    // Follows the same search order as showLoading, so the indicator that was shown is the one
    // that gets hidden.
    if (mTitleBar != null) {
      mTitleBar.hideProgressBar();
    } else if (mProgressBar != null) {
      mProgressBar.setVisibility(View.GONE);
    } else {
      Fragment parentFragment = getParentFragment();
      if (parentFragment != null) {
        ((BaseFragment) parentFragment).hideLoading();
      } else {
        if (getActivity() instanceof BaseActivity) {
          ((BaseActivity) getActivity()).hideLoading();
        }
      }
    }
  }

  @Override
  public void onDestroyView() {
    // Unregisters the receiver registered by onCreateView; getContext returns the activity, which
    // is still attached at this point.
    getContext().unregisterReceiver(mReceiver);
    super.onDestroyView();
  }

  @Override
  public final void sendDataChangeBroadcast(int tag, Bundle bundle) {
    // Delivered to every receiver registered for this action in the app, including this fragment's
    // own, so dataChangeHander should check the tag.
    baseUtils.sendDataChangeBroadcast(tag, bundle, getContext());
  }

  /**
   * By default, data-change broadcasts are ignored; override this to react to tags sent through
   * sendDataChangeBroadcast.
   */
  @Override
  public void dataChangeHander(int tag, Bundle bundle) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Child fragments receive every result regardless of request code, so each must filter on
    // requestCode itself.
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void initView() {
  }

}
