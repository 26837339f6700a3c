/*
 * Captures Android camera preview frames and delivers them to an IVideoSink, or, while muted,
 * delivers a fixed image converted to I420 at the configured frame rate. start opens the back or
 * front camera, applies size, format and rate, allocates the callback buffer and launches an
 * OutputThread; postStart then attaches the preview surface, sets display orientation and starts
 * preview, and either reports the real format to the sink or posts a retry at a smaller supported
 * size. Each filled buffer goes from onPreviewFrame to the OutputThread, which calls the sink's
 * onMedia off the callback thread and hands the buffer back to the camera. The static mCameraLock
 * guards mCamera across the calling thread, the handler and the output thread, and several steps
 * are posted to mHandler. LocalPreview surface callbacks restart, rebind or release the camera as
 * the preview surface changes.
 */
package com.taltario.qtalk.media.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.audio.StatisticAnalyzer;
import com.taltario.qtalk.util.Hack;
import com.taltario.qtalk.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

/**
 * One instance owns at most one open Camera, held in mCamera, and registers itself as the preview
 * callback of that camera.
 */
public class CameraSourcePlus
  implements IVideoSource, IVideoMute, Camera.PreviewCallback
{
  /**
   * Number of frame buffers allocated per start and queued with the camera; with one buffer, a
   * frame arriving while it is still out with the sink is discarded by the camera.
   */
  private static final int DEPOSITORY_SIZE = 1;
  /**
   * The MODE_ values are stored in mCameraID; only MODE_FACE selects the front camera, and every
   * other value takes the default camera path.
   */
  public static final short MODE_BACK = 1;
  public static final short MODE_FACE = 2;
  public static final short MODE_NA = -1;
  public static final short MODE_ONE = 0;
  private static final String TAG = "CameraSourcePlus";
  /**
   * Static, so it is shared by every instance; each read or change of an open camera's state goes
   * through it.
   */
  private static final Object mCameraLock = new Object();
  /**
   * Static and rewritten by every start that asks for MODE_FACE, so it reflects the last
   * front-camera attempt by any instance.
   */
  private static boolean mIsDualCamera = true;
  /**
   * When false, postStart forces display orientation 0 whatever the computed mRotationDegree is.
   */
  public static boolean mEnableCameraRotation = false;
  private Camera mCamera = null;
  private int mCameraID = MODE_BACK;
  /**
   * A rotation index 0 to 3, turned into 0, 90, 180 or 270 degrees by getRotationDegree2_3 and
   * getRotationDegreeSamsung.
   */
  private int mDisplayRotation = 0;
  private int mFormat = VideoFormat.NV21;
  private FrameDataDepository mFrameDataDepository = null;
  /**
   * Bound to the looper of the constructing thread, so the object must be built on a thread with a
   * Looper, and every posted runnable runs there.
   */
  private final Handler mHandler = new Handler();
  private int mHeight = 0;
  /**
   * True while muted; the mute timer keeps reposting itself only while this stays set.
   */
  private boolean mIsSilence = false;
  private boolean mIsStarted = false;
  private LocalLayout mLocalLayout = null;
  private LocalPreview mLocalPreview = null;
  /**
   * The mute frame in I420, built once per mute period because setMute sets it back to null.
   */
  private byte[] mpI420 = null;
  private Bitmap mMuteCameraBitmap = null;
  private OutputThread mOutputThread = null;
  /**
   * Guards postStart so preview is started once; every stopPreview call clears it.
   */
  private boolean mOnPreviewing = false;
  /**
   * Set while a posted surfaceChanged task is pending, so a burst of surface changes runs only one
   * restart.
   */
  private boolean mOnSurfaceChanging = false;
  /**
   * Computed in postStart and passed with every camera frame as the rotation value of onMedia.
   */
  private int mRotationDegree = 0;
  private long mStartTime = 0L;
  private IVideoSink mSink = null;
  private int mWidth = 0;
  /**
   * Also sets the mute timer period as 1000 / mFrameRate milliseconds, so it must stay above zero.
   */
  private int mFrameRate = 15;
  private Handler mTimerHandler = new Handler();
  // While muted, sends the mute image as I420 frames at the configured frame rate
  private Runnable muteTimer = new Runnable()
  {
    // Reads mIsSilence at each tick, so clearing it ends the chain at the next run without
    // removing callbacks.
    public void run()
    {
      if (CameraSourcePlus.this.mIsSilence)
      {
        // Y plane plus two quarter-size chroma planes; for 320x240 this is 76800 + 19200 + 19200 =
        // 115200 bytes.
        int size = (int)(CameraSourcePlus.this.mWidth * CameraSourcePlus.this.mHeight * 1.5F);
        if (CameraSourcePlus.this.mpI420 == null)
        {
          CameraSourcePlus.this.mpI420 = new byte[size];
          // Without a bitmap the freshly allocated frame stays all zero bytes and is sent as it
          // is.
          if (CameraSourcePlus.this.mMuteCameraBitmap == null)
          {
            Log.d("CameraSourcePlus", "Doesn't find the image of mute camera");
          }
          else
          {
            int layer = 3;
            // A zeroed RGB buffer converts to Y 16 and U, V 128, so any area the bitmap does not
            // cover comes out black.
            byte[] rgbData = new byte[CameraSourcePlus.this.mWidth * CameraSourcePlus.this.mHeight * layer];
            CameraSourcePlus.this.setMuteCameraImage(rgbData, layer);
            CameraSourcePlus.this.BGRAtoI420(rgbData, CameraSourcePlus.this.mpI420, layer);
            Log.d("CameraSourcePlus", "Set RGB data to I420 format");
          }
        }
        try
        {
          if (CameraSourcePlus.this.mSink != null)
          {
            // Every muted frame has rotation 0 and the current time as its timestamp, and the same
            // array is wrapped each time.
            CameraSourcePlus.this.mSink.onMedia(ByteBuffer.wrap(CameraSourcePlus.this.mpI420), size,
                System.currentTimeMillis(), (short)0, false);
          }
        }
        catch (Throwable e)
        {
          Log.e("CameraSourcePlus", "handleMessage", e);
        }
        // Integer division, so 15 frames per second gives a 66 ms delay.
        CameraSourcePlus.this.mTimerHandler.postDelayed(this, 1000 / CameraSourcePlus.this.mFrameRate);
      }
    }
  };

  /**
   * Prefers the CameraInfo orientation; only when that lookup returns -1 does it fall back to a
   * fixed table for devices matched by Hack, or to 0 for all others.
   */
  private static final int getRotationDegree(int cameraID, int rotation)
  {
    Log.d("CameraSourcePlus", "cameraID:" + cameraID);
    Log.d("CameraSourcePlus", "rotation:" + rotation);
    int result = getRotationDegree2_3(cameraID, rotation);
    if (result < 0)
    {
      if (!Hack.isSamsungI9K() && !Hack.isSamsungTablet())
        result = 0;
      else
        result = getRotationDegreeSamsung(cameraID, rotation);
    }
    return result;
  }

  // Uses the Camera.CameraInfo API through reflection; returns -1 when it is not available
  private static final int getRotationDegree2_3(int cameraID, int rotation)
  {
    int degrees = 0;
    try
    {
      Class<?> cameraClass = Class.forName("android.hardware.Camera");
      Object cameraInfo = null;
      Field field = null;
      Method getNumberOfCamerasMethod = cameraClass.getMethod("getNumberOfCameras");
      if (getNumberOfCamerasMethod != null)
        ((Integer)getNumberOfCamerasMethod.invoke(null, new Object[0])).intValue();
      Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
      if (cameraInfoClass != null)
        cameraInfo = cameraInfoClass.newInstance();
      if (cameraInfo != null)
        field = cameraInfo.getClass().getField("orientation");
      Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo", int.class, cameraInfoClass);
      if ((getCameraInfoMethod != null) && (cameraInfoClass != null) && (field != null))
      {
        // A front request reads the info of camera index 1 and anything else reads index 0.
        getCameraInfoMethod.invoke(null, cameraID == MODE_FACE ? 1 : 0, cameraInfo);
        // A rotation outside 0 to 3 leaves degrees at 0.
        switch (rotation)
        {
        case 0:
          degrees = 0;
          break;
        case 1:
          degrees = 90;
          break;
        case 2:
          degrees = 180;
          break;
        case 3:
          degrees = 270;
          break;
        default:
          break;
        }
        // The front sensor adds the display rotation and the back sensor subtracts it; a front
        // sensor at 270 with rotation 1 gives (270 + 90) % 360 = 0, and a back sensor at 90 with
        // rotation 3 gives (90 - 270 + 360) % 360 = 180.
        if (MODE_FACE == cameraID)
          return (field.getInt(cameraInfo) + degrees) % 360;
        return (field.getInt(cameraInfo) - degrees + 360) % 360;
      }
    }
    catch (ClassNotFoundException e)
    {
      Log.e("CameraSourcePlus", "ClassNotFoundException" + e.getLocalizedMessage());
    }
    catch (NoSuchMethodException e)
    {
      Log.e("CameraSourcePlus", "NoSuchMethodException" + e.getLocalizedMessage());
    }
    catch (NoSuchFieldException e)
    {
      Log.e("CameraSourcePlus", "NoSuchFieldException" + e.getLocalizedMessage());
    }
    catch (IllegalAccessException e)
    {
      Log.e("CameraSourcePlus", "IllegalAccessException" + e.getLocalizedMessage());
    }
    catch (InstantiationException e)
    {
      Log.e("CameraSourcePlus", "InstantiationException" + e.getLocalizedMessage());
    }
    catch (InvocationTargetException e)
    {
      Log.e("CameraSourcePlus", "InvocationTargetException" + e.getLocalizedMessage());
    }
    catch (SecurityException e)
    {
      Log.e("CameraSourcePlus", "SecurityException" + e.getLocalizedMessage());
    }
    // Reached on any reflection failure listed above, and the caller reads -1 as meaning the API
    // is unavailable.
    return -1;
  }

  /**
   * Fixed mapping: front gives (360 - degrees) % 360, so 90 becomes 270; back maps 0, 90, 180 and
   * 270 to 90, 0, 270 and 180.
   */
  private static final int getRotationDegreeSamsung(int cameraID, int rotation)
  {
    int degrees = 0;
    switch (rotation)
    {
    case 0:
      degrees = 0;
      break;
    case 1:
      degrees = 90;
      break;
    case 2:
      degrees = 180;
      break;
    case 3:
      degrees = 270;
      break;
    default:
      break;
    }
    int result = degrees;
    if (cameraID == MODE_FACE)
      result = (360 - result) % 360;
    else if (degrees == 90)
      result = 0;
    else if (degrees == 0)
      result = 90;
    else if (degrees == 270)
      result = 180;
    else if (degrees == 180)
      result = 270;
    return result;
  }

  /**
   * Converts packed 3-byte pixels read as B, G, R into planar I420 with the integer BT.601
   * formulas; the U and V planes start at w*h and w*h*5/4, so the offsets assume even width and
   * height.
   */
  private void BGRAtoI420(byte[] data, byte[] I420, int layer)
  {
    if ((data == null) || (I420 == null))
      return;
    int ui = this.mHeight * this.mWidth;
    int vi = this.mHeight * this.mWidth * 5 / 4;
    for (int j = 0; j < this.mHeight; j++)
    {
      for (int k = 0; k < this.mWidth; k++)
      {
        // The layer argument is the byte stride of one pixel; the muted path passes 3.
        int B = data[this.mWidth * j * layer + k * layer + 0] & 0xFF;
        int G = data[this.mWidth * j * layer + k * layer + 1] & 0xFF;
        int R = data[this.mWidth * j * layer + k * layer + 2] & 0xFF;
        // Addition binds tighter than >>, so the +128 rounding term is added before the shift by
        // 8.
        I420[this.mWidth * j + k] = (byte)((R * 66 + G * 129 + B * 25 + 128 >> 8) + 16);
        // Chroma comes from the top-left pixel of each 2x2 block, not an average; for 320x240, ui
        // ends at 96000 and vi at 115200.
        if ((j % 2 == 0) && (k % 2 == 0))
        {
          I420[ui] = (byte)((R * -38 - G * 74 + B * 112 + 128 >> 8) + 128);
          I420[vi] = (byte)((R * 112 - G * 94 - B * 18 + 128 >> 8) + 128);
          ui++;
          vi++;
        }
      }
    }
  }

  /**
   * Used only to add state to exception messages.
   */
  private String propertiesToString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("mCamera:" + this.mCamera);
    sb.append(",mFormat:" + this.mFormat);
    sb.append(",mWidth:" + this.mWidth);
    sb.append(",mHeight:" + this.mHeight);
    sb.append(",mStartTime:" + this.mStartTime);
    sb.append(",mOutputThread:" + this.mOutputThread);
    return sb.toString();
  }

  // Copies the mute bitmap, centered, into the RGB frame buffer
  private void setMuteCameraImage(byte[] rgbData, int layer)
  {
    if ((rgbData == null) || (this.mMuteCameraBitmap == null))
      return;
    // A bitmap larger than the frame is cropped to frame size from its top-left corner; a smaller
    // one is centered, so a 100x50 bitmap in 320x240 starts at x 110, y 95.
    int muteImageWidth = this.mMuteCameraBitmap.getWidth();
    int muteImageHeight = this.mMuteCameraBitmap.getHeight();
    if (muteImageWidth > this.mWidth)
      muteImageWidth = this.mWidth;
    if (muteImageHeight > this.mHeight)
      muteImageHeight = this.mHeight;
    int startX = (this.mWidth - muteImageWidth) / 2;
    int startY = (this.mHeight - muteImageHeight) / 2;
    // Holds the whole bitmap, so rows are indexed with the bitmap's full width even when cropping.
    int[] pix = new int[this.mMuteCameraBitmap.getWidth() * this.mMuteCameraBitmap.getHeight()];
    this.mMuteCameraBitmap.getPixels(pix, 0, this.mMuteCameraBitmap.getWidth(), 0, 0, this.mMuteCameraBitmap.getWidth(),
        this.mMuteCameraBitmap.getHeight());
    for (int y = 0; y < muteImageHeight; y++)
    {
      for (int x = 0; x < muteImageWidth; x++)
      {
        int index = this.mMuteCameraBitmap.getWidth() * y + x;
        // The alpha byte of each ARGB pixel is dropped.
        int R = pix[index] >> 16 & 0xFF;
        int G = pix[index] >> 8 & 0xFF;
        int B = pix[index] & 0xFF;
        // Written in the B, G, R order that BGRAtoI420 reads.
        rgbData[((y + startY) * this.mWidth * layer + (x + startX) * layer + 0)] = ((byte)B);
        rgbData[((y + startY) * this.mWidth * layer + (x + startX) * layer + 1)] = ((byte)G);
        rgbData[((y + startY) * this.mWidth * layer + (x + startX) * layer + 2)] = ((byte)R);
      }
    }
  }

  /**
   * Does nothing when the state already matches; the bitmap is only read when muting turns on.
   */
  public void setMute(boolean enable, Bitmap bitmap)
  {
    if (this.mIsSilence != enable)
    {
      this.mIsSilence = enable;
      if (this.mIsSilence)
      {
        this.mMuteCameraBitmap = bitmap;
        if (this.mMuteCameraBitmap != null)
          Log.d("DEVLOG", "mMuteCameraBitmap " + this.mMuteCameraBitmap.getHeight() + "X" + this.mMuteCameraBitmap.getWidth());
        this.mpI420 = null;
        // Removing pending callbacks before posting keeps a single timer chain running.
        this.mTimerHandler.removeCallbacks(this.muteTimer);
        this.mTimerHandler.postDelayed(this.muteTimer, 1000 / this.mFrameRate);
        // internalStop rather than stop, because stop would clear the mute flag the timer depends
        // on.
        internalStop();
      }
      else
      {
        try
        {
          // Reopens the camera whether or not it was running before muting, and start itself
          // clears mIsSilence so the timer chain ends.
          start();
        }
        catch (FailedOperateException e)
        {
          Log.e("CameraSourcePlus", "setMute", e);
        }
      }
    }
  }

  /**
   * Tries, in order, the CameraInfo lookup, the first vendor class found by
   * FrontFacingCameraMapper, then opening the default camera and calling the switch method with 1;
   * errors from that last call reach the caller.
   */
  private static Camera openFrontFacingCamera()
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
  {
    Camera camera = openFrontFacingCamera2_3();
    if (camera == null)
    {
      camera = FrontFacingCameraMapper.getPreferredCamera();
      if ((camera == null) && (FrontFacingCameraSwitcher.getSwitcher() != null))
      {
        camera = Camera.open();
        FrontFacingCameraSwitcher.getSwitcher().invoke(camera, new Object[] { Integer.valueOf(1) });
      }
    }
    return camera;
  }

  // Opens a front facing camera through the Camera.CameraInfo API using reflection
  private static Camera openFrontFacingCamera2_3()
  {
    Camera camera = null;
    try
    {
      Class<?> cameraClass = Class.forName("android.hardware.Camera");
      Object cameraInfo = null;
      Field field = null;
      int cameraCount = 0;
      Method getNumberOfCamerasMethod = cameraClass.getMethod("getNumberOfCameras");
      if (getNumberOfCamerasMethod != null)
        cameraCount = ((Integer)getNumberOfCamerasMethod.invoke(null, new Object[0])).intValue();
      Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
      if (cameraInfoClass != null)
        cameraInfo = cameraInfoClass.newInstance();
      if (cameraInfo != null)
        field = cameraInfo.getClass().getField("facing");
      Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo", int.class, cameraInfoClass);
      if ((getCameraInfoMethod != null) && (cameraInfoClass != null) && (field != null))
      {
        // Each camera whose facing field is 1 gets an open attempt; a failed open is logged and
        // the loop moves on, and the last camera opened is returned.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++)
        {
          getCameraInfoMethod.invoke(null, camIdx, cameraInfo);
          if (field.getInt(cameraInfo) == 1)
          {
            try
            {
              Method cameraOpenMethod = cameraClass.getMethod("open", int.class);
              if (cameraOpenMethod != null)
                camera = (Camera)cameraOpenMethod.invoke(null, camIdx);
            }
            catch (RuntimeException e)
            {
              Log.e("CameraSourcePlus", "Camera failed to open: " + e.getLocalizedMessage());
            }
          }
        }
        // null when no front camera is found or none opens, and also when any reflection step
        // throws.
        return camera;
      }
    }
    catch (ClassNotFoundException e)
    {
      Log.e("CameraSourcePlus", "ClassNotFoundException" + e.getLocalizedMessage());
    }
    catch (NoSuchMethodException e)
    {
      Log.e("CameraSourcePlus", "NoSuchMethodException" + e.getLocalizedMessage());
    }
    catch (NoSuchFieldException e)
    {
      Log.e("CameraSourcePlus", "NoSuchFieldException" + e.getLocalizedMessage());
    }
    catch (IllegalAccessException e)
    {
      Log.e("CameraSourcePlus", "IllegalAccessException" + e.getLocalizedMessage());
    }
    catch (InvocationTargetException e)
    {
      Log.e("CameraSourcePlus", "InvocationTargetException" + e.getLocalizedMessage());
    }
    catch (InstantiationException e)
    {
      Log.e("CameraSourcePlus", "InstantiationException" + e.getLocalizedMessage());
    }
    catch (SecurityException e)
    {
      Log.e("CameraSourcePlus", "SecurityException" + e.getLocalizedMessage());
    }
    return camera;
  }

  /**
   * Reads the size the camera actually uses, which can differ from mWidth and mHeight; null when
   * no camera is open.
   */
  public Camera.Size getResolution()
  {
    Camera.Size result = null;
    synchronized (mCameraLock)
    {
      if (this.mCamera != null)
      {
        Camera.Parameters parameters = this.mCamera.getParameters();
        result = parameters.getPreviewSize();
      }
      return result;
    }
  }

  public int getRotationDegree()
  {
    return this.mRotationDegree;
  }

  public boolean isDualCamera()
  {
    return mIsDualCamera;
  }

  /**
   * Can report MODE_BACK after a MODE_FACE request, because start resets mCameraID when no front
   * camera is found.
   */
  public short getCameraMode()
  {
    return (short)this.mCameraID;
  }

  /**
   * Each call makes a new LocalPreview that replaces the previous one; the ratio starts as height
   * over width until onDegreeChanged applies the rotation.
   */
  public SurfaceView getPreview(Context context)
  {
    this.mLocalPreview = new LocalPreview(context);
    if (this.mLocalPreview != null)
      this.mLocalPreview.setAspectRatio(this.mHeight, this.mWidth);
    return this.mLocalPreview;
  }

  /**
   * Only stores the values unless a camera is open and started; a change in format, size or rate
   * then triggers a full stop and start.
   */
  public void setupCamera(int format, int width, int height, int camera_id, int frameRate)
    throws FailedOperateException
  {
    Log.d("CameraSourcePlus", "==>setupCamera:" + this.mCameraID + " " + width + "x" + height);
    boolean format_changed = false;
    if ((this.mFormat != format) || (this.mWidth != width) || (this.mHeight != height) || (this.mFrameRate != frameRate))
    {
      this.mFormat = format;
      this.mWidth = width;
      this.mHeight = height;
      this.mFrameRate = frameRate;
      format_changed = true;
    }
    // A new camera id needs the camera reopened: on devices matched by Hack with no format change
    // it only posts cameraRestart, which reapplies parameters to the camera already open, while
    // elsewhere it forces the full restart below.
    if (this.mCameraID != camera_id)
    {
      this.mCameraID = camera_id;
      if ((this.mCamera != null) && (this.mIsStarted))
      {
        if (Hack.isSamsungI9K())
        {
          if (!format_changed)
            cameraRestart();
        }
        else
        {
          format_changed = true;
        }
      }
    }
    if ((format_changed) && (this.mCamera != null) && (this.mIsStarted))
    {
      internalStop();
      start();
    }
    Log.d("CameraSourcePlus", "<==setupCamera:" + this.mCameraID);
  }

  /**
   * Called from the posted size search in postStart; uses stop, which also clears the mute flag,
   * and updates the preview's aspect ratio even when nothing is running.
   */
  private void setResolution(int width, int height)
  {
    Log.d("CameraSourcePlus", "setResolution:" + width + "x" + height);
    try
    {
      this.mWidth = width;
      this.mHeight = height;
      if ((this.mCamera != null) && (this.mIsStarted))
      {
        stop();
        start();
      }
      if (this.mLocalPreview != null)
        this.mLocalPreview.setAspectRatio(this.mHeight, this.mWidth);
    }
    catch (FailedOperateException e)
    {
      Log.e("CameraSourcePlus", "setResolution", e);
    }
  }

  /**
   * Same restart pattern as setupCamera, limited to the frame rate.
   */
  private void setFrameRate(int framerate)
  {
    Log.d("CameraSourcePlus", "setFrameRate:" + framerate);
    try
    {
      this.mFrameRate = framerate;
      if ((this.mCamera != null) && (this.mIsStarted))
      {
        internalStop();
        start();
      }
    }
    catch (FailedOperateException e)
    {
      Log.e("CameraSourcePlus", "setFrameRate", e);
    }
  }

  /**
   * Runs later on mHandler; keeps the camera open and the output thread alive, stops preview,
   * reapplies size, format and rate, then lets postStart restart preview because mOnPreviewing is
   * now false.
   */
  private void cameraRestart() throws FailedOperateException
  {
    this.mHandler.post(new Runnable()
    {
      public void run()
      {
        Log.d("CameraSourcePlus", "==>cameraRestart:" + CameraSourcePlus.this.mWidth + "x" + CameraSourcePlus.this.mHeight);
        synchronized (CameraSourcePlus.mCameraLock)
        {
          if (CameraSourcePlus.this.mCamera != null)
          {
            CameraSourcePlus.this.mCamera.stopPreview();
            CameraSourcePlus.this.mOnPreviewing = false;
            Camera.Parameters parameters = CameraSourcePlus.this.mCamera.getParameters();
            parameters.setPreviewSize(CameraSourcePlus.this.mWidth, CameraSourcePlus.this.mHeight);
            parameters.setPreviewFormat(CameraSourcePlus.this.mFormat);
            parameters.setPreviewFrameRate(CameraSourcePlus.this.mFrameRate);
            CameraSourcePlus.this.mCamera.setParameters(parameters);
          }
        }
        try
        {
          CameraSourcePlus.this.postStart();
        }
        catch (Throwable e)
        {
          Log.e("CameraSourcePlus", "postStart", e);
        }
        Log.d("CameraSourcePlus", "<==cameraRestart");
      }
    });
  }

  public static void setEnableCameraRotation(boolean enableRoatation)
  {
    mEnableCameraRotation = enableRoatation;
  }

  /**
   * Acts only when a camera is open and not yet previewing, so a second call while previewing does
   * nothing inside the lock.
   */
  private void postStart() throws IOException, FailedOperateException, UnSupportException
  {
    Log.d("CameraSourcePlus", "==>postStart");
    Camera.Parameters parameters = null;
    Camera.Size size = null;
    try
    {
      synchronized (mCameraLock)
      {
        if ((this.mCamera != null) && (!this.mOnPreviewing))
        {
          this.mRotationDegree = getRotationDegree(this.mCameraID, this.mDisplayRotation);
          // Without a ready surface, preview is started with no display attached; surfaceChanged
          // later calls postStart again to bind it.
          if ((this.mLocalPreview != null) && (this.mLocalPreview.mIsReady))
            this.mCamera.setPreviewDisplay(this.mLocalPreview.mHolder);
          if (mEnableCameraRotation)
          {
            // On API level 9 and up the front camera gets the mirrored angle, so 90 becomes (360 -
            // 90) % 360 = 270.
            if ((MODE_FACE == this.mCameraID) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD))
            {
              Log.d("CameraSourcePlus", "set display orientation:" + (360 - this.mRotationDegree) % 360);
              this.mCamera.setDisplayOrientation((360 - this.mRotationDegree) % 360);
            }
            else
            {
              this.mCamera.setDisplayOrientation(this.mRotationDegree);
            }
          }
          else
          {
            this.mCamera.setDisplayOrientation(0);
          }
          this.mCamera.setPreviewCallbackWithBuffer(this);
          this.mCamera.startPreview();
          parameters = this.mCamera.getParameters();
          size = parameters.getPreviewSize();
          // Sets the started flag again here, because surfaceChanged can reach this point after
          // internalStop has cleared it.
          this.mIsStarted = true;
          this.mOnPreviewing = true;
        }
      }
    }
    catch (Throwable err)
    {
      Log.e("CameraSourcePlus", "postStart", err);
      // The full stop and restart is posted for later, while the caller gets the exception at
      // once.
      this.mHandler.post(new Runnable()
      {
        public void run()
        {
          CameraSourcePlus.this.internalStop();
          try
          {
            CameraSourcePlus.this.start();
          }
          catch (FailedOperateException e)
          {
            Log.e("CameraSourcePlus", "postStart", e);
          }
        }
      });
      throw new FailedOperateException(err);
    }
    // When size is null, because no camera is open or it was already previewing, the sink is not
    // updated but the aspect ratio is still posted.
    if ((size != null) && ((size.width > this.mWidth) || (size.height > this.mHeight)))
    {
      // The camera picked a larger size than requested: look for the closest smaller supported size
      this.mHandler.post(new Runnable()
      {
        public void run()
        {
          Camera.Parameters parameters = null;
          synchronized (CameraSourcePlus.mCameraLock)
          {
            if (CameraSourcePlus.this.mCamera != null)
              parameters = CameraSourcePlus.this.mCamera.getParameters();
          }
          if (parameters != null)
          {
            // result_size is the parameters' own Size object, used as scratch and seeded with the
            // requested size.
            List<Camera.Size> size_list = parameters.getSupportedPreviewSizes();
            Camera.Size result_size = parameters.getPreviewSize();
            result_size.width = CameraSourcePlus.this.mWidth;
            result_size.height = CameraSourcePlus.this.mHeight;
            int result_dist = 3000;
            // Each candidate is tested against the current pick, not the request: it must be
            // strictly smaller in both sides and closer in summed side difference, starting from
            // 3000; with 320x240 requested and the list 240x160, 176x144, the first gives distance
            // 160, then 176x144 is 64 + 16 = 80 from it and replaces it.
            for (int i = 0; i < size_list.size(); i++)
            {
              Camera.Size tmp_size = size_list.get(i);
              int tmp_dist = Math.abs(tmp_size.width - result_size.width)
                  + Math.abs(tmp_size.height - result_size.height);
              if ((tmp_size.width < result_size.width) && (tmp_size.height < result_size.height)
                  && (tmp_dist < result_dist))
              {
                result_size.width = tmp_size.width;
                result_size.height = tmp_size.height;
                result_dist = tmp_dist;
              }
            }
            // If no size qualifies, this restarts at the requested size unchanged.
            CameraSourcePlus.this.setResolution(result_size.width, result_size.height);
          }
        }
      });
    }
    else
    {
      // The sink learns the format and size the camera really uses, not the requested values.
      if ((parameters != null) && (size != null) && (this.mSink != null))
        this.mSink.setFormat(parameters.getPreviewFormat(), size.width, size.height);
      onDegreeChanged();
    }
    Log.d("CameraSourcePlus", "<==postStart");
  }

  /**
   * Any open camera is released first, so calling start while running reopens from scratch.
   */
  public void start() throws FailedOperateException
  {
    Log.d("CameraSourcePlus", "==>start");
    boolean result = false;
    if (this.mCamera != null)
      internalStop();
    // Clearing the mute flag ends any running mute timer chain at its next tick.
    this.mIsSilence = false;
    synchronized (mCameraLock)
    {
      if (this.mCameraID == MODE_FACE)
      {
        try
        {
          this.mCamera = openFrontFacingCamera();
        }
        catch (Throwable e)
        {
          Log.e("CameraSourcePlus", "openFrontFacingCamera", e);
        }
        Log.d("CameraSourcePlus", "openFrontFacingCamera:" + this.mCamera);
        if (this.mCamera != null)
        {
          mIsDualCamera = true;
        }
        else
        {
          // Fall back to vendor specific camera parameters for selecting the front camera
          this.mCamera = Camera.open();
          Camera.Parameters parameters = this.mCamera.getParameters();
          if (parameters.get("camera-id") != null)
          {
            parameters.set("camera-id", this.mCameraID);
            this.mCamera.setParameters(parameters);
            mIsDualCamera = true;
          }
          else if (parameters.get("camera-sensor") != null)
          {
            if (this.mCameraID == MODE_FACE)
              parameters.set("camera-sensor", 1);
            else
              parameters.set("camera-sensor", 2);
            this.mCamera.setParameters(parameters);
            mIsDualCamera = true;
          }
          else if (parameters.get("camera-index") != null)
          {
            if (this.mCameraID == MODE_FACE)
              parameters.set("camera-index", 1);
            else
              parameters.set("camera-index", 0);
            this.mCamera.setParameters(parameters);
            mIsDualCamera = true;
          }
          else
          {
            // With no known switch the source falls back to the default camera and reports itself
            // as back facing.
            mIsDualCamera = false;
            this.mCameraID = MODE_BACK;
          }
        }
      }
      if (this.mCamera == null)
        this.mCamera = Camera.open();
      if (this.mCamera != null)
      {
        try
        {
          Camera.Parameters parameters = this.mCamera.getParameters();
          parameters.setPreviewSize(this.mWidth, this.mHeight);
          parameters.setPreviewFormat(this.mFormat);
          parameters.setPreviewFrameRate(this.mFrameRate);
          this.mCamera.setParameters(parameters);
          PixelFormat pixelinfo = new PixelFormat();
          int pixelformat = this.mCamera.getParameters().getPreviewFormat();
          PixelFormat.getPixelFormatInfo(pixelformat, pixelinfo);
          // Buffer bytes come from the bits per pixel of the format the camera accepted; a 12-bit
          // format at 320x240 gives 115200.
          int frameSize = this.mWidth * this.mHeight * pixelinfo.bitsPerPixel / 8;
          // A new pool per start keeps the buffer size matched to the current resolution.
          this.mFrameDataDepository = new FrameDataDepository(DEPOSITORY_SIZE, frameSize);
          this.mCamera.setPreviewCallbackWithBuffer(this);
          this.mIsStarted = true;
          result = true;
          // Any earlier thread was already dropped by internalStop and leaves its loop because
          // mOutputThread no longer points to it.
          this.mOutputThread = new OutputThread();
          this.mOutputThread.start();
        }
        catch (Throwable e)
        {
          Log.e("CameraSourcePlus", "start", e);
          throw new FailedOperateException(e);
        }
      }
    }
    try
    {
      // Preview starts now only without a preview view or with its surface ready; otherwise the
      // surface callbacks start it.
      if ((this.mLocalPreview == null) || (this.mLocalPreview.mIsReady))
        postStart();
    }
    catch (Throwable e)
    {
      Log.e("CameraSourcePlus", "start", e);
      throw new FailedOperateException(e);
    }
    Log.d("CameraSourcePlus", "<==start:" + result);
    if (!result)
      throw new FailedOperateException("Failed on start CameraSource:" + propertiesToString());
  }

  /**
   * Unlike internalStop, also clears the mute flag, so the mute timer stops too.
   */
  public void stop()
  {
    internalStop();
    this.mIsSilence = false;
  }

  public void internalStop()
  {
    Log.d("CameraSourcePlus", "==>stop");
    synchronized (mCameraLock)
    {
      if (this.mCamera != null)
      {
        // The frame callback is detached before stopping and releasing, so no late frame reaches
        // this object.
        this.mCamera.setPreviewCallback(null);
        this.mCamera.stopPreview();
        this.mCamera.release();
        this.mCamera = null;
        this.mOnPreviewing = false;
      }
    }
    this.mIsStarted = false;
    if (this.mOutputThread != null)
    {
      // Wakes the output thread so it can see that capturing stopped
      this.mOutputThread.addData(null);
      this.mOutputThread = null;
    }
    Log.d("CameraSourcePlus", "<==stop");
  }

  /**
   * The format is reported before the sink is stored, so on failure mSink keeps its previous value
   * while capture is stopped.
   */
  public void setSink(IVideoSink sink) throws FailedOperateException, UnSupportException
  {
    Log.d("CameraSourcePlus", "setSink:" + sink);
    try
    {
      if (this.mCamera != null)
      {
        Camera.Parameters parameters = this.mCamera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        sink.setFormat(parameters.getPreviewFormat(), size.width, size.height);
      }
      else
      {
        sink.setFormat(this.mFormat, this.mWidth, this.mHeight);
      }
      this.mSink = sink;
    }
    catch (Throwable e)
    {
      Log.e("CameraSourcePlus", "setSink", e);
      internalStop();
      throw new FailedOperateException("Failed on CameraSource.SetSink:" + propertiesToString());
    }
  }

  /**
   * Runs on the thread the camera delivers callbacks on; addData does not use the array itself,
   * but with one buffer that array is the one held by the only queued FrameData.
   */
  public void onPreviewFrame(byte[] data, Camera camera)
  {
    try
    {
      if (this.mOutputThread != null)
        this.mOutputThread.addData(data);
      // Counts each delivered frame, even when no output thread is running.
      StatisticAnalyzer.onCaptureSuccess();
    }
    catch (Throwable e)
    {
      Log.e("CameraSourcePlus", "onPreviewFrame", e);
    }
  }

  /**
   * Expects a rotation index 0 to 3; a running camera gets its orientation recomputed through
   * cameraRestart.
   */
  public void setDisplayRotation(int rotation)
  {
    Log.d("CameraSourcePlus", "==>setDisplayRotation:");
    if (this.mDisplayRotation != rotation)
    {
      this.mDisplayRotation = rotation;
      try
      {
        if ((this.mCamera != null) && (this.mIsStarted))
          cameraRestart();
      }
      catch (Throwable e)
      {
        Log.e("CameraSourcePlus", "setDisplayRotation", e);
      }
    }
    Log.d("CameraSourcePlus", "<==setCameraDisplayOrientation:");
  }

  /**
   * Posted so views are touched on the handler thread; at 90 or 270 degrees width and height are
   * swapped, so 320x240 gives a ratio of 0.75 instead of 1.33.
   */
  private void onDegreeChanged()
  {
    this.mHandler.post(new Runnable()
    {
      public void run()
      {
        if ((CameraSourcePlus.this.mRotationDegree != 90) && (CameraSourcePlus.this.mRotationDegree != 270))
        {
          if (CameraSourcePlus.this.mLocalPreview != null)
            CameraSourcePlus.this.mLocalPreview.setAspectRatio(CameraSourcePlus.this.mWidth, CameraSourcePlus.this.mHeight);
          if (CameraSourcePlus.this.mLocalLayout != null)
            CameraSourcePlus.this.mLocalLayout.setAspectRatio(CameraSourcePlus.this.mWidth, CameraSourcePlus.this.mHeight);
        }
        else
        {
          if (CameraSourcePlus.this.mLocalPreview != null)
            CameraSourcePlus.this.mLocalPreview.setAspectRatio(CameraSourcePlus.this.mHeight, CameraSourcePlus.this.mWidth);
          if (CameraSourcePlus.this.mLocalLayout != null)
            CameraSourcePlus.this.mLocalLayout.setAspectRatio(CameraSourcePlus.this.mHeight, CameraSourcePlus.this.mWidth);
        }
      }
    });
  }

  /**
   * Moves frames from the camera callback thread to the sink; one vector holds buffers queued with
   * the camera and the other holds filled frames waiting for delivery.
   */
  class OutputThread extends Thread
  {
    private Vector<CameraSourcePlus.FrameData> mFrameDataVector = new Vector<CameraSourcePlus.FrameData>();
    private final ConditionVariable mOnNewData = new ConditionVariable();
    private Vector<CameraSourcePlus.FrameData> mTmpDataVector = new Vector<CameraSourcePlus.FrameData>();

    OutputThread()
    {
    }

    /**
     * With null or no queued buffer it only wakes the loop; otherwise the oldest queued buffer is
     * stamped with the current time and moved to the delivery queue.
     */
    public void addData(byte[] data)
    {
      if ((data != null) && (this.mTmpDataVector.size() > 0))
      {
        CameraSourcePlus.FrameData frameData = this.mTmpDataVector.remove(0);
        frameData.sampleTime = System.currentTimeMillis();
        this.mFrameDataVector.add(frameData);
        this.mOnNewData.open();
        return;
      }
      this.mOnNewData.open();
    }

    public void run()
    {
      // Background priority keeps sink work from competing with the callback and UI threads.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      // Hands the preallocated buffers to the camera
      for (int i = 0; i < DEPOSITORY_SIZE; i++)
      {
        // borrowData blocks while the pool is empty, so this needs the pool filled by start.
        CameraSourcePlus.FrameData tmpData = CameraSourcePlus.this.mFrameDataDepository.borrowData();
        this.mTmpDataVector.add(tmpData);
        synchronized (CameraSourcePlus.mCameraLock)
        {
          if (CameraSourcePlus.this.mCamera != null)
            CameraSourcePlus.this.mCamera.addCallbackBuffer(tmpData.frameData);
        }
      }
      // The loop ends once internalStop clears mIsStarted or drops this thread, and wakes it
      // through addData(null); a started state set again (surfaceDestroyed, a restart) does not keep
      // it. A frame already dequeued is then skipped by the inner check, but its buffer still goes
      // back.
      while (CameraSourcePlus.this.mIsStarted && CameraSourcePlus.this.mOutputThread == this)
      {
        if (this.mFrameDataVector.size() == 0)
        {
          // block returns at once if addData already opened the condition, and close resets it for
          // the next wait.
          this.mOnNewData.block();
          this.mOnNewData.close();
          continue;
        }
        CameraSourcePlus.FrameData frameData = this.mFrameDataVector.remove(0);
        try
        {
          // Checked again because internalStop can run while this thread waits.
          if (CameraSourcePlus.this.mIsStarted)
            CameraSourcePlus.this.mSink.onMedia(frameData.frameBuffer, frameData.frameSize, frameData.sampleTime,
                (short)CameraSourcePlus.this.mRotationDegree, false);
        }
        catch (Throwable e)
        {
          Log.e("CameraSourcePlus", "handleMessage", e);
        }
        finally
        {
          // Returns the buffer to the camera for the next frame
          this.mTmpDataVector.add(frameData);
          synchronized (CameraSourcePlus.mCameraLock)
          {
            if (CameraSourcePlus.this.mCamera != null)
              CameraSourcePlus.this.mCamera.addCallbackBuffer(frameData.frameData);
          }
        }
      }
    }
  }

  /**
   * frameBuffer wraps frameData, so the sink reads the same bytes the camera wrote, with no copy.
   */
  static class FrameData
  {
    public ByteBuffer frameBuffer = null;
    public byte[] frameData = null;
    public int frameSize = 0;
    public long sampleTime = 0L;
  }

  /**
   * A fixed pool of equally sized FrameData objects built once per start.
   */
  static class FrameDataDepository
  {
    final Vector<CameraSourcePlus.FrameData> mDataVector = new Vector<CameraSourcePlus.FrameData>();
    final ConditionVariable mOnDataReturn = new ConditionVariable();

    public FrameDataDepository(int size, int frameSize)
    {
      for (int i = 0; i < size; i++)
      {
        CameraSourcePlus.FrameData tmpFrameData = new CameraSourcePlus.FrameData();
        tmpFrameData.frameData = new byte[frameSize];
        tmpFrameData.frameSize = frameSize;
        tmpFrameData.sampleTime = 0L;
        tmpFrameData.frameBuffer = ByteBuffer.wrap(tmpFrameData.frameData);
        this.mDataVector.add(tmpFrameData);
      }
    }

    /**
     * Blocks until returnData adds an entry when the pool is empty.
     */
    public CameraSourcePlus.FrameData borrowData()
    {
      if (this.mDataVector.size() == 0)
      {
        this.mOnDataReturn.block();
        this.mOnDataReturn.close();
      }
      return this.mDataVector.remove(0);
    }

    public void returnData(CameraSourcePlus.FrameData data)
    {
      this.mDataVector.add(data);
      this.mOnDataReturn.open();
    }
  }

  /**
   * Each entry names a vendor class and its static no-argument method expected to return an open
   * front camera.
   */
  static class FrontFacingCameraMapper
  {
    private static int preferredIndex = -1;
    static FrontFacingCameraMapper[] Map;
    private final String className;
    private final String methodName;

    static
    {
      FrontFacingCameraMapper[] mappers = new FrontFacingCameraMapper[4];
      mappers[0] = new FrontFacingCameraMapper("android.hardware.HtcFrontFacingCamera", "getCamera");
      mappers[1] = new FrontFacingCameraMapper("com.sprint.hardware.twinCamDevice.FrontFacingCamera", "getFrontFacingCamera");
      mappers[2] = new FrontFacingCameraMapper("android.hardware.CameraSlave", "open");
      mappers[3] = new FrontFacingCameraMapper("com.motorola.hardware.frontcamera.FrontCamera", "getFrontCamera");
      Map = mappers;
      // Picks the first vendor class that is present on the device
      int index = 0;
      // index follows i because it grows once per failed entry; preferredIndex stays -1 if no
      // class is found.
      for (int i = 0; i < Map.length; i++)
      {
        FrontFacingCameraMapper mapper = Map[i];
        try
        {
          Class.forName(mapper.className).getDeclaredMethod(mapper.methodName, new Class[0]);
          preferredIndex = index;
          break;
        }
        catch (Exception e)
        {
          Log.e("CameraSourcePlus", e.toString());
          index++;
        }
      }
    }

    FrontFacingCameraMapper(String className, String methodName)
    {
      this.className = className;
      this.methodName = methodName;
    }

    /**
     * Looks the method up again on every call; any exception, or no match found at class load,
     * gives null.
     */
    static Camera getPreferredCamera()
    {
      Camera camera;
      if (preferredIndex == -1)
      {
        camera = null;
      }
      else
      {
        try
        {
          Method method = Class.forName(Map[preferredIndex].className).getDeclaredMethod(Map[preferredIndex].methodName, new Class[0]);
          camera = (Camera)method.invoke(null, new Object[0]);
        }
        catch (Exception e)
        {
          Log.e("CameraSourcePlus", e.toString());
          camera = null;
        }
      }
      return camera;
    }
  }

  /**
   * Looks up a nonstandard Camera method taking an int once at class load; getSwitcher returns
   * null where it is absent.
   */
  static class FrontFacingCameraSwitcher
  {
    private static Method DualCameraSwitchMethod;

    static
    {
      try
      {
        DualCameraSwitchMethod = Class.forName("android.hardware.Camera").getMethod("DualCameraSwitch", new Class[] { Integer.TYPE });
      }
      catch (Exception e)
      {
        Log.d("CameraSourcePlus", e.toString());
      }
    }

    static Method getSwitcher()
    {
      return DualCameraSwitchMethod;
    }
  }

  /**
   * Fits the preview inside its own bounds by margins rather than by resizing it.
   */
  class LocalLayout extends RelativeLayout
  {
    private float mAspectRatio;
    private int _mHeight = 0;
    private CameraSourcePlus.LocalPreview _mView = null;
    private int _mWidth = 0;

    public LocalLayout(CameraSourcePlus.LocalPreview localView, Context context)
    {
      super(context);
      this._mView = localView;
    }

    /**
     * With tileSize 1 this only clamps to maxDimension.
     */
    private int roundUpToTile(int dimension, int tileSize, int maxDimension)
    {
      return Math.min((dimension + tileSize - 1) / tileSize * tileSize, maxDimension);
    }

    public void setAspectRatio(float aspectRatio)
    {
      if (this.mAspectRatio != aspectRatio)
      {
        this.mAspectRatio = aspectRatio;
        relayout(this._mWidth, this._mHeight);
      }
    }

    public void setAspectRatio(int width, int height)
    {
      setAspectRatio((float)width / height);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
      if ((this._mWidth != w) || (this._mHeight != h))
      {
        this._mWidth = w;
        this._mHeight = h;
        relayout(this._mWidth, this._mHeight);
      }
    }

    // Centers the preview inside the layout using margins
    private void relayout(int des_width, int des_height)
    {
      // For a 640x480 layout at ratio 0.75 the width shrinks to 360, giving left and right margins
      // of 140; with either side zero, all margins reset to 0.
      int width = des_width;
      int height = des_height;
      int left = 0;
      int top = 0;
      if ((width > 0) && (height > 0))
      {
        float defaultRatio = (float)width / height;
        if (defaultRatio < this.mAspectRatio)
          height = (int)(width / this.mAspectRatio);
        else if (defaultRatio > this.mAspectRatio)
          width = (int)(height * this.mAspectRatio);
        width = roundUpToTile(width, 1, des_width);
        height = roundUpToTile(height, 1, des_height);
        left = (des_width - width) / 2;
        top = (des_height - height) / 2;
      }
      // The view must already be a child of a RelativeLayout, or this cast fails.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this._mView.getLayoutParams();
      params.setMargins(left, top, left, top);
      this._mView.setLayoutParams(params);
    }
  }

  class LocalPreview extends CameraSourcePlus.VideoPreview
    implements SurfaceHolder.Callback
  {
    /**
     * Replaced from surfaceCreated and set to null in surfaceDestroyed; postStart reads it only
     * while mIsReady is true.
     */
    SurfaceHolder mHolder = getHolder();
    boolean mIsReady;

    LocalPreview(Context context)
    {
      super(context);
      this.mHolder.addCallback(this);
      // Push buffers are needed for camera preview on older Android releases; newer ones ignore
      // the type.
      this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      this.mIsReady = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
      Log.d("CameraSourcePlus", "==>surfaceChanged:" + w + "x" + h);
      if (!CameraSourcePlus.this.mOnSurfaceChanging)
      {
        CameraSourcePlus.this.mOnSurfaceChanging = true;
        CameraSourcePlus.this.mHandler.post(new Runnable()
        {
          public void run()
          {
            try
            {
              // Does nothing unless capture has started, including the started state kept across
              // surfaceDestroyed.
              if (CameraSourcePlus.this.mIsStarted)
              {
                // On tablets matched by Hack the camera is fully reopened instead of only
                // rebinding the surface.
                if (Hack.isSamsungTablet())
                  CameraSourcePlus.this.internalStop();
                if (CameraSourcePlus.this.mCamera == null)
                {
                  CameraSourcePlus.this.start();
                }
                else
                {
                  synchronized (CameraSourcePlus.mCameraLock)
                  {
                    if (CameraSourcePlus.this.mCamera != null)
                    {
                      // Stopping preview clears mOnPreviewing so postStart will bind the new
                      // surface and start again.
                      CameraSourcePlus.this.mCamera.stopPreview();
                      CameraSourcePlus.this.mOnPreviewing = false;
                    }
                  }
                  CameraSourcePlus.this.postStart();
                }
              }
            }
            catch (Throwable e)
            {
              Log.e("CameraSourcePlus", "surfaceChanged", e);
            }
            // Cleared only after the posted work finishes, so surface changes before that are
            // dropped.
            CameraSourcePlus.this.mOnSurfaceChanging = false;
          }
        });
        Log.d("CameraSourcePlus", "<==surfaceChanged");
      }
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
      Log.d("CameraSourcePlus", "==>surfaceCreated");
      this.mHolder = holder;
      this.mIsReady = true;
      Log.d("CameraSourcePlus", "<==surfaceCreated");
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
      Log.d("CameraSourcePlus", "==>surfaceDestroyed");
      // mIsReady is cleared at once so no later postStart attaches the dead surface before the
      // posted stop runs.
      this.mHolder = null;
      this.mIsReady = false;
      CameraSourcePlus.this.mHandler.post(new Runnable()
      {
        public void run()
        {
          if (CameraSourcePlus.this.mIsStarted)
          {
            try
            {
              CameraSourcePlus.this.internalStop();
            }
            catch (Throwable e)
            {
              Log.e("CameraSourcePlus", "surfaceDestroyed", e);
            }
            // Keeps the started state so the camera is reopened when the surface comes back
            CameraSourcePlus.this.mIsStarted = true;
          }
        }
      });
      Log.d("CameraSourcePlus", "<==surfaceDestroyed");
    }
  }

  /**
   * Measures itself to the largest box of the set aspect ratio that fits the parent's offer, with
   * each side rounded up to its tile size.
   */
  static class VideoPreview extends SurfaceView
  {
    /**
     * mAspectRatio starts at 0, equal to this value, so default measuring applies until a ratio is
     * set.
     */
    public static float DONT_CARE = 0.0F;
    private float mAspectRatio;
    private int mHorizontalTileSize = 1;
    private int mVerticalTileSize = 1;

    public VideoPreview(Context context)
    {
      super(context);
    }

    public VideoPreview(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public VideoPreview(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
    }

    private int roundUpToTile(int dimension, int tileSize, int maxDimension)
    {
      return Math.min((dimension + tileSize - 1) / tileSize * tileSize, maxDimension);
    }

    public void setAspectRatio(float aspectRatio)
    {
      if (this.mAspectRatio != aspectRatio)
      {
        this.mAspectRatio = aspectRatio;
        requestLayout();
        invalidate();
      }
    }

    public void setAspectRatio(int width, int height)
    {
      setAspectRatio((float)width / height);
    }

    public void setTileSize(int horizontalTileSize, int verticalTileSize)
    {
      if ((this.mHorizontalTileSize != horizontalTileSize) || (this.mVerticalTileSize != verticalTileSize))
      {
        this.mHorizontalTileSize = horizontalTileSize;
        this.mVerticalTileSize = verticalTileSize;
        requestLayout();
        invalidate();
      }
    }

    /**
     * For a 640x480 offer at ratio 0.75 the width becomes 360; with a horizontal tile of 16 it
     * rounds up to 368, which stays within 640.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      if (this.mAspectRatio != DONT_CARE)
      {
        int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = widthSpecSize;
        int height = heightSpecSize;
        if ((width > 0) && (height > 0))
        {
          float defaultRatio = (float)width / height;
          if (defaultRatio < this.mAspectRatio)
            height = (int)(width / this.mAspectRatio);
          else if (defaultRatio > this.mAspectRatio)
            width = (int)(height * this.mAspectRatio);
          width = roundUpToTile(width, this.mHorizontalTileSize, widthSpecSize);
          height = roundUpToTile(height, this.mVerticalTileSize, heightSpecSize);
          setMeasuredDimension(width, height);
          return;
        }
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
