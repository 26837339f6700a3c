/*
 * Integer codes for video formats shared by the transforms; VP8 is 98, the same as their
 * DEFAULT_ID, and getFormatString names only VP8, returning null otherwise.
 */
package com.taltario.qtalk.media.video;

public final class VideoFormat { 
	public final static int NA = -1;
	final static public int NV21 = 17;//0x11
	final static public int NV16 = 0x10;
	final static public int MJPEG = 9399;
	final static public int H264 = 9398;
	final static public int VP8 = 98;
	
	final static public int YUY2 = 20;
	public static String getFormatString(int format) {
		String result = null;
		
		switch (format) {
		case VP8:
			result = "VP8";
			break;
		}
		
		return result;
	}
}
