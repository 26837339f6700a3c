/*
 * Plays upstream PCM frames through a single AudioTrack whose lifetime follows the started flag
 * and the format. start opens the track only if setFormat has already supplied a rate, setFormat
 * reopens it on a real change while started, and stop closes it. Frames that arrive with no track
 * or while muted are dropped. Volume is kept in fields so each new track gets the last values.
 */
package com.taltario.qtalk.media.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays 16-bit PCM frames (format 255) through an AudioTrack on the voice-call stream. The track
 * is opened by start once the format is known (or by setFormat after start), and a changed format
 * reopens it. While muted, frames are dropped.
 */
public class AudioRender implements IAudioSink, IAudioRender, IAudioMute {
	private static final String TAG = "AudioRender";

	private AudioTrack mAudioTrack = null;
	private int mSampleRate = 0;
	private int mChannels = 0;
	private boolean mIsStart = false;
	private boolean mIsMute = false;
	private float mLeftVolume = 1.0f;
	private float mRightVolume = 1.0f;
	/**
	 * Reused staging buffer for onMedia; it only grows, to twice the longest frame written so far.
	 */
	private byte[] mPcmBytes = new byte[0];

	@Override
	public synchronized void setFormat(int aFormatType, int aSampleRate, int aChannelCount)
			throws FailedOperateException, UnSupportException {
		if (aFormatType != AudioFormat.RAW16) {
			throw new UnSupportException("Failed on setFormat: Not support format type:" + aFormatType);
		}
		if (aChannelCount != 1 && aChannelCount != 2) {
			throw new UnSupportException("Failed on setFormat: Not support number of channels:" + aChannelCount);
		}
		// Only a real change reopens the track, so repeating the same format costs nothing; while
		// stopped the new values just wait for start.
		if (mSampleRate != aSampleRate || mChannels != aChannelCount) {
			mSampleRate = aSampleRate;
			mChannels = aChannelCount;
			if (mIsStart) {
				closeTrack();
				openTrack();
			}
		}
	}

	@Override
	public synchronized void start() throws FailedOperateException, UnSupportException {
		Log.d(TAG, "start");
		if (!mIsStart) {
			mIsStart = true;
			// A zero rate means no format has been accepted yet; the later setFormat opens the
			// track itself, since the started flag is already set.
			if (mSampleRate != 0) {
				openTrack();
			}
		}
	}

	@Override
	public synchronized void stop() {
		Log.d(TAG, "stop");
		mIsStart = false;
		closeTrack();
	}

	@Override
	public synchronized void setVolume(float aLeft, float aRight) throws UnSupportException {
		mLeftVolume = aLeft;
		mRightVolume = aRight;
		if (mAudioTrack != null) {
			mAudioTrack.setStereoVolume(aLeft, aRight);
		}
	}

	@Override
	public void setMute(boolean aIsMute) {
		mIsMute = aIsMute;
	}

	@Override
	public synchronized void onMedia(short[] pcmFrame, int aLength, long aStamp) throws UnSupportException {
		if (mAudioTrack == null || mIsMute || pcmFrame == null || aLength <= 0) {
			return;
		}
		// Written as bytes in the platform's order: the short[] write of some platforms (and of
		// Robolectric) plays nothing.
		if (mPcmBytes.length < aLength * 2) {
			// Two bytes per 16-bit sample, e.g. 160 samples need 320 bytes.
			mPcmBytes = new byte[aLength * 2];
		}
		ByteBuffer.wrap(mPcmBytes).order(ByteOrder.nativeOrder()).asShortBuffer().put(pcmFrame, 0, aLength);
		// A negative result is an AudioTrack error code; any non-negative count, even a short
		// write, is counted as rendered.
		int written = mAudioTrack.write(mPcmBytes, 0, aLength * 2);
		if (written < 0) {
			Log.e(TAG, "write failed:" + written);
		} else {
			StatisticAnalyzer.onRenderSuccess();
		}
	}

	@Override
	public void onMedia(ByteBuffer aFrame, int aLength, long aStamp) throws UnSupportException {
		throw new UnSupportException("onMedia(java.nio.ByteBuffer,int,long) isn't supported, please use onMedia(short[],int,long)");
	}

	private void openTrack() throws FailedOperateException {
		int channelConfig = mChannels == 2 ? android.media.AudioFormat.CHANNEL_OUT_STEREO
				: android.media.AudioFormat.CHANNEL_OUT_MONO;
		int minSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig,
				android.media.AudioFormat.ENCODING_PCM_16BIT);
		// At least 200 ms of sound, so network jitter does not starve the track.
		int bufferSize = Math.max(minSize, mSampleRate / 5 * 2 * mChannels);
		// For example, at 8000 Hz mono the floor is 8000 / 5 * 2 * 1 = 3200 bytes, which is used
		// unless the platform minimum is larger.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate, channelConfig,
				android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		// A track that failed to initialise is released at once and never stored, so mAudioTrack
		// stays null and onMedia keeps dropping frames.
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			track.release();
			throw new FailedOperateException("Failed on initilizing the audio track");
		}
		track.setStereoVolume(mLeftVolume, mRightVolume);
		track.play();
		mAudioTrack = track;
	}

	private void closeTrack() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
