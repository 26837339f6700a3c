package com.taltario.qri.connection.manager.util;

import java.net.InetAddress;

/**
 * What the NAT check found out about the path to the STUN server: the kind of NAT in front of
 * this device and the public address it shows to the internet.
 */
public class DiscoveryInfo {

    private final de.javawi.jstun.test.DiscoveryInfo mInfo;

    DiscoveryInfo(de.javawi.jstun.test.DiscoveryInfo info) {
        mInfo = info;
    }

    /**
     * A symmetric NAT maps each destination to its own public port, so the ports learned from
     * the STUN server are of no use to a peer.
     */
    public boolean isSymmetric() {
        return mInfo.isSymmetric();
    }

    /**
     * Null when the check got no answer.
     */
    public InetAddress getPublicIP() {
        return mInfo.getPublicIP();
    }
}
