package com.taltario.qtalk.media.video;

/**
 * Lets callers force a keyframe without reconfiguring the encoder.
 */
public interface IVideoEncoder {
	/**
	 * Signal encoder to generate IDR frame as soon as possible.
	 */
	
	public void requestIDR();
}
