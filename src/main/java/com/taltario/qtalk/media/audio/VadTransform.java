/*
 * Passes 16-bit mono PCM frames at 8 or 16 kHz through to a sink unchanged. When detection is
 * enabled, it first computes each frame's level in decibels and reports it to a callback.
 * setFormat validates and records the rate and channel count, then hands them to the sink through
 * setSink, which also gives any sink set later the current format. start() and stop() only toggle
 * a flag. setSink uses that flag to decide whether to restart after swapping sinks.
 */
package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.util.Log;

import java.nio.ByteBuffer;

public class VadTransform implements IAudioTransform {
    private static final String TAG = "VadTransform";
    
    private IAudioSink mSink;
    private boolean mIsStart;
    private boolean mIsVadEnable;

    private int mSampleRate;
    private int mNumChannels;
    
    private IVadTransformCB mCallback;
    
    private final int MAX_VALUE = 32767; // max amplitude of a signed 16-bit sample
    
    /**
     * Is the only format accepted by setFormat and always the one announced to the sink.
     */
    private static final int mFormat = AudioFormat.RAW16;    
    
    public VadTransform() {
        mSink = null;
        mIsStart = false;
        mIsVadEnable = true;
        
        mSampleRate = 0;
        mNumChannels = 0;
        
        mCallback = null;
    }

    /**
     * The sink gets the format only after setFormat has recorded a nonzero rate and channel count.
     * Passing null while started leaves the transform stopped, because start() needs a sink.
     */
    public void setSink(IAudioSink sink) throws FailedOperateException,
            UnSupportException {
        boolean isNeedStart = mIsStart;
        
        if (isNeedStart) {
            stop();
        }
        
        if (sink != null) {
            if (mSampleRate != 0 && mNumChannels != 0) {
                sink.setFormat(mFormat, mSampleRate, mNumChannels);
            }
        }
        
        mSink = sink;
        
        if (isNeedStart) {
            start();
        }
    }

    /**
     * Byte buffers are always rejected, so callers must deliver frames as short arrays.
     */
    public void onMedia(ByteBuffer data, int size, long timeStamp)
            throws UnSupportException {
        throw new UnSupportException(
                "onMedia(java.nio.ByteArray,int,int) isn't supported, please use onMedia(shrot[],int,long)");
    }

    /**
     * Any throwable is logged and swallowed, whether from the level math, the callback or a
     * missing sink, so the frame is dropped without the caller seeing an error.
     */
    public void onMedia(short[] data, int size, long timeStamp) {
        try {
            
            if (mIsVadEnable) {
                double volumeDB = calDecibel(data, size);
                if (null != mCallback) {
                    mCallback.onSoundDetected(volumeDB);
                }
            }
            
            mSink.onMedia(data, size, timeStamp);
            
        } catch (Throwable t) {
            Log.e(TAG, "onMedia", t);
        }
    }

    public void setFormat(int audioFormat, int frequencyInHz, int channelConfig)
            throws FailedOperateException, UnSupportException {
        // Each check throws before any field changes, so a rejected call leaves the previous
        // format in place.
        switch (audioFormat) {
        case mFormat:
            break;
        default:
            throw new UnSupportException(
                    "Failed on setFormat: Not support format type:"
                            + audioFormat);
        }
        switch (frequencyInHz) {
        case 8000: case 16000:
            break;
        default:
            throw new UnSupportException(
                    "Failed on setFormat: Not support sample rate:"
                            + frequencyInHz);
        }
        switch (channelConfig) {
        case 1:
            break;
        default:
            throw new UnSupportException(
                    "Failed on setFormat: Not support number of channels:"
                            + channelConfig);
        }
                
        // Repeating the current rate and channels does nothing. A real change stops the transform,
        // and the setSink call then sees it stopped, so it stays stopped until start() is called
        // again.
        if (!(mFormat == audioFormat && 
              mSampleRate == frequencyInHz && mNumChannels == channelConfig)) {
            mSampleRate  = frequencyInHz;
            mNumChannels = channelConfig;
            
            if (mIsStart) {
                stop();
            }
            
            if (mSink != null) {
                setSink(mSink);
            }
        }
    }

    public void start() throws FailedOperateException {
    	if (mSink != null && !mIsStart) {
            mIsStart = true;
        }
    }

    public void stop() {
        if (mIsStart) {
            mIsStart = false;
        }
    }
    
    public void setCallback(IVadTransformCB cb) {
        mCallback = cb;
    }
    
    public void setEnable(boolean enable) {
        mIsVadEnable = enable; 
    }
    
    /**
     * Returns the level relative to full scale: 0 dB for full-scale RMS and negative below it. For
     * example, RMS 3277 gives 20*log10(0.1) = -20. An all-zero frame counts as a sum of 1, the
     * quietest frame that is not silent, so silence gives the lowest level (about -115 for 320
     * samples) rather than 0.
     */
    private double calDecibel(short[] x, int len) {
        long x_sum = 0;
        // Each square fits in an int (at most 32768 squared is 2^30). The long sum keeps many such
        // squares from overflowing.
        for (int i = 0; i < len; i++) {
            x_sum += (x[i] * x[i]);
        }

        // A sum of at least 1 keeps log10 away from 0, where it is an error.
        double x_rms = Math.sqrt((double)Math.max(x_sum, 1) / len);
        x_rms = 20 * Math.log10(x_rms / MAX_VALUE);
        
        return x_rms;
    }
}
