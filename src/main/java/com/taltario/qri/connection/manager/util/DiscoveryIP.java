package com.taltario.qri.connection.manager.util;

import com.taltario.qri.virobaby.util.Log;

import de.javawi.jstun.attribute.ChangeRequest;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;
import de.javawi.jstun.test.DiscoveryTest;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Asks a STUN server (RFC 3489) what the network in front of this device looks like. The server
 * is given as "host:port" by the system property stun.server; with none set every query fails.
 */
public class DiscoveryIP {

    private static final String TAG = "DiscoveryIP";
    private static final String STUN_SERVER_PROPERTY = "stun.server";
    /**
     * A binding request is sent up to this many times, waiting TIMEOUT_MS for each answer.
     */
    private static final int TRIES = 3;
    private static final int TIMEOUT_MS = 500;

    /**
     * Runs the full NAT type check from the given local address. The given port is normally
     * still held by the caller's own socket; the check then runs from a free port on the same
     * address, which crosses the same NAT.
     */
    public static DiscoveryInfo discoverNAT(InetSocketAddress local) throws Exception {
        InetSocketAddress server = getServer();
        if (server == null) {
            throw new IOException("no STUN server set (" + STUN_SERVER_PROPERTY + ")");
        }
        de.javawi.jstun.test.DiscoveryInfo info;
        try {
            info = new DiscoveryTest(local.getAddress(), local.getPort(), server.getHostString(),
                    server.getPort()).test();
        } catch (BindException busy) {
            info = new DiscoveryTest(local.getAddress(), 0, server.getHostString(), server.getPort()).test();
        }
        Log.d(TAG, "discoverNAT " + local + ": " + info);
        return new DiscoveryInfo(info);
    }

    /**
     * Sends a binding request through the given socket and returns the address the STUN server
     * saw it come from, that is the socket's public address and port. Returns null on any
     * failure. The socket's receive timeout is put back as it was.
     */
    public static InetSocketAddress getPublicAddressBySocket(DatagramSocket socket) {
        InetSocketAddress server = getServer();
        if (socket == null || server == null) {
            return null;
        }
        InetSocketAddress result = null;
        int old_timeout = 0;
        try {
            old_timeout = socket.getSoTimeout();
            MessageHeader request = new MessageHeader(MessageHeaderType.BindingRequest);
            request.generateTransactionID();
            request.addMessageAttribute(new ChangeRequest());
            byte[] data = request.getBytes();
            socket.setSoTimeout(TIMEOUT_MS);
            for (int i = 0; i < TRIES && result == null; i++) {
                socket.send(new DatagramPacket(data, data.length, server));
                result = receiveMappedAddress(socket, request);
            }
        } catch (Exception e) {
            Log.e(TAG, "getPublicAddressBySocket", e);
        } finally {
            try {
                socket.setSoTimeout(old_timeout);
            } catch (Exception e) {
                Log.e(TAG, "getPublicAddressBySocket", e);
            }
        }
        Log.d(TAG, "getPublicAddressBySocket " + socket.getLocalSocketAddress() + " -> " + result);
        return result;
    }

    /**
     * Waits for the answer to this request; anything else arriving meanwhile is dropped. Null
     * when the timeout passes first.
     */
    private static InetSocketAddress receiveMappedAddress(DatagramSocket socket, MessageHeader request)
            throws Exception {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            MessageHeader response;
            try {
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), 0, data, 0, data.length);
                response = MessageHeader.parseHeader(data);
                response.parseAttributes(data);
            } catch (Exception e) {
                continue;
            }
            if (response.getType() == MessageHeaderType.BindingResponse && response.equalTransactionID(request)) {
                MappedAddress mapped = (MappedAddress) response.getMessageAttribute(MessageAttributeType.MappedAddress);
                if (mapped != null) {
                    return new InetSocketAddress(mapped.getAddress().getInetAddress(), mapped.getPort());
                }
            }
        }
    }

    /**
     * The STUN server from the system property, or null when it is not set or not "host:port".
     */
    private static InetSocketAddress getServer() {
        String value = System.getProperty(STUN_SERVER_PROPERTY);
        int colon = value == null ? -1 : value.lastIndexOf(':');
        if (colon < 1) {
            return null;
        }
        try {
            return new InetSocketAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
        } catch (Exception e) {
            Log.e(TAG, "bad " + STUN_SERVER_PROPERTY + ": " + value, e);
            return null;
        }
    }
}
