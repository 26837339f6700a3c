package com.taltario.virobaby.host;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.connection.manager.interfaces.IMediaTransportCB;
import com.taltario.qri.virobaby.util.GZipCompresser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the baby unit (another device), Bluetooth side: its three RFCOMM services, COMMAND,
 * AUDIO and VIDEO, each listening here on a loopback TCP port that the phone's Bluetooth
 * (PhoneBluetooth) joins the parent's RFCOMM socket for that UUID to. Every frame on them is
 * `AA lenHi lenLo payload AB` (payload < 1496 bytes). Commands are gzip'd; each is printed and
 * answered with "ack:" and the command. Audio and video each carry RTP and RTCP on their one
 * socket, streamed through a MediaPeer once both are joined. A new connection to a service
 * replaces the old one, as on a unit's RFCOMM server.
 */
public class BabyUnitPan {

    public static final UUID COMMAND_UUID = UUID.fromString("708BC9B4-4D2E-4A56-9A9C-420534634425");
    public static final UUID AUDIO_UUID = UUID.fromString("72F554B6-7A18-4728-A943-B89AC0583ACF");
    public static final UUID VIDEO_UUID = UUID.fromString("0C1357FB-6DD2-454F-B3A0-49A84E6B1B37");
    private static final int HEADER = 0xAA;
    private static final int TAIL = 0xAB;
    private static final int MAX_PAYLOAD = 1495;

    private final String mName;
    private final String mAddress;
    private final Service mCommand;
    private final Service mAudio;
    private final Service mVideo;
    private volatile boolean mOpen = true;
    private MediaPeer mMediaPeer = null;

    public BabyUnitPan(String name) throws IOException {
        mName = name;
        int hash = name.hashCode();
        mAddress = String.format("00:1A:7D:%02X:%02X:%02X", (hash >> 16) & 0xFF, (hash >> 8) & 0xFF, hash & 0xFF);
        mCommand = new Service("command") {
            @Override
            void onFrame(byte[] payload, int length) throws IOException {
                String text = BabyDataPlane.gunzipText(Arrays.copyOf(payload, length));
                Launcher.report("baby: command " + text);
                byte[] answer = GZipCompresser.compressGZip(("ack:" + text).getBytes(StandardCharsets.UTF_8));
                send(answer, answer.length);
            }
        };
        mAudio = new Service("audio");
        mVideo = new Service("video");
        Launcher.report("baby: " + name + " on Bluetooth " + mAddress + " (command port " + mCommand.getPort()
                + ", audio " + mAudio.getPort() + ", video " + mVideo.getPort() + ")");
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public UUID[] getUuids() {
        return new UUID[] {COMMAND_UUID, AUDIO_UUID, VIDEO_UUID};
    }

    /** The loopback port of the service with that UUID, or -1 when the unit has none. */
    public int getPort(UUID uuid) {
        Service service = uuid.equals(COMMAND_UUID) ? mCommand : uuid.equals(AUDIO_UUID) ? mAudio
                : uuid.equals(VIDEO_UUID) ? mVideo : null;
        return service == null ? -1 : service.getPort();
    }

    /** Switched off or out of range: every link and service ends. */
    public void close() {
        mOpen = false;
        mCommand.close();
        mAudio.close();
        mVideo.close();
        stopMedia();
        Launcher.report("baby: closed");
    }

    /** Media run while both media services are joined. */
    private synchronized void mediaChanged() {
        if (mOpen && mAudio.isJoined() && mVideo.isJoined()) {
            if (mMediaPeer == null) {
                try {
                    mMediaPeer = new MediaPeer(mVideo, mAudio);
                    mMediaPeer.start();
                } catch (RuntimeException | LinkageError e) {
                    // The command service still works without media.
                    Launcher.report("baby: no media: " + e);
                    mMediaPeer = null;
                }
            }
        } else {
            stopMedia();
        }
    }

    private synchronized void stopMedia() {
        if (mMediaPeer != null) {
            mMediaPeer.stop();
            mMediaPeer = null;
        }
    }

    /** One RFCOMM service; as a media transport, RTP and RTCP share its socket. */
    private class Service implements IMediaTransport {
        private final String mKind;
        private final ServerSocket mServer;
        private volatile Socket mLink = null;
        private volatile IMediaTransportCB mCallback = null;

        Service(String kind) throws IOException {
            mKind = kind;
            mServer = new ServerSocket();
            mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            BabyDataPlane.startThread("pan-" + kind, this::accept);
        }

        int getPort() {
            return mServer.getLocalPort();
        }

        boolean isJoined() {
            return mLink != null;
        }

        private void accept() {
            while (mOpen) {
                try {
                    Socket link = mServer.accept();
                    link.setTcpNoDelay(true);
                    Socket old = mLink;
                    mLink = link;
                    if (old != null) {
                        old.close();
                    }
                    Launcher.report("baby: " + mKind + " joined over Bluetooth");
                    BabyDataPlane.startThread("pan-" + mKind + "-link", () -> receive(link));
                    mediaChanged();
                } catch (IOException e) {
                    if (mOpen) {
                        Launcher.report("baby: " + mKind + " service: " + e);
                    }
                }
            }
        }

        /** Reads frames until the link ends; bytes before a header are skipped. */
        private void receive(Socket link) {
            byte[] payload = new byte[MAX_PAYLOAD];
            try {
                DataInputStream in = new DataInputStream(link.getInputStream());
                while (true) {
                    if (in.readUnsignedByte() != HEADER) {
                        continue;
                    }
                    int length = in.readUnsignedShort();
                    if (length > MAX_PAYLOAD) {
                        continue;
                    }
                    in.readFully(payload, 0, length);
                    if (in.readUnsignedByte() == TAIL) {
                        try {
                            onFrame(payload, length);
                        } catch (IOException | RuntimeException e) {
                            Launcher.report("baby: " + mKind + " frame: " + e);
                        }
                    }
                }
            } catch (EOFException e) {
                // the parent closed its socket
            } catch (IOException e) {
                // closed by a newer link or by close()
            }
            if (mLink == link) {
                mLink = null;
                if (mOpen) {
                    Launcher.report("baby: " + mKind + " link ended by the parent");
                }
                mediaChanged();
            }
        }

        /** A media frame: RTP and RTCP arrive together, told apart on the RTCP path by type. */
        void onFrame(byte[] payload, int length) throws IOException {
            IMediaTransportCB cb = mCallback;
            if (cb != null) {
                byte[] data = new byte[length];
                System.arraycopy(payload, 0, data, 0, length);
                cb.onRecvRtcp(data, length);
            }
        }

        /** One frame to the parent; 0 when written, -1 otherwise. */
        int send(byte[] data, int length) {
            Socket link = mLink;
            if (link == null || length > MAX_PAYLOAD) {
                return -1;
            }
            byte[] frame = new byte[length + 4];
            frame[0] = (byte) HEADER;
            frame[1] = (byte) (length >> 8);
            frame[2] = (byte) length;
            System.arraycopy(data, 0, frame, 3, length);
            frame[length + 3] = (byte) TAIL;
            try {
                OutputStream out = link.getOutputStream();
                synchronized (this) {
                    out.write(frame);
                }
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        void close() {
            try {
                mServer.close();
                Socket link = mLink;
                mLink = null;
                if (link != null) {
                    link.close();
                }
            } catch (IOException e) {
                Launcher.report("baby: close: " + e);
            }
        }

        @Override
        public void setCallBack(IMediaTransportCB cb) {
            mCallback = cb;
        }

        @Override
        public int sendRtp(byte[] data, int length) {
            return send(data, length);
        }

        @Override
        public int sendRtcp(byte[] data, int length) {
            return send(data, length);
        }

        @Override
        public int getRtpChannelCount() {
            return isJoined() ? 1 : 0;
        }

        @Override
        public int getRtcpChannelCount() {
            return isJoined() ? 1 : 0;
        }
    }
}
