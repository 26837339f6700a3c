/*
 * Tests LAN discovery, connection and command exchange through a fresh ConnectionMgr per test,
 * against one BabyUnit started for the whole class. It also drives the command and media channels,
 * BonjourService and the device and address info classes directly. The class is itself the
 * callback for the manager and the transport: each callback queues a {kind, value} pair in
 * mEvents, and next() waits for the kind a test expects. discover() and connect() build on next(),
 * so a test reaches a live link in two calls.
 */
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
import com.taltario.qri.connection.manager.interfaces.ISocketChannelCB;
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
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Finding, connecting to and using a baby unit over the LAN through ConnectionMgr, as the
 * controller joins it, with the baby-unit stand-in in this JVM (one for the class: JmDNS takes
 * seconds to register and close).
 */
@RunWith(RobolectricTestRunner.class)
public class LanBabyUnitTest implements IConnectionDiscoverCB, IConnectionMgrCB, ICommandTransportCB {

    /**
     * Shared by every test; opened before the first and closed after the last.
     */
    private static BabyUnit sUnit;
    /**
     * Callbacks may arrive on other threads; an unbounded blocking queue lets them add without
     * waiting while the test thread blocks in poll().
     */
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
        // No sign-in callback is passed: these tests stay on the LAN and never sign in.
        mMgr = ConnectionMgr.getInstance(Phone.context(), null);
    }

    @After
    public void tearDown() {
        mMgr.closeConnectionMgr();
        ConnectionMgr.deleteInstance();
    }

    /** The value of the next event of that kind within the time, skipping others. */
    private Object next(String kind, int seconds) throws InterruptedException {
        // Events of other kinds are discarded, not put back, so a later next() for them misses
        // them. The timeout restarts on each poll, so a stream of unrelated events can stretch the
        // wait well past the given seconds.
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
        // Each call starts a browse whose finds arrive through onDeviceDiscovered as "found"
        // events.
        mMgr.discover(this);
        DeviceInfo found;
        do {
            // Each find waits up to 15 s; the constant comes first in the comparison, so a find
            // with a null DeviceName is skipped rather than throwing.
            found = (DeviceInfo) next("found", 15);
        } while (!"nursery.local.".equals(found.DeviceName));
        return found;
    }

    /** Connects to the unit found and joins the link to a command transport, as onConnected does. */
    private IConnection connect(TransportMgr transport) throws InterruptedException {
        mMgr.connect(discover(), this);
        IConnection conn = (IConnection) next("connected", 15);
        transport.addConnection(conn);
        // From here each command the transport receives goes to onRecvCmd and is queued as a
        // "command" event.
        transport.getCommandTransport().setCallback(this);
        return conn;
    }

    @Test
    public void discoverFindsTheUnit() throws Exception {
        DeviceInfo unit = discover();
        assertEquals(ConnectionType.LAN, unit.Type);
        assertEquals("127.0.0.1", ((SocketDeviceInfo) unit).IPAddress);
    }

    @Test
    public void commandsGoBothWaysThenDisconnect() throws Exception {
        TransportMgr transport = new TransportMgr();
        IConnection conn = connect(transport);
        // The length argument is the byte count of the text: "light on" is 8 bytes.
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
        // With the unit silent, the command below gets no ACK and is resent until the channel
        // gives up.
        sUnit.stopAnswering();
        transport.getCommandTransport().sendCmd("light off".getBytes(), 9);
        // 51 sends 250 ms apart with no ACK.
        assertEquals(conn, next("lost", 20));
        mMgr.disconnect(conn);
    }

    /** A parent socket on loopback, as ConnectionUtil makes them. */
    private static DatagramSocket socket() throws IOException {
        // Port 0 lets the system pick a free port, so no fixed port can already be taken.
        return new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    private static final ISocketChannelCB CHANNEL_CB = new ISocketChannelCB() {
        @Override
        public void onDisConnected() {
        }

        @Override
        public void onConnectionLost() {
        }
    };

    /** Reads what the parent sends the unit, skipping keep-alives, until the ACK of seq. */
    private static void awaitAck(DatagramSocket unit, int seq) throws IOException {
        byte[] buf = new byte[1500];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        // An ACK here is 4 bytes: 0xDA, 0xDB, any third byte and the sequence number; every other
        // packet is skipped.
        do {
            unit.receive(p);
        } while (p.getLength() != 4 || buf[0] != (byte) 0xDA || buf[1] != (byte) 0xDB || buf[3] != (byte) seq);
    }

    @Test
    public void aResentCommandIsAcknowledgedAgainButDeliveredOnce() throws Exception {
        DatagramSocket unit = socket();
        // Bounds each receive in awaitAck: a missing ACK ends the test with a
        // SocketTimeoutException after 5 s rather than a hang.
        unit.setSoTimeout(5000);
        ReliableSocketChannel channel = new ReliableSocketChannel(socket(), ConnectionType.LAN, CHANNEL_CB);
        // Delivered commands are queued just as onRecvCmd queues them, so next() can read them.
        channel.setCallBack((data, length) -> {
            mEvents.add(new Object[] {"command", new String(data, 0, length)});
            return 0;
        });
        channel.addRemoteEndPoint("127.0.0.1", unit.getLocalPort());
        // "x" is sent again as if its ACK had been lost, then comes "y".
        for (byte[] packet : new byte[][] {{(byte) 0xDA, (byte) 0xDB, 0, 7, 'x'}, {(byte) 0xDA, (byte) 0xDB, 0, 7, 'x'},
                {(byte) 0xDA, (byte) 0xDB, 0, 8, 'y'}}) {
            // Each packet is the 0xDA 0xDB header, a zero, the sequence number (7, 7 again, then
            // 8) and one payload byte, sent straight to the channel's own socket.
            unit.send(new DatagramPacket(packet, packet.length, channel.mDatagramSocket.getLocalSocketAddress()));
            // Waiting for each ACK before the next send means the repeat of 7 arrives only after
            // the first 7 was handled.
            awaitAck(unit, packet[3]);
        }
        // If the repeated "x" were delivered, the second next() would return "x" and fail the
        // check for "y".
        assertEquals("x", next("command", 5));
        assertEquals("y", next("command", 5));
        channel.disposeSocket();
        unit.close();
    }

    @Test
    public void commandsSentWhileEndpointsComeAndGoAreQueuedWithoutError() throws Exception {
        ReliableSocketChannel channel = new ReliableSocketChannel(socket(), ConnectionType.LAN, CHANNEL_CB);
        for (int port = 40001; port <= 40020; port++) {
            channel.addRemoteEndPoint("127.0.0.1", port);
        }
        AtomicBoolean done = new AtomicBoolean(false);
        // Removes and re-adds 40001 as fast as it can, so the endpoint list keeps changing under
        // the sends.
        Thread churn = new Thread(() -> {
            while (!done.get()) {
                channel.removeRemoteEndPoint("127.0.0.1", 40001);
                channel.addRemoteEndPoint("127.0.0.1", 40001);
            }
        });
        churn.start();
        try {
            for (int i = 0; i < 20000; i++) {
                channel.send(new byte[] {1}, 1);
            }
        } finally {
            // The AtomicBoolean makes the stop visible to the churn thread; joining it before
            // dispose keeps it from touching a disposed channel.
            done.set(true);
            churn.join();
            channel.disposeSocket();
        }
    }

    /** Stop-and-wait resends keep their pace after the socket failed. */
    @Test
    public void aCommandChannelWhoseSocketFailedKeepsItsPace() throws Exception {
        ReliableSocketChannel channel = new ReliableSocketChannel(socket(), ConnectionType.LAN, CHANNEL_CB);
        channel.addRemoteEndPoint("127.0.0.1", 40001);
        channel.mDatagramSocket.close();
        Thread.sleep(1000);
        // Each "PacketSenderThread" line logged under the channel's tag counts as one sender
        // round.
        long rounds = ShadowLog.getLogsForTag("ReliableSocketChannel").stream()
                .filter(log -> log.msg.equals("PacketSenderThread")).count();
        channel.disposeSocket();
        // Six rounds at most in about a second means on average at least about 167 ms between
        // rounds; a loop with no pause would log far more.
        assertTrue(rounds + " rounds in a second", rounds <= 6);
    }

    @Test
    public void aMediaChannelKeepsAliveAnEndpointAddedAfterTheLastWentAndEndsItsThreadsOnDispose() throws Exception {
        DatagramSocket unit = socket();
        unit.setSoTimeout(3000);
        SocketChannel channel = new SocketChannel(socket(), ConnectionType.LAN, CHANNEL_CB);
        channel.addRemoteEndPoint("127.0.0.1", unit.getLocalPort());
        // Removing the only endpoint leaves the channel with none for 1.5 s before one is added
        // again.
        channel.removeRemoteEndPoint("127.0.0.1", unit.getLocalPort());
        Thread.sleep(1500);
        channel.addRemoteEndPoint("127.0.0.1", unit.getLocalPort());
        byte[] buf = new byte[1500];
        DatagramPacket keepAlive = new DatagramPacket(buf, buf.length);
        // The keep-alive must reach the endpoint added after the list was empty: 4 bytes starting
        // with 0xCA.
        unit.receive(keepAlive);
        assertEquals(4, keepAlive.getLength());
        assertEquals((byte) 0xCA, buf[0]);
        long queues = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof SocketChannel.QueuedDataThread).count();
        channel.disposeSocket();
        unit.close();
        Thread.sleep(500);
        // Fewer than before shows at least one queue thread ended after the dispose.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof SocketChannel.QueuedDataThread).count() < queues);
    }

    @Test
    public void aUnitWithoutANameOrAddressIsNotTheSameAsANamedOne() {
        // Both infos agree on port, domain and service type, so only name and address decide
        // equality below.
        SocketDeviceInfo named = new SocketDeviceInfo();
        named.DeviceName = "nursery.local.";
        named.IPAddress = "127.0.0.1";
        named.Port = 5353;
        named.Domain = "local.";
        named.ServiceType = "_vb._udp.";
        SocketDeviceInfo nameless = new SocketDeviceInfo();
        nameless.IPAddress = "127.0.0.1";
        nameless.Port = 5353;
        nameless.Domain = "local.";
        nameless.ServiceType = "_vb._udp.";
        for (ConnectionType type : new ConnectionType[] {ConnectionType.LAN, ConnectionType.PAN}) {
            named.Type = type;
            nameless.Type = type;
            assertFalse(nameless.equals(named));
            nameless.DeviceName = named.DeviceName;
            nameless.IPAddress = null;
            assertFalse(nameless.equals(named));
            // Reset to the first case so the next type starts from it again.
            nameless.DeviceName = null;
            nameless.IPAddress = named.IPAddress;
        }
    }

    /** JmDNS instances open in this JVM, the unit's among them: each has one SocketListener thread. */
    private static long searches() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("SocketListener(")).count();
    }

    @Test
    public void eachSearchClosesTheOneBefore() throws Exception {
        discover();
        // The count after one search, with the unit's JmDNS and this search's open, is the ceiling
        // for later.
        long open = searches();
        for (int i = 0; i < 3; i++) {
            // A search starts only once the last one has handled its find.
            Thread.sleep(1000);
            discover();
        }
        // A JmDNS takes seconds to close.
        for (int i = 0; i < 30 && searches() > open; i++) {
            // Up to 30 waits of 500 ms, 15 s in all, for the replaced searches to close.
            Thread.sleep(500);
        }
        assertTrue(searches() + " open, " + open + " before", searches() <= open);
    }

    @Test
    public void anEndedSearchStartsAgain() throws Exception {
        BonjourService bonjour = new BonjourService("127.0.0.1", (found, unit) -> mEvents.add(new Object[] {"found", unit}));
        // Ended before any browse, so the loop below shows that browsing starts again after an
        // end.
        bonjour.endService();
        // The end closes JmDNS on its own thread, in seconds: search again each second until the unit turns up.
        DeviceInfo unit = null;
        for (int i = 0; i < 20 && (unit == null || !"nursery.local.".equals(unit.DeviceName)); i++) {
            bonjour.browseService();
            Object[] event = mEvents.poll(1, TimeUnit.SECONDS);
            // A round with no find keeps the last one seen, so a null poll doesn't erase it.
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
        // Bound but never read from, so a connect to it gets no answer.
        DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        SocketDeviceInfo nobody = new SocketDeviceInfo();
        nobody.IPAddress = "127.0.0.1";
        nobody.Port = silent.getLocalPort();
        nobody.Type = ConnectionType.LAN;
        mMgr.connect(nobody, this);
        // The exchange socket gives up after 10 s without an answer.
        Thread.sleep(11000);
        // Then one connect is still waiting for its answer when the next starts.
        mMgr.connect(nobody, this);
        // Queued behind the second silent connect; it must still end in "connected" within 15 s.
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
        // Finds from every search land here, including services other than the unit, which
        // discover() skips.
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
        // The channel giving up after the unanswered resends surfaces here as "lost".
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
