/*
 * Gathers incoming PCM into encoder-sized frames and emits one Speex packet for each full frame.
 * Samples that do not fill a frame wait for the next call. start sizes the frame and packet
 * buffers from the encoder and clears any partial frame, so samples left over from before a stop
 * are discarded.
 */
package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.util.Log;

import org.xiph.speex.SpeexEncoder;

import java.nio.ByteBuffer;

/**
 * Encodes mono 16-bit PCM (format 255) to Speex (format 97): narrowband at 8 kHz, wideband at
 * 16 kHz, ultra-wideband at 32 kHz. Samples are gathered into 20 ms frames and each frame goes
 * downstream as one packet, stamped with the time of its first sample.
 */
public class SpeexEncoderTransform extends SpeexTransform {
	private static final String TAG = "SpeexEncoderTransform";
	private static final int QUALITY = 8;

	private SpeexEncoder mEncoder = null;

	private short[] mFrame = null;
	private int mFrameFill = 0;
	private long mFrameStamp = 0;
	private byte[] mPacket = null;

	public SpeexEncoderTransform() {
		super(AudioFormat.RAW16, AudioFormat.SPEEX);
	}

	@Override
	public synchronized void start() throws FailedOperateException, UnSupportException {
		if (mIsStart) {
			return;
		}
		checkFormat();
		SpeexEncoder encoder = new SpeexEncoder();
		if (!encoder.init(speexMode(mSampleRate), QUALITY, mSampleRate, mChannels)) {
			throw new FailedOperateException("Failed on initilizing the speex encoder");
		}
		mEncoder = encoder;
		mFrame = new short[encoder.getFrameSize() * mChannels];
		mFrameFill = 0;
		// Scratch output sized to the frame's raw PCM byte count and reused for every frame.
		mPacket = new byte[mFrame.length * 2];
		mIsStart = true;
		Log.d(TAG, "start: rate " + mSampleRate + " frame " + mFrame.length);
	}

	@Override
	public synchronized void stop() {
		mIsStart = false;
		mEncoder = null;
	}

	@Override
	public synchronized void onMedia(short[] pcmFrame, int aLength, long aStamp) throws UnSupportException {
		if (!mIsStart || pcmFrame == null) {
			return;
		}
		for (int used = 0; used < aLength; ) {
			if (mFrameFill == 0) {
				// The stamp is taken when a frame begins. For example, at 8 kHz with 160-sample
				// frames, 240 samples stamped 1000 give one packet stamped 1000. They also start a
				// frame stamped 1000 + 160 * 1000 / 8000 = 1020, which the next call completes.
				mFrameStamp = aStamp + used * 1000L / mSampleRate;
			}
			int n = Math.min(aLength - used, mFrame.length - mFrameFill);
			System.arraycopy(pcmFrame, used, mFrame, mFrameFill, n);
			mFrameFill += n;
			used += n;
			if (mFrameFill == mFrame.length) {
				// Reset before encoding, so the next sample starts a new frame even if the sink
				// throws.
				mFrameFill = 0;
				mEncoder.processData(mFrame, 0, mFrame.length);
				int size = mEncoder.getProcessedData(mPacket, 0);
				StatisticAnalyzer.onEncodeSuccess();
				if (mSink != null && size > 0) {
					// Copied out because the next frame overwrites mPacket while the sink may keep
					// the wrapped buffer.
					byte[] packet = new byte[size];
					System.arraycopy(mPacket, 0, packet, 0, size);
					mSink.onMedia(ByteBuffer.wrap(packet), size, mFrameStamp);
				}
			}
		}
	}

	@Override
	public void onMedia(ByteBuffer aFrame, int aLength, long aStamp) throws UnSupportException {
		throw new UnSupportException("onMedia(java.nio.ByteBuffer,int,long) isn't supported, please use onMedia(short[],int,long)");
	}
}
