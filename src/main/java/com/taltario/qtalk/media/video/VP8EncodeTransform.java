/*
 * Encodes NV21 or NV16 frames into VP8 through a native encoder handle and passes the result to a
 * sink. setFormat records the input format and size, then reruns setSink, which closes and reopens
 * an open encoder so the handle gets the new sink, format and size. Frames enter through onMedia,
 * as a direct buffer or a heap array, and encoded output reaches the sink through the static
 * onMediaNative, which keeps the key-frame flag it is given. Gop, bit rate and IDR requests only
 * reach an open handle.
 */
package com.taltario.qtalk.media.video;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.ISink;
import com.taltario.qtalk.util.Log;

import java.nio.ByteBuffer;

public class VP8EncodeTransform  implements IVideoTransform, IVideoStreamSourceCB {

	static {
        System.loadLibrary("media_vp8_transform");
    }
	final static public int DEFAULT_ID = 98;
	public final static String CODEC_NAME = "VP8";
	private static final String TAG = "VP8EncodeTransform";

	private final int mOutFormat = VideoFormat.VP8;
	private IVideoSink mVideoSink = null;
	
	private int mWidth = 0;
	private int mHeight = 0;
	private int mInFormat = 0;
	private int mHandle = 0;

	@Override
	public void setSink(IVideoSink vs) 
			throws FailedOperateException, UnSupportException {
		Log.d(TAG, "setSink");
		// Restart is keyed on an open handle because _Start fixes the sink into it, so the encoder
		// is closed and reopened around the swap.
		boolean isClosed = false;
		
		if (0 != mHandle) {
			isClosed = true;
			stop();
		}
		
		if (null != vs && 0 != mWidth && 0 != mHeight) {
			// The sink is told it will receive VP8 at the input size.
			vs.setFormat(VideoFormat.VP8, mWidth, mHeight);
		}
		
		mVideoSink = vs;
		
		if (isClosed) {
			start();
		}
	}

	// Synchronized as stop is, so stop cannot free the handle while a frame is being encoded.
	@Override
	public synchronized boolean onMedia(ByteBuffer frame, 
			int size, 
			long sampleTime,
			short rotation, 
			boolean isKeyFrame) {
		
		try {
			Log.d(TAG, "onMedia");
			
			if (null != frame) {
				if (0 != mHandle) {
					// Direct buffers go to native as they are; heap buffers pass their backing
					// array.
					if (frame.isDirect()) {
						_OnMediaDirect
						(
							mHandle, 
							frame, 
							size, 
							sampleTime,
							rotation 
						);
					}
					else {
						_OnMedia
						(
							mHandle, 
							frame.array(), 
							size, 
							sampleTime,
							rotation 
						);
					}
				}
				else {
					Log.e(TAG, "Failed on onMedia causes:mHandle == null");
				}
			}
			else {
				Log.e(TAG, "Failed on onMedia causes: input data is null");
			}
		} catch (Throwable e) {
			Log.e(TAG, "onMedia", e);
		}
				
		// Always true, whether or not a frame was encoded.
		return true;
	}
	
	@Override
	public void setFormat(int vf, int width, int height)
			throws FailedOperateException, UnSupportException {
		
		Log.d(TAG, "setFormat:" + vf + " " + width + " " + height);
		
		switch (vf) {
		case VideoFormat.NV21:
			Log.d(TAG, "setFormat NV21");
			break;

		case VideoFormat.NV16:
			Log.d(TAG, "setFormat NV16");
			break;
			
		default:
			throw new UnSupportException("Failed on setFormat: Not support video format type:" + vf);
		}

		// Repeating the same values does nothing; a change reruns setSink, which rebuilds an open
		// encoder with the new format and size.
		if (mInFormat != vf || mWidth != width || mHeight != height){
			mInFormat = vf;
			mWidth = width;
			mHeight = height;
			
			synchronized (this) {
				setSink(mVideoSink);
			}
		}
	}

	@Override
	public void start() throws FailedOperateException {
		Log.d(TAG, "start");
		synchronized (this) {
			if (null != mVideoSink && 0 == mHandle) {
				// Opens at most one handle, and only once a sink is set; the current input format
				// and size stay fixed in it until stop.
				mHandle = _Start(mVideoSink, mInFormat, mWidth, mHeight);
			}
		}
	}

	@Override
	public void stop() {
		Log.d(TAG, "stop");
		
		synchronized (this) {
			if (0 != mHandle) {
				_Stop(mHandle);
				mHandle = 0;
			}
		}
	}
	
	static private void onMediaNative(IVideoSink target, 
			ByteBuffer buffer, 
			int size, 
			long sampleTime,
			short rotation,
			boolean isKeyFrame) {
		
		// Sink exceptions are logged so they go no further than this method.
		if (null != target) {
			try {
				target.onMedia(buffer, size, sampleTime, rotation, isKeyFrame);
			} catch (Throwable e) {
				Log.e(TAG, "onMediaNative", e);
		    }
		}
	}
	
	@Override
	public void setGop(int gop) {
		Log.d(TAG, "setGop:" + gop);
		
		try {
			// Applies only to an open handle; a value set before start is dropped, not stored.
			if (0 != mHandle) {
				_SetGop(mHandle, gop);
			}	
		} catch (Throwable e) {
			Log.e(TAG, "setGop", e);
		}
	}

	@Override
	public void setBitRate(int kbsBitRate) {
		Log.d(TAG, "setBitRate:" + kbsBitRate);
		
		try {
			if (0 != mHandle) {
				_SetBitRate(mHandle, kbsBitRate);
			}	
		} catch (Throwable e) {
			Log.e(TAG, "setBitRate", e);
		}
	}

	/**
	 * Frame rate requests are ignored.
	 */
	@Override
	public void setFrameRate(byte fpsFramerate) {
	}
	
	@Override
	public void requestIDR() {
		Log.d(TAG, "requestIDR");
		
		// Locked so stop cannot free the handle during the request.
		synchronized (this) {
			if (0 != mHandle) {
				_RequestIDR(mHandle);
			}
		}
	}
	
	static private native int _Start (ISink target, int inFormat, int width, int height);
	static private native void _OnMedia (
			int handle, 
			byte[] frame, 
			int size,
			long sampleTime,
			short rotation);
	static private native void _OnMediaDirect (
			int handle, 
			ByteBuffer buffer, 
			int size,
			long sampleTime,
			short rotation);
	static private native void _Stop(int handle);
	static public native void _SetFrameRate(int handle, byte framerate);
	static public native void _SetGop(int handle, int gop);
	static public native void _SetBitRate(int handle, int reinit_bitrate);
	public static native void _RequestIDR(int handle);
}
