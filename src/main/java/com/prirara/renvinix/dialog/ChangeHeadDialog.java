/*
 * Offers two sources for a new head image, the album or the camera, in the bottom dialog of
 * BaseAnimDialog, and reports the pick to the listener as a ChoicePhoto.
 */
package com.prirara.renvinix.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.prirara.renvinix.R;
import com.prirara.renvinix.enummodel.ChoicePhoto;

public class ChangeHeadDialog extends BaseAnimDialog {
	private Activity mActivity;
	private ChangeHeadClickListener clickListener;

	public interface ChangeHeadClickListener {
		void onClickListener(ChoicePhoto choicePhoto);
	}

	public ChangeHeadDialog(Activity activity, ChangeHeadClickListener clickListener) {
		super(activity);
		this.mActivity = activity;
		this.clickListener = clickListener;
	}

	/**
	 * Inflates the layout fresh on each call; a tap reports its choice but does not close the
	 * dialog, so the listener's owner calls dismissWindow, and a null listener makes taps do
	 * nothing.
	 */
	public void showDialog() {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View view = inflater.inflate(R.layout.dialog_change_head, null);
		view.findViewById(R.id.select_album_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClickListener(ChoicePhoto.PHOTO_ALBUM);
				}
			}
		});
		view.findViewById(R.id.take_phote_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClickListener(ChoicePhoto.TAKING_PHOTO);
				}
			}
		});
		showShareDialog(view);
	}

}
