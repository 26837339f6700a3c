/*
 * Tests sign-in and WAN connection outcomes: a failed sign-in through ConnectionMgr, presence
 * before sign-in, cleanup after a wrong password, socket use of the server check, and a connect
 * through WanConnectionMgr to a BabyUnitWan signed in on the same account. The class is the
 * callback for sign-in, discovery and connection: results land in mResults, sign-outs are counted,
 * and finds and connections go to mEvents for the tests to poll.
 */
package com.taltario.qri.connection.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.management.UnixOperatingSystemMXBean;
import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.ISignInCB;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.qri.connection.manager.util.ConnectionUtil;
import com.taltario.virobaby.host.BabyUnitWan;
import com.taltario.virobaby.host.LoopbackAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Signing in where no XMPP server answers, through ConnectionMgr as the controller calls it; the
 * XMPP client and the WAN manager against the server of stubs/xmpp/start.sh (account
 * mama@example.com, password lullaby).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LoopbackAddress.class })
public class WanSignInTest implements ISignInCB, IConnectionDiscoverCB, IConnectionMgrCB {

    private static final String ACCOUNT = "mama@example.com";
    // Each signInCB result, in arrival order.
    private final List<Integer> mResults = new ArrayList<Integer>();
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<Object>();
    private int mSignOuts = 0;

    @Test
    public void noServerIsToldAsNoConnection() {
        // A fresh manager, so the callback given here is the one that gets the result.
        ConnectionMgr.deleteInstance();
        ConnectionMgr mgr = ConnectionMgr.getInstance(RuntimeEnvironment.getApplication(), this);
        // Nothing listens on 5299: Smack reports remote-server-error(502).
        mgr.signIn("mama@example.com", "lullaby", "talk.google.com", 5299, false);
        // Runs what is queued on the main looper, where the sign-in result is expected to be
        // posted, before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one result, -2, the code for no connection.
        assertEquals(List.of(-2), mResults);
        ConnectionMgr.deleteInstance();
    }

    @Test
    public void presenceBeforeSignInIsToldAsSignedOut() {
        XmppClient client = new XmppClient(new WanConnectionMgr(null, this));
        // Presence without a signed-in session returns 0 and calls signOutCB once.
        assertEquals(0, client.sendPresence(ACCOUNT, "vb1.baby", false));
        assertEquals(1, mSignOuts);
    }

    @Test
    public void aWrongPasswordLeavesNoConnectionOpen() throws Exception {
        // Readers running before the sign-in, so only threads it starts are checked.
        Set<Thread> before = readers();
        XmppClient client = new XmppClient(new WanConnectionMgr(null, this));
        // -3 is the result for the rejected password.
        assertEquals(-3, client.signIn(ACCOUNT, "example.com", "wrong", "vb1.mama", "talk.google.com", 5222));
        Set<Thread> opened = readers();
        opened.removeAll(before);
        for (Thread reader : opened) {
            // Each new reader gets up to 2 s to end after the failed sign-in.
            reader.join(2000);
            assertFalse(reader.getName(), reader.isAlive());
        }
    }

    /** Smack runs one reader thread for each open connection. */
    private static Set<Thread> readers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Smack Packet Reader")).collect(Collectors.toSet());
    }

    @Test
    public void checkingTheServerLeavesNoSocketOpen() {
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Open descriptors before the checks; each check that left a socket open would add at
        // least one.
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            assertTrue(ConnectionUtil.isServerAccessable());
        }
        // 20 checks with a margin under 10: leaking one socket per check would add about 20 and
        // fail.
        assertTrue(os.getOpenFileDescriptorCount() + " open, " + open + " before",
                os.getOpenFileDescriptorCount() < open + 10);
    }

    @Test
    public void aUnitSendingItsPublicAddressTooIsConnectedWhenOursIsUnknown() throws Exception {
        // With no STUN server the parent learns no public address of its own.
        String stun = System.clearProperty("stun.server");
        BabyUnitWan baby = new BabyUnitWan(ACCOUNT, "lullaby", "talk.google.com", 5222);
        baby.answerWithPublicAddress();
        WanConnectionMgr mgr = new WanConnectionMgr(null, this);
        try {
            assertEquals(0, mgr.signIn(ACCOUNT, "lullaby", "talk.google.com", 5222, false));
            mgr.discover(this);
            // The first event queued must be the unit found, within 10 s.
            DeviceInfo unit = (DeviceInfo) mEvents.poll(10, TimeUnit.SECONDS);
            assertNotNull(unit);
            mgr.connect(unit, this);
            // The next event must be the connection from onConnected.
            assertTrue(mEvents.poll(10, TimeUnit.SECONDS) instanceof IConnection);
        } finally {
            // Cleanup runs even when an assert fails, so the baby's session and the STUN setting
            // don't outlive the test.
            mgr.disconnect(null);
            mgr.signOut();
            baby.signOut();
            System.setProperty("stun.server", stun);
        }
    }

    @Override
    public void signInCB(int result) {
        mResults.add(result);
    }

    @Override
    public void signOutCB() {
        mSignOuts++;
    }

    @Override
    public void onDeviceDiscovered(DeviceInfo service) {
        mEvents.add(service);
    }

    @Override
    public void onDeviceLost(DeviceInfo service) {
    }

    @Override
    public void onServiceError(IConnectionMgr mgr) {
        mEvents.add(mgr);
    }

    @Override
    public void onConnected(IConnection conn) {
        mEvents.add(conn);
    }

    @Override
    public void onDisconnected(IConnection conn) {
    }

    @Override
    public void onConnectionLost(IConnection conn) {
    }
}
