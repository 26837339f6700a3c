package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.MediaResult;
import com.taltario.qtalk.util.Log;

import java.util.ArrayList;

/**
 * Audio mediator
 *
 */
public class AudioMediator {

    private static String TAG = "AudioMediator";

    IAudioSource mSource;
    IAudioSink mSink;
    IAudioRender mRender;
    private ArrayList<IAudioTransform> mTransList = null;
    boolean mIsStarted;

    public AudioMediator() {
        this.mSource = null;
        this.mSink = null;
        this.mRender = null;
        this.mIsStarted = false;
    }

    public void setSource(IAudioSource src) {
        this.mSource = src;
    }

    /**
     * A sink that is also an IAudioRender is kept twice, so start can start it before anything
     * feeds it.
     */
    public void setSink(IAudioSink sink) {
        if (sink instanceof IAudioRender) {
            this.mRender = (IAudioRender) sink;
        }
        this.mSink = sink;
    }

    /**
     * The list is created even for a null transform, so start takes the direct source-to-sink path
     * while it stays empty.
     */
    public void addTransform(IAudioTransform trans) {
        if (mTransList == null) {
            mTransList = new ArrayList<IAudioTransform>();
        }
        if (trans != null){
            mTransList.add(trans);
        }
    }

    /**
     * Start modules
     *
     * @return MediaResult.OK, or MediaResult.FAIL when a module failed to be set up or to start;
     *         the mediator then still counts as started, so stop() stops what did start
     * @throws Nothing
     */
	public MediaResult start(int samplerate, int payloadID, String mimetype) {
		Log.d(TAG,"!!!!audio mediator start!!!!!!");
		// A repeated start returns at once, and the new arguments are ignored.
		if (this.mIsStarted) {
			return MediaResult.OK;
		}
		else{
			MediaResult retValue = MediaResult.OK;
			// set in-order
			try {
				// The chain is wired source, trans[0] through trans[n-1], then sink, before any
				// module starts.
				if (mTransList != null && mTransList.size() > 0) {
					for (int i=0; i<mTransList.size(); i++) {
                        if (i == 0 && mSource != null){
                            mSource.setSink(mTransList.get(i));
                        }else if (i != 0) {
                            mTransList.get(i-1).setSink(mTransList.get(i));
                        }
                    }
					mTransList.get(mTransList.size()-1).setSink(mSink);
	
	                // start render
	                if (mRender != null){
	                    mRender.start();
	                }
	
					// start each module, from the last one to the first
                    for (int i = mTransList.size() - 1; i >= 0; i--){
                        mTransList.get(i).start();
                    }

                    // start source
                    if (mSource != null) {
                        mSource.start();
                    }
				}else if (mSource != null && mSink != null){
					mSource.setSink(mSink);
					
					if (mRender != null){
                        mRender.start();
                    }
					mSource.start();
				}
				
			} catch (FailedOperateException e) {
				e.printStackTrace();
				retValue = MediaResult.FAIL;
			} catch (UnSupportException e) {
				e.printStackTrace();
				retValue = MediaResult.FAIL;
			}

            this.mIsStarted = true;
			return retValue;
		}
	}

    /**
     * Stop modules
     *
     * @return MediaResult.OK
     * @throws Nothing
     */
	public MediaResult stop() {
		Log.d(TAG,"!!!!audio mediator stop!!!!!!");
		if (!this.mIsStarted) {
			return MediaResult.OK;
		}
		else{
			// The flag is cleared first, so a second stop returns at once.
			this.mIsStarted = false;
			MediaResult retValue = MediaResult.OK;
	
			// The source stops first, then the transforms first to last, then the render.
			if (this.mSource != null) {
				this.mSource.stop();
			}
	
			if (mTransList != null) {
				for (int i=0; i<mTransList.size(); i++){
					mTransList.get(i).stop();
				}
			}
				
			if (this.mRender != null) {
                this.mRender.stop();
			}
			return retValue;
		}
	}
}
