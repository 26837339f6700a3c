package com.taltario.qtalk.media.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.util.Log;

import java.nio.ByteBuffer;

/**
 * Shows RGB565 pictures (format 4, as the VP8 decoder gives them) on the surface, scaled to fit
 * and turned by the picture's rotation less the display's, and keeps the last one for takePic.
 * Once a second it reports the frame rate to the report listener.
 */
public class VideoRenderSurfacePlus extends SurfaceView implements IVideoSink {
	private static final String TAG = "VideoRenderSurfacePlus";
	private static final int RGB_565 = 4; // ImageFormat.RGB_565

	private final Object mFrameLock = new Object();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mFrame = null;
	private boolean mHasFrame = false;
	private int mFrameRotation = 0;
	private int mDisplayRotation = 0;
	private ITakePicCB mTakePicCB = null;
	private IVideoStreamReportCB mReportCB = null;
	private int mReportFrames = 0;
	private long mReportStart = 0;

	public VideoRenderSurfacePlus(Context context) {
		super(context);
	}

	public VideoRenderSurfacePlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTakePicCallback(ITakePicCB cb) {
		mTakePicCB = cb;
	}

	public void setVideoReportListener(IVideoStreamReportCB cbListener) {
		mReportCB = cbListener;
	}

	/**
	 * @param rotation the display rotation index 0 to 3 (Surface.ROTATION_*); other values count
	 *            as 0.
	 */
	public void setDisplayRotation(int rotation) {
		synchronized (mFrameLock) {
			mDisplayRotation = rotation >= 0 && rotation <= 3 ? rotation * 90 : 0;
			if (mHasFrame) {
				draw();
			}
		}
	}

	@Override
	public void setFormat(int format, int width, int height) throws FailedOperateException, UnSupportException {
		Log.d(TAG, "setFormat:" + format + " " + width + " " + height);
		if (format != RGB_565) {
			throw new UnSupportException("Failed on setFormat: Not support video format type:" + format);
		}
		if (width <= 0 || height <= 0) {
			throw new UnSupportException("Failed on setFormat: bad size " + width + "x" + height);
		}
		synchronized (mFrameLock) {
			if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height) {
				mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				mHasFrame = false;
			}
		}
	}

	/**
	 * @param key_frame_rotation_info the picture's rotation in degrees; a picture whose highest
	 *            bit is set is dropped.
	 */
	@Override
	public boolean onMedia(ByteBuffer data, int length, long timestamp, short key_frame_rotation_info,
			boolean is_p2p) throws UnSupportException {
		if (data == null || (key_frame_rotation_info & 0x8000) != 0) {
			return false;
		}
		synchronized (mFrameLock) {
			if (mFrame == null || length < mFrame.getByteCount()) {
				return false;
			}
			ByteBuffer pixels = data.duplicate();
			pixels.rewind();
			mFrame.copyPixelsFromBuffer(pixels);
			mHasFrame = true;
			mFrameRotation = ((key_frame_rotation_info % 360) + 360) % 360;
			draw();
		}
		report();
		return true;
	}

	/**
	 * Hands the last picture, upright, to the take-picture callback from the main thread once this
	 * call has returned; null when none has come yet.
	 */
	public void takePic() {
		Bitmap photo = null;
		synchronized (mFrameLock) {
			if (mHasFrame) {
				Matrix turn = new Matrix();
				turn.postRotate(mFrameRotation);
				photo = Bitmap.createBitmap(mFrame, 0, 0, mFrame.getWidth(), mFrame.getHeight(), turn, false);
				if (photo == mFrame) {
					photo = mFrame.copy(Bitmap.Config.RGB_565, false);
				}
			}
		}
		final ITakePicCB cb = mTakePicCB;
		final Bitmap picture = photo;
		if (cb != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					cb.onTakePic(picture);
				}
			});
		}
	}

	/** Draws the last picture; the surface may have no canvas yet (not created, or hidden). */
	private void draw() {
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			canvas.drawColor(Color.BLACK);
			int angle = (mFrameRotation - mDisplayRotation + 360) % 360;
			boolean sideways = angle == 90 || angle == 270;
			float w = sideways ? mFrame.getHeight() : mFrame.getWidth();
			float h = sideways ? mFrame.getWidth() : mFrame.getHeight();
			float scale = Math.min(canvas.getWidth() / w, canvas.getHeight() / h);
			Matrix m = new Matrix();
			m.postTranslate(-mFrame.getWidth() / 2f, -mFrame.getHeight() / 2f);
			m.postRotate(angle);
			m.postScale(scale, scale);
			m.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
			canvas.drawBitmap(mFrame, m, mPaint);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private void report() {
		IVideoStreamReportCB cb = mReportCB;
		long now = System.currentTimeMillis();
		mReportFrames++;
		if (mReportStart == 0) {
			mReportStart = now;
		} else if (now - mReportStart >= 1000) {
			int fps = (int) (mReportFrames * 1000L / (now - mReportStart));
			mReportFrames = 0;
			mReportStart = now;
			if (cb != null) {
				cb.onReport(0, (byte) 0, fps, (byte) 0, 0, 0);
			}
		}
	}
}
