/*
 * Callback that receives a stream report of volume, loss, round trip and network quality.
 */
package com.taltario.qtalk.media.audio;

public interface IAudioStreamReportCB {
	public void onReport(int aVol, int aLost, int aRTT, int aNetworkQuality, int aFractionLost, int aCumulativeLoss);
}
