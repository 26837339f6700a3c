/*
 * Names the PCMA variant of the G.711 encoder and passes its default ID 8 to the base.
 */
package com.taltario.qtalk.media.audio;

public class PCMAEncoderTransform extends G711EncoderTransform {
	static public final String CODEC_NAME = "PCMA";
	static public final int DEFAULT_ID = 8;

	protected PCMAEncoderTransform() {
		super(DEFAULT_ID);
	}

}
