package com.taltario.qtalk.media.video;

import android.graphics.Bitmap;

/**
 * Snapshot result callback; implementations must tolerate a null bitmap.
 */
public interface ITakePicCB {
	
	/**
	 * Demonstrate the latest frame as a bitmap when you press the snapshot button
	 * @param bitmap the captured bitmap. it may be null when something is wrong.
	 */
	public void onTakePic(Bitmap bitmap);
}
