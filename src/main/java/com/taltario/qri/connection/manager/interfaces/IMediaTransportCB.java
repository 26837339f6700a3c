/*
 * Receives RTP and RTCP bytes separately, plus a channel-change signal.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface IMediaTransportCB {
	
	public int onRecvRtp( byte[] data, int length);
	public int onRecvRtcp( byte[] data, int length );
	public void onChannelChanged();
}
