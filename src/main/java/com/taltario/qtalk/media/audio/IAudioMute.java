package com.taltario.qtalk.media.audio;

/**
 * Turns muting on or off with a single boolean flag.
 */
public interface IAudioMute {
	public void setMute(boolean aIsMute);
}
