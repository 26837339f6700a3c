package com.taltario.qtalk.media.video;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;

/**
 * Pull-based counterpart of IVideoSink; the sink reads frames from the given source.
 */
public interface IVideoSinkPollbased extends IPollbased{
	
	/**
	 * 
	 * @param source
	 *            Provide the redirect video source for display.
	 */
	public void setSource(IVideoSourcePollbased source) throws FailedOperateException, UnSupportException;
}
