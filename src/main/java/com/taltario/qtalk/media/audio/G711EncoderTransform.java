/*
 * Turns each incoming 16-bit sample into one G.711 byte by the segment-and-mantissa method.
 * setFormat accepts only 8 kHz mono RAW16 and passes the output format (payload id, same rate and
 * channels) to the sink. setSink does the same when a format is already known. start and stop only
 * toggle a flag, and frames that arrive while stopped or with no sink are dropped.
 */
package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;

import java.nio.ByteBuffer;

/**
 * G.711 encoder: mono 16-bit PCM (format 255) at 8 kHz in, one byte per sample out, mu-law for
 * payload 0 (PCMU) and A-law for payload 8 (PCMA). Each frame goes downstream as it came, with
 * its stamp.
 */
public class G711EncoderTransform implements IAudioTransform {
	private static final int ULAW_BIAS = 0x84 >> 2;
	private static final int ULAW_CLIP = 8159;
	private static final int[] ULAW_SEG_END = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
	private static final int[] ALAW_SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

	private final int mPayloadId;
	private IAudioSink mSink = null;
	private int mSampleRate = 0;
	private int mChannels = 0;
	private boolean mIsStart = false;

	protected G711EncoderTransform(int payloadId) {
		mPayloadId = payloadId;
	}

	@Override
	public void setFormat(int aFormatType, int aSampleRate, int aChannelCount)
			throws FailedOperateException, UnSupportException {
		if (aFormatType != AudioFormat.RAW16) {
			throw new UnSupportException("Failed on setFormat: Not support format type:" + aFormatType);
		}
		if (aSampleRate != 8000) {
			throw new UnSupportException("Failed on setFormat: Not support sample rate:" + aSampleRate);
		}
		if (aChannelCount != 1) {
			throw new UnSupportException("Failed on setFormat: Not support number of channels:" + aChannelCount);
		}
		mSampleRate = aSampleRate;
		mChannels = aChannelCount;
		setSink(mSink);
	}

	@Override
	public void setSink(IAudioSink aSink) throws FailedOperateException, UnSupportException {
		if (aSink != null && mSampleRate != 0) {
			aSink.setFormat(mPayloadId, mSampleRate, mChannels);
		}
		mSink = aSink;
	}

	@Override
	public void start() throws FailedOperateException, UnSupportException {
		mIsStart = true;
	}

	@Override
	public void stop() {
		mIsStart = false;
	}

	@Override
	public void onMedia(short[] pcmFrame, int aLength, long aStamp) throws UnSupportException {
		if (!mIsStart || mSink == null || pcmFrame == null) {
			return;
		}
		byte[] encoded = new byte[aLength];
		for (int i = 0; i < aLength; i++) {
			// Any payload id other than PCMA is encoded as mu-law.
			encoded[i] = mPayloadId == AudioFormat.PCMA ? linearToAlaw(pcmFrame[i]) : linearToUlaw(pcmFrame[i]);
		}
		mSink.onMedia(ByteBuffer.wrap(encoded), aLength, aStamp);
	}

	@Override
	public void onMedia(ByteBuffer aFrame, int aLength, long aStamp) throws UnSupportException {
		throw new UnSupportException("onMedia(java.nio.ByteBuffer,int,long) isn't supported, please use onMedia(short[],int,long)");
	}

	/**
	 * Returns the index of the first end not below the value, or ends.length if the value is above
	 * every end. For example, 283 in the mu-law table passes 0x3F, 0x7F and 0xFF and stops at
	 * 0x1FF, giving 3.
	 */
	private static int segment(int value, int[] ends) {
		int seg = 0;
		while (seg < ends.length && value > ends[seg]) {
			seg++;
		}
		return seg;
	}

	/** ITU-T G.711 mu-law of a 16-bit sample (14 significant bits). */
	static byte linearToUlaw(short sample) {
		// Example: sample 1000 becomes 250, plus the bias 283, segment 3, mantissa (283 >> 4) &
		// 0x0F = 1, so 0x31 ^ 0xFF = 0xCE. Negatives use mask 0x7F, which leaves the top bit
		// clear.
		int pcm = sample >> 2;
		int mask = 0xFF;
		if (pcm < 0) {
			pcm = -pcm;
			mask = 0x7F;
		}
		if (pcm > ULAW_CLIP) {
			pcm = ULAW_CLIP;
		}
		pcm += ULAW_BIAS;
		int seg = segment(pcm, ULAW_SEG_END);
		// Reached by the clipped maximum: 8159 plus the bias is 8192, above the last end.
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		return (byte) (((seg << 4) | ((pcm >> (seg + 1)) & 0x0F)) ^ mask);
	}

	/** ITU-T G.711 A-law of a 16-bit sample (13 significant bits). */
	static byte linearToAlaw(short sample) {
		// Example: sample 1000 becomes 125, segment 2, mantissa (125 >> 2) & 0x0F = 15, so 0x2F ^
		// 0xD5 = 0xFA.
		int pcm = sample >> 3;
		int mask = 0xD5;
		if (pcm < 0) {
			// Subtracting one maps -1 to 0 and -4096 to 4095, so the magnitude stays within the
			// last segment.
			pcm = -pcm - 1;
			mask = 0x55;
		}
		int seg = segment(pcm, ALAW_SEG_END);
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		// Segments 0 and 1 share the same step size, so both shift by one.
		aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}
}
