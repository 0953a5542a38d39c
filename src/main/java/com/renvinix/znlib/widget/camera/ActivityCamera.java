/*
 * Runs a full-screen camera screen that hands capture work to a CameraManager and returns the
 * taken photo's path to the caller. initView takes the output location from the launching Intent
 * or makes a new file path under the app's storage images folder, then finds the views. onResume
 * builds the manager once and reopens the camera on each resume, and onPause releases it. The
 * manager reports back through MyCameraManagerCallBack, which fades out the cover view once the
 * camera opens and finishes the Activity with the path after a shot.
 */
package com.renvinix.znlib.widget.camera;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvinix.znlib.R;
import com.renvinix.znlib.base.BaseActivity;
import com.renvinix.znlib.common.FileUtils;
import com.renvinix.znlib.common.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCamera extends BaseActivity implements View.OnClickListener{
	public static final String TAG = "mycamera";
	
	/**
	 * Passed to setResult as the result code instead of RESULT_OK, so callers must compare against
	 * this value; the data carries the path list under FIELD_PATH.
	 */
	public static int RESULT_CODE_TAKEPHOTO = 20;
	
	/**
	 * intent 传参用关键字
	 */
	public static String FIELD_USAGE = "usage";
	/**
	 * Key for an ArrayList<String> extra; the shot callback puts exactly one path in it.
	 */
	public static String FIELD_PATH = "paths";

	public static final int USAGE_PHOTO_WIDGET = 0;
	public static final int USAGE_POST_CONTENT = 1;

	//控件
	private LinearLayout mFloor;
	private Button mCancelBtn;
	private Button mTakenPicBtn;
	private Button mSwitchCameraBtn;
	private Button mFlashOffBtn, mFlashOnBtn, mFlashAutoBtn;
	private SurfaceView previewLayout;
	private DrawCaptureRect mDrawCaptureRect;
	private Button mLoadingBtn;
	private Button mNextBtn;
	/**
	 * True from each onResume until the first camera-open callback fades the cover, so the fade
	 * runs at most once per resume.
	 */
	private boolean floorIsCanRun = false;
	Handler handler = new Handler();

	private int mUsageForWhat;
	private Uri mPhotoUri;
	
	private CameraManager cameraManager;
	private MyCameraManagerCallBack myCameraManagerCallBack;
	
	@SuppressWarnings("unused")
	@Override
	public void initView() {
		// requestWindowFeature must come before setContentView; Android throws if it is called
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_camera_activity_camera);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		mUsageForWhat = USAGE_PHOTO_WIDGET;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mUsageForWhat = extras.getInt(FIELD_USAGE, USAGE_PHOTO_WIDGET);
			mPhotoUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
		}

		// Without an EXTRA_OUTPUT Uri, the photo goes to the storage path plus /images/ and a
		// random UUID with .jpg, and the folder is created if needed; only the Uri's file path,
		// through getPath, reaches the manager.
		if (mPhotoUri == null) {
			String fileName = StringUtil.getUUID() + ".jpg";
			File dir = new File(FileUtils.getAbsoluteStoragePath() + "/images/");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(dir, fileName);
			mPhotoUri = Uri.fromFile(file);
		}
		mTakenPicBtn = (Button)findViewById(R.id.takepicture);
		mCancelBtn = (Button)findViewById(R.id.cancel_btn);
		mSwitchCameraBtn = (Button)findViewById(R.id.switch_camera_btn);
		mFlashOffBtn = (Button)findViewById(R.id.flash_off_btn);
		mFlashOnBtn = (Button)findViewById(R.id.flash_on_btn);
		mFlashAutoBtn = (Button)findViewById(R.id.flash_auto_btn);
		previewLayout = (SurfaceView)findViewById(R.id.surfaceview);
		mFloor = (LinearLayout) findViewById(R.id.floor);
		mLoadingBtn = (Button)findViewById(R.id.loading);
		mDrawCaptureRect = (DrawCaptureRect)findViewById(R.id.rect);

	}

	@Override
	public void initTitleBar() {

	}

	@Override
	public void initData() {

	}

	@Override
	public void initEvent() {
		mTakenPicBtn.setOnClickListener(this);
		mFlashOffBtn.setOnClickListener(this);
		mFlashOnBtn.setOnClickListener(this);
		mFlashAutoBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mSwitchCameraBtn.setOnClickListener(this);
	}

	@Override
	public void onDataBinding(JSONArray j, int id) throws JSONException {

	}

	@Override
	public void onDataBinding(JSONObject j, int id) throws JSONException {

	}

	@Override
	public void onError(JSONObject error) {

	}
	
	@Override
	protected void onResume() {
		super.onResume();

		
		// The camera is opened 200 ms after resume, through the main thread handler. The manager
		// is built once and reopened on every resume, and onPause drops a pending open and
		// releases it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(cameraManager == null){
					cameraManager = new CameraManager(ActivityCamera.this, previewLayout, btAnimation);
					cameraManager.setPath(mPhotoUri.getPath());
					
					myCameraManagerCallBack = new MyCameraManagerCallBack(new WeakReference<ActivityCamera>(ActivityCamera.this));
					cameraManager.setCameraManagerCallBack(myCameraManagerCallBack);
				}
				cameraManager.openCamera();
			}
		}, 200);
		
		floorIsCanRun = true;
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
		if(cameraManager != null){
			cameraManager.releaseCamera();	
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 手动 对焦
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is used, and only once the manager exists; raw screen coordinates, not
		// view-local ones, are passed on.
		if (event.getAction() == MotionEvent.ACTION_DOWN && cameraManager != null) {
			cameraManager.setMeteringAreas((int) event.getRawX(),
					(int) event.getRawY());
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Built during construction, before onResume runs, so it is ready when the manager is created;
	 * its executeAnimation does nothing.
	 */
	private MyCameraButtonAnimation btAnimation = new MyCameraButtonAnimation(){
		@Override
		public void executeAnimation(Animation a) {
		}
	};

	public DrawCaptureRect getmDrawCaptureRect(){
		return mDrawCaptureRect;
	}
	
	/**
	 * The shot callback reaches the Activity through the WeakReference, but onAfterStartCamera
	 * also reads floorIsCanRun straight from the enclosing instance, since this is a non-static
	 * inner class.
	 */
	private class MyCameraManagerCallBack implements CameraManager.CameraManagerCallBack{
		
		private WeakReference<ActivityCamera> activityCamera;
		
		public MyCameraManagerCallBack(WeakReference<ActivityCamera> activityCamera) {
			super();
			this.activityCamera = activityCamera;
		}

		/**
		 * 照相后的 回调
		 */
		@Override
		public void onTakePictrueCallBack(String path) {
			Intent data = new Intent();
			
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(path);
			data.putStringArrayListExtra(FIELD_PATH, paths);
			
			// The path list travels in the result Intent, and finish then hands it back to the
			// launching caller.
			activityCamera.get().setResult(RESULT_CODE_TAKEPHOTO, data);
			
			activityCamera.get().finish();
		}

		/**
		 * camera 打开之后的 回调
		 */
		@Override
		public void onAfterStartCamera() {
			if(floorIsCanRun){
					// Fades the cover from opaque to clear over 1000 ms; setFillAfter keeps it
					// clear after the animation ends instead of snapping back.
					AlphaAnimation m_animation_floor = new AlphaAnimation( 1, 0);
					m_animation_floor.setFillAfter(true);
					m_animation_floor.setDuration(1000);
					activityCamera.get().mLoadingBtn.clearAnimation();
					activityCamera.get().mFloor.startAnimation(m_animation_floor);
				floorIsCanRun = false;
			}
		}
		
	}
	
	@Override
	public void onClick(View clickView) {
		int id_click = clickView.getId();
		// The manager is built 200 ms after the first resume; until then only cancel works.
		if(cameraManager == null && id_click != R.id.cancel_btn){
			return;
		}
		if(id_click == R.id.takepicture){
			cameraManager.takePicture();
		}
		// Each flash button names the current mode, and tapping it moves to the next: off to auto,
		// auto to on, on to off, showing the matching button.
		if(id_click == R.id.flash_off_btn){
			cameraManager.setFlashLight("auto");
			toggleFlashBtn(mFlashAutoBtn);
		}else if(id_click == R.id.flash_auto_btn){
			cameraManager.setFlashLight("on");
			toggleFlashBtn(mFlashOnBtn);
		}else if(id_click == R.id.flash_on_btn){
			cameraManager.setFlashLight("off");
			toggleFlashBtn(mFlashOffBtn);
		}else if(id_click == R.id.cancel_btn){
			finish();
		}else if(id_click == R.id.switch_camera_btn){
			cameraManager.switchCamera();
		}
	}

	/**
	 * Hides all three flash buttons and shows only the given one, so exactly one is visible after
	 * any flash tap.
	 */
	private void toggleFlashBtn(Button toggleBt){
		mFlashAutoBtn.setVisibility(View.GONE);
		mFlashOffBtn.setVisibility(View.GONE);
		mFlashOnBtn.setVisibility(View.GONE);
		
		toggleBt.setVisibility(View.VISIBLE);
	}
	
}
