/*
 * Configures a stream: local listening port, remote SSRC, address and port, payload id and name,
 * hold state, and a report callback; getSSRC reads an SSRC back.
 */
package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;

public interface IAudioStreamEngine {
	public void setListenerInfo(int aPort) throws FailedOperateException;
	public void setRemoteInfo(long aSSRC, String aAddress, int aPort) throws FailedOperateException;
	public void setMediaInfo(int aPayloadID,String aPayloadName,boolean aIsFirst) throws FailedOperateException;
	public void setHold(boolean aIsHold);
	public long getSSRC() throws FailedOperateException;
	
	public void setReportCallback(IAudioStreamReportCB aCB) throws FailedOperateException;
}
