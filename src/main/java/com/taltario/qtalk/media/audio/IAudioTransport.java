/*
 * Packet-level link for an RTP/RTCP session: sends RTP and RTCP, and receives payload data.
 */
package com.taltario.qtalk.media.audio;

import java.nio.ByteBuffer;

public interface IAudioTransport {
	int SendPacket(int channel, byte[] data, int len);
	int SendRTCPPacket(int channel, byte[] data, int len);
	int OnReceivedPayloadData(byte id,ByteBuffer data,int len,long stamp);
}
