package com.taltario.qtalk.media.video;

/**
 * Rate-control hooks; implementers may leave unsupported ones as empty methods.
 */
public interface IVideoStreamSourceCB {
	/**
	 * Signal encoder to generate IDR frame as soon as possible.
	 */
	public void requestIDR();
	
	/**
	 * modify coding BitRate
	 */
	public void setBitRate(int BitRate);
	
	/**
	 * modify coding frame rate
	 */
	public void setFrameRate(byte FrameRate);
	
	/**
	 * modify coding GOP size
	 */
	public void setGop(int Gop);
}
