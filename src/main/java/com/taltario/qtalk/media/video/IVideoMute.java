package com.taltario.qtalk.media.video;

import android.graphics.Bitmap;

/**
 *Some device including video encode module must implement this interface
 *
 */
public interface IVideoMute {
	
	/**
	 * One call sets both the mute state and its accompanying bitmap.
	 */
	public void setMute(boolean is_to_mute,Bitmap bitmap);
}
