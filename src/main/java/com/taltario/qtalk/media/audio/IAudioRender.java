package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;

/**
 * Playback control: starts and stops output, and sets the left and right volume as floats.
 */
public interface IAudioRender {
	public void start() throws FailedOperateException, UnSupportException;
	public void stop();
	public void setVolume(float aLeft, float aRight) throws UnSupportException;
}
