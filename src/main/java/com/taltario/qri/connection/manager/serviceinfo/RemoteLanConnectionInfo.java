/*
 * Plain record of a remote peer's IP address and five ports (command, audio and video RTP and
 * RTCP), with value equality over all six fields.
 */
package com.taltario.qri.connection.manager.serviceinfo;

import com.taltario.qri.virobaby.util.Log;

import java.net.InetAddress;
import java.util.Objects;

public class RemoteLanConnectionInfo {
	public InetAddress mIPAddress;
	public int mCommandPort;
	public int mAudioPort;
	public int mVideoPort;
	public int mAudioRtcpPort;
	public int mVideoRtcpPort;
	
	/**
	 * Starts with a null address and every port at 0, and nothing here rejects a port of 0.
	 */
	public RemoteLanConnectionInfo() {
		mIPAddress = null;
		mCommandPort = 0;
		mAudioPort = 0;
		mVideoPort = 0;
		mAudioRtcpPort = 0;
		mVideoRtcpPort = 0;
	}
	
	/**
	 * Any object that is not a RemoteLanConnectionInfo, including null, gives false. Otherwise all
	 * six fields must match, so two objects that differ only in mVideoRtcpPort compare false. Each
	 * call also logs.
	 */
	@Override
	public boolean equals(Object o){
		boolean ret = false;
		Log.d("RemoteLanConnectionInfo", "RemoteLanConnectionInfo equals");
		if(o instanceof RemoteLanConnectionInfo){
			RemoteLanConnectionInfo remoteLanConnectionInfo = (RemoteLanConnectionInfo)o;
			
			Log.d("RemoteLanConnectionInfo", mCommandPort +" "+ mAudioPort +" "+ mAudioRtcpPort +" "+ mVideoPort +" "+ mVideoRtcpPort );
			// A null address equals only a null address.
			if (Objects.equals(mIPAddress, remoteLanConnectionInfo.mIPAddress)
					&& mCommandPort == remoteLanConnectionInfo.mCommandPort
				    && mAudioPort == remoteLanConnectionInfo.mAudioPort
				    && mAudioRtcpPort == remoteLanConnectionInfo.mAudioRtcpPort
				    && mVideoPort == remoteLanConnectionInfo.mVideoPort
				    && mVideoRtcpPort == remoteLanConnectionInfo.mVideoRtcpPort) {

				ret = true;
			}
		}
		return ret;
	}
	
}
