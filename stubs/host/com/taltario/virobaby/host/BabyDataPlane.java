package com.taltario.virobaby.host;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.connection.manager.interfaces.IMediaTransportCB;
import com.taltario.qri.virobaby.util.GZipCompresser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the baby unit (another device): its side of one link's data plane, shared by the
 * LAN and WAN stand-ins. One command socket and four media sockets (audio and video RTP, each
 * with RTCP on RTP + 1) on 127.0.0.1. Toward the parent it sends keep-alives from every media
 * port, acknowledges and answers the parent's commands, streams its picture and tone through a
 * MediaPeer, and reports the parent gone once its keep-alives stop.
 */
public class BabyDataPlane {

    private static final String LOOPBACK = "127.0.0.1";
    private static final int TICK_MS = 250;
    private static final int KEEPALIVE_TICKS = 4;     // media keep-alives every 1 s
    private static final int COMMAND_RETRY = 50;      // as many resends as the parent allows
    private static final long GONE_MS = 3000;

    private final DatagramSocket mCommandSocket;
    private final DatagramSocket mAudioRtpSocket;
    private final DatagramSocket mAudioRtcpSocket;
    private final DatagramSocket mVideoRtpSocket;
    private final DatagramSocket mVideoRtcpSocket;
    private final SocketTransport mAudioTransport;
    private final SocketTransport mVideoTransport;

    private InetSocketAddress mParentCommand = null;
    private final List<byte[]> mCommandQueue = new ArrayList<byte[]>();   // gzip'd, head first
    private int mCommandSeq = 0;
    private int mHeadTries = 0;
    private int mLastParentSeq = -1;
    private short mKeepAliveSeq = 0;
    private volatile long mLastHeard = 0;
    private volatile boolean mRunning = false;
    private volatile boolean mAnswering = true;
    private MediaPeer mMediaPeer = null;

    public BabyDataPlane() throws IOException {
        mCommandSocket = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        DatagramSocket[] audio = openPair();
        DatagramSocket[] video = openPair();
        mAudioRtpSocket = audio[0];
        mAudioRtcpSocket = audio[1];
        mVideoRtpSocket = video[0];
        mVideoRtcpSocket = video[1];
        mAudioTransport = new SocketTransport(mAudioRtpSocket, mAudioRtcpSocket);
        mVideoTransport = new SocketTransport(mVideoRtpSocket, mVideoRtcpSocket);
    }

    /** An even RTP port with its RTCP port (RTP + 1) free too, as the parent expects. */
    private static DatagramSocket[] openPair() throws IOException {
        for (int i = 0; i < 100; i++) {
            DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
            int port = rtp.getLocalPort();
            if (port % 2 == 0 && port < 65535) {
                try {
                    return new DatagramSocket[] {rtp, new DatagramSocket(new InetSocketAddress(LOOPBACK, port + 1))};
                } catch (IOException busy) {
                    // taken: try another pair
                }
            }
            rtp.close();
        }
        throw new IOException("no free RTP/RTCP port pair");
    }

    public int getCommandPort() {
        return mCommandSocket.getLocalPort();
    }

    public int getAudioRtpPort() {
        return mAudioRtpSocket.getLocalPort();
    }

    public int getVideoRtpPort() {
        return mVideoRtpSocket.getLocalPort();
    }

    /** Starts the link toward the parent's ports (RTCP = RTP + 1), its media included. */
    public synchronized void start(InetAddress parentIp, int parentCommandPort, int parentAudioRtpPort, int parentVideoRtpPort) {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mLastHeard = System.currentTimeMillis();
        mParentCommand = new InetSocketAddress(parentIp, parentCommandPort);
        mAudioTransport.setParent(parentIp, parentAudioRtpPort);
        mVideoTransport.setParent(parentIp, parentVideoRtpPort);
        startThread("command", this::receiveCommands);
        mAudioTransport.startReceiving();
        mVideoTransport.startReceiving();
        startThread("ticker", this::tick);
        try {
            mMediaPeer = new MediaPeer(mVideoTransport, mAudioTransport);
            mMediaPeer.start();
        } catch (RuntimeException | LinkageError e) {
            // The link itself still works without media.
            Launcher.report("baby: no media: " + e);
            mMediaPeer = null;
        }
    }

    /**
     * Goes silent on this link as a unit that drops off would: no more keep-alives, ACKs,
     * commands or media. The parent then finds the link lost.
     */
    public void stopAnswering() {
        mAnswering = false;
        stopMedia();
        Launcher.report("baby: stopped answering");
    }

    public void stop() {
        mRunning = false;
        stopMedia();
        mCommandSocket.close();
        mAudioRtpSocket.close();
        mAudioRtcpSocket.close();
        mVideoRtpSocket.close();
        mVideoRtcpSocket.close();
    }

    private synchronized void stopMedia() {
        if (mMediaPeer != null) {
            mMediaPeer.stop();
            mMediaPeer = null;
        }
    }

    static void startThread(String name, Runnable body) {
        Thread thread = new Thread(body, "baby-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean isKeepAlive(byte[] data, int length) {
        return length == 4 && data[0] == (byte) 0xCA && data[3] == (byte) 0xCB;
    }

    /** Resends the head command, sends media keep-alives every second and watches the parent. */
    private void tick() {
        int ticks = 0;
        while (mRunning) {
            try {
                Thread.sleep(TICK_MS);
                if (!mRunning) {
                    break;
                }
                if (System.currentTimeMillis() - mLastHeard > GONE_MS) {
                    Launcher.report("baby: parent gone");
                    stop();
                    break;
                }
                if (!mAnswering) {
                    continue;
                }
                resendHeadCommand();
                if (ticks++ % KEEPALIVE_TICKS == 0) {
                    mKeepAliveSeq = (short) ((mKeepAliveSeq + 1) % Short.MAX_VALUE);
                    byte[] keepAlive = {(byte) 0xCA, (byte) (mKeepAliveSeq >> 8), (byte) mKeepAliveSeq, (byte) 0xCB};
                    mAudioTransport.sendKeepAlive(keepAlive);
                    mVideoTransport.sendKeepAlive(keepAlive);
                }
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                if (mRunning) {
                    Launcher.report("baby: send failed: " + e);
                }
            }
        }
    }

    /** Stop-and-wait as the parent does: the head goes out every tick until its ACK comes. */
    private void resendHeadCommand() throws IOException {
        byte[] packet;
        synchronized (mCommandQueue) {
            if (mCommandQueue.isEmpty()) {
                return;
            }
            if (mHeadTries++ >= COMMAND_RETRY) {
                byte[] head = mCommandQueue.remove(0);
                Launcher.report("baby: command " + (((head[2] & 0xFF) << 8) | (head[3] & 0xFF)) + " never acknowledged");
                mHeadTries = 0;
                return;
            }
            packet = mCommandQueue.get(0);
        }
        mCommandSocket.send(new DatagramPacket(packet, packet.length, mParentCommand));
    }

    /** Queues a command to the parent: DA DB seq + gzip(text). */
    private void sendCommand(String text) throws IOException {
        byte[] body = GZipCompresser.compressGZip(text.getBytes(StandardCharsets.UTF_8));
        synchronized (mCommandQueue) {
            int seq = mCommandSeq++ & 0xFFFF;
            byte[] packet = new byte[body.length + 4];
            packet[0] = (byte) 0xDA;
            packet[1] = (byte) 0xDB;
            packet[2] = (byte) (seq >> 8);
            packet[3] = (byte) seq;
            System.arraycopy(body, 0, packet, 4, body.length);
            if (mCommandQueue.isEmpty()) {
                mHeadTries = 0;
            }
            mCommandQueue.add(packet);
        }
    }

    private void receiveCommands() {
        byte[] buf = new byte[1500];
        while (mRunning) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mCommandSocket.receive(p);
                int length = p.getLength();
                mLastHeard = System.currentTimeMillis();
                if (!mAnswering || isKeepAlive(buf, length) || length < 4
                        || buf[0] != (byte) 0xDA || buf[1] != (byte) 0xDB) {
                    continue;
                }
                int seq = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
                if (length == 4) {
                    synchronized (mCommandQueue) {
                        if (!mCommandQueue.isEmpty()) {
                            byte[] head = mCommandQueue.get(0);
                            if (head[2] == buf[2] && head[3] == buf[3]) {
                                mCommandQueue.remove(0);
                                mHeadTries = 0;
                            }
                        }
                    }
                    continue;
                }
                byte[] ack = {(byte) 0xDA, (byte) 0xDB, buf[2], buf[3]};
                mCommandSocket.send(new DatagramPacket(ack, ack.length, p.getSocketAddress()));
                if (seq == mLastParentSeq) {
                    continue;   // a resend whose ACK was late
                }
                mLastParentSeq = seq;
                String text = gunzipText(Arrays.copyOfRange(buf, 4, length));
                Launcher.report("baby: command " + text);
                sendCommand("ack:" + text);
            } catch (IOException e) {
                if (mRunning) {
                    Launcher.report("baby: command channel: " + e);
                }
            }
        }
    }

    /** The text of a gzip'd command, unpacked by the app's own GZipCompresser. */
    static String gunzipText(byte[] data) throws IOException {
        byte[] text = GZipCompresser.uncompressGZip(data);
        if (text == null) {
            throw new IOException("not gzip data");
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    /** One media kind (RTP + RTCP sockets) as the MediaPeer's transport toward the parent. */
    private class SocketTransport implements IMediaTransport {
        private final DatagramSocket mRtp;
        private final DatagramSocket mRtcp;
        private volatile InetSocketAddress mParentRtp = null;
        private volatile InetSocketAddress mParentRtcp = null;
        private volatile IMediaTransportCB mCallback = null;

        SocketTransport(DatagramSocket rtp, DatagramSocket rtcp) {
            mRtp = rtp;
            mRtcp = rtcp;
        }

        void setParent(InetAddress ip, int rtpPort) {
            mParentRtp = new InetSocketAddress(ip, rtpPort);
            mParentRtcp = new InetSocketAddress(ip, rtpPort + 1);
        }

        void sendKeepAlive(byte[] keepAlive) throws IOException {
            mRtp.send(new DatagramPacket(keepAlive, keepAlive.length, mParentRtp));
            mRtcp.send(new DatagramPacket(keepAlive, keepAlive.length, mParentRtcp));
        }

        void startReceiving() {
            startThread("rtp" + mRtp.getLocalPort(), () -> receive(mRtp, false));
            startThread("rtcp" + mRtcp.getLocalPort(), () -> receive(mRtcp, true));
        }

        private void receive(DatagramSocket socket, boolean rtcp) {
            byte[] buf = new byte[1500];
            while (mRunning) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    int length = p.getLength();
                    if (isKeepAlive(buf, length)) {
                        mLastHeard = System.currentTimeMillis();
                        continue;
                    }
                    IMediaTransportCB cb = mCallback;
                    if (cb != null && mAnswering) {
                        byte[] data = new byte[length];
                        System.arraycopy(buf, 0, data, 0, length);
                        if (rtcp) {
                            cb.onRecvRtcp(data, length);
                        } else {
                            cb.onRecvRtp(data, length);
                        }
                    }
                } catch (IOException e) {
                    if (mRunning) {
                        Launcher.report("baby: media channel: " + e);
                    }
                } catch (RuntimeException e) {
                    Launcher.report("baby: media receive: " + e);
                }
            }
        }

        @Override
        public void setCallBack(IMediaTransportCB cb) {
            mCallback = cb;
        }

        @Override
        public int sendRtp(byte[] data, int length) {
            return send(mRtp, mParentRtp, data, length);
        }

        @Override
        public int sendRtcp(byte[] data, int length) {
            return send(mRtcp, mParentRtcp, data, length);
        }

        private int send(DatagramSocket socket, InetSocketAddress to, byte[] data, int length) {
            if (to == null || !mRunning || !mAnswering) {
                return -1;
            }
            try {
                socket.send(new DatagramPacket(data, length, to));
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int getRtpChannelCount() {
            return mParentRtp != null ? 1 : 0;
        }

        @Override
        public int getRtcpChannelCount() {
            return mParentRtcp != null ? 1 : 0;
        }
    }
}
