package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.util.Log;

import org.xiph.speex.SpeexDecoder;

import java.nio.ByteBuffer;

/**
 * Decodes Speex packets (format 97, one frame each) to mono 16-bit PCM (format 255) at the same
 * sample rate, with the perceptual enhancer on. A packet that does not decode is logged and
 * dropped.
 */
public class SpeexDecoderTransform extends SpeexTransform {
	private static final String TAG = "SpeexDecoderTransform";

	private SpeexDecoder mDecoder = null;
	private short[] mPcm = null;
	private byte[] mPacket = new byte[0];

	public SpeexDecoderTransform() {
		super(AudioFormat.SPEEX, AudioFormat.RAW16);
	}

	@Override
	public synchronized void start() throws FailedOperateException, UnSupportException {
		if (mIsStart) {
			return;
		}
		checkFormat();
		SpeexDecoder decoder = new SpeexDecoder();
		if (!decoder.init(speexMode(mSampleRate), mSampleRate, mChannels, true)) {
			throw new FailedOperateException("Failed on initilizing the speex decoder");
		}
		mDecoder = decoder;
		// 20 ms of samples per frame at any of the three rates.
		mPcm = new short[mSampleRate / 50 * mChannels];
		mIsStart = true;
		Log.d(TAG, "start: rate " + mSampleRate);
	}

	@Override
	public synchronized void stop() {
		mIsStart = false;
		mDecoder = null;
	}

	@Override
	public synchronized void onMedia(ByteBuffer aFrame, int aLength, long aStamp) throws UnSupportException {
		if (!mIsStart || aFrame == null || aLength <= 0) {
			return;
		}
		if (mPacket.length < aLength) {
			mPacket = new byte[aLength];
		}
		// Read from the start of the buffer, as the streaming transform hands it on.
		ByteBuffer data = aFrame.duplicate();
		data.rewind();
		data.get(mPacket, 0, aLength);
		int samples;
		try {
			mDecoder.processData(mPacket, 0, aLength);
			samples = mDecoder.getProcessedData(mPcm, 0);
		} catch (Exception e) {
			Log.e(TAG, "onMedia: undecodable packet of " + aLength + " bytes", e);
			return;
		}
		StatisticAnalyzer.onDecodeSuccess();
		if (mSink != null && samples > 0) {
			mSink.onMedia(mPcm, samples, aStamp);
		}
	}

	@Override
	public void onMedia(short[] pcmFrame, int aLength, long aStamp) throws UnSupportException {
		throw new UnSupportException("onMedia(short[],int,long) isn't supported, please use onMedia(java.nio.ByteBuffer,int,long)");
	}
}
