/*
 * Fluent setters for a dialog's title and two button labels.
 */
package com.prirara.renvinix.dialog;

/**
 * 自定Dialog
 *
 */

public interface Dialog {

    public Dialog setBtnText(String text);

    public Dialog setBtnText2(String text);

    public Dialog setTitle(String title);

}
