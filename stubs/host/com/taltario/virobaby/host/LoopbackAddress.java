package com.taltario.virobaby.host;

import com.taltario.qri.connection.manager.util.ConnectionUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's network interfaces (the host's part): the phone's only address is
 * 127.0.0.1, so ConnectionUtil.getLocalIPs, whose first entry the WAN connect binds its sockets
 * to, answers that and the run stays on loopback. Applied with @Config(shadows = ...).
 */
@Implements(ConnectionUtil.class)
public class LoopbackAddress {

    @Implementation
    protected static String[] getLocalIPs() {
        return new String[] {"127.0.0.1"};
    }
}
