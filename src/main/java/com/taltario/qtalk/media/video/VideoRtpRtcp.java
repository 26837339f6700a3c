/*
 * Wraps a native RTP/RTCP video library, loaded once when the class initialises, behind an integer
 * session handle. start hands an IVideoTransport to native code and keeps the returned handle.
 * RegisterPayload, Send and the two receive methods forward to native code only while that handle
 * is nonzero, and stop releases it. Native code calls back the private static SendPacket,
 * SendRTCPPacket and OnReceivedPayloadData, which pass outgoing packets and received payloads to
 * that transport.
 */
package com.taltario.qtalk.media.video;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoRtpRtcp {
	private static final String TAG = "VideoRtpRtcp";
	private static final boolean Debug = false;
	private static final int RTP_PAYLOAD_NAME_SIZE = 32;
    boolean mIsStart = false;
	public IMediaTransport     mTransport; // 网络发送、接收

	/**
	 * Native session handle where 0 means not started, so any forwarding call made before start or
	 * after stop returns 0 without reaching native code.
	 */
	private int mHandle = 0;
	static {
        System.loadLibrary("video_rtprtcp_transform");
    }
	
	public int start(IVideoTransport transport) 
    throws FailedOperateException, UnSupportException{
	    // Whatever _Start returns is stored and returned; a zero result leaves the object behaving
	    // as not started.
	    mHandle = _Start(transport);
        return mHandle;
    }
    
    public void stop() {
        _Stop(mHandle);
        // Reset so that later forwarding calls fall back to returning 0.
        mHandle = 0;
    }
    
    int RegisterPayload(byte[] payloadName, byte payloadType,int maxfps, int maxkbps) {
    	int ret = 0;
        if (mHandle != 0) {
	    	ret = _RegisterPayload(mHandle, payloadName, payloadType, maxfps, maxkbps);
        }
        return ret;
	}
    
    public int Send(byte payloadType, int samplerate,
			byte[] payloadData, int payloadSize, long timeStamp,
			short rotation, byte isKeyFrame, short width, short height) {
    	int ret = 0;
        if (mHandle != 0) {
	    	ret = _Send(mHandle, payloadType, samplerate, payloadData,
				payloadSize, timeStamp, rotation, isKeyFrame, width, height);
        }
        return ret;
	}
    
    /**
	 * 接收到RTP 数据报文
	 * @param data	rtp 数据包
	 * @param length
	 * @return 未启动时返回 0，否则返回底层结果
	 */
	public int ReceivedRTPPacket(byte[] data, int length) {
		int ret = 0;
		if (mHandle != 0) {
			ret = _ReceivedRTPPacket(mHandle, data, length);
		}
		return ret;
	}
	
    public int ReceivedRTCPPacket(byte[] data, int length) {
    	int ret = 0;
		if (mHandle != 0) {
			ret = _ReceivedRTCPPacket(mHandle, data, length);
        }
		return ret;
	}
	
    private static native int _Start(IVideoTransport transport);
    private static native void _Stop(int handle);
    private static native int _RegisterPayload(int handle, byte[] payloadName, 
    		byte payloadType,int maxfps, int maxkbps);
    private static native int _Send(int handle, byte payloadType, int samplerate,
			byte[] payloadData, int payloadSize, long timeStamp,
			short rotation, byte isKeyFrame, short width, short height);
    private static native int _ReceivedRTPPacket(int handle, byte[] data, int length);
	private static native int _ReceivedRTCPPacket(int handle, byte[] data, int length);
    /**
     * 底层调用， 网络发送视频 RTP 包
     * @param channelId
     * @param data
     * @param dataLength
     * @return
     */
    private static final int SendPacket(IVideoTransport transport, int channelId, ByteBuffer data, int dataLength) {
		// 调用网络模块发送
		if (data != null) {
			byte[] pData;
			// A direct buffer gets dataLength bytes copied out from position 0 after the rewind. A
			// heap buffer's whole backing array is passed as-is, and dataLength tells the
			// transport how many bytes count.
			if (data.isDirect()) {
				pData = new byte[dataLength];
				((Buffer) data).rewind();
				data.get(pData);
			}
			else{
				pData = data.array();
			}
			if (pData != null) {
				transport.SendPacket(channelId, pData, dataLength);
			}
		}
		return 0;
    }
    
    private static final int SendRTCPPacket(IVideoTransport transport, int channelId, 
    		ByteBuffer data, int dataLength) {
		// 调用网络模块发送
		if (data != null) {
			byte[] pData;
			// Same copy rules as SendPacket, but the bytes go to the transport's RTCP send.
			if(data.isDirect()){
				pData =  new byte[dataLength];
				((Buffer) data).rewind();
				data.get(pData);
			}else{
				pData = data.array();
			}
			if (pData != null) {
				transport.SendRTCPPacket(channelId, pData, dataLength);
			}
		}
		return 0;
    }
	
	/**
	 * 数据jni回调函数
	 * @param transport
	 * @param payloadType
	 * @param payload
	 * @param payloadSize
	 * @param timeStamp
	 * @param rotation
	 * @param isKeyFrame
	 */
    private static final int OnReceivedPayloadData(IVideoTransport transport, byte payloadType, ByteBuffer payload,
    		int payloadSize, long timeStamp, short rotation, byte isKeyFrame) {
    	// The payload buffer reference is handed on without copying, and the callback always
    	// reports 0 whatever the transport does.
    	transport.OnReceivedPayloadData(payloadType, payload, payloadSize, timeStamp, rotation, isKeyFrame);
    	return 0;
	}
}
