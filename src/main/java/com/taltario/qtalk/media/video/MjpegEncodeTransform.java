/*
 * Encodes NV16 or NV21 frames to MJPEG through a native library and passes each encoded frame to a
 * downstream video sink. setFormat records the input geometry and, when it changes, re-runs
 * setSink, which stops any running encoder, reports the output format to the sink and restarts the
 * encoder if one was running. start creates the native encoder only when a sink is set and no
 * handle exists, and stop releases it. onMedia, start and stop all use the instance lock.
 */
package com.taltario.qtalk.media.video;

import android.graphics.ImageFormat;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.ISink;
import com.taltario.qtalk.util.Log;

import java.nio.ByteBuffer;

public class MjpegEncodeTransform implements IVideoTransform, IVideoStreamSourceCB{
	public final static String CODEC_NAME = "MJPEG";
	
	private final static String TAG = "MjpegEncodeTransform";
	/**
	 * Output format reported to the sink in setSink and fixed for every instance.
	 */
	private final int mOutFormat = VideoFormat.MJPEG;
	
	private IVideoSink mVideoSink = null;
	
	private int mWidth = 0;
	private int mHeight = 0;
	private int mInFormat = 0;
	/**
	 * Zero means no native encoder exists; a nonzero value comes from _Start and is passed to
	 * every later native call.
	 */
	private int mHandle = 0;

	private static native void _OnMedia(int handle, ByteBuffer input,int length,long timestamp,short rotation);
	/**
	 * The sink object itself goes to native code, which hands it back to onMediaNative with each
	 * encoded frame.
	 */
	private static native int _Start(ISink sink, int inFormat, int width, int height);
	private static native void _Stop(int handle) ;
	
	static {
		System.loadLibrary("media_ffmpeg_transform");		
	}
	
	/**
	 * We do not want other class to create the object directly.
	 */
	protected MjpegEncodeTransform() {
	}

	@Override
	public void setSink(IVideoSink sink)
			throws FailedOperateException, UnSupportException {
		Log.d(TAG, "setSink");
		
		boolean restart = false;
		// A running encoder was built for the old sink, so it is stopped here and re-created for
		// the new one.
		if (mHandle != 0) {
			restart = true;
			stop();
		}
		
		// The format is reported only once geometry is known; before the first setFormat both
		// sizes are 0, so the sink is left unchanged.
		if (sink != null && mWidth != 0 && mHeight != 0) {
			sink.setFormat(mOutFormat, mWidth, mHeight);
		}
		
		mVideoSink = sink;
		
		if (restart) {
			start();
		}
	}

	// Synchronized as stop is, so stop cannot free the handle while a frame is being encoded.
	@Override
	public synchronized boolean onMedia(ByteBuffer data,int length,long timestamp, short key_frame_rotation_info,boolean is_p2p) {
		try {
			if (data != null) {
				if (mHandle != 0) {
					_OnMedia(mHandle, data,length,timestamp,key_frame_rotation_info);
				} else {
					Log.e(TAG, "Failed on onMedia causes:mHandle == null");
				}
			} else {
				Log.e(TAG, "Failed on onMedia causes: input data is null");
			}
		} catch (Throwable e) {
			Log.e(TAG, "onMedia", e);
		}
		// Reports acceptance even when the frame was dropped or encoding threw.
		return true;
	}

	@Override
	public void setFormat(int format, int width, int height)
			throws FailedOperateException, UnSupportException {
		Log.d(TAG, "setFormat:" + format + " " + width + " " + height);
		switch (format) {
		case ImageFormat.NV16:
			Log.d(TAG, "setFormat NV16");
			break;
		case ImageFormat.NV21:
			Log.d(TAG, "setFormat NV21");
			break;

		default:
			throw new UnSupportException(
					"Failed on setFormat: Not support video format type:"
							+ format);
		}
		
		// Repeating setFormat(NV21, 640, 480) with unchanged values skips the encoder rebuild.
		if (mInFormat != format || mWidth != width || mHeight != height) {
			mInFormat = format;
			mWidth = width;
			mHeight = height;

			synchronized (MjpegEncodeTransform.this) {
				setSink(mVideoSink);
			}
		}
	}

	@Override
	public void start() throws FailedOperateException {
		Log.d(TAG, "start");

		synchronized (MjpegEncodeTransform.this) {
			if (mVideoSink != null && mHandle == 0) {
				// Calling start before a sink is set does nothing; a second start keeps the
				// existing handle.
				mHandle = _Start(mVideoSink, mInFormat, mWidth, mHeight);
			}
		}
	}

	@Override
	public void stop() {
		Log.d(TAG, "stop");

		synchronized (MjpegEncodeTransform.this) {
			if (mHandle != 0) {
				_Stop(mHandle);
				mHandle = 0;
			}
		}
	}

	// Called from native code to pass an encoded frame to the sink.
	private static void onMediaNative(IVideoSink sink, ByteBuffer input,int length,long timestamp,short rotation) {
		// Sink exceptions are caught here so they do not propagate back into the native caller.
		try {
			if (sink != null) {
				sink.onMedia(input,length,timestamp,rotation,false);
			}
		} catch (Throwable e) {
			Log.e(TAG, "onMediaNative", e);
		}
	}

	/**
	 * These stream control requests are accepted and ignored, so bit rate, frame rate, GOP and IDR
	 * settings do not reach the encoder.
	 */
	@Override
	public void setGop(int Gop) {
	}

	@Override
	public void setBitRate(int BitRate) {
	}

	@Override
	public void setFrameRate(byte FrameRate) {
	}

	@Override
	public void requestIDR() {
	}
}
