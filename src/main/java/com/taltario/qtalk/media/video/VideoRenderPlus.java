package com.taltario.qtalk.media.video;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Adds nothing to VideoRenderSurfacePlus: both constructors and the report-listener override pass
 * straight through to the superclass.
 */
public class VideoRenderPlus extends VideoRenderSurfacePlus {

	public VideoRenderPlus(Context context) {
		super(context);
	}

	public VideoRenderPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setVideoReportListener(IVideoStreamReportCB cbListener) {
		super.setVideoReportListener(cbListener);
	}
}
