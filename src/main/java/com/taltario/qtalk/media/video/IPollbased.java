package com.taltario.qtalk.media.video;

/**
 * The common interface of Pull-based or push-based go through here
 *
 */
public interface IPollbased {
	/**
	 * Compile-time constant; branches that test it are compiled out while false.
	 */
	public final static boolean ENABLE_POLL_BASED = false;
}
