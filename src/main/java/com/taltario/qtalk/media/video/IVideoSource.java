package com.taltario.qtalk.media.video;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.ISource;

/**
 * Push-based producer; frames go to whichever sink was set last.
 */
public interface IVideoSource extends ISource{
	
	/**
	 * 
	 * @param sink
	 *            To set the video sink for sending or handling video.
	 */
	public void setSink(IVideoSink sink) throws FailedOperateException, UnSupportException;
}
