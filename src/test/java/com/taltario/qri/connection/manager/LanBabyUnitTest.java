package com.taltario.qri.connection.manager;

import static org.junit.Assert.assertEquals;

import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.ICommandTransportCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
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
