/*
 * One connection: five IChannel accessors (command, audio and video RTP and RTCP), a loss
 * callback, disconnect, NAT check, device name and two ConnectionType queries.
 */
package com.taltario.qri.connection.manager.interfaces;

import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;

public interface IConnection {
	
	public void setCallBack ( IConnectionCB cb );
	public IChannel getCommandChannel();
	public IChannel getAudioRtpChannel();
	public IChannel getAudioRtcpChannel();
	public IChannel getVideoRtpChannel();
	public IChannel getVideoRtcpChannel();

	public int disconnect();
	public boolean isUnderSymmetricNAT();
	public String getDeviceName();
	public ConnectionType getType();

	public ConnectionType getSessionType();
}
