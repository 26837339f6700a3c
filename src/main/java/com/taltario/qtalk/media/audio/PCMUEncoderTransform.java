/*
 * Names the PCMU variant of the G.711 encoder and passes its default ID 0 to the base.
 */
package com.taltario.qtalk.media.audio;

public class PCMUEncoderTransform extends G711EncoderTransform {
	static public final String CODEC_NAME = "PCMU";
	static public final int DEFAULT_ID = 0;

	protected PCMUEncoderTransform() {
		super(DEFAULT_ID);
	}

}
