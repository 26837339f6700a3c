/*
 * Captures microphone PCM through AudioRecord on a background thread and hands it to an IAudioSink
 * in frames of sampleRate/50 shorts. setFormat stores the format and calls setSink, which derives
 * the frame size and tells the sink the format, so both must run before start. Each start first
 * stops any earlier run, and stop blocks until the capture thread has released the recorder. On
 * the capture thread, mute drops frames, and queued DTMF keys replace the captured samples with
 * generated dual tones for 0.3 s each. After each key, that many samples of ordinary audio pass
 * before the next key.
 */
package com.taltario.qtalk.media.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.ConditionVariable;
import android.os.Process;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.util.Hack;
import com.taltario.qtalk.util.Log;

import java.util.Random;
import java.util.Vector;

public class MicSource implements IAudioSource, IAudioMute, IAudioDTMF {
    static private final String TAG = "MicSource";
    /**
     * Static, so every MicSource instance shares one AudioUtility; only calc1 is called here, and
     * only when mEnableGain is set.
     */
    private static final AudioUtility mAudioUtility = new AudioUtility();
    /**
     * At 8000 Hz this gives 2400 samples of tone per key, and 2400 samples of ordinary audio after
     * it.
     */
    private static final float DTMF_DURATION_SEC = 0.3f; // default:0.3 sec
    private static final float PI2 = (float) (2 * Math.PI);
    /**
     * Public and static, so it is shared by all instances; each capture thread overwrites it from
     * the device checks when it starts.
     */
    public static boolean mEnableGain = false;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private IAudioSink mAudioSink = null;
    private int mSampleRate = 0;
    private int mChannels = 0;
    /**
     * mChannels holds an AudioFormat channel-configuration constant, not a count; setSink turns it
     * into 1 or 2.
     */
    private int mFormat = 0;
    /**
     * Count of shorts read per frame, set by setSink to mSampleRate / 50, e.g. 160 at 8000 Hz.
     */
    private int mFrameSize = 0;
    private AudioRecord mAudioRecord = null;
    private int mAudioBufSize = 0;
    /**
     * Volatile because stop() clears it on another thread and the capture loop polls it before
     * every read.
     */
    private volatile boolean mKeepRunning = false;
    private boolean mStarted = false;
    /**
     * Opened by the capture thread after it releases the recorder; stop() blocks on it.
     */
    private ConditionVariable mThreadDone = null;
    private final Object mSyncObject = new Object();
    private volatile boolean mIsSilence = false;
    /**
     * Sample offset into the current key's tone, carried across frames so the sine phase
     * continues.
     */
    private int mDTMFSampleStartIndex = 0;
    /**
     * Cool-down in samples after a key ends; a new key starts only once this reaches 0.
     */
    private int mDTMFDurationLength = 0;
    /**
     * Vector is synchronized, so sendDTMF can append from any thread while the capture thread
     * reads and removes the head.
     */
    private Vector<Character> mDTMFVector = new Vector<Character>();
    private IAudioDTMFRender mDTMFRender = null;
    private IAudioDTMFSender mDTMFSender = null;

    /////////////////////////////////////////////////////////////////////////

    @Override
    public void start() throws FailedOperateException, UnSupportException {
        Log.d(TAG, "==>start");
        // Called outside the lock, because stop() takes mSyncObject itself; it ends any running
        // capture thread before a new recorder is made.
        stop();
        synchronized (mSyncObject) {
            try {
                mAudioBufSize = AudioRecord.getMinBufferSize(
                        mSampleRate, mChannels, mFormat);
                mAudioBufSize *= 1;
                mAudioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        mSampleRate,
                        mChannels,
                        mFormat,
                        mAudioBufSize
                );
                // A failed AudioRecord construction is reported through its state, so the state is
                // checked here.
                if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new FailedOperateException("Failed on initilizing the audio recorder");
                }
                mAudioRecord.startRecording();
                mKeepRunning = true;
                mIsSilence = false;
                // Made before the thread runs, so a stop() right after start() waits for it.
                mThreadDone = new ConditionVariable();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // record buffer.
                        short[] output_array = new short[mFrameSize];
                        short[] silence_array = new short[mFrameSize];
                        long last_timestamp = 0;

                        // Runs on each start, so a restart re-reads the device checks.
                        mEnableGain = Hack.isSamsungI9K() || Hack.isSamsungTablet()||Hack.isSamsungS2()||Hack.isSpecialAudioModeDevices();
                        Log.d(TAG, "Thread.start:" +
                                "mSampleRate:" + mSampleRate + " " +
                                "mChannels:" + mChannels + " " +
                                "mFormat:" + mFormat + " " +
                                "mAudioBufSize:" + mAudioBufSize + " " +
                                "mFrameSize:" + mFrameSize + ", " +
                                "mEnableGain:" + mEnableGain);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                        for (int i = 0; i < mFrameSize; i++) {
                            silence_array[i] = 0;
                        }

                        mDTMFSampleStartIndex = 0;
                        mDTMFDurationLength = 0;

                        // Ends when stop() clears mKeepRunning or the recorder leaves the
                        // recording state.
                        while (mKeepRunning && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            try {
                                // Returns the number of shorts read, or a negative error code.
                                int output_length = mAudioRecord.read(output_array, 0, mFrameSize);

                                // calc1 shifts each sample right by two, e.g. 8000 becomes 2000;
                                // it runs before the length check, but a zero or negative length
                                // makes its loop do nothing.
                                if (mEnableGain) {
                                    // attenuate the captured samples
                                    mAudioUtility.calc1(output_array, 0, output_length);
                                }

                                if (output_length > 0) {
                                    long curr_timestamp = System.currentTimeMillis();
                                    // last_timestamp starts at 0, so the first frame keeps the
                                    // wall clock; after that, frames are spaced at least 20 ms
                                    // apart, e.g. 1000 then 1005 becomes 1020.
                                    if (last_timestamp != 0 && (curr_timestamp - last_timestamp) <= 20) {
                                        curr_timestamp = last_timestamp + 20;
                                    }

                                    if (mIsSilence) {
                                        // muted: drop the frame, only advance the timestamp
                                        last_timestamp = curr_timestamp;
                                    } else if (mDTMFVector.size() != 0 && mDTMFDurationLength == 0) {
                                        // getDTMF overwrites the captured samples with the tone;
                                        // an unknown character returns -1, leaves the mic audio in
                                        // place and is still consumed after 0.3 s.
                                        int dtmf_key = getDTMF(mDTMFVector.firstElement(), output_array,
                                                output_length, mDTMFSampleStartIndex, mSampleRate);
                                        if (dtmf_key >= 0) {
                                            if (mDTMFRender != null) {
                                                mDTMFRender.onDTMFSend(output_array, output_length, curr_timestamp);
                                            }
                                            if (mDTMFSender != null) {
                                                mDTMFSender.onDTMFSend(dtmf_key);
                                            }
                                        }
                                        mDTMFSampleStartIndex += output_length;
                                        mAudioSink.onMedia(output_array, output_length, curr_timestamp);
                                        // At 8000 Hz with 160-short frames: 15 frames reach 2400,
                                        // then the key is dequeued and 2400 samples of cool-down
                                        // begin.
                                        if (mDTMFSampleStartIndex >= (int) (mSampleRate * DTMF_DURATION_SEC)) {
                                            mDTMFDurationLength = (int) (mSampleRate * DTMF_DURATION_SEC);
                                            mDTMFVector.removeElementAt(0);
                                            mDTMFSampleStartIndex = 0;
                                        }
                                    } else {
                                        last_timestamp = curr_timestamp;
                                        mAudioSink.onMedia(output_array, output_length, curr_timestamp);
                                        if (mDTMFDurationLength > 0) {
                                            // Each ordinary frame counts down the cool-down,
                                            // clamped at 0 below.
                                            mDTMFDurationLength -= output_length;
                                            if (mDTMFDurationLength < 0) {
                                                mDTMFDurationLength = 0;
                                            }
                                        }
                                    }
                                    // Counted for every frame with positive length, whether muted,
                                    // tone or ordinary.
                                    StatisticAnalyzer.onCaptureSuccess();
                                } else if (0 == output_length) {
                                    // Sleeps 1 ms on an empty read so the loop does not spin.
                                    Thread.sleep(1);
                                    Log.e(TAG, "Error on read audio data length:" +
                                            output_length + "/" + mFrameSize);
                                } else if (output_length < 0) {
                                    Log.e(TAG, "Error on read audio data length:" +
                                            output_length + "/" + mFrameSize);
                                    // A negative length leaves the loop, which then stops and
                                    // releases the recorder.
                                    break;
                                }
                            } catch (Throwable e) {
                                Log.e(TAG, "run", e);
                            }
                        }
                        Log.d(TAG, "Thread.Stop");
                        if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                            mAudioRecord.stop();
                        mAudioRecord.release();
                        mAudioRecord = null;
                        // Lets a stop() blocked in mThreadDone.block() return.
                        mThreadDone.open();
                    }
                }).start();
                // setFormat reads this to decide whether to restart after a format change.
                mStarted = true;
            } catch (Throwable err) {
                // Reached when the constructor, the state check or startRecording fails; the
                // recorder is released and the error is rethrown wrapped.
                if (null != mAudioRecord) {
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
                Log.e(TAG, "Start", err);
                throw new FailedOperateException(err);
            }
        }
        Log.d(TAG, "<==start");
    }

    @Override
    public void stop() {
        Log.d(TAG, "==>stop");
        synchronized (mSyncObject) {
            mKeepRunning = false;
            if (null != mThreadDone) {
                // Waits while still holding mSyncObject; the capture thread never takes that lock,
                // so it can finish. If capture never started, mThreadDone is null and this returns
                // at once.
                mThreadDone.block();
                mThreadDone = null;
            }
            mStarted = false;
        }
        Log.d(TAG, "<==stop");
    }

    @Override
    public void setSink(IAudioSink sink) throws FailedOperateException, UnSupportException {
        Log.d(TAG, "==>setSink");
        // Only 16-bit PCM is accepted; any other format throws before the sink is changed.
        switch (mFormat) {
            case AudioFormat.ENCODING_PCM_16BIT: {
                // The sink is always given 255 as its format, whatever mFormat is.
                int new_format = 255;
                int new_samplerate = mSampleRate;
                int new_channels;

                // Set before the channel check, so it changes even when the channel check throws;
                // e.g. 16000 Hz gives 320.
                mFrameSize = new_samplerate / 50;
                switch (mChannels) {
                    case AudioFormat.CHANNEL_CONFIGURATION_MONO:
                        new_channels = 1;
                        break;
                    case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
                        new_channels = 2;
                        break;
                    default:
                        throw new UnSupportException("Failed on setFormat: " +
                                "Not support the specified numbers of channel:" + mChannels
                        );
                }
                // A null sink gets no format call, but it is still stored, which clears the
                // previous sink.
                if (sink != null) {
                    sink.setFormat(new_format, new_samplerate, new_channels);
                }
                mAudioSink = sink;
                break;
            }
            default:
                throw new UnSupportException("Failed on setFormat: " +
                        "Not support the specified audio format type:" + mFormat
                );
        }
        Log.d(TAG, "<==setSink");
    }

    @Override
    public void setFormat(int format, int sampleRate, int numChannels) throws FailedOperateException, UnSupportException {
        Log.d(TAG, "==>setFormat");
        // Fields are stored before the stop, so a restart and setSink both use the new values.
        mSampleRate = sampleRate;
        mChannels = numChannels;
        mFormat = format;

        boolean restart = false;
        if (mStarted) {
            stop();
            restart = true;
        }
        // Re-derives the frame size and re-announces the format to the current sink.
        setSink(mAudioSink);
        if (restart) {
            start();
        }
        Log.d(TAG, "<==setFormat");
    }

    @Override
    public void setMute(boolean enable) {
        // Volatile; the capture thread checks it once per frame.
        mIsSilence = enable;
    }

    private static void generateDTMF(short[] buffer, int length, int samplestart, int samplerate,
                                     float freq1, float freq2) {
        // Each sine is scaled to 16383, so their sum peaks near ±32766 and stays within short
        // range.
        final float MAX_AMPLITUDE = 16383f; // lower gain by 6db
        float Fs = samplerate;
        int i, out = 0;
        // Indices run from samplestart, e.g. the second 160-sample frame uses 160..319, so the
        // tone continues smoothly across frames.
        for (i = samplestart; i < length + samplestart; i++) {
            buffer[out++] = (short) (
                    (Math.sin(PI2 * i * freq1 / Fs) + Math.sin(PI2 * i * freq2 / Fs))
                            * MAX_AMPLITUDE
            );
        }
    }

    /**
     * Maps a keypad character to its row and column frequencies and returns 0-9, 10 for '*' or 11
     * for '#'; any other character returns -1 and leaves the buffer untouched.
     */
    private static int getDTMF(char press, short[] buffer, int length,
                               int samplestart, int samplerate) {
        int result = -1;
        switch (press) {
            case '0':
                generateDTMF(buffer, length, samplestart, samplerate, 941, 1336);
                result = 0;
                break;
            case '1':
                generateDTMF(buffer, length, samplestart, samplerate, 697, 1209);
                result = 1;
                break;
            case '2':
                generateDTMF(buffer, length, samplestart, samplerate, 697, 1336);
                result = 2;
                break;
            case '3':
                generateDTMF(buffer, length, samplestart, samplerate, 697, 1477);
                result = 3;
                break;
            case '4':
                generateDTMF(buffer, length, samplestart, samplerate, 770, 1209);
                result = 4;
                break;
            case '5':
                generateDTMF(buffer, length, samplestart, samplerate, 770, 1336);
                result = 5;
                break;
            case '6':
                generateDTMF(buffer, length, samplestart, samplerate, 770, 1477);
                result = 6;
                break;
            case '7':
                generateDTMF(buffer, length, samplestart, samplerate, 852, 1209);
                result = 7;
                break;
            case '8':
                generateDTMF(buffer, length, samplestart, samplerate, 852, 1336);
                result = 8;
                break;
            case '9':
                generateDTMF(buffer, length, samplestart, samplerate, 852, 1477);
                result = 9;
                break;
            case '*':
                generateDTMF(buffer, length, samplestart, samplerate, 941, 1209);
                result = 10;
                break;
            case '#':
                generateDTMF(buffer, length, samplestart, samplerate, 941, 1477);
                result = 11;
                break;
        }
        return result;
    }

    @Override
    public void sendDTMF(char press) {
        // Keys are sent in the order queued; the capture thread plays one at a time.
        mDTMFVector.addElement(press);
    }

    @Override
    public void setDTMFRender(IAudioDTMFRender render) {
        mDTMFRender = render;
    }

    @Override
    public void setDTMFSender(IAudioDTMFSender sender) {
        mDTMFSender = sender;
    }

    /**
     * Sample-level helpers that work in place on lin[off .. off+len).
     */
    private static class AudioUtility {
        double s = 0;
        double smin = 200.0; // minimum search voice level.
        int mu = 1;
        int nearend;
        Random random;

        /**
         * Smooths the level of every fifth sample with weight 0.03 and tracks the frame minimum in
         * sm. While the level is above smin, nearend is held at 600 (mu = 1); otherwise it counts
         * down.
         */
        void calc(short[] lin, int off, int len) {
            double r;
            double sm = 30000.0;
            for (int i = 0; i < len; i += 5) {
                s = 0.03 * Math.abs(lin[i + off]) + 0.97 * s;
                if (s < sm) sm = s;
                if (s > smin)
                    nearend = mu * 3000 / (5);
                else if (nearend > 0)
                    nearend--;
            }

            /* smin moves toward the frame minimum by factor r when it is far off. */
            r = (double) (len) / (100000 * mu);
            // For a 160-sample frame, r = 160 / 100000 = 0.0016.
            if (sm > 2 * smin || sm < smin / 2)
                smin = sm * r + smin * (1 - r);
        }

        /**
         * Divides each sample by four with an arithmetic shift.
         */
        void calc1(short[] lin, int off, int len) {
            int j;
            for (int i = 0; i < len; i++) {
                j = lin[i + off];
                lin[i + off] = (short) (j >> 2);
            }
        }

        /**
         * Halves each sample.
         */
        void calc2(short[] lin, int off, int len) {
            int j;
            for (int i = 0; i < len; i++) {
                j = lin[i + off];
                lin[i + off] = (short) (j >> 1);
            }
        }

        /**
         * Doubles each sample and clamps anything beyond ±16350 to ±32700, e.g. 10000 becomes
         * 20000 and 20000 becomes 32700.
         */
        void calc10(short[] lin, int off, int len) {
            int j;
            for (int i = 0; i < len; i++) {
                j = lin[i + off];
                if (j > 16350) {
                    lin[i + off] = 32700;
                    continue;
                }
                if (j < -16350) {
                    lin[i + off] = -32700;
                    continue;
                }
                lin[i + off] = (short) (j << 1);
            }
        }

        /**
         * Writes one random value into four samples at a time, so len must be a multiple of four
         * to stay inside the range.
         */
        void noise(short[] lin, int off, int len, double power) {
            int r = (int) (2.0 * power); /* noise=2000 at power=1000 */
            // A power below 0.5 gives r = 0, which is forced to 1, giving values -1 or 0.
            if (r == 0) r = 1;
            for (int i = 0; i < len; i += 4) {
                short ran = (short) (random.nextInt(2 * r) - r);
                lin[i + off] = ran;
                lin[i + off + 1] = ran;
                lin[i + off + 2] = ran;
                lin[i + off + 3] = ran;
            }
        }
    }
}
