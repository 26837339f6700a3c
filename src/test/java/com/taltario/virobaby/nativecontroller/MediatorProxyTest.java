/*
 * Runs MediatorProxy against a MediaPeer acting as a baby unit, over pairs of in-memory Link
 * transports: one pair for video and one for audio. connect builds the proxy on the app ends,
 * starts both engines and then starts the peer on the far ends. Robolectric shadows close the
 * loop: Mic feeds the shadow AudioRecord, and a listener on the shadow AudioTrack copies what is
 * played into mPlayed. Tests poll with await and measure levels as RMS in decibels relative to
 * full scale. They cover pictures, playback, voice detection, microphone sending and RTCP on a
 * shared channel.
 */
package com.taltario.virobaby.nativecontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.connection.manager.interfaces.IMediaTransportCB;
import com.taltario.virobaby.host.MediaPeer;
import com.taltario.virobaby.interfaces.INativeCtrlMediaCB;
import com.taltario.virobaby.util.MusicMamaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The media engine as NativeController joins it (MediatorProxy over the connection's video and
 * audio transports), against a baby unit's media peer over in-memory transports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediatorProxyTest {
	/**
	 * A sine of amplitude A has an RMS of A/√2; dividing by full scale 32767 and taking 20·log10
	 * gives dBFS. For amplitude 6000 that is 4243/32767 ≈ 0.13, about -17.8 dB.
	 */
	private static final double TONE_DB = 20 * Math.log10(MediaPeer.TONE_AMPLITUDE / Math.sqrt(2) / 32767);

	/**
	 * Filled from the proxy's callbacks on engine threads; copy-on-write lists let the test read
	 * them meanwhile.
	 */
	private final List<String> mPictures = new CopyOnWriteArrayList<String>();
	private final List<Double> mLevels = new CopyOnWriteArrayList<Double>();
	/**
	 * Every PCM buffer given to the shadow AudioTrack, guarded by its own monitor because played
	 * reads it from the test thread.
	 */
	private final ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) -> {
		synchronized (mPlayed) {
			mPlayed.write(data, 0, data.length);
		}
	};
	private MediatorProxy mProxy;
	private MediaPeer mPeer;
	/**
	 * Index 0 is the app end and index 1 the peer end; each pair is cross-linked, so what one end
	 * sends reaches the other.
	 */
	private final Link[] mVideo = Link.pair();
	private final Link[] mAudio = Link.pair();

	@Before
	public void setUp() {
		// Silence by default; the microphone test sets its own source.
		ShadowAudioRecord.setSource(new Mic(0));
		ShadowAudioTrack.addAudioDataListener(mSpeaker);
	}

	@After
	public void tearDown() {
		// mPeer is set only in connect, so it also tells whether mProxy exists.
		if (mPeer != null) {
			mPeer.stop();
			mProxy.stopAudioEngine();
			mProxy.stopVideoEngine();
		}
		ShadowAudioTrack.removeAudioDataListener(mSpeaker);
		ShadowAudioRecord.clearSource();
	}

	/** The app's side as onConnected builds it, and the peer streaming toward it. */
	private void connect(MediaPeer peer) {
		mProxy = new MediatorProxy(RuntimeEnvironment.getApplication(), new INativeCtrlMediaCB() {
			@Override
			public void onPictureTaken(String path) {
				mPictures.add(path);
			}

			@Override
			public void onSoundDetected(double decibel) {
				mLevels.add(decibel);
			}
		});
		mProxy.initFilter(mVideo[0], mAudio[0]);
		mProxy.startAudioEngine();
		mProxy.startVideoEngine();
		mPeer = peer;
		mPeer.start();
	}

	@Test
	public void pictureFromPeerIsDrawnAndSnapshotUprightAsPng() throws Exception {
		MediaPeer peer = new MediaPeer(mVideo[1], mAudio[1]);
		peer.setRotation(90);
		connect(peer);
		// Two completed frames, counted by marker bit, so the proxy has a picture to save.
		await(() -> mVideo[0].frames >= 2);
		mProxy.takePicture("snap");
		// The picture callback comes through the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, mPictures.size());
		File photo = new File(mPictures.get(0));
		// Saved in the photo folder on external storage, with a name ending in _snap.png after the
		// name given.
		assertEquals(new File(Environment.getExternalStorageDirectory(), MusicMamaUtil.PHOTO_FOLDER), photo.getParentFile());
		assertTrue(photo.getName().endsWith("_snap.png"));
		byte[] file = Files.readAllBytes(photo.toPath());
		Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
		// Turned a quarter clockwise: the top-left quadrant is now at the top right, and so on.
		assertEquals(MediaPeer.HEIGHT, png.getWidth());
		assertEquals(MediaPeer.WIDTH, png.getHeight());
		// One point inside each quadrant of the upright picture, as x and y; q indexes
		// QUADRANT_COLOURS.
		int[][] centres = {{179, 80}, {179, 240}, {59, 80}, {59, 240}};
		for (int q = 0; q < 4; q++) {
			int got = png.getPixel(centres[q][0], centres[q][1]);
			int want = MediaPeer.QUADRANT_COLOURS[q];
			// Shifts 0, 8 and 16 compare the blue, green and red bytes of the ARGB value, each
			// within 40; alpha is not compared.
			for (int shift = 0; shift <= 16; shift += 8) {
				assertEquals("quadrant " + q, (want >> shift) & 0xFF, (got >> shift) & 0xFF, 40);
			}
		}
	}

	@Test
	public void toneFromPeerIsPlayedAtItsLevelAndVadReportsIt() throws Exception {
		connect(new MediaPeer(mVideo[1], mAudio[1]));
		// Waits for SAMPLE_RATE samples of playback.
		await(() -> played().length >= MediaPeer.SAMPLE_RATE);
		short[] pcm = played();
		// Only the second half is measured, so the start of playback does not weigh in; it must be
		// within 2 dB of the tone.
		assertEquals(TONE_DB, level(Arrays.copyOfRange(pcm, pcm.length / 2, pcm.length)), 2);
		// No level is reported before VAD is enabled.
		assertTrue("VAD is off until enabled", mLevels.isEmpty());

		mProxy.enableVadTransform(true);
		await(() -> mLevels.size() >= 2);
		// The second report is checked against the tone level.
		assertEquals(TONE_DB, mLevels.get(1), 2);

		// Walkie-talkie mutes the speaker.
		mProxy.enableAudioRender(false);
		// Lets buffers already handed to the track drain before counting; the next 300 ms must
		// then add nothing.
		Thread.sleep(100);
		int before = played().length;
		Thread.sleep(300);
		assertEquals(before, played().length);
	}

	@Test
	public void microphoneReachesPeerAsSpeexOnlyWhenEnabled() throws Exception {
		final List<Short> heard = new ArrayList<Short>();
		// Replaces setUp's silent source with a tone of amplitude 6000.
		ShadowAudioRecord.setSource(new Mic(6000));
		connect(new MediaPeer(mVideo[1], mAudio[1]) {
			@Override
			protected void onHeard(short[] pcm, int length) {
				synchronized (heard) {
					for (int i = 0; i < length; i++) {
						heard.add(pcm[i]);
					}
				}
			}
		});
		Thread.sleep(400);
		// After 400 ms the peer end has received no RTP, so nothing is sent before the microphone
		// is enabled.
		assertEquals("the microphone starts muted", 0, mAudio[1].rtp.size());

		mProxy.enableMicroPhone(true);
		await(() -> heard.size() >= MediaPeer.SAMPLE_RATE);
		// The RTP payload type is the low seven bits of the second byte; the sent audio must carry
		// 97.
		assertEquals(97, mAudio[1].rtp.get(0)[1] & 0x7F);
		// The last half second of what the peer decoded.
		short[] pcm = new short[MediaPeer.SAMPLE_RATE / 2];
		synchronized (heard) {
			for (int i = 0; i < pcm.length; i++) {
				pcm[i] = heard.get(heard.size() - pcm.length + i);
			}
		}
		assertEquals(20 * Math.log10(6000 / Math.sqrt(2) / 32767), level(pcm), 2);
		int crossings = 0;
		for (int i = 1; i < pcm.length; i++) {
			crossings += (pcm[i - 1] < 0) != (pcm[i] < 0) ? 1 : 0;
		}
		// A sine crosses zero twice per cycle: 1000 cycles a second × 0.5 s × 2 gives 1000, within
		// 50.
		assertEquals("1 kHz: 1000 crossings in half a second", 1000, crossings, 50);
	}

	@Test
	public void rtpAndRtcpOnOneChannelAreEachHandled() throws Exception {
		// Set before connect, so every packet to the app's audio end arrives through onRecvRtcp.
		mAudio[0].shared = true;
		connect(new MediaPeer(mVideo[1], mAudio[1]));
		await(() -> played().length >= MediaPeer.SAMPLE_RATE / 2 && !mAudio[0].rtcpResults.isEmpty());
		// Playback still reaches the tone level, within 4 dB, although RTP came in on the RTCP
		// path.
		assertEquals(TONE_DB, level(played()), 4);
		// Every packet the peer sent as RTCP was accepted, returning 0.
		for (int result : mAudio[0].rtcpResults) {
			assertEquals("a sender report is read as RTCP", 0, result);
		}
		// The first 12 bytes of a received RTCP packet, passed straight to the proxy's callback.
		byte[] cut = Arrays.copyOf(mAudio[0].rtcp.get(0), 12);
		assertEquals("a cut-off RTCP packet is refused", -1, mAudio[0].callback.onRecvRtcp(cut, cut.length));
	}

	private short[] played() {
		byte[] bytes;
		synchronized (mPlayed) {
			bytes = mPlayed.toByteArray();
		}
		// Read as 16-bit samples in native byte order; an odd trailing byte is dropped by the
		// halving.
		short[] pcm = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(pcm);
		return pcm;
	}

	/**
	 * RMS in dBFS: the square root of the mean square, divided by 32767. s * s stays within int,
	 * since 32768² ≈ 1.07e9. An empty array gives 0/0, which is NaN.
	 */
	private static double level(short[] pcm) {
		double sum = 0;
		for (short s : pcm) {
			sum += s * s;
		}
		return 20 * Math.log10(Math.sqrt(sum / pcm.length) / 32767);
	}

	/**
	 * Checks up to 200 times, 50 ms apart, ten seconds in all, then asserts once more so a late
	 * success still passes.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	/** The phone's microphone: a 1 kHz tone of the given amplitude, at the pace of real time. */
	private static class Mic implements ShadowAudioRecord.AudioRecordSource {
		private final int mAmplitude;
		private long mSample = 0;

		Mic(int amplitude) {
			mAmplitude = amplitude;
		}

		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
			try {
				// Sleeps as long as the samples would take to record, size/SAMPLE_RATE seconds.
				Thread.sleep(size * 1000L / MediaPeer.SAMPLE_RATE);
			} catch (InterruptedException e) {
				// Interrupted while waiting, so no samples are returned.
				return 0;
			}
			// mSample keeps counting across reads, so the tone's phase continues without a jump.
			for (int i = 0; i < size; i++, mSample++) {
				buffer[offset + i] = (short) (mAmplitude * Math.sin(2 * Math.PI * 1000 * mSample / MediaPeer.SAMPLE_RATE));
			}
			return size;
		}
	}

	/**
	 * One end of an in-memory media link: what it sends arrives at the other end's callback, on
	 * that end's own thread as from a network (a sender holding its session does not wait for the
	 * receiving one). With shared, everything arrives on the RTCP path, as one Bluetooth channel
	 * carries both.
	 */
	private static class Link implements IMediaTransport {
		Link other;
		/**
		 * When true, RTP arriving at this end goes to onRecvRtcp.
		 */
		boolean shared;
		volatile IMediaTransportCB callback;
		volatile int frames;
		final List<byte[]> rtp = new CopyOnWriteArrayList<byte[]>();
		final List<byte[]> rtcp = new CopyOnWriteArrayList<byte[]>();
		final List<Integer> rtcpResults = new CopyOnWriteArrayList<Integer>();
		/**
		 * One thread per end keeps arrival order; it is a daemon, so a live executor does not keep
		 * the JVM running.
		 */
		final ExecutorService arrivals = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "link");
			thread.setDaemon(true);
			return thread;
		});

		static Link[] pair() {
			Link app = new Link();
			Link peer = new Link();
			app.other = peer;
			peer.other = app;
			return new Link[] {app, peer};
		}

		private int receive(byte[] data, int length, boolean isRtcp) {
			IMediaTransportCB cb = callback;
			// With no callback set yet, the packet is refused with -1 and not recorded.
			if (cb == null) {
				return -1;
			}
			// Copied now, because the sender may reuse its buffer once send returns.
			byte[] packet = Arrays.copyOf(data, length);
			// Handled on this end's thread so the sender does not wait for the receiver; 0 means
			// queued, not handled.
			arrivals.execute(() -> {
				if (isRtcp) {
					rtcp.add(packet);
					rtcpResults.add(cb.onRecvRtcp(packet, length));
				} else {
					// In shared mode the RTP packet goes to onRecvRtcp and its result is
					// discarded; it still counts in rtp and frames.
					if (shared) {
						cb.onRecvRtcp(packet, length);
					} else {
						cb.onRecvRtp(packet, length);
					}
					rtp.add(packet);
					// The top bit of byte 1 is the RTP marker, counted here as the end of a video
					// frame.
					frames += (packet[1] & 0x80) != 0 ? 1 : 0;
				}
			});
			return 0;
		}

		@Override
		public void setCallBack(IMediaTransportCB cb) {
			callback = cb;
		}

		@Override
		public int sendRtp(byte[] data, int length) {
			return other.receive(data, length, false);
		}

		@Override
		public int sendRtcp(byte[] data, int length) {
			return other.receive(data, length, true);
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
}
