/*
 * Connects an audio pipeline to a media transport through an RTP/RTCP session. Outgoing encoded
 * frames enter onMedia and go to the session. The session is given this object as its
 * IAudioTransport at start, and SendPacket and SendRTCPPacket pass its packets to the transport.
 * Incoming packets from the transport reach the session through onRecvRtp and onRecvRtcp, and
 * received payloads arrive at OnReceivedPayloadData, which hands them to the sink. Call setFormat
 * before start, because the session registers its payload only when it is created.
 */
package com.taltario.qtalk.media.audio;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.connection.manager.interfaces.IMediaTransportCB;
import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.util.Log;

import java.nio.ByteBuffer;

public class AudioStreamingTransform implements IAudioTransform, IMediaTransportCB, IAudioTransport {
	private static final String TAG = "AudioStreamingTransform";
	private static final boolean Debug = false;

	/**
	 * Set once in the constructor; outgoing packets and incoming packet callbacks both go through
	 * it.
	 */
	private IMediaTransport mTransport;
	private IAudioSink mSink = null;

	private int mAudioFormat = AudioFormat.NA;
	private int mSamplerate = 0;
	private int mChannels = 0;
	private int mBitrate = 0;
	
	private boolean mIsStart = false;
	
	private AudioRtpRtcp mRtpRtcp = null;
	/**
	 * Every read and write of mRtpRtcp happens while holding this lock.
	 */
	private Object mRtpRtcpLock = new Object();

	private final static int mPayloadID = 97;
	
	public AudioStreamingTransform(IMediaTransport aTransport) {
		Log.d(TAG, "construct AudioStreamingTransform");
		mTransport = aTransport;
		// Registering here means packets can reach onRecvRtp and onRecvRtcp before start, where
		// they are dropped with -1.
		mTransport.setCallBack(this);
	}
	
	@Override
	public void start() throws FailedOperateException, UnSupportException {
		// Calling start again while running does nothing.
		if(!mIsStart){
			Log.d(TAG, "==>start");
			int result = 0;
			synchronized (mRtpRtcpLock) {
				// A session left from an earlier start is reused as is; result then stays 0, so
				// the callback below is not set again.
				if(null == mRtpRtcp){
					mRtpRtcp = new AudioRtpRtcp();
					String format = AudioFormat.getFormatString(mAudioFormat);
					result = mRtpRtcp.start(this);
					if(0 == result){
						// The native start failed: no session is kept, so a later start tries again.
						mRtpRtcp = null;
						throw new FailedOperateException("Failed on starting the audio RTP/RTCP session");
					}
					// Registration uses the format values stored at this moment; a later setFormat
					// does not reach an existing session.
					mRtpRtcp.RegisterPayload(format.getBytes(), (byte)mAudioFormat, mSamplerate, (byte)mChannels, mBitrate);
				}				
			}
			// result is nonzero only when a new session was created here; stop cleared the
			// callback, so this sets it again.
			if(0 != result && null != mTransport){
				mTransport.setCallBack(this);
			}
			mIsStart = true;
			Log.d(TAG, "<==start");
		}
		
	}
	
	@Override
	public void stop() {
		if(mIsStart){
			// Cleared first so that new calls to onMedia, onRecvRtp and onRecvRtcp fail their
			// start check.
			mIsStart = false;
			if(null != mTransport){
				// Detaching the callback stops the transport delivering packets here; start sets
				// it again.
				mTransport.setCallBack(null);
			}
			synchronized (mRtpRtcpLock) {
				if(null != mRtpRtcp){
					mRtpRtcp.stop();
					mRtpRtcp = null;
				}
			}
		}

	}

	@Override
	public void onMedia(ByteBuffer aFrame, int aLength, long aStamp)
			throws UnSupportException {
		try{
			// Frames that arrive while not started are dropped without notice.
			if(mIsStart) {
				byte[] encodedBuffer = null;
				if(null != aFrame) {
					// A direct buffer is rewound and exactly aLength bytes are copied from
					// position 0; if fewer remain, the underflow is caught below and logged.
					if(aFrame.isDirect()) {
						encodedBuffer = new byte[aLength];
						aFrame.rewind();
						aFrame.get(encodedBuffer);			
					} else {
						// A heap buffer's backing array is used whole, from index 0, and Send is
						// given aLength.
						encodedBuffer = aFrame.array();
					}
				}
				// Under the lock, so stop cannot end the session between the check and the send.
				synchronized (mRtpRtcpLock) {
					if(null!=mRtpRtcp&&null!=encodedBuffer){
						// The payload ID is the format set, which the session registered at start.
						mRtpRtcp.Send((byte)mAudioFormat, mSamplerate, encodedBuffer, aLength, aStamp);
					}
				}
			}
		}catch(Throwable e) {
			Log.e(TAG,"onMedia",e);
		}
	}

	@Override
	public void onMedia(short[] pcmFrame, int aLength, long aStamp) throws UnSupportException 
	{
		// Only encoded ByteBuffer frames are accepted; PCM short frames are always refused.
		throw new UnSupportException("onMedia(short[],length,long) isn't supported, please use onMedia(java.nio.ByteBuffer,int,long)");
	}

	@Override
	public void setSink(IAudioSink aSink) throws FailedOperateException,
			UnSupportException {
		// A null sink is accepted and just disconnects received audio.
		mSink = aSink;
        /* when setting sink, notify it of the current format */
        if (null != mSink)
           mSink.setFormat(mAudioFormat, mSamplerate, mChannels);
	}

	@Override
	public void setFormat(int aFormatType, int aSampleRate, int aChannelCount)
			throws FailedOperateException, UnSupportException {
		boolean isSucc = true;
		
		// Only these four formats are accepted; any other value leaves format, rate and channels
		// unchanged, with no exception thrown.
		switch(aFormatType) {
		case AudioFormat.PCMU:
			break;
		case AudioFormat.PCMA:
			break;
		case AudioFormat.SPEEX:
			break;
		case AudioFormat.G7221:
			break;
		default:
			isSucc = false;
			break;
		}
		
		if(isSucc){
			mAudioFormat = aFormatType;
			mSamplerate = aSampleRate;
			mChannels = aChannelCount;
			
			if(null != mSink){
				// Reuses setSink to push the new format on to the current sink.
				setSink(mSink);
			}
		}
	}

	@Override
	public int onRecvRtp(byte[] aPtkData, int aLength) {
		// -1 means not started or no session; otherwise the session's own result is returned.
		int ret = -1;
		if(mIsStart){
			synchronized(mRtpRtcpLock) {
				if(null != mRtpRtcp) {
					ret = mRtpRtcp.ReceivedRTPPacket(aPtkData, aLength);
				} else {
					Log.e(TAG, "AudioRtpTransform.OnRecvRtpPacket failed");
				}	
			}
		} 
		return ret;
	}

	@Override
	public int onRecvRtcp(byte[] aPtkData, int aLength) {
		// Same rule as onRecvRtp, applied to RTCP packets.
		int ret = -1;
		if(mIsStart){
			synchronized(mRtpRtcpLock) {
				if(null != mRtpRtcp) {
					ret = mRtpRtcp.ReceivedRTCPPacket(aPtkData, aLength);
				} else {
					Log.e(TAG, "VideoRtpTransform.OnRecvRtcpPacket failed");
				}
			}
		}
		
		return ret;
	}

	@Override
	public void onChannelChanged() {
	}

	@Override
	public int SendPacket(int channel, byte[] data, int len) {
		return mTransport.sendRtp(data, len);
	}

	@Override
	public int SendRTCPPacket(int channel, byte[] data, int len) {
		return mTransport.sendRtcp(data, len);
	}

	@Override
	public int OnReceivedPayloadData(byte id, ByteBuffer data, int len,
			long stamp) {
		try {
			// Payloads that arrive after stop are dropped; the payload id is not checked and 0 is
			// always returned.
			if(mIsStart){
				if(null != mSink){
					mSink.onMedia(data, len, stamp);
				}				
			}
		} catch (UnSupportException e) {
			Log.e(TAG, "OnReceivedPayloadData");
		}
		return 0;
	}

}
