package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;

/**
 * What the Speex encoder and decoder share: mono sound at 8, 16 or 32 kHz, taken in one format
 * and handed downstream in the other. A changed format restarts a running transform.
 */
abstract class SpeexTransform implements IAudioTransform {
	private final int mInFormat;
	private final int mOutFormat;

	protected IAudioSink mSink = null;
	protected int mSampleRate = 0;
	protected int mChannels = 0;
	protected boolean mIsStart = false;

	protected SpeexTransform(int inFormat, int outFormat) {
		mInFormat = inFormat;
		mOutFormat = outFormat;
	}

	/**
	 * The Speex mode for a sample rate: 0 narrowband, 1 wideband, 2 ultra-wideband.
	 */
	static int speexMode(int sampleRate) throws UnSupportException {
		switch (sampleRate) {
		case 8000:
			return 0;
		case 16000:
			return 1;
		case 32000:
			return 2;
		default:
			throw new UnSupportException("Failed on setFormat: Not support sample rate:" + sampleRate);
		}
	}

	@Override
	public synchronized void setFormat(int aFormatType, int aSampleRate, int aChannelCount)
			throws FailedOperateException, UnSupportException {
		if (aFormatType != mInFormat) {
			throw new UnSupportException("Failed on setFormat: Not support format type:" + aFormatType);
		}
		speexMode(aSampleRate);
		if (aChannelCount != 1) {
			throw new UnSupportException("Failed on setFormat: Not support number of channels:" + aChannelCount);
		}
		if (mSampleRate != aSampleRate || mChannels != aChannelCount) {
			boolean restart = mIsStart;
			stop();
			mSampleRate = aSampleRate;
			mChannels = aChannelCount;
			setSink(mSink);
			if (restart) {
				start();
			}
		}
	}

	@Override
	public synchronized void setSink(IAudioSink aSink) throws FailedOperateException, UnSupportException {
		if (aSink != null && mSampleRate != 0) {
			aSink.setFormat(mOutFormat, mSampleRate, mChannels);
		}
		mSink = aSink;
	}

	/** Checks that a format is set before a start. */
	protected void checkFormat() throws FailedOperateException {
		if (mSampleRate == 0) {
			throw new FailedOperateException("Failed on start: no format set");
		}
	}
}
