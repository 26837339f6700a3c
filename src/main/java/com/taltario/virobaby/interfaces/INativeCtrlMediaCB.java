/*
 * Reports a taken picture's file path and detected sound levels in decibels.
 */
package com.taltario.virobaby.interfaces;

public interface INativeCtrlMediaCB {

	public void onPictureTaken(String path);

	public void onSoundDetected(double decibel);
}
