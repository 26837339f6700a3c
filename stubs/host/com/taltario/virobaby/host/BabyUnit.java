package com.taltario.virobaby.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for the baby unit (another device), LAN side: advertises `_vb._udp.local.` with JmDNS
 * bound to 127.0.0.1 only, answers the parent's 12-byte exchange on its exchange socket and then
 * runs a BabyDataPlane toward that parent. One link at a time; a new exchange replaces the old one.
 */
public class BabyUnit {

    private static final String SERVICE_TYPE = "_vb._udp.local.";
    private static final byte INFO_HEADER = (byte) 0xAA;
    private static final byte INFO_FOOTER = (byte) 0xAB;
    private static final byte ACK_HEADER = (byte) 0xBA;
    private static final byte ACK_FOOTER = (byte) 0xBB;
    private static final int EXCHANGE_LENGTH = 12;
    private static final int EXCHANGE_RETRY = 30;
    private static final int EXCHANGE_INTERVAL_MS = 500;

    private final DatagramSocket mExchangeSocket;
    private final JmDNS mJmdns;
    private volatile boolean mOpen = true;
    private int mSeq = 0;
    private Exchange mExchange = null;
    private BabyDataPlane mDataPlane = null;

    /** One answered exchange: the parent's ports and our info packet, resent until ACKed. */
    private class Exchange {
        final SocketAddress mParent;
        final int mParentSeq;
        final int mCommandPort;
        final int mAudioRtpPort;
        final int mVideoRtpPort;
        final int mSeq;
        final byte[] mInfo;
        final BabyDataPlane mPlane;
        volatile boolean mAcked = false;

        Exchange(SocketAddress parent, byte[] p, int seq) throws IOException {
            mParent = parent;
            mParentSeq = field(p, 1);
            mCommandPort = field(p, 5);
            mAudioRtpPort = field(p, 7);
            mVideoRtpPort = field(p, 9);
            mSeq = seq;
            mPlane = new BabyDataPlane();
            mInfo = new byte[EXCHANGE_LENGTH];
            mInfo[0] = INFO_HEADER;
            put(mInfo, 1, seq);
            put(mInfo, 3, mExchangeSocket.getLocalPort());
            put(mInfo, 5, mPlane.getCommandPort());
            put(mInfo, 7, mPlane.getAudioRtpPort());
            put(mInfo, 9, mPlane.getVideoRtpPort());
            mInfo[11] = INFO_FOOTER;
        }
    }

    public BabyUnit(String name) throws IOException {
        // 127.0.0.1 carrying the name: JmDNS takes its host name from the address's own name
        // (a lookup would give "localhost") and binds to 127.0.0.1 alone.
        InetAddress loopback = InetAddress.getByAddress(name, new byte[] {127, 0, 0, 1});
        mExchangeSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        mJmdns = JmDNS.create(loopback, name);
        mJmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, mExchangeSocket.getLocalPort(), 0, 0,
                new HashMap<String, String>()));
        Launcher.report("baby: registered " + name + " as " + SERVICE_TYPE + " on 127.0.0.1:" + mExchangeSocket.getLocalPort());
        BabyDataPlane.startThread("exchange", this::receive);
    }

    /** The current link goes silent (no keep-alives, ACKs, commands or media); a new exchange is answered again. */
    public synchronized void stopAnswering() {
        if (mDataPlane != null) {
            mDataPlane.stopAnswering();
        }
    }

    public void close() {
        mOpen = false;
        synchronized (this) {
            if (mDataPlane != null) {
                mDataPlane.stop();
                mDataPlane = null;
            }
        }
        mExchangeSocket.close();
        try {
            mJmdns.unregisterAllServices();
            mJmdns.close();
        } catch (IOException e) {
            Launcher.report("baby: close: " + e);
        }
        Launcher.report("baby: closed");
    }

    private static int field(byte[] p, int offset) {
        return ((p[offset] & 0xFF) << 8) | (p[offset + 1] & 0xFF);
    }

    private static void put(byte[] p, int offset, int value) {
        p[offset] = (byte) (value >> 8);
        p[offset + 1] = (byte) value;
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        mExchangeSocket.send(new DatagramPacket(data, data.length, to));
    }

    private void receive() {
        byte[] buf = new byte[1500];
        while (mOpen) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mExchangeSocket.receive(p);
                if (p.getLength() == EXCHANGE_LENGTH && buf[0] == INFO_HEADER && buf[11] == INFO_FOOTER) {
                    onParentInfo(buf, p.getSocketAddress());
                } else if (p.getLength() == 4 && buf[0] == ACK_HEADER && buf[3] == ACK_FOOTER) {
                    onParentAck(field(buf, 1), p.getSocketAddress(), p.getAddress());
                }
            } catch (IOException e) {
                if (mOpen) {
                    Launcher.report("baby: exchange: " + e);
                }
            }
        }
    }

    /** ACKs the parent's info packet, then answers with ours, once per new exchange. */
    private void onParentInfo(byte[] p, SocketAddress from) throws IOException {
        send(new byte[] {ACK_HEADER, p[1], p[2], ACK_FOOTER}, from);
        final Exchange exchange;
        synchronized (this) {
            if (mExchange != null && mExchange.mParent.equals(from) && mExchange.mParentSeq == field(p, 1)) {
                return;   // a resend of the exchange already answered
            }
            if (mDataPlane != null) {
                mDataPlane.stop();
                mDataPlane = null;
            }
            if (mExchange != null && !mExchange.mAcked) {
                mExchange.mPlane.stop();
            }
            mSeq = (mSeq + 1) & 0xFFFF;
            exchange = new Exchange(from, p, mSeq);
            mExchange = exchange;
        }
        BabyDataPlane.startThread("exchange-sender", () -> {
            for (int i = 0; i <= EXCHANGE_RETRY && mOpen && !exchange.mAcked && mExchange == exchange; i++) {
                try {
                    send(exchange.mInfo, exchange.mParent);
                    Thread.sleep(EXCHANGE_INTERVAL_MS);
                } catch (Exception e) {
                    break;
                }
            }
            synchronized (BabyUnit.this) {
                if (!exchange.mAcked && mExchange == exchange) {
                    Launcher.report("baby: no answer from " + exchange.mParent);
                    exchange.mPlane.stop();
                }
            }
        });
    }

    private synchronized void onParentAck(int seq, SocketAddress from, InetAddress parentIp) {
        Exchange exchange = mExchange;
        if (exchange == null || exchange.mAcked || exchange.mSeq != seq || !exchange.mParent.equals(from)) {
            return;
        }
        exchange.mAcked = true;
        mDataPlane = exchange.mPlane;
        Launcher.report("baby: connected to " + parentIp.getHostAddress() + " (command port " + exchange.mCommandPort
                + ", audio " + exchange.mAudioRtpPort + ", video " + exchange.mVideoRtpPort + ")");
        mDataPlane.start(parentIp, exchange.mCommandPort, exchange.mAudioRtpPort, exchange.mVideoRtpPort);
    }

    /** Runs the baby unit until the process is killed. The first argument, if any, is its name. */
    public static void main(String[] args) throws Exception {
        final BabyUnit unit = new BabyUnit(args.length > 0 ? args[0] : "babyunit");
        BabyUnitWan wan = null;
        try {
            // The account that stubs/xmpp/start.sh registers; the parent signs in to it too.
            wan = new BabyUnitWan("mama@example.com", "lullaby", "talk.google.com", 5222);
        } catch (Exception e) {
            Launcher.report("baby: no WAN side: " + e);
        }
        final BabyUnitWan wanSide = wan;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                unit.close();
                if (wanSide != null) {
                    wanSide.signOut();
                }
            }
        }));
        while (true) {
            Thread.sleep(60000);
        }
    }
}
