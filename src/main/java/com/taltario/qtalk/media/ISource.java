/*
 * Declares a media source that can be started, which may throw checked failures, and stopped,
 * which cannot.
 */
package com.taltario.qtalk.media;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;

public interface ISource {

	public void start() throws FailedOperateException, UnSupportException;
	
	public void stop();
}
