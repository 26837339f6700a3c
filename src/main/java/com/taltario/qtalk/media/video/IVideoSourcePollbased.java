package com.taltario.qtalk.media.video;

import com.taltario.qtalk.UnSupportException;

/**
 * Caller owns dst; capacity bounds how many bytes may be written.
 */
public interface IVideoSourcePollbased extends IPollbased{
	
	/**
	 *@return the size of actually received data.
	 * 0,means no data . -1,means exception. 
	 */
	public int getMedia(byte[] dst, int capacity) throws UnSupportException;
}
