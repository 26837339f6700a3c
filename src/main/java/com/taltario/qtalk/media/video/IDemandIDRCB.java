package com.taltario.qtalk.media.video;

/**
 * Callback raised when the link layer asks for a new IDR frame.
 */
public interface IDemandIDRCB {
	/**
	 * A link layer IDR request
	 */
	public void onDemandIDR();
}
