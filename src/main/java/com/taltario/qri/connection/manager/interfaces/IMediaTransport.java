/*
 * Media sender with separate RTP and RTCP send paths, each with its own channel count.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface IMediaTransport {

	public void setCallBack( IMediaTransportCB cb);
	public int sendRtp( byte[] data, int length );
	public int sendRtcp( byte[] data, int length);
	
	public int getRtpChannelCount();
	public int getRtcpChannelCount();
}
