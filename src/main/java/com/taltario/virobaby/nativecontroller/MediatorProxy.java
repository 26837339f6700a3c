/*
 * Builds and runs two media pipelines. In the video chain, frames from a transport are decoded and
 * drawn on a render view. In the audio chain, sound goes from the microphone through an encoder,
 * the transport, a decoder and a sound-level detector to a player. The constructor creates the
 * render view, and initFilter must succeed before the start and stop methods do anything, since
 * they check mIsStart. Mute choices are kept in fields, so they still apply when startAudioEngine
 * runs later. Sound-level and snapshot callbacks arrive here and are passed on to the supplied
 * INativeCtrlMediaCB, the snapshot only after it is saved as a PNG.
 */
package com.taltario.virobaby.nativecontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qtalk.media.audio.AudioMediator;
import com.taltario.qtalk.media.audio.AudioRender;
import com.taltario.qtalk.media.audio.AudioStreamingTransform;
import com.taltario.qtalk.media.audio.IVadTransformCB;
import com.taltario.qtalk.media.audio.MicSource;
import com.taltario.qtalk.media.audio.SpeexDecoderTransform;
import com.taltario.qtalk.media.audio.SpeexEncoderTransform;
import com.taltario.qtalk.media.audio.VadTransform;
import com.taltario.qtalk.media.video.CameraSourcePlus;
import com.taltario.qtalk.media.video.ITakePicCB;
import com.taltario.qtalk.media.video.VP8DecodeTransform;
import com.taltario.qtalk.media.video.VP8EncodeTransform;
import com.taltario.qtalk.media.video.VideoMediator;
import com.taltario.qtalk.media.video.VideoRenderPlus;
import com.taltario.qtalk.media.video.VideoStreamingTransform;
import com.taltario.qtalk.util.Log;
import com.taltario.virobaby.interfaces.INativeCtrlMediaCB;
import com.taltario.virobaby.util.MusicMamaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediatorProxy implements IVadTransformCB, ITakePicCB
{
    private static final String TAG = "MediatorProxy";

	private static final int QVGA_WIDTH = 320;
	private static final int QVGA_HEIGHT = 240;
	
	private static final int CIF_WIDTH = 352;
	private static final int CIF_HEIGHT = 288;
	
	private static final int VGA_WIDTH = 640;
	private static final int VGA_HEIGHT = 480;
	
	private static final int NUM_CHANNELS = 2;
	private static final int AUDIO_FORMATE_TYPE = 2; // AudioFormat.ENCODING_PCM_16BIT

	private static final int VIDEO_FORMATE_TYPE = 17; // ImageFormat.NV21
	
	private static final int RETURN_SOUND_INTERVAL = 20;
	
	private boolean mEnableAudio = true;
	private boolean mEnableVideo = true;
	
	private String mAudioMimeType = "SPEEX";
	private String mVideoMimeType = "VP8";
	
	private int mAudioPayloadId = 97;
	private int mVideoPayloadId = 98;

	private int mAudioSampleRate = 16000;
	private int mVideoSampleRate = 90000;

	private int mCameraIndex = 2;
	/**
	 * Last rotation applied; setDisplayRotation compares against it, so passing the same value
	 * again changes nothing.
	 */
	private int mRotation = 0;
	/**
	 * Passed with mWidth and mHeight to VideoStreamingTransform.setFormat in initFilter.
	 */
	private int mVideoFormat = 98;
	
	private int mWidth = QVGA_WIDTH;
	private int mHeight = QVGA_HEIGHT;
	private int mFPS = 15;
    protected int mKbps = 512;
	
	private boolean mIsStart = false;
	private VideoMediator mVideoMediator = null;
	private AudioMediator mAudioMediator = null;
	
	private INativeCtrlMediaCB mINativeCtrlMediaCB = null;
	
	// base filter
    private CameraSourcePlus mCameraSource = null;
    private VP8EncodeTransform mVEncoder = null;
    private VideoStreamingTransform mVStreaming = null;
    private VP8DecodeTransform mVDecoder = null;
    private VideoRenderPlus mVideoRender = null;
	
    private MicSource mMicSource = null; 
    private SpeexEncoderTransform mAEncoder = null;
    private AudioStreamingTransform mAStreaming = null;
    private SpeexDecoderTransform mADecoder = null;
    private AudioRender mAudioRender = null;
    private VadTransform mVadTransform = null;
    private String mFileNamePrefix = null;
    
    /**
     * The microphone starts muted and stays muted until enableMicroPhone(true) is called.
     */
    private boolean mIsMicSourceMute = true;
    private boolean mIsAudioRenderMute = false;
    
    /**
     * Counts sound detections since the last one forwarded, to thin out the callbacks sent on.
     */
    private int mReturnSoundLevelCnt = 0;
    
	/**
	 * constructor
	 */
	public MediatorProxy(Context context, INativeCtrlMediaCB iNCCB)
	{
		// The render view is made here rather than in initFilter, so getVideoRenderTransform can
		// hand it out before the pipelines exist; registering this object routes snapshots to
		// onTakePic.
		this.mVideoRender = new VideoRenderPlus(context);
		this.mVideoRender.setZOrderMediaOverlay(true);
		this.mVideoRender.setTakePicCallback(this);
		this.mINativeCtrlMediaCB = iNCCB;
	}
	
	public void initFilter(IMediaTransport videoT, IMediaTransport audioT)
	{
		// If any step throws, mIsStart stays false and every later start or stop call is skipped,
		// though elements built before the failure remain in their fields.
		try
		{
			// video 
			this.mVideoMediator = new VideoMediator();
            this.mVStreaming = new VideoStreamingTransform(videoT);
		    this.mVStreaming.setFormat(mVideoFormat, mWidth, mHeight);
            this.mVDecoder = new VP8DecodeTransform();
		    
		    this.mVideoMediator.addTransform(mVStreaming);
		    this.mVideoMediator.addTransform(mVDecoder);
		    this.mVideoMediator.setSink(mVideoRender);
		    
		    // audio
		    this.mAudioMediator = new AudioMediator();
			this.mMicSource = new MicSource();
			this.mMicSource.setFormat(NUM_CHANNELS, mAudioSampleRate, AUDIO_FORMATE_TYPE);
			this.mAEncoder = new SpeexEncoderTransform();
			this.mAStreaming = new AudioStreamingTransform(audioT);
	        this.mADecoder = new SpeexDecoderTransform();
	        this.mAudioRender = new AudioRender();
	        this.mVadTransform = new VadTransform();
	        this.mVadTransform.setCallback(this);
	        // The detector is added to the chain disabled; enableVadTransform switches it on.
	        this.mVadTransform.setEnable(false);
	        
			this.mAudioMediator.setSource(mMicSource);
			this.mAudioMediator.addTransform(mAEncoder);
			this.mAudioMediator.addTransform(mAStreaming);
			this.mAudioMediator.addTransform(mADecoder);
			
			this.mAudioMediator.addTransform(mVadTransform);
	        
			this.mAudioMediator.setSink(mAudioRender);
			
			// Set last, so it is true only when every element above was built without an
			// exception.
			this.mIsStart = true;
		}
		catch (Exception e) 
		{
            e.printStackTrace();
            Log.e(TAG, "initFilter : " + e);
		}
	}
	
	public void startVideoEngine()
	{
		if (this.mEnableVideo && this.mIsStart)
		{
			Log.d(TAG, "startVideoEngine:" + this.mVideoMimeType + " ID:" + mCameraIndex);
			this.mVideoMediator.start(this.mVideoSampleRate, this.mVideoPayloadId, this.mVideoMimeType,
			        mFPS, mKbps); 
		}	
	}
	
	public void startAudioEngine()
	{
		if (this.mEnableAudio && this.mIsStart)
		{
			Log.d(TAG, "startAudioEngine:" + this.mAudioMimeType);
			this.mAudioMediator.start(mAudioSampleRate, mAudioPayloadId, mAudioMimeType);
			// Mute states are applied after start, so values chosen through enableMicroPhone or
			// enableAudioRender before the engine existed take effect here.
			this.mMicSource.setMute(mIsMicSourceMute);
			this.mAudioRender.setMute(mIsAudioRenderMute); 
		}
	}
	
	public void stopVideoEngine()
	{
		if (this.mEnableVideo && this.mIsStart)
		{
			this.mVideoMediator.stop();
		}	
	}
	
	public void stopAudioEngine()
	{
		if (this.mEnableAudio && this.mIsStart)
		{
			this.mAudioMediator.stop();
		}
	}
	
	public VideoRenderPlus getVideoRenderTransform()
	{
		return this.mVideoRender;
	}
	
	/**
	 * The prefix waits in a field until onTakePic runs; a second call before that callback
	 * replaces the first prefix.
	 */
	public void takePicture(String fileNamePrefix)
	{
		this.mFileNamePrefix = fileNamePrefix;
		this.mVideoRender.takePic();
	}
	
	public void enableVadTransform(boolean bFlag)
    {
        // Requires initFilter to have created the detector; before that the field is null.
        this.mVadTransform.setEnable(bFlag);
    }
    
    public void setDisplayRotation(int rotation)
    {
    	if (this.mRotation != rotation)
    	{
    		this.mRotation = rotation;
    		if (this.mVideoRender != null)
    		{
    			this.mVideoRender.setDisplayRotation(rotation);
    		}
    		if (this.mCameraSource != null)
    		{
    			this.mCameraSource.setDisplayRotation(rotation);
    		}	
    	}
    }
    
    public void enableMicroPhone(boolean bFlag)
    {
    	Log.d(TAG, "enableMicroPhone:" + bFlag);
    	// The flag is stored even when the microphone doesn't exist yet, and startAudioEngine
    	// applies it later.
    	this.mIsMicSourceMute = !bFlag;
    	if (this.mMicSource != null)
    	{
    		this.mMicSource.setMute(mIsMicSourceMute);
    	}
    }
    
    public void enableAudioRender(boolean bFlag)
    {
    	Log.d(TAG, "enableAudioRender:" + bFlag);
    	this.mIsAudioRenderMute = !bFlag;
    	if (this.mAudioRender != null)
    	{
    		this.mAudioRender.setMute(mIsAudioRenderMute);
    	}	
    }
    
	@Override
	public void onSoundDetected(double dbValue)
	{
	    Log.d(TAG, "onSoundDetected : " + this.mReturnSoundLevelCnt + "/" + dbValue);
	    
	    // Calls one to twenty only raise the count from 0 to 20, and the twenty-first call sees
	    // 20, forwards its value and resets. So one detection in every twenty-one reaches
	    // mINativeCtrlMediaCB.
	    if (this.mReturnSoundLevelCnt >= RETURN_SOUND_INTERVAL)
	    {
	        this.mReturnSoundLevelCnt = 0;
	        this.mINativeCtrlMediaCB.onSoundDetected(dbValue);
	    }
	    else if (this.mReturnSoundLevelCnt < RETURN_SOUND_INTERVAL)
	    {
	        this.mReturnSoundLevelCnt++;
	    }
	    
	}
	@Override
	public void onTakePic(Bitmap photo)
	{
		try 
        {
            // Same external-storage folder that MusicMamaUtil.getMusicMamaImagesFolder lists.
            File musicMamaDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + MusicMamaUtil.PHOTO_FOLDER);
            if (!musicMamaDirectory.exists()) 
            {
            	musicMamaDirectory.mkdirs();
            }
            
            // With no pending prefix, meaning no takePicture request, the bitmap is dropped
            // without being saved.
            if (this.mFileNamePrefix != null)
            {
                SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
                String now = formatter.format(new Date());
                
                // Example: prefix "cam" gives "<yyyyMMddHHmmss>_cam.png". Two snapshots with one
                // prefix in the same second get the same name, and the later write replaces the
                // earlier file.
                String image_path = musicMamaDirectory.getAbsolutePath() + File.separatorChar + now + "_" + mFileNamePrefix  + ".png";
                
                FileOutputStream out = new FileOutputStream(image_path);
                try
                {
                    // PNG is lossless, so the quality value 90 has no effect on the output.
                    photo.compress(Bitmap.CompressFormat.PNG, 90, out);
                }
                finally
                {
                    // Closing in finally releases the file even when compress throws.
                    out.close();
                }
                // The callback gets the path only after the file is fully written and closed.
                this.mINativeCtrlMediaCB.onPictureTaken(image_path);
                Log.d(TAG, "<====onTakePic:"+image_path); 
            }
              
            // Cleared so a later snapshot is saved only after a new takePicture call.
            this.mFileNamePrefix = null;
           
        } 
        catch (Exception e) 
        {
            // Failures are only logged; in that case onPictureTaken is not called.
            Log.e(TAG, "onTakePic", e);
        }
	}
}
