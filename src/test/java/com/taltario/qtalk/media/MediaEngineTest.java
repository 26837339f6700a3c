/*
 * Exercises single media modules and the audio and video mediators under Robolectric, where a
 * fault shows without a remote peer. setUp gives every test a shadowed microphone that returns
 * silence at the pace of 16 kHz real time, and a speaker whose written bytes are summed into
 * mPlayed; tearDown removes both. Wire takes the place of the RTP link and keeps a copy of each
 * packet sent. Sink keeps the audio and video frames handed to it, along with the threads they
 * arrived on. Tests that rely on background threads poll through await, which gives a condition
 * about five seconds before failing.
 */
package com.taltario.qtalk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.connection.manager.interfaces.IMediaTransportCB;
import com.taltario.qtalk.media.audio.AudioFormat;
import com.taltario.qtalk.media.audio.AudioMediator;
import com.taltario.qtalk.media.audio.AudioRender;
import com.taltario.qtalk.media.audio.AudioStreamingTransform;
import com.taltario.qtalk.media.audio.IAudioSink;
import com.taltario.qtalk.media.audio.MicSource;
import com.taltario.qtalk.media.audio.SpeexEncoderTransform;
import com.taltario.qtalk.media.audio.VadTransform;
import com.taltario.qtalk.media.video.CameraSourcePlus;
import com.taltario.qtalk.media.video.IVideoSink;
import com.taltario.qtalk.media.video.VP8DecodeTransform;
import com.taltario.qtalk.media.video.VideoFormat;
import com.taltario.qtalk.media.video.VideoMediator;
import com.taltario.qtalk.media.video.VideoStreamingTransform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The media library's modules and mediators on their own, where a fault shows without a peer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaEngineTest {
	/**
	 * Total bytes written to any shadowed AudioTrack while the listener is registered; a test
	 * reads it before and after an action to see whether the speaker still plays.
	 */
	private final AtomicInteger mPlayed = new AtomicInteger();
	/**
	 * Adds the length of each written buffer to mPlayed; the track and format are ignored.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) -> mPlayed.addAndGet(data.length);

	@Before
	public void setUp() {
		// The microphone: silence, at the pace of real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
				try {
					// Sleeps as long as size samples last at 16000 per second, so 320 shorts take
					// 20 ms and capture runs no faster than real time; the buffer itself is not
					// written.
					Thread.sleep(size * 1000L / 16000);
				} catch (InterruptedException e) {
					// An interrupted read returns at once with zero samples rather than
					// rethrowing.
					return 0;
				}
				return size;
			}
		});
		// The listener is registered on the shadow class rather than on one track, so every
		// AudioTrack written during the test is counted.
		ShadowAudioTrack.addAudioDataListener(mSpeaker);
	}

	@After
	public void tearDown() {
		// Both hooks are static on the shadow classes; undoing them here keeps one test's
		// microphone and speaker from reaching the next test.
		ShadowAudioTrack.removeAudioDataListener(mSpeaker);
		ShadowAudioRecord.clearSource();
	}

	/** A media link that keeps what is sent on it. */
	private static class Wire implements IMediaTransport {
		/**
		 * Copy-on-write, so the test can read the list while a module's thread appends to it.
		 */
		final List<byte[]> rtp = new CopyOnWriteArrayList<byte[]>();

		@Override
		public void setCallBack(IMediaTransportCB cb) {
		}

		@Override
		public int sendRtp(byte[] data, int length) {
			// Copies only the first length bytes, so a sender that reuses its buffer cannot change
			// a packet already kept.
			rtp.add(java.util.Arrays.copyOf(data, length));
			return 0;
		}

		@Override
		public int sendRtcp(byte[] data, int length) {
			return 0;
		}

		@Override
		public int getRtpChannelCount() {
			return 1;
		}

		@Override
		public int getRtcpChannelCount() {
			return 1;
		}
	}

	/** Keeps the frames and levels that reach it, and the threads they came on. */
	private static class Sink implements IAudioSink, IVideoSink {
		final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
		final Set<Thread> threads = ConcurrentHashMap.newKeySet();

		@Override
		public void setFormat(int format, int width, int height) {
		}

		@Override
		public boolean onMedia(ByteBuffer data, int length, long timestamp, short rotation, boolean isKeyFrame) {
			// Math.max keeps a negative length from making Arrays.copyOf throw; such a frame is
			// kept as an empty array. array() needs a heap buffer that has a backing array.
			frames.add(java.util.Arrays.copyOf(data.array(), Math.max(length, 0)));
			return true;
		}

		@Override
		public void onMedia(ByteBuffer aFrame, int aLength, long aStamp) {
		}

		@Override
		public void onMedia(short[] pcmFrame, int aLength, long aStamp) {
			threads.add(Thread.currentThread());
			// Only the frame size is kept, as a zeroed array; the sample values are dropped.
			frames.add(new byte[aLength]);
		}
	}

	private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Checks up to 100 times, 50 ms apart (about 5 s), then checks once more and fails with
		// "timed out" if the condition still does not hold.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	@Test
	public void audioIsSentWithThePayloadTypeOfItsFormat() throws Exception {
		Wire wire = new Wire();
		AudioStreamingTransform streaming = new AudioStreamingTransform(wire);
		streaming.setFormat(AudioFormat.PCMU, 8000, 1);
		streaming.start();
		// 160 bytes at 8000 Hz is 20 ms of one-byte PCMU samples.
		streaming.onMedia(ByteBuffer.wrap(new byte[160]), 160, 1000);
		streaming.stop();
		// The second byte of an RTP header holds the marker bit above a 7-bit payload type, so
		// masking with 0x7F reads the payload type of the first packet sent.
		assertEquals(AudioFormat.PCMU, wire.rtp.get(0)[1] & 0x7F);
	}

	@Test
	public void microphoneRestartedAtOnceCapturesOnOneThread() throws Exception {
		MicSource mic = new MicSource();
		Sink sink = new Sink();
		mic.setFormat(android.media.AudioFormat.ENCODING_PCM_16BIT, 16000, android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO);
		mic.setSink(sink);
		mic.start();
		// A second start right after the first must not open another capture thread, or the sink's
		// thread set would hold two entries.
		mic.start();
		await(() -> sink.frames.size() >= 20);
		mic.stop();
		assertEquals(1, sink.threads.size());
	}

	@Test
	public void silenceIsTheLowestSoundLevel() throws Exception {
		List<Double> levels = new ArrayList<Double>();
		VadTransform vad = new VadTransform();
		vad.setCallback(levels::add);
		vad.setSink(new Sink());
		// 320 zero samples, 20 ms at 16 kHz, is the quietest input possible.
		vad.onMedia(new short[320], 320, 0);
		short[] hum = new short[320];
		// One sample of 1 gives the smallest non-zero energy, so it is the level silence must not
		// exceed.
		hum[0] = 1;
		vad.onMedia(hum, 320, 20);
		// The page shows (40 + dB) / 4: silence must not come out at the top of its scale.
		assertTrue("silence " + levels.get(0), levels.get(0) <= levels.get(1));
	}

	@Test
	public void aHeapFrameThatFailsToDecodeReachesNoSink() throws Exception {
		VP8DecodeTransform decoder = new VP8DecodeTransform();
		Sink sink = new Sink();
		decoder.setFormat(VideoFormat.VP8, 320, 240);
		decoder.setSink(sink);
		decoder.start();
		// 64 zero bytes wrapped on the heap are not a decodable VP8 key frame, so onMedia must
		// report false.
		assertFalse(decoder.onMedia(ByteBuffer.wrap(new byte[64]), 64, 0, (short) 0, true));
		decoder.stop();
		assertEquals(0, sink.frames.size());
	}

	@Test
	public void mediatorsReportAModuleThatFailsToStart() throws Exception {
		AudioMediator audio = new AudioMediator();
		// An encoder given no format refuses to start.
		audio.addTransform(new SpeexEncoderTransform());
		assertEquals(MediaResult.FAIL, audio.start(16000, AudioFormat.SPEEX, "SPEEX"));
		audio.stop();

		VideoMediator video = new VideoMediator();
		// A streaming transform given no format hands the decoder a format it refuses.
		video.addTransform(new VideoStreamingTransform(new Wire()));
		video.addTransform(new VP8DecodeTransform());
		assertEquals(MediaResult.FAIL, video.start(90000, VideoFormat.VP8, "VP8", 10, 512));
		video.stop();
	}

	@Test
	public void audioMediatorWithoutTransformsStopsItsRender() throws Exception {
		MicSource mic = new MicSource();
		mic.setFormat(android.media.AudioFormat.ENCODING_PCM_16BIT, 16000, android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO);
		AudioRender render = new AudioRender();
		AudioMediator audio = new AudioMediator();
		audio.setSource(mic);
		audio.setSink(render);
		assertEquals(MediaResult.OK, audio.start(16000, AudioFormat.RAW16, "RAW16"));
		audio.stop();
		// The count after stop is the baseline; a 320-sample frame handed to the render afterwards
		// must not add to it.
		int played = mPlayed.get();
		render.onMedia(new short[320], 320, 0);
		assertEquals("the speaker is closed", played, mPlayed.get());
	}

	@Test
	public void cameraMuteImageKeepsItsColours() throws Exception {
		CameraSourcePlus camera = new CameraSourcePlus();
		Sink sink = new Sink();
		camera.setupCamera(VideoFormat.NV21, 64, 48, CameraSourcePlus.MODE_BACK, 10);
		camera.setSink(sink);
		Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFE02020);
		camera.setMute(true, red);
		// The camera is never started; advancing the main looper by 150 ms lets the mute image
		// reach the sink as a frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		// The frame is laid out as I420: a 64x48 luma plane of 3072 bytes, then a 768-byte U plane
		// and a 768-byte V plane.
		byte[] i420 = sink.frames.get(0);
		// BT.601 of (224, 32, 32): U 100, V 212; swapped red and blue would give U 212, V 115.
		assertEquals(100, i420[64 * 48] & 0xFF);
		// 3072 * 5 / 4 = 3840 is the first V byte, just past the U plane.
		assertEquals(212, i420[64 * 48 * 5 / 4] & 0xFF);
	}

	@Test
	public void cameraStartsBeforeASinkIsSetAndLeavesNoThreadWhenItsSurfaceGoes() throws Exception {
		CameraSourcePlus camera = new CameraSourcePlus();
		camera.setupCamera(VideoFormat.NV21, 320, 240, CameraSourcePlus.MODE_BACK, 15);
		camera.start();
		// Starting and stopping with no sink and no preview must not throw.
		camera.stop();

		SurfaceView preview = camera.getPreview(RuntimeEnvironment.getApplication());
		camera.setSink(new Sink());
		camera.start();
		await(() -> outputThreads() == 1);
		// Plays the surface going away by calling surfaceDestroyed on every callback the preview
		// registered with its holder.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(preview.getHolder());
		}
		// Runs the main-looper work posted in reaction before waiting for the output thread to
		// end.
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> outputThreads() == 0);
		camera.stop();
	}

	private static int outputThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Counts every live thread in the JVM whose class is the camera's nested OutputThread,
			// so a thread left over from an earlier test would also count.
			count += thread.getClass().getName().endsWith("CameraSourcePlus$OutputThread") ? 1 : 0;
		}
		return count;
	}
}
