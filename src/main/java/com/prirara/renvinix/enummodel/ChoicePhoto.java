/*
 * Photo source chosen in ChangeHeadDialog: the album or the camera.
 */
package com.prirara.renvinix.enummodel;

public enum ChoicePhoto {
	PHOTO_ALBUM, TAKING_PHOTO
}
