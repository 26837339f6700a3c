package com.taltario.qri.connection.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.ICommandTransportCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.qri.connection.manager.serviceinfo.LocalSocketInfo;
import com.taltario.qri.connection.manager.serviceinfo.RemoteLanConnectionInfo;
import com.taltario.qri.connection.manager.serviceinfo.SocketDeviceInfo;
import com.taltario.virobaby.host.BabyUnit;
import com.taltario.virobaby.host.Phone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Finding, connecting to and using a baby unit over the LAN through ConnectionMgr, as the
 * controller joins it, with the baby-unit stand-in in this JVM (one for the class: JmDNS takes
 * seconds to register and close).
 */
@RunWith(RobolectricTestRunner.class)
public class LanBabyUnitTest implements IConnectionDiscoverCB, IConnectionMgrCB, ICommandTransportCB {

    private static BabyUnit sUnit;
    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<Object[]>();
    private ConnectionMgr mMgr;

    @BeforeClass
    public static void startUnit() throws Exception {
        sUnit = new BabyUnit("nursery");
    }

    @AfterClass
    public static void closeUnit() {
        sUnit.close();
    }

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        ConnectionMgr.deleteInstance();
        mMgr = ConnectionMgr.getInstance(Phone.context(), null);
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

    /** Browses until the unit turns up; other services on this machine may come first. */
    private DeviceInfo discover() throws InterruptedException {
        mMgr.discover(this);
        DeviceInfo found;
        do {
            found = (DeviceInfo) next("found", 15);
        } while (!"nursery.local.".equals(found.DeviceName));
        return found;
    }

    /** Connects to the unit found and joins the link to a command transport, as onConnected does. */
    private IConnection connect(TransportMgr transport) throws InterruptedException {
        mMgr.connect(discover(), this);
        IConnection conn = (IConnection) next("connected", 15);
        transport.addConnection(conn);
        transport.getCommandTransport().setCallback(this);
        return conn;
    }

    @Test
    public void discoverFindsTheUnit() throws Exception {
        DeviceInfo unit = discover();
        assertEquals(ConnectionType.LAN, unit.ConnectionType_2);
        assertEquals("127.0.0.1", ((SocketDeviceInfo) unit).IPAddress);
    }

    @Test
    public void commandsGoBothWaysThenDisconnect() throws Exception {
        TransportMgr transport = new TransportMgr();
        IConnection conn = connect(transport);
        transport.getCommandTransport().sendCmd("light on".getBytes(), 8);
        // The unit answers each command it gets with "ack:" and the command.
        assertEquals("ack:light on", next("command", 5));
        mMgr.disconnect(conn);
        assertEquals(conn, next("disconnected", 1));
        // Already disconnected: not the manager's link any more.
        assertEquals(-1, mMgr.disconnect(conn));
    }

    @Test
    public void unitThatStopsAnsweringIsLost() throws Exception {
        TransportMgr transport = new TransportMgr();
        IConnection conn = connect(transport);
        sUnit.stopAnswering();
        transport.getCommandTransport().sendCmd("light off".getBytes(), 9);
        // 51 sends 250 ms apart with no ACK.
        assertEquals(conn, next("lost", 20));
        mMgr.disconnect(conn);
    }

    /** JmDNS instances open in this JVM, the unit's among them: each has one SocketListener thread. */
    private static long searches() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("SocketListener(")).count();
    }

    @Test
    public void eachSearchClosesTheOneBefore() throws Exception {
        discover();
        long open = searches();
        for (int i = 0; i < 3; i++) {
            // A search starts only once the last one has handled its find.
            Thread.sleep(1000);
            discover();
        }
        // A JmDNS takes seconds to close.
        for (int i = 0; i < 30 && searches() > open; i++) {
            Thread.sleep(500);
        }
        assertTrue(searches() + " open, " + open + " before", searches() <= open);
    }

    @Test
    public void anEndedSearchStartsAgain() throws Exception {
        BonjourService bonjour = new BonjourService("127.0.0.1", (found, unit) -> mEvents.add(new Object[] {"found", unit}));
        bonjour.endService();
        // The end closes JmDNS on its own thread, in seconds: search again each second until the unit turns up.
        DeviceInfo unit = null;
        for (int i = 0; i < 20 && (unit == null || !"nursery.local.".equals(unit.DeviceName)); i++) {
            bonjour.browseService();
            Object[] event = mEvents.poll(1, TimeUnit.SECONDS);
            unit = event == null ? unit : (DeviceInfo) event[1];
        }
        bonjour.endService();
        assertEquals("nursery.local.", unit == null ? null : unit.DeviceName);
    }

    @Test
    public void registeringTellsWhereItServesOrThatItFailed() throws Exception {
        // With no address JmDNS cannot start.
        assertFalse(new BonjourService(null, null).registerService());
        BonjourService bonjour = new BonjourService("127.0.0.1", null);
        assertTrue(bonjour.registerService());
        assertEquals("127.0.0.1", bonjour.getLocalIPAddress());
        assertEquals(9999, bonjour.getLocalPort());
        bonjour.endService();
    }

    @Test
    public void aConnectThatGetsNoAnswerLeavesTheNextOnesWorking() throws Exception {
        DeviceInfo unit = discover();
        DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        SocketDeviceInfo nobody = new SocketDeviceInfo();
        nobody.IPAddress = "127.0.0.1";
        nobody.Port = silent.getLocalPort();
        nobody.ConnectionType_2 = ConnectionType.LAN;
        mMgr.connect(nobody, this);
        // The exchange socket gives up after 10 s without an answer.
        Thread.sleep(11000);
        // Then one connect is still waiting for its answer when the next starts.
        mMgr.connect(nobody, this);
        mMgr.connect(unit, this);
        IConnection conn = (IConnection) next("connected", 15);
        mMgr.disconnect(conn);
        silent.close();
    }

    @Test
    public void aBusyPortIsTold() throws Exception {
        DatagramSocket busy = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        LocalSocketInfo local = new LocalSocketInfo();
        assertThrows(SocketException.class, () -> local.setCommandSocket((InetSocketAddress) busy.getLocalSocketAddress()));
        assertThrows(SocketException.class, () -> local.setAudioRtpSocket((InetSocketAddress) busy.getLocalSocketAddress()));
        busy.close();
    }

    @Test
    public void aRemoteWithNoAddressYetEqualsNoOther() throws Exception {
        RemoteLanConnectionInfo known = new RemoteLanConnectionInfo();
        known.mIPAddress = InetAddress.getLoopbackAddress();
        assertFalse(new RemoteLanConnectionInfo().equals(known));
    }

    @Override
    public void onDeviceDiscovered(DeviceInfo service) {
        mEvents.add(new Object[] {"found", service});
    }

    @Override
    public void onDeviceLost(DeviceInfo service) {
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
        mEvents.add(new Object[] {"disconnected", conn});
    }

    @Override
    public void onConnectionLost(IConnection conn) {
        mEvents.add(new Object[] {"lost", conn});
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
