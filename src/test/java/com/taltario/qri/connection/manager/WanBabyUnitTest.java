package com.taltario.qri.connection.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltario.qri.connection.manager.interfaces.ICommandTransportCB;
import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.ISignInCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.virobaby.host.BabyUnitWan;
import com.taltario.virobaby.host.LoopbackAddress;
import com.taltario.virobaby.host.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Signing in to the XMPP server (stubs/xmpp/start.sh must be running: account mama@example.com,
 * password lullaby), then finding, connecting to and losing the baby unit's WAN side, through
 * ConnectionMgr as the controller joins it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackAddress.class)
public class WanBabyUnitTest implements ISignInCB, IConnectionDiscoverCB, IConnectionMgrCB, ICommandTransportCB {

    private static final String ACCOUNT = "mama@example.com";
    private static final String HOST = "talk.google.com";
    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<Object[]>();
    private ConnectionMgr mMgr;

    @BeforeClass
    public static void startServers() throws Exception {
        Servers.start();
    }

    @Before
    public void setUp() {
        ConnectionMgr.deleteInstance();
        mMgr = ConnectionMgr.getInstance(RuntimeEnvironment.getApplication(), this);
    }

    @After
    public void tearDown() {
        mMgr.closeConnectionMgr();
        ConnectionMgr.deleteInstance();
    }

    /** The value of the next event of that kind within the time, skipping others. */
    private Object next(String kind, int seconds) throws InterruptedException {
        Object[] event;
        while ((event = mEvents.poll(seconds, TimeUnit.SECONDS)) != null) {
            if (event[0].equals(kind)) {
                return event[1];
            }
        }
        throw new AssertionError("no " + kind);
    }

    /** Signs in as the parent does and returns what signInCB reports. */
    private Object signIn(String password, int port) throws InterruptedException {
        mMgr.signIn(ACCOUNT, password, HOST, port, false);
        shadowOf(Looper.getMainLooper()).idle();
        return next("signIn", 1);
    }

    @Test
    public void signInResultsAndSignOut() throws Exception {
        assertEquals(-3, signIn("wrong", 5222));
        // Nothing listens on 5299: Smack reports remote-server-error(502).
        assertEquals(-2, signIn("lullaby", 5299));
        assertEquals(0, signIn("lullaby", 5222));
        Thread.sleep(1000);
        // The server echoes the parent's own presence; the parent must not answer itself.
        assertFalse(ShadowLog.getLogsForTag("XmppClient").stream()
                .anyMatch(item -> item.msg.startsWith("Send Presence : " + ACCOUNT + "/vb1.mama")));
        mMgr.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", next("signOut", 1));
    }

    @Test
    public void findConnectUseAndLoseTheBabyUnit() throws Exception {
        BabyUnitWan baby = new BabyUnitWan(ACCOUNT, "lullaby", HOST, 5222);
        assertEquals(0, signIn("lullaby", 5222));
        mMgr.discover(this);
        DeviceInfo unit = (DeviceInfo) next("found", 10);
        assertEquals(ConnectionType.WAN, unit.ConnectionType_2);
        assertTrue(unit.DeviceName, unit.DeviceName.contains("vb1.baby"));

        mMgr.connect(unit, this);
        IConnection conn = (IConnection) next("connected", 10);
        TransportMgr transport = new TransportMgr();
        transport.addConnection(conn);
        transport.getCommandTransport().setCallback(this);
        transport.getCommandTransport().sendCmd("light on".getBytes(), 8);
        // The unit answers each command it gets with "ack:" and the command.
        assertEquals("ack:light on", next("command", 5));
        mMgr.disconnect(conn);

        baby.signOut();
        assertEquals(unit, next("lost", 5));
    }

    @Override
    public void signInCB(int result) {
        mEvents.add(new Object[] {"signIn", result});
    }

    @Override
    public void signOutCB() {
        mEvents.add(new Object[] {"signOut", ""});
    }

    @Override
    public void onDeviceDiscovered(DeviceInfo service) {
        mEvents.add(new Object[] {"found", service});
    }

    @Override
    public void onDeviceLost(DeviceInfo service) {
        mEvents.add(new Object[] {"lost", service});
    }

    @Override
    public void onServiceError(IConnectionMgr mgr) {
        mEvents.add(new Object[] {"error", mgr});
    }

    @Override
    public void onConnected(IConnection conn) {
        mEvents.add(new Object[] {"connected", conn});
    }

    @Override
    public void onDisconnected(IConnection conn) {
    }

    @Override
    public void onConnectionLost(IConnection conn) {
        mEvents.add(new Object[] {"lost link", conn});
    }

    @Override
    public int onRecvCmd(byte[] data, int length) {
        mEvents.add(new Object[] {"command", new String(data, 0, length)});
        return 0;
    }

    @Override
    public void onChannelChanged() {
    }
}
