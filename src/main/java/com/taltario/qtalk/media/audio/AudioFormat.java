/*
 * Holds integer audio format codes as constants and maps some of them to display names.
 */
package com.taltario.qtalk.media.audio;

public final class AudioFormat {
	public static final int NA         = -1;
	public static final int PCMU       = 0;   // audio/pcmu
	public static final int PCMA       = 8;   // audio/pcma
	public static final int G7221      = 102;
	public static final int RAW16      = 0xFF;
	public static final int SPEEX      = 0x61;

	/**
	 * Returns the name only for PCMU, PCMA or SPEEX; any other code, including NA, G7221 and
	 * RAW16, falls through the switch, so getFormatString(102) returns null.
	 */
	public static String getFormatString(int format){
		String formatString = null;
		switch (format) {
			case PCMU:
				formatString = "PCMU";
				break;
			case PCMA:
				formatString = "PCMA";
				break;
			case SPEEX:
				formatString = "SPEEX";
				break;
		}
		
		return formatString;
	}
}
