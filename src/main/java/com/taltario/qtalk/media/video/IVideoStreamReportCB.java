package com.taltario.qtalk.media.video;

/**
 * Byte parameters are signed in Java, so values above 127 arrive negative.
 */
public interface IVideoStreamReportCB {
	/**
	 * call back with video statistics information 
	 */
	public void onReport(int total_lost_packets,byte fraction_lost,int curFrameRate,byte rssi,double sig_level,int jitter);
}
