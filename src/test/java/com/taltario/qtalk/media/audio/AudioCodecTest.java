/*
 * Runs the Speex and G.711 audio transforms through short chains that end in Capture, which
 * records the last format announced to it and everything delivered. The Speex test encodes one
 * second of a 700 Hz tone at 16 kHz and decodes the packets back, then checks the packet count,
 * the length and the loudness. The G.711 test compares the encoded bytes for fixed samples and
 * checks that setFormat refuses any rate other than 8 kHz.
 */
package com.taltario.qtalk.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.taltario.qtalk.UnSupportException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {

	/** Keeps what reaches the end of a chain. */
	private static class Capture implements IAudioSink {
		/**
		 * The last format type given to setFormat; the rate and channel count are ignored.
		 */
		int format;
		final List<byte[]> packets = new ArrayList<byte[]>();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		/**
		 * Replaced by a longer copy on each PCM delivery, so it holds all samples in arrival
		 * order.
		 */
		short[] pcm = new short[0];

		@Override
		public void setFormat(int aFormatType, int aSampleRate, int aChannelCount) {
			format = aFormatType;
		}

		@Override
		public void onMedia(ByteBuffer aFrame, int aLength, long aStamp) {
			// Each encoded frame is kept as its own packet and is also appended to one byte
			// stream.
			packets.add(Arrays.copyOf(aFrame.array(), aLength));
			bytes.write(aFrame.array(), 0, aLength);
		}

		@Override
		public void onMedia(short[] pcmFrame, int aLength, long aStamp) {
			short[] all = Arrays.copyOf(pcm, pcm.length + aLength);
			System.arraycopy(pcmFrame, 0, all, pcm.length, aLength);
			pcm = all;
		}
	}

	private static double rms(short[] pcm, int from) {
		double sum = 0;
		for (int i = from; i < pcm.length; i++) {
			sum += pcm[i] * pcm[i];
		}
		// Root mean square from index from to the end; for a sine of amplitude 10000 it is about
		// 7071. If from equals pcm.length, the result is NaN.
		return Math.sqrt(sum / (pcm.length - from));
	}

	@Test
	public void speexRoundTripKeepsAToneInWideband() throws Exception {
		SpeexEncoderTransform encoder = new SpeexEncoderTransform();
		SpeexDecoderTransform decoder = new SpeexDecoderTransform();
		Capture packets = new Capture();
		Capture out = new Capture();
		encoder.setFormat(AudioFormat.RAW16, 16000, 1);
		encoder.setSink(packets);
		decoder.setFormat(packets.format, 16000, 1);
		decoder.setSink(out);
		encoder.start();
		decoder.start();
		short[] tone = new short[16000];
		for (int i = 0; i < tone.length; i++) {
			// 700 Hz sampled at 16 kHz, with amplitude 10000 out of 32767.
			tone[i] = (short) (10000 * Math.sin(2 * Math.PI * 700 * i / 16000));
		}
		// Fed in pieces that are not whole 20 ms frames.
		for (int i = 0; i < tone.length; i += 400) {
			// 400 samples is 25 ms, so frame edges fall inside pieces; i / 16 is the piece's start
			// in milliseconds.
			encoder.onMedia(Arrays.copyOfRange(tone, i, i + 400), 400, i / 16);
		}
		assertEquals(AudioFormat.SPEEX, packets.format);
		// 16000 samples in 320-sample frames (20 ms at 16 kHz) make exactly 50.
		assertEquals("one packet per 20 ms", 50, packets.packets.size());
		for (byte[] packet : packets.packets) {
			decoder.onMedia(ByteBuffer.wrap(packet), packet.length, 0);
		}
		assertEquals(AudioFormat.RAW16, out.format);
		assertEquals(16000, out.pcm.length);
		// The tolerance is 20% of the tone's RMS, 10000 / √2 × 0.2 ≈ 1414; the first 4000 samples,
		// a quarter second, are left out on both sides.
		assertEquals(rms(tone, 4000), rms(out.pcm, 4000), 10000 / Math.sqrt(2) * 0.2);
	}

	@Test
	public void g711EncodesKnownSamplesAndOnlyAt8kHz() throws Exception {
		short[] samples = {0, 1000, -1000, 32767, -32768, -1, 100};
		G711EncoderTransform[] encoders = {new PCMUEncoderTransform(), new PCMAEncoderTransform()};
		byte[][] expected = {
				{(byte) 0xFF, (byte) 0xCE, 0x4E, (byte) 0x80, 0x00, 0x7E, (byte) 0xF2},
				{(byte) 0xD5, (byte) 0xFA, 0x7A, (byte) 0xAA, 0x2A, 0x55, (byte) 0xD3}};
		int[] payloads = {AudioFormat.PCMU, AudioFormat.PCMA};
		for (int i = 0; i < 2; i++) {
			Capture out = new Capture();
			encoders[i].setFormat(AudioFormat.RAW16, 8000, 1);
			encoders[i].setSink(out);
			encoders[i].start();
			// Both encoders get the same seven samples, from zero to both ends of the 16-bit
			// range, and their output is compared byte for byte.
			encoders[i].onMedia(samples, samples.length, 0);
			assertEquals(payloads[i], out.format);
			assertArrayEquals(expected[i], out.bytes.toByteArray());
		}
		try {
			// Asking for 16 kHz must throw UnSupportException; reaching the next line means the
			// rate was accepted.
			encoders[0].setFormat(AudioFormat.RAW16, 16000, 1);
			throw new AssertionError("G.711 is 8 kHz only");
		} catch (UnSupportException expectedRefusal) {
			// refused
		}
	}
}
