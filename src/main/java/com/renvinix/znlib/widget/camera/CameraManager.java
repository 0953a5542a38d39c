/*
 * Wraps one android.hardware.Camera at a time behind open, release, switch, flash, focus and
 * capture calls. The callback must be set before openCamera, which reports every successful start
 * through it. The path must be set before takePicture. cameraId and flashMode live in fields and
 * outlast release, so a reopen or switch brings back the same lens and flash. AutoFocusManager is
 * rebuilt on each open and dropped on each release, because it holds the Camera instance of that
 * open.
 */
package com.renvinix.znlib.widget.camera;

import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.renvinix.znlib.common.MyLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Drives android.hardware.Camera for ActivityCamera: preview on the surface, flash, switching,
 * touch focus through AutoFocusManager, and taking the JPEG to the path set by setPath.
 */
public class CameraManager {
	private static final MyLogger log = MyLogger.getLogger("CameraManager");

	private ActivityCamera activity;
	private SurfaceView surfaceView;
	private MyCameraButtonAnimation buttonAnimation;
	private CameraManagerCallBack callBack;
	private Camera camera;
	private AutoFocusManager autoFocusManager;
	/**
	 * Index passed to Camera.open; switchCamera moves it on modulo the camera count.
	 */
	private int cameraId = 0;
	/**
	 * Stored even while the camera is closed, so openCamera can apply it again after each open.
	 */
	private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
	private String path;

	public CameraManager(ActivityCamera activity, SurfaceView surfaceView,
			MyCameraButtonAnimation buttonAnimation) {
		this.activity = activity;
		this.surfaceView = surfaceView;
		this.buttonAnimation = buttonAnimation;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setCameraManagerCallBack(CameraManagerCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Opens the current camera in portrait, starts the preview and restores the flash mode. A
	 * camera that fails to open is logged and left closed.
	 */
	public void openCamera() {
		try {
			camera = Camera.open(cameraId);
			// Turns the preview a quarter turn so it stands upright in portrait.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
		} catch (Exception e) {
			log.e("open camera failed: " + e);
			// Frees whatever part did open, so the next attempt starts from a closed camera; the
			// callback is not called on this path.
			releaseCamera();
			return;
		}
		// Applies the stored mode now that camera is set, so the setFlashLight call does more than
		// store it.
		setFlashLight(flashMode);
		autoFocusManager = new AutoFocusManager(camera, activity.getmDrawCaptureRect());
		callBack.onAfterStartCamera();
	}

	public void releaseCamera() {
		if (camera == null) {
			return;
		}
		// The focus manager is stopped before the Camera it drives is released, and is set to null
		// so setMeteringAreas does nothing until the next open.
		if (autoFocusManager != null) {
			autoFocusManager.stopAutoFocus();
			autoFocusManager = null;
		}
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	/**
	 * Writes the JPEG bytes to the path as they come, then reports the path.
	 */
	public void takePicture() {
		if (camera == null) {
			return;
		}
		// Passes no shutter or raw callback, so only the JPEG callback runs.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					// Creates or overwrites the file at path with the whole JPEG array in one
					// write.
					FileOutputStream out = new FileOutputStream(path);
					out.write(data);
					out.close();
				} catch (IOException e) {
					log.e("save picture failed: " + e);
					return;
				}
				// Reached only after the write and close succeeded, so the callback always gets a
				// path to a saved file.
				callBack.onTakePictrueCallBack(path);
			}
		});
	}

	/**
	 * Moves to the next camera when the device has more than one, turning the buttons half round.
	 */
	public void switchCamera() {
		int count = Camera.getNumberOfCameras();
		if (count < 2) {
			return;
		}
		releaseCamera();
		// With three cameras the id runs 0, 1, 2, 0; with two it runs 0, 1, 0.
		cameraId = (cameraId + 1) % count;
		openCamera();
		// Turns 0 to 180 degrees about the centre of the animated view, over 300 ms.
		RotateAnimation turn = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		turn.setDuration(300);
		buttonAnimation.executeAnimation(turn);
	}

	/**
	 * "on", "off" or "auto"; kept for the next open and applied now if the camera supports it.
	 */
	public void setFlashLight(String mode) {
		flashMode = mode;
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		// getSupportedFlashModes returns null when there is no flash. Then, or when the mode is
		// unsupported, the parameters stay as they are, but flashMode still holds the request.
		if (modes != null && modes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Passes the touch point straight to pointFocus; does nothing while no camera is open.
	 */
	public void setMeteringAreas(int x, int y) {
		if (autoFocusManager != null) {
			autoFocusManager.pointFocus(x, y);
		}
	}

	public interface CameraManagerCallBack {
		void onTakePictrueCallBack(String path);

		void onAfterStartCamera();
	}
}
