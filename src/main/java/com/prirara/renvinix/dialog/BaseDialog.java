/*
 * Adds show() to the fluent setters of the package's Dialog interface.
 */
package com.prirara.renvinix.dialog;

public interface BaseDialog extends Dialog {
	public void show();

}
