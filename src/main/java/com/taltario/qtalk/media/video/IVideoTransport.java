package com.taltario.qtalk.media.video;

import java.nio.ByteBuffer;

/**
 * Outgoing RTP and RTCP leave through the Send methods; received frames come back through
 * OnReceivedPayloadData, with handle identifying which session is meant.
 */
public interface IVideoTransport {
	
	/**
	 * 
	 * @param handle. it is a handle for java local interface to locate the interface uniquely.
	 * @return  0-positive,failed
	 * which the send function has returned is not zero, its return value will be term directly.
	 */
	public int SendPacket(int handle,byte[] buf,int len);
	
	/**
	 * 
	 * @param handle The same as {@link IVideoTransport#SendPacket}
	 * @return > 0,failed
	 */
	public int SendRTCPPacket(int handle,byte[] buf,int len);
	
	/**
	 * When the RTP push frame into this function which means we have completed the dejitter. the key frame requested from
	 * remote client will take effective here.
	 * @return lost_flag 0:no lost,+:video lost,-:audio lost
	 */
	public int OnReceivedPayloadData(byte payload, ByteBuffer buf,int len,long unix_ts90,short key_frame_rotation_info,byte input_type);
}
