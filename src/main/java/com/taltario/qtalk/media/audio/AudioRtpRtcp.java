package com.taltario.qtalk.media.audio;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;

import java.nio.ByteBuffer;

public class AudioRtpRtcp {

	private static final boolean Debug = false;
	private static final String TAG = "AudioRtpRtcp";
	private static final int RTP_PAYLOAD_NAME_SIZE = 32;
	
    /**
     * Zero means not started, and every call below then returns 0 without reaching native code.
     */
    private int mHandle;
	boolean mIsStart = false;
	public IMediaTransport mTransport;
	
    static {
    	// This runs once at class load; a missing library fails class initialisation with
    	// UnsatisfiedLinkError.
    	System.loadLibrary("audio_rtprtcp_transform");
    }
    		
	public AudioRtpRtcp(){
		mHandle = 0;
	}
	
	/**
     * Starts the native audio RTP/RTCP module.
     * 
     * @param transport
     *            use to send audio data
     * @throws FailedOperateException 
     * @throws UnSupportException 
     * 
     * @return the native handle, 0 on failure
     * 
     */
	public int start(IAudioTransport transport) throws FailedOperateException, UnSupportException
	{
		// A returned 0 leaves the object in the not-started state.
		mHandle = _Start(transport);
		return mHandle;
	}
	
    /**
     * Stop audio RtpRtcp
     */
	public void stop(){
		_Stop(mHandle);
		// Resetting the handle makes later calls no-ops until the next start.
		mHandle = 0;
    }
	
	/**
     * Registers a payload type with the native module.
     * 
     * @return the native result, or 0 if not started
     */
	int RegisterPayload(byte[] payloadName, byte payloadType,  int sampleRate, byte channel, int bitRate)
	{
		// A 0 here cannot be told apart from a native result of 0.
		if(mHandle != 0)
			return _RegisterPayload(mHandle, payloadName, payloadType, sampleRate, channel, bitRate);
		else
			return 0;
	}

    /**
     * Passes payload data to the native module for sending.
     * 
     * @param 
     * 		payloadData : data to be sent
     * @param 
     * 		payloadType : payload type of data to be sent
     * 
     * @return the native result, or 0 if not started
     */
	public int Send(byte payloadType, int samplerate, byte[] payloadData, int size, long timeStamp)
	{
		if(mHandle != 0)
			return _Send(mHandle, payloadType, samplerate, payloadData, size, timeStamp);
		else
			return 0;
	}

    /**
     * Passes a received RTP packet to the native module.
     * 
     * @return the native result, or 0 if not started
     */
	public int ReceivedRTPPacket(byte[] data, int len)
	{
		if(mHandle != 0)
			return _ReceivedRTPPacket(mHandle, data, len);
		else
			return 0;
	}
	
	public int ReceivedRTCPPacket(byte[] data, int len)
	{
		if(mHandle != 0)
			return _ReceivedRTCPPacket(mHandle, data, len);
		else
			return 0;
	}
	
	/**
	 * No Java code calls this; keep the name and signature unchanged.
	 */
	private static final int SendPacket(IAudioTransport transport, int channel, ByteBuffer data, int len)
	{
		byte[] byteArray = null;
		if(data != null){
			// Direct buffers expose no array, so len bytes are copied from position 0; fewer than
			// len up to the limit throws BufferUnderflowException.
			if (data.isDirect()) {
				byteArray = new byte[len];
				data.rewind();
				data.get(byteArray);
			} else {
				// Heap buffers send their backing array as is; offset and position are ignored,
				// and only len bounds the data.
				byteArray = data.array();
			}
			
			if (byteArray != null) {
				transport.SendPacket(channel, byteArray, len);
			}
		}
		// Always 0, whatever the transport does or if data is null.
		return 0;
	}
	
	private static final int SendRTCPPacket(IAudioTransport transport, int channel, ByteBuffer data, int len)
	{
		byte[] byteArray = null;
		if(data != null){
			if (data.isDirect()) {
				byteArray = new byte[len];
				data.rewind();
				data.get(byteArray);
			} else {
				byteArray = data.array();
			}
			
			if (byteArray != null) {
				transport.SendRTCPPacket(channel, byteArray, len);
			}
		}
		return 0;
	}
	
	private static final int OnReceivedPayloadData(IAudioTransport transport, byte payloadType, ByteBuffer payloadData, int payloadSize, long timeStamp) {
		// The buffer is passed on without the copy the send paths make.
		transport.OnReceivedPayloadData(payloadType, payloadData, payloadSize, timeStamp);
		return 0;
	}
  
	private static native int _Start(IAudioTransport transport);
	private static native void _Stop(int mHandle);
	private static native int _RegisterPayload(int mHandle, byte[] payloadName, byte payloadType,  int sampleRate, byte channel, int bitRate);
	private static native int _Send(int mHandle, byte type, int samplerate,byte[] payloadData, int size, long timeStamp);
	private static native int _ReceivedRTPPacket(int mHandle, byte[] data, int len);
	private static native int _ReceivedRTCPPacket(int mHandle, byte[] data, int len);	
}
