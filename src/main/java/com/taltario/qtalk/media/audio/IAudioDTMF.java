/*
 * Sends DTMF characters and attaches the callbacks that render or send them.
 */
package com.taltario.qtalk.media.audio;

public interface IAudioDTMF {
	public void setDTMFRender(IAudioDTMFRender aRender);
	public void setDTMFSender(IAudioDTMFSender aSender);
	public void sendDTMF(char aUnichar);
}
