/*
 * Receiving end of the audio pipeline: takes frames either as a ByteBuffer or as short PCM
 * samples, each with a length and timestamp, and is told the format, rate and channel count.
 */
package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.ISink;

import java.nio.ByteBuffer;

public interface IAudioSink extends ISink {
	public void onMedia(ByteBuffer aFrame, int aLength, long aStamp) throws UnSupportException;
	public void onMedia(short[] pcmFrame, int aLength, long aStamp) throws UnSupportException;
	public void setFormat(int aFormatType, int aSampleRate, int aChannelCount) throws FailedOperateException, UnSupportException;
}
