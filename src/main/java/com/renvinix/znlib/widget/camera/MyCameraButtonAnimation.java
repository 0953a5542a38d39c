/*
 * A one-method callback through which CameraManager passes an animation, such as its half turn on
 * a camera switch, for the camera screen to run.
 */
package com.renvinix.znlib.widget.camera;

import android.view.animation.Animation;

/**
 * Runs the animation CameraManager hands over on the camera screen's buttons.
 */
public interface MyCameraButtonAnimation {
	void executeAnimation(Animation animation);
}
