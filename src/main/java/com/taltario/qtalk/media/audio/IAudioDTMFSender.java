package com.taltario.qtalk.media.audio;

/**
 * Callback that receives a DTMF value to send, as an int.
 */
public interface IAudioDTMFSender {
	public void onDTMFSend(int aDTMF);
}
