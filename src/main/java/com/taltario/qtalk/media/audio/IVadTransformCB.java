/*
 * Callback told that sound was detected, with its power as a double.
 */
package com.taltario.qtalk.media.audio;

public interface IVadTransformCB {
	public void onSoundDetected(double aPower);
}
