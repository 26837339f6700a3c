package com.taltario.virobaby.host;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.media.audio.AudioFormat;
import com.taltario.qtalk.media.audio.AudioMediator;
import com.taltario.qtalk.media.audio.AudioStreamingTransform;
import com.taltario.qtalk.media.audio.IAudioSink;
import com.taltario.qtalk.media.audio.SpeexDecoderTransform;
import com.taltario.qtalk.media.audio.SpeexEncoderTransform;
import com.taltario.qtalk.media.video.VP8EncodeTransform;
import com.taltario.qtalk.media.video.VideoFormat;
import com.taltario.qtalk.media.video.VideoMediator;
import com.taltario.qtalk.media.video.VideoStreamingTransform;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a baby unit's media (another device): through the project's own sending classes
 * (VP8EncodeTransform + VideoStreamingTransform, SpeexEncoderTransform + AudioStreamingTransform)
 * it streams a generated moving picture as VP8 (PT 98, 320x240, 10 fps) and a generated tone as
 * Speex (PT 97, 16 kHz, 20 ms frames) over the transports given, and decodes the Speex audio it
 * receives, printing its level once a second ("baby: heard level N dB").
 * The picture: four coloured quadrants (QUADRANT_COLOURS: top left, top right, bottom left,
 * bottom right) and a black square moving along the band between them.
 */
public class MediaPeer {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final int FPS = 10;
    public static final int SAMPLE_RATE = 16000;
    public static final int FRAME_MS = 20;
    public static final int TONE_HZ = 440;
    public static final int TONE_AMPLITUDE = 8000;
    public static final int[] QUADRANT_COLOURS = {0xFFE02020, 0xFF20C020, 0xFF2020E0, 0xFFF0F0F0};
    private static final int SQUARE = 32;

    private final IMediaTransport mVideoTransport;
    private final IMediaTransport mAudioTransport;
    private VideoMediator mVideo;
    private AudioMediator mAudio;
    private VP8EncodeTransform mVideoEncoder;
    private SpeexEncoderTransform mAudioEncoder;
    private ScheduledExecutorService mClock;
    private long mTick;
    private long mStartStamp;
    private volatile short mRotation = 0;
    private int mHeardFrames;

    public MediaPeer(IMediaTransport videoTransport, IMediaTransport audioTransport) {
        mVideoTransport = videoTransport;
        mAudioTransport = audioTransport;
    }

    /** Starts streaming (and hearing) until stop. */
    public synchronized void start() {
        if (mClock != null) {
            return;
        }
        try {
            mVideoEncoder = new VP8EncodeTransform();
            mVideoEncoder.setFormat(VideoFormat.NV21, WIDTH, HEIGHT);
            mVideo = new VideoMediator();
            mVideo.addTransform(mVideoEncoder);
            mVideo.addTransform(new VideoStreamingTransform(mVideoTransport));
            mVideo.start(90000, VP8EncodeTransform.DEFAULT_ID, VP8EncodeTransform.CODEC_NAME, FPS, 512);
            // A key frame every second: a parent whose chain comes up after the first one (the
            // stream starts with the link) has a picture within a second.
            mVideoEncoder.setGop(FPS);

            mAudioEncoder = new SpeexEncoderTransform();
            mAudioEncoder.setFormat(AudioFormat.RAW16, SAMPLE_RATE, 1);
            mAudio = new AudioMediator();
            mAudio.addTransform(mAudioEncoder);
            mAudio.addTransform(new AudioStreamingTransform(mAudioTransport));
            mAudio.addTransform(new SpeexDecoderTransform());
            mAudio.setSink(new Ear());
            mAudio.start(SAMPLE_RATE, AudioFormat.SPEEX, "SPEEX");
        } catch (FailedOperateException | UnSupportException e) {
            throw new IllegalStateException("media peer: " + e, e);
        }
        mTick = 0;
        mStartStamp = System.currentTimeMillis();
        mClock = Executors.newSingleThreadScheduledExecutor();
        mClock.scheduleAtFixedRate(this::tick, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (mClock == null) {
            return;
        }
        mClock.shutdown();
        try {
            mClock.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mClock = null;
        mAudio.stop();
        mVideo.stop();
    }

    /** The camera's rotation sent with each picture: degrees clockwise that make it upright. */
    public void setRotation(int degrees) {
        mRotation = (short) degrees;
    }

    /** Each decoded frame heard; the array is reused after the call. */
    protected void onHeard(short[] pcm, int length) {
    }

    /** Every 20 ms a frame of tone; every 100 ms a picture. */
    private void tick() {
        long stamp = mStartStamp + mTick * FRAME_MS;
        try {
            mAudioEncoder.onMedia(tone(mTick * SAMPLE_RATE * FRAME_MS / 1000, SAMPLE_RATE * FRAME_MS / 1000), SAMPLE_RATE * FRAME_MS / 1000, stamp);
            if (mTick % (1000 / FPS / FRAME_MS) == 0) {
                byte[] nv21 = picture((int) (mTick / (1000 / FPS / FRAME_MS)));
                mVideoEncoder.onMedia(ByteBuffer.wrap(nv21), nv21.length, stamp, mRotation, false);
            }
        } catch (Exception e) {
            Launcher.report("baby: media send: " + e);
        }
        mTick++;
    }

    /** count samples of the tone from sample index first on. */
    static short[] tone(long first, int count) {
        short[] pcm = new short[count];
        for (int i = 0; i < count; i++) {
            pcm[i] = (short) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * (first + i) / SAMPLE_RATE));
        }
        return pcm;
    }

    /** Picture n (NV21): the quadrants and the square, which moves 8 pixels a picture. */
    static byte[] picture(int n) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        int squareX = (n * 8) % (WIDTH - SQUARE);
        int squareY = (HEIGHT - SQUARE) / 2;
        for (int y = 0; y < HEIGHT; y += 2) {
            for (int x = 0; x < WIDTH; x += 2) {
                boolean inSquare = x >= squareX && x < squareX + SQUARE && y >= squareY && y < squareY + SQUARE;
                int rgb = inSquare ? 0xFF000000 : QUADRANT_COLOURS[(y < HEIGHT / 2 ? 0 : 2) + (x < WIDTH / 2 ? 0 : 1)];
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                byte luma = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                nv21[y * WIDTH + x] = luma;
                nv21[y * WIDTH + x + 1] = luma;
                nv21[(y + 1) * WIDTH + x] = luma;
                nv21[(y + 1) * WIDTH + x + 1] = luma;
                int chroma = WIDTH * HEIGHT + (y / 2) * WIDTH + x;
                nv21[chroma] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                nv21[chroma + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        return nv21;
    }

    /** The end of the receiving chain: measures and reports what the baby hears. */
    private class Ear implements IAudioSink {
        @Override
        public void setFormat(int format, int sampleRate, int channels) {
        }

        @Override
        public void onMedia(ByteBuffer frame, int length, long stamp) throws UnSupportException {
            throw new UnSupportException("PCM comes as short[]");
        }

        @Override
        public void onMedia(short[] pcm, int length, long stamp) {
            long sum = 0;
            for (int i = 0; i < length; i++) {
                sum += pcm[i] * pcm[i];
            }
            double rms = Math.sqrt((double) sum / Math.max(1, length));
            // The level of these 20 ms in dB of full scale, as VadTransform reckons it.
            double level = rms == 0 ? -96 : 20 * Math.log10(rms / 32767);
            onHeard(pcm, length);
            if (++mHeardFrames % (1000 / FRAME_MS) == 0) {
                Launcher.report("baby: heard level " + Math.round(level) + " dB");
            }
        }
    }
}
