package com.renvinix.znlib.widget.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvinix.znlib.common.DisplayUtil;
import com.renvinix.znlib.common.MyLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus requests run on this class's own looper thread. The first start focuses once, and later
 * calls post a message to refocus; a call that comes before the thread's handler exists is dropped.
 * stopAutoFocus ends the thread, so a stopped manager focuses no more.
 */
public class AutoFocusManager extends Thread implements Camera.AutoFocusCallback{
	private static final MyLogger log = MyLogger.getLogger(CameraManager.class.getSimpleName());

	private static final long AUTO_FOCUS_INTERVAL_MS = 5L * 1000L;
	
	/**
	 * 进行聚焦的
	 */
	private Camera camera;
	private DrawCaptureRect rect;
	private boolean isActive = false;
	private volatile Handler mHandler;
	private boolean foucsSuccess = false;
	private Camera.Parameters parameters;
	
	public AutoFocusManager(Camera camera, DrawCaptureRect rect) {
		super();
		this.camera = camera;
		this.rect = rect;
		// pointFocus reads the parameters again, edits that copy and sets it on the camera.
		parameters = camera.getParameters();
	}

	public synchronized void startAutoFocus() {
		if (getState() == State.NEW) {
			start();
		}else if (mHandler != null) {
			// Each message cancels the running focus and starts a new one.
			mHandler.sendEmptyMessage(0);
		}
	}
    
	public synchronized void stopAutoFocus(){
		if(camera != null){
			camera.cancelAutoFocus();
		}
		if (mHandler != null) {
			mHandler.getLooper().quit();
		}
		isActive = false;
	}
    
	private void autoFocus() {
		foucsSuccess = false;
		camera.autoFocus(this);
		
		// Message 1 hands the current area1 to the rect's handler, and message 2 in onAutoFocus
		// reports success.
		Message msg = Message.obtain(rect.getHandler(), 1);
		msg.obj = area1;
		rect.getHandler().sendMessage(msg);
	}
    
    
    @Override
    public void run() {
    	if(camera == null){
    		return;
    	}
        
    	if (!isActive) {
            isActive = true;
            autoFocus();
        }
    	
    	// The loop keeps the thread alive to serve mHandler until its looper quits.
    	Looper.prepare();
    	mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				camera.cancelAutoFocus();
				autoFocus();
			}
		};
		Looper.loop();// 进入loop中的循环，查看消息队列
    }
    
    
    public boolean isFoucsSuccess() {
		return foucsSuccess;
	}

	private OnAutoFocusListener onAutoFocusListener;
	
    public void setOnAutoFocusListener(OnAutoFocusListener onAutoFocusListener) {
		this.onAutoFocusListener = onAutoFocusListener;
	}
	
    @Override
	public void onAutoFocus(boolean success, Camera camera) {
		// autoFocus resets foucsSuccess, so it stays false when this attempt fails.
		if(success){
			rect.getHandler().sendEmptyMessage(2);
			foucsSuccess = true;
		}
		if(onAutoFocusListener != null){
			onAutoFocusListener.onFocus(success, camera);
		}
	}

    
    Rect area1 = new Rect();
	/**
	 * @param x
	 * @param y
	 * 单击聚焦
	 */
	public void pointFocus(int x, int y){
		area1 = new Rect();
		parameters = camera.getParameters();
		// Maps a screen point to camera area units, with integer steps evaluated left to right.
		// For example, with width 1080 and x 810: x2 = 270, x3 = 270*1800/1080 = 450. x3 and y3
		// stay within ±900, so the ±100 boxes stay inside the -1000..1000 area range.
		int x2 = x - DisplayUtil.getScreenWidth()/2;
		int y2 = y - DisplayUtil.getScreenHeight()/2;
		int x3 = x2*1800/DisplayUtil.getScreenWidth();
		int y3 = y2*1800/DisplayUtil.getScreenHeight();

		// Metering and focus areas need API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (parameters.getMaxNumMeteringAreas() > 0) {
				List<Camera.Area> areas1 = new ArrayList<Camera.Area>();
				area1 = new Rect(x3 - 100, y3 - 100, x3 + 100, y3 + 100);
				// Area weights range from 1 to 1000, and the touch box gets 600 against 400 for
				// the whole frame, which is added only where the camera takes a second area.
				areas1.add(new Camera.Area(area1, 600));
				
				Rect area2 = new Rect(-1000, -1000, 1000, 1000);
				if (parameters.getMaxNumMeteringAreas() > 1) {
					areas1.add(new Camera.Area(area2, 400));
				}
				
				parameters.setMeteringAreas(areas1);
			}

			if(parameters.getMaxNumFocusAreas() > 0){
				List<Camera.Area> areas2 = new ArrayList<Camera.Area>();
				area1 = new Rect(x3 - 100, y3 - 100, x3 + 100, y3 + 100);
				areas2.add(new Camera.Area(area1, 1000));
				parameters.setFocusAreas(areas2);
			}
			camera.setParameters(parameters);
		}
		
		// After the camera areas are set, area1 becomes a 120 px box around the touch point in
		// screen pixels, which autoFocus hands to the rect.
		area1 = new Rect(x - 60, y - 60, x + 60, y + 60);
		this.startAutoFocus();
	}

    public interface OnAutoFocusListener{
    	public void onFocus(boolean success, Camera camera);
    }
}
