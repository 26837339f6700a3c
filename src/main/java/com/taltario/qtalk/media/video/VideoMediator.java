/*
 * Builds a linear video pipeline: source, then each added transform in the order added, then sink,
 * and runs it as one unit. start links each stage to the next, starts the transforms from last to
 * first and the source last; stop runs the other way round. A second start while started changes
 * nothing, so setters must be called before start.
 */
package com.taltario.qtalk.media.video;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.MediaResult;
import com.taltario.qtalk.util.Log;

import java.util.ArrayList;

public class VideoMediator {
	private static String TAG = "VideoMediator";
	private ArrayList<IVideoTransform> mTransList = null;
	private IVideoSource mSource = null;
	private IVideoSink mSink = null;
	private boolean mIsStarted = false;
	
	public VideoMediator() {}	
	
	public void setSource(IVideoSource src) {
		mSource = src;
	}
	
	public void setSink(IVideoSink sink) {
		mSink = sink;
	}
	
	public void addTransform(IVideoTransform trans) {
		// The list is created on first use, and null transforms are skipped.
		if (mTransList == null) {
			mTransList = new ArrayList<IVideoTransform>();
		}
		
		if (trans != null) {
			mTransList.add(trans);
		}
	}
	
	/**
	 * Chains source, transforms and sink in order, then starts them. The result is FAIL if a stage
	 * threw, else OK; the mediator counts as started either way, so stop() stops what did start.
	 */
	public MediaResult start(int samplerate, 
							 int payloadID, 
							 String mimetype, 
							 int fps, 
							 int kbps) {
		MediaResult result = MediaResult.OK;
		Log.d(TAG, "!!!!video mediator start!!!!!!");
		
		if(mIsStarted) {
			result = MediaResult.OK;
		}
		else {
			result = MediaResult.OK;
			try {
				if (mTransList != null && mTransList.size() > 0) {
					// With transforms A and B this links source to A and A to B; B is then linked
					// to the sink below.
					for (int index = 0; index < mTransList.size(); index ++) {
						if (index == 0 && mSource != null) {
							mSource.setSink(mTransList.get(index));
						}
						else if (index != 0) {
							mTransList.get(index - 1).setSink(
									mTransList.get(index));
						}
					}
					
					// set sink
					if (mSink != null) {
						mTransList.get(mTransList.size() - 1).setSink(mSink);
					}
					
					// start job
					for (int index = mTransList.size() - 1; index >= 0; index --) {
						mTransList.get(index).start();
					}
					
					if (mSource != null) {
						mSource.start();
					}
				}
				else if (mSource != null && mSink != null) {
					mSource.setSink(mSink);
					mSource.start();
				}
			} catch (FailedOperateException e) {
				e.printStackTrace();
				result = MediaResult.FAIL;
			} catch (UnSupportException e) {
				e.printStackTrace();
				result = MediaResult.FAIL;
			}
			
			mIsStarted = true;
		}
		
		return result;
	}
	
	public MediaResult stop() {
		MediaResult result = MediaResult.OK;
		Log.d(TAG, "!!!!video mediator stop!!!!!!");
		
		if (!mIsStarted) {
			result = MediaResult.OK;
		} else {
			mIsStarted = false;
			result = MediaResult.OK;
			
			// The source stops first so no new frames enter while the transforms shut down.
			if (mSource != null) {
				mSource.stop();
			}
			
			if (mTransList != null) {
				for (int index = 0; index < mTransList.size(); index ++) {
					mTransList.get(index).stop();
				}
			}
		}
		
		return result;
	}

}
