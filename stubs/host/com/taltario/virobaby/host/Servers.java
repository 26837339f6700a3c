package com.taltario.virobaby.host;

import de.javawi.jstun.test.demo.StunServer;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Stand-in for the internet's servers that the host must provide and that no stand-in of its own
 * starts: the STUN server the app's NAT checks ask (jstun's own server on 127.0.0.1:3478, with
 * 127.0.0.2:3479 as its second address for change requests). The app finds it through the
 * system property stun.server=127.0.0.1:3478. The XMPP server runs outside the JVM
 * (stubs/xmpp/start.sh).
 */
public final class Servers {

    public static final int STUN_PORT = 3478;
    public static final int STUN_SECOND_PORT = 3479;

    private static boolean sStarted = false;

    private Servers() {
    }

    /** Starts the STUN server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (sStarted) {
            return;
        }
        sStarted = true;
        try {
            StunServer stun = new StunServer(STUN_PORT, InetAddress.getByName("127.0.0.1"), STUN_SECOND_PORT,
                    InetAddress.getByName("127.0.0.2"));
            stun.start();
            System.out.println("servers: STUN on 127.0.0.1:" + STUN_PORT + " and 127.0.0.2:" + STUN_SECOND_PORT);
        } catch (SocketException busy) {
            // Another process on this machine (a launcher or the baby stand-in) already serves it.
            System.out.println("servers: STUN port " + STUN_PORT + " already in use: " + busy.getMessage());
        }
    }
}
