/*
 * Base screen for the app's activities: onCreate fixes portrait orientation, adds the activity to
 * ActivityStackControlUtil, then calls the subclass hooks initView, initData, initTitleBar and
 * initEvent, looking up an optional title bar and progress bar by id after initView. The
 * navigation helpers and the overridden startActivityForResult and finish add slide animations:
 * left-push for moving forward, right-push for going back. Network requests and data-change
 * broadcasts go through a BaseHelper built in the constructor; its receiver is registered in
 * onCreate and unregistered in onDestroy. Touch dispatch hides the keyboard on taps outside a
 * focused EditText and can feed a swipe-back gesture.
 */
package com.renvinix.znlib.base;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.loopj.android.http.RequestParams;
import com.renvinix.znlib.R;
import com.renvinix.znlib.common.ActivityStackControlUtil;
import com.renvinix.znlib.common.MyLogger;
import com.renvinix.znlib.common.MyToast;
import com.renvinix.znlib.receiver.DataChangeBroadcastReceiver;
import com.renvinix.znlib.widget.TitleView;

import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity implements OnClickListener, BaseInterface {
	/**
	 * 子类基本工具类
	 */
	private BaseHelper baseUtils;
	private MyLogger log = MyLogger.getLogger("BaseActivity");


	protected DataChangeBroadcastReceiver mReceiver;

	protected TitleView mTitleBar;
	/**
	 * Read only inside setContentView, so addWaterMark must be called before the layout is set for
	 * the wrapper to apply.
	 */
	private boolean isWaterMark = false;
	/**
	 * When true, dispatchTouchEvent offers every event to the swipe-back detector first; off by
	 * default.
	 */
	private boolean isSwipeBack = false;
	protected ProgressBar mProgressBar;


	public BaseActivity() {
		this.baseUtils = new BaseHelper(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActivityStackControlUtil.add(this);
		// initView runs first so the findViewById lookups below can see the layout; initData,
		// initTitleBar and initEvent then run with mTitleBar and mProgressBar already resolved.
		initView();

		View mTitleView = findViewById(R.id.title);
		if (mTitleView != null) {
			// The API level check limits this to API 16 and above, where LayoutTransition.CHANGING
			// can be enabled; the parent must be a ViewGroup to hold the transition.
			if (mTitleView.getParent() instanceof ViewGroup&&Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				
			    LayoutTransition mTransition = new LayoutTransition();
			    mTransition.enableTransitionType (LayoutTransition.CHANGING);//这种类型是使用自带的过度行为
			    
			    ((ViewGroup)mTitleView.getParent()).setLayoutTransition ( mTransition );
			}
			mTitleBar = (TitleView) mTitleView;	
		}

		View mProgressBarView = findViewById(R.id.progress_bar);
		if (mProgressBarView != null) {
			mProgressBar = (ProgressBar) mProgressBarView;
		}

		initData();
		initTitleBar();
		initEvent();

		// The returned receiver is kept so onDestroy can unregister it.
		mReceiver = baseUtils.regeditBroadcastReceiver(this);

		initGesture();
	}

	

	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = LayoutInflater.from(this);
		if (isWaterMark) {			
			// The watermark layout becomes the root and the requested layout is added full-size
			// into its content_view container.
			ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.water_mark_layout, null);		
			ViewGroup content = (ViewGroup) inflater.inflate(layoutResID, null);
			ViewGroup contentview = (ViewGroup) parent.findViewById(R.id.content_view);		
			contentview.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);			
			super.setContentView(parent);
		} else {
			super.setContentView(layoutResID);
		}	
	}

	protected final void closeWaterMark() {
		isWaterMark = false;
	}
	
	protected final void addWaterMark() {
		isWaterMark = true;
	}
	
	protected final void closeSwipeBack(){
		isSwipeBack = false;
	}
	
	protected final void addSwipeBack(){
		isSwipeBack = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public final void forward(Class<?> cls) {
		this.forward(cls, null);
	}
	/**
	 * Starts the activity with the right-push animation, the same one finish uses, so the move
	 * looks like going back; a null class does nothing.
	 */
	public void  backforward(Class<?> cls){
		if (cls == null) {
			return;
		}
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		
	}
	/**
	 * Both startActivityForResult overrides add the left-push animation so result-returning
	 * screens slide in like forward moves.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	@Override
	public final void forward(Class<?> cls, Bundle bundle) {
		this.forward(cls, bundle, -1);
	}
	@Override
	public final void forward(Class<?> cls, Bundle bundle, int FLAG) {
		if (cls == null) {
			return;
		}
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// Only positive values are added as Intent flags; the two-argument forward passes -1, so
		// by default no flag is set.
		if (FLAG > 0) {
			intent.addFlags(FLAG);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		
	}

	protected final void setTitle(String title) {
		// Ignores a null title and does nothing if the layout has no title view.
		if (title != null && mTitleBar != null) {
			mTitleBar.setTitle(title);
		}
	}
	
	protected final TitleView getTitleBar(){
		return mTitleBar;
	}
	
	protected final void setLeftButtonDefaultClick(){
		setLeftButtonClick(R.drawable.back, null);
	}

	protected final void setLeftButtonClick(OnClickListener l) {
		setLeftButtonClick("", l);
	}

	protected final void setLeftButtonClick(String text, OnClickListener l) {
		// A resource id of -1 and an empty text are used by these overloads to mean that part is
		// not given; the four-argument form does the work and does nothing without a title bar.
		setLeftButtonClick(text, -1, l);
	}

	protected final void setLeftButtonClick(int resId, OnClickListener l) {
		setLeftButtonClick("", resId, l);
	}

	protected final void setLeftButtonClick(String text, int resId,
				OnClickListener l) {
		if (mTitleBar != null) {
			mTitleBar.setLeftButton(text, resId, l);
		}
	}

	protected final void setRightButtonClick(OnClickListener l) {
		setRightButtonClick("", l);
	}

	protected final void setRightButtonClick(String text, OnClickListener l) {
		setRightButtonClick(text, -1, l);
	}

	protected final void setRightButtonClick(int resId, OnClickListener l) {
		setRightButtonClick("", resId, l);
	}

	protected final void setRightButtonClick(String text, int resId,
				OnClickListener l) {
		if (mTitleBar != null) {
			mTitleBar.setRightButton(text, resId, l);
		}
	}
	
	
	
	/**
	 * Built once in initGesture at the end of onCreate and used only while isSwipeBack is true.
	 */
	private GestureDetector backDectector;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked, so the keyboard hides once per gesture rather than on every
		// move event.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		if(isSwipeBack){
			// If the detector consumes the event, the normal dispatch to views is skipped.
			return (backDectector.onTouchEvent(ev)) || super.dispatchTouchEvent(ev);
		}else{
			return super.dispatchTouchEvent(ev);
		}
		
	}

	/**
	 * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
	 * 
	 * @param v
	 * @param event
	 * @return
	 */
	private final boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			// The EditText's window-relative rectangle; for example left 100 and width 200 give
			// right 300, and because the checks are strict a touch at x 300 counts as outside and
			// hides the keyboard.
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top
					&& event.getY() < bottom) {
				// 点击EditText的事件，忽略它。
				return false;
			} else {
				return true;
			}
		}
		// 如果焦点不是EditText则忽略
		return false;
	}

	/**
	 * 强制隐藏输入法键盘
	 * 
	 * @param token
	 */
	private final void hideSoftInput(IBinder token) {
		if (token != null) {
			// HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 请求网络，配置get方式，接口请求完成后默认统一处理返回的数据，设置缓存为CacheTime.NOCACHE
	 * 
	 * @param url
	 *            地址
	 * @param tag
	 *            请求标志
	 */
	@Override
	public final void requestForGet(String url, String tag) {
		// The GET overloads fill in defaults, requestId -1, params null and cache NOCACHE, and end
		// in the five-argument form, which hands off to BaseHelper.
		requestForGet(url, -1, tag);
	}

	@Override
	public final void requestForGet(String url, RequestParams params, String tag) {
		requestForGet(url, -1, params, tag);
	}

	/**
	 * 请求网络，配置get方式，接口请求完成后默认统一处理返回的数据，设置缓存为CacheTime.NOCACHE
	 * 
	 * @param url
	 *            地址
	 * @param requestId
	 *            请求ID，当完成多个相同接口但需要区分对数据做具体处理时可使用，默认传-1，非必须
	 * @param tag
	 *            请求标志
	 */
	@Override
	public final void requestForGet(String url, int requestId, String tag) {
		requestForGet(url, requestId, null, tag);
	}

	@Override
	public final void requestForGet(String url, int requestId,
			RequestParams params, String tag) {
		requestForGet(url, requestId, params, tag, BaseHelper.CacheTime.NOCACHE);
	}
	/**
	 * 请求网络，配置get方式，接口请求完成后默认统一处理返回的数据，
	 * 
	 * @param url
	 *            地址
	 * @param requestId
	 *            请求ID，当完成多个相同接口但需要区分对数据做具体处理时可使用，默认传-1，非必须
	 * @param params
	 *            参数
	 * @param tag
	 *            请求标志
	 * @param cacheTimes
	 *            缓存时间
	 */
	@Override
	public final void requestForGet(String url, int requestId,RequestParams params, String tag,BaseHelper.CacheTime cacheTimes) {
		baseUtils.requestForGet(url, requestId, params, tag, cacheTimes);
	}
	
	/**
	 * 请求网络，配置post方式，接口请求完成后默认统一处理返回的数据，设置缓存为CacheTime.NOCACHE
	 * 
	 * @param url  地址
	 * @param param 参数
	 * @param tag 请求标志
	 */
	@Override
	public final void requestForPost(String url, RequestParams param, String tag) {
		requestForPost(url, param, -1, tag);
	}


	@Override
	public final void requestForPost(String url, RequestParams param,int requestId, String tag) {
		// The shorter POST overloads do not ask for encryption.
		requestForPost(url, param, requestId, tag, false);
	}

	@Override
	public void requestForPost(String url, RequestParams param, int requestId,
			String tag, boolean isHaveSen) {
		// All POST overloads arrive here; isHaveSen is passed to BaseHelper unchanged.
		baseUtils.requestForPost(url, param, requestId, tag, isHaveSen);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration and stack entry made in onCreate.
		unregisterReceiver(mReceiver);
		ActivityStackControlUtil.remove(this);

	}

	/**
	 * 请求失败，这是公用的请求失败处理方法，弹出网络错误提示语
	 * 
	 * @param jsonObject
	 */
	protected final void onFail(JSONObject jsonObject) {
		// The response object is not read; every failure shows the same network error toast.
		MyToast.showShort(R.string.net_failure_mes);
	}

	@Override
	public void showLoading() {
		// The title bar's spinner takes priority; the standalone progress bar is used only when
		// there is no title bar, and hideLoading follows the same order.
		if (mTitleBar != null) {
			mTitleBar.showProgressBar();
		}else if(mProgressBar!=null){
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideLoading() {
		if (mTitleBar != null) {
			mTitleBar.hideProgressBar();
		}else if(mProgressBar!=null){
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void dataChangeHander(int type,Bundle bundle){}
	
	@Override
	public final void sendDataChangeBroadcast(int type,Bundle bundle) {
		baseUtils.sendDataChangeBroadcast(type, bundle, this);
	}

	
	private void initGesture(){
		// The null check keeps repeated calls from replacing the detector; a right swipe closes
		// the activity through finish, so the back animation plays.
		if(backDectector==null){
			backDectector=new GestureDetector(this, new SwipeBackGestureListener(){
				/**
				 * 从左向右滑动 
				 */
				public void swipeRightHandler(){
					BaseActivity.this.finish();
				}
			});
		}
	}
	@Override
	public void finish() {

		super.finish();
		// The right-push animation marks every close as a backward move, matching backforward.
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}

}
