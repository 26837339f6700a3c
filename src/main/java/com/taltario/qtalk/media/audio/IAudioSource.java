/*
 * Producing end of the audio pipeline: is given its output format, sample rate and channel count,
 * and the sink that receives its frames.
 */
package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.ISource;

public interface IAudioSource extends ISource {
	public void setFormat(int aFormatType, int aSampleRate, int aChannelCount) throws FailedOperateException, UnSupportException;
	public void setSink(IAudioSink aSink) throws FailedOperateException, UnSupportException;
}
