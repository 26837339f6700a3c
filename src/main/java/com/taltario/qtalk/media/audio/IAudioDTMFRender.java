/*
 * Callback that receives DTMF tone samples with a channel and a time.
 */
package com.taltario.qtalk.media.audio;

public interface IAudioDTMFRender {
	public void onDTMFSend(short[] aSamples, int aChannel, long aTime);
}
