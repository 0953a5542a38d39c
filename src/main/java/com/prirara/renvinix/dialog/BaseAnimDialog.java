/*
 * Shows a caller-built view in a dialog pinned to the bottom of the screen that closes on an
 * outside touch, and keeps that dialog so dismissWindow can close it.
 */
package com.prirara.renvinix.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.prirara.renvinix.R;

public class BaseAnimDialog {
	private Activity mActivity;

	/**
	 * Fully qualified because this package declares its own Dialog interface; each showShareDialog
	 * call replaces it.
	 */
	private android.app.Dialog dialog;

	public BaseAnimDialog(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * 获取根绝不同类型的布局View，显示从下往上的动画Dialog
	 *
	 * @param view
	 *            显示内容
	 */
	public void showShareDialog(View view) {
		dialog = new android.app.Dialog(mActivity, R.style.MgDialog_Alert);
		WindowManager.LayoutParams localLayoutParams = dialog.getWindow().getAttributes();
		localLayoutParams.x = 0;
		view.setMinimumWidth(10000);
		localLayoutParams.y = 0;
		localLayoutParams.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(localLayoutParams);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		dialog.show();
	}

	public void dismissWindow() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
