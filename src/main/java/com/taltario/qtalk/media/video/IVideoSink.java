package com.taltario.qtalk.media.video;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.ISink;

import java.nio.ByteBuffer;

/**
 * Push-based consumer: setFormat describes the frame layout, onMedia delivers each frame with its
 * timestamp.
 */
public interface IVideoSink extends ISink{
	
	/**
	 * @param key_frame_rotation_info if its highest bit is 1,drop the picture directly
	 * @return whether the data has been accepted.
	 */
	public boolean onMedia(ByteBuffer data, int length, long timestamp, short key_frame_rotation_info,boolean is_p2p) throws UnSupportException;

	/**
	 * 
	 * @param format see {@link android.graphics.ImageFormat}
	 */
	public void setFormat(int format, int width, int height) throws FailedOperateException, UnSupportException;
}
