/*
 * Decodes VP8 frames into RGB_565 images through a native decoder handle, either pushed to a sink
 * or pulled by a caller. In the push path, onMedia hands direct buffers to _OnMedia, while heap
 * buffers are decoded at once into mOutputBuffer and forwarded to the sink here. The static
 * onMediaNative and onResolutionChangedNative take the same sink and object that start passes to
 * _Start. In the pull path, getMedia takes the oldest queued frame, decodes it into the caller's
 * array and returns its holder to a fixed pool. start opens the handle once a sink and size are
 * known, stop frees it, and setSink and setFormat restart a running decoder.
 */
package com.taltario.qtalk.media.video;

import android.graphics.ImageFormat;
import android.os.ConditionVariable;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.audio.StatisticAnalyzer;
import com.taltario.qtalk.util.Log;

import java.nio.ByteBuffer;
import java.util.Vector;

public class VP8DecodeTransform implements IVideoTransform, IVideoSourcePollbased {
	static {
        System.loadLibrary("media_vp8_transform");
    }
    final static public int DEFAULT_ID = 98;
	public final static String CODEC_NAME = "VP8";
	private static final String TAG = "VP8DecodeTransform";
	private IVideoSink mVideoSink = null;
	private int mWidth = 0; 
	private int mHeight = 0;
	private int mInFormat = 0;
	/**
	 * RGB_565 takes two bytes per pixel, so every output buffer here is sized width * height * 2.
	 */
	private final int mOutFormat = ImageFormat.RGB_565;
	/**
	 * Native decoder handle; 0 means none is open, and every native call is guarded by a nonzero
	 * check.
	 */
	private int mHandle = 0; 
	private boolean mIsFirst = false;
	private boolean mIsStart = false;
	/**
	 * Pool of ten reusable input holders; a holder taken off mInputVector always comes back here.
	 */
	private final VP8DataDepository mVP8DataDepository = new VP8DataDepository(10); 
	/**
	 * Encoded frames waiting for getMedia, oldest at index 0.
	 */
	private final Vector<VP8Data> mInputVector = new Vector<VP8Data>();
	/**
	 * Opened by stop so a getMedia call waiting for input returns at once.
	 */
	private final ConditionVariable mOnNewData = new ConditionVariable();
	private byte[] mOutputBuffer = null;

	@Override
	public void setSink(IVideoSink vs) 
			throws FailedOperateException, UnSupportException {
		
		boolean isReStart = false;
		
		// The native handle holds the sink given to _Start, so a running decoder is stopped here
		// and restarted after the swap to rebuild the handle around vs.
		if (mIsStart) {
			isReStart = true;
			stop();
		}
		if (null != vs && 0 != mWidth && 0 != mHeight) {
			vs.setFormat(mOutFormat, mWidth, mHeight);
		}
		
		mVideoSink = vs;
		
		if (isReStart) {
			start();
		}
	}

	// Synchronized as stop is, so stop cannot free the handle while a frame is being decoded.
	@Override
	public synchronized boolean onMedia(ByteBuffer frame, int size, long sampleTime,
			short rotation, boolean keyFrame) {
		
		int writeSize = 0;
		
		try {
			if (mIsStart && null != frame) {
				if (0 != mHandle) {
					if (frame.isDirect()) {
						writeSize = _OnMedia(mHandle, frame, size, sampleTime, rotation);
						// The -1 result is only logged; it and 0 both make onMedia return false.
						if(writeSize == -1) {
							Log.e(TAG, "decode error");
						}
						
					}
					else {
						// Heap buffers need a backing array, and output is written into
						// mOutputBuffer synchronously; a failed or empty decode reaches no sink.
						writeSize = _Decode(mHandle, 
								frame.array(), 
								size, 
								mOutputBuffer, 
								mOutputBuffer.length);
						
						if (null != mVideoSink && writeSize > 0) {
							try {
								mVideoSink.onMedia(ByteBuffer.wrap(mOutputBuffer), 
										writeSize, 
										sampleTime, 
										rotation,
										keyFrame);
								StatisticAnalyzer.onDecodeSuccess();
							} catch (Throwable e) {
								Log.e(TAG, "onMediaNative", e);
						    }
						}
					}
				}
				else {
					Log.e(TAG, "Failed on onMedia causes:mHandle == null");
				}
			}
			else if (mIsStart) {
				Log.e(TAG, "Failed on onMedia causes: input data is null");
			}
		} catch (Throwable e) {
			Log.e(TAG, "onMedia", e);
		}
		
		// True only when the decoder reported a positive byte count.
		return writeSize > 0;
	}

	@Override
	public void setFormat(int vf, int width, int height)
			throws FailedOperateException, UnSupportException {
		
		Log.d(TAG, "setFormat:" + vf + " " + width + " " + height);
		
		switch (vf) {
		case VideoFormat.VP8:
			break;

		default:
			throw new UnSupportException("Failed on setFormat: Not support video format type:" + vf);
		}
		
		// Repeating the same values does nothing; a change reallocates the output buffer (640x480
		// gives 614400 bytes) and reruns setSink, which restarts a running decoder at the new
		// size.
		if (mInFormat != vf || mWidth != width || mHeight != height){
			mInFormat = vf;
			mWidth = width;
			mHeight = height;
			
			mOutputBuffer = new byte[width * height * 2];
			
			synchronized (this) {
				setSink(mVideoSink);
			}
		}
	}
	
	@Override
	public void start() throws FailedOperateException {
		
		synchronized (this) {
			// Without a sink nothing happens. With a sink but width or height still 0, the decoder
			// is marked started with no handle, so frames are only logged until setFormat supplies
			// a size and its setSink call restarts it with a handle.
			if (null != mVideoSink && 0 == mHandle) {
				if (0 != mWidth && 0 != mHeight) {
					mHandle = _Start(this, mVideoSink, mWidth, mHeight);
				}
				
				mIsFirst = false;
				mIsStart = true;
			}
		}
	}
	
	@Override
	public void stop() {
		
		Log.d(TAG, "stop");
		
		// Cleared before taking the lock so onMedia and getMedia stop accepting work, and the
		// condition is opened to release a getMedia call waiting up to 50 ms.
		mIsStart = false;
		
		mOnNewData.open();
		
		synchronized (this) {
			if (0 != mHandle) {
				_Stop(mHandle); 
				mHandle = 0;
			}
			
			// Queued frames go back to the pool so it keeps all ten holders across a restart.
			while (mInputVector.size() > 0) {
				mVP8DataDepository.returnData(mInputVector.remove(0));
			}
		}
	}
	
	static private void onMediaNative(IVideoSink target, 
			ByteBuffer buffer, 
			int size, 
			long sampleTime,
			short rotation) {
		
		// Empty or failed decodes (size 0 or less) reach no sink, and this path always reports
		// keyFrame as false.
		if (null != target && size > 0) {
			try {
				target.onMedia(buffer, size, sampleTime, rotation, false);
				StatisticAnalyzer.onDecodeSuccess();
			} catch (Throwable e) {
				Log.e(TAG, "onMediaNative", e);
		    }
		}
	}
	
	static private void onResolutionChangedNative(VP8DecodeTransform target, 
			int width,
			int height) {
		
		Log.d(TAG, "onResolutionChangedNative : w*h : " + width + "*" + height);
		try {
			// Adopts the size the stream reports, reallocates the output at two bytes per pixel
			// and reformats the sink; format errors are logged, not thrown.
			target.mWidth = width;
			target.mHeight = height;
			
			target.mOutputBuffer = new byte[width * height * 2];
			
			target.mVideoSink.setFormat(target.mOutFormat, target.mWidth, target.mHeight);
		} catch (FailedOperateException e) {
			Log.e(TAG, "onResolutionChangedNative", e);
		} catch (UnSupportException e) {
			Log.e(TAG, "onResolutionChangedNative", e);
		}
	}
	
	@Override
	public int getMedia(byte[] frame, int size) throws UnSupportException {
		int writeSize = 0;
		
		try {
			if(mIsStart && mHandle != 0) {
				// close resets the condition so a later wait blocks again; if nothing is queued
				// after 50 ms the method returns 0.
				if(mInputVector.size() == 0) {
					mOnNewData.block(50);
					mOnNewData.close();
				}
				
				if(mInputVector.size() > 0) 
				{
					synchronized (this) {
						// Rechecked under the lock because stop may have freed the handle after
						// the first check.
						if(mIsStart && mHandle != 0) {
							VP8Data tmpData = mInputVector.remove(0);
							
							writeSize = _Decode(mHandle, tmpData.buffer, tmpData.length, frame, size);
							
							mVP8DataDepository.returnData(tmpData);
						}	
					}
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "getMedia", e);
		}
		
		return writeSize;
	}
	
	static private native int _Start(IVideoSink listener, 
			IVideoSink sink, 
			int in_width, 
			int in_height);

	static private native int _Decode(int handle, 
			byte[] frame, 
			int size, 
			byte[] buffer, 
			int buffer_size);
	
	static private native int _OnMedia(int handle, 
			ByteBuffer frame, 
			int size, 
			long sampleTime,
			short rotation);

	static private native void _Stop(int handle);
	
	static class VP8DataDepository {
		final Vector<VP8Data> mDataVector = new Vector< VP8Data >();
		final ConditionVariable mOnDataReturn = new ConditionVariable();
		
		/**
		 * Fills the pool with fixedSize holders whose buffers start null.
		 */
		public VP8DataDepository(int fixedSize) {
			for (int index = 0; index < fixedSize; index++) {
				VP8Data newData = new VP8Data();
				
				newData.length = 0;
				newData.size = 0; 
				newData.sampleTime = 0; 
				newData.rotation = 0;
				
				mDataVector.add(newData);
			}
		}
		
		public VP8Data borrowData(int blockTime) {
			VP8Data resultData = null;
			
			// Waits up to blockTime ms for a return, and yields null if the pool is still empty.
			if (mDataVector.size() == 0) {
				mOnDataReturn.block(blockTime);
				mOnDataReturn.close();
			}
			
			if (mDataVector.size() > 0) {
				resultData = mDataVector.remove(0);
			}
			
			return resultData;
		}
		
		public void returnData(VP8Data data) {
			// Inserted at the front, so the most recently returned holder is borrowed next;
			// opening the condition wakes a borrower in borrowData.
			mDataVector.insertElementAt(data, 0);
			mOnDataReturn.open();
		}
	}
	
	static class VP8Data {
		public byte[] buffer = null;
		public int length = 0;
		public int size = 0;
		public long sampleTime = 0;
		public short rotation = 0;
	}
}
