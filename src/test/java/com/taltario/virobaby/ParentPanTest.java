/*
 * Drives the parent page's Bluetooth flow through the host launcher. Each test starts the app and
 * puts a unit named cot in range with "bluetooth cot". It then plays page calls with step and
 * awaits the page or unit lines that should follow. The found helper chains start, range and
 * search, and returns the id the page was given. Some tests skip the page and use BluetoothService
 * and BTChannel directly, checking socket state and SDP query counts through the phone shadows.
 * After each test the radio goes off and the parent service is stopped.
 */
package com.taltario.virobaby;

import static com.taltario.virobaby.ParentAppTest.json;
import static com.taltario.virobaby.ParentLanTest.SEARCH;
import static com.taltario.virobaby.ParentLanTest.START;
import static com.taltario.virobaby.ParentLanTest.await;
import static com.taltario.virobaby.ParentLanTest.connect;
import static com.taltario.virobaby.ParentLanTest.op;
import static com.taltario.virobaby.ParentLanTest.seen;
import static com.taltario.virobaby.host.Launcher.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.taltario.qri.connection.manager.BTChannel;
import com.taltario.qri.connection.manager.BluetoothService;
import com.taltario.qri.connection.manager.interfaces.IBTChannelCB;
import com.taltario.qri.connection.manager.serviceinfo.BTDeviceInfo;
import com.taltario.virobaby.host.Launcher;
import com.taltario.virobaby.host.LoopbackAddress;
import com.taltario.virobaby.host.Phone;
import com.taltario.virobaby.host.PhoneBluetooth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Finding, connecting to, using and losing a baby unit over Bluetooth, played as the page plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.PageWebView.class, Launcher.PlayedSound.class,
        Launcher.PostedNotifications.class, LoopbackAddress.class, PhoneBluetooth.Radio.class,
        PhoneBluetooth.RemoteDevice.class, PhoneBluetooth.RfcommSocket.class })
public class ParentPanTest {

    @Before
    public void launch() throws Exception {
        Launcher.start();
    }

    /** The next test gets a fresh connection manager, on this test's phone. */
    @After
    public void stop() throws Exception {
        step("bluetooth off");
        step(json("stopParentService"));
    }

    /** Starts the service, brings the unit in range and finds it; returns its id. */
    private static String found() throws Exception {
        step(START);
        step("bluetooth cot");
        step(SEARCH);
        // The pattern needs a found call listing exactly one device, of type 1 and named cot.
        // Group 1 is its id as text, which may be negative. The second argument bounds the wait.
        return await("js: found\\(\\[\\{id: (-?\\d+), type:1, name: \"cot\"\\}\\]\\)", 10).group(1);
    }

    /** The Bluetooth address of the unit in range. */
    private static String address() throws Exception {
        // The address is read from the unit's own announcement line; group 1 runs up to the first
        // space after Bluetooth.
        return await("baby: cot on Bluetooth (\\S+) .*", 5).group(1);
    }

    /** The adapter as on a phone, where a discovery cancelled ends a moment later. */
    @Implements(BluetoothAdapter.class)
    public static class SlowCancel extends PhoneBluetooth.Radio {
        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            // Returns true at once and runs the real cancel 500 ms later on its own thread, so
            // discovery is still active for a while after it was asked to stop.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // ends now
                }
                // The real cancel runs whether or not the sleep was interrupted.
                super.cancelDiscovery();
            }).start();
            return true;
        }
    }

    @Test
    public void liveVideoSoundRemoteControlAndOutOfRange() throws Exception {
        String id = found();
        step(connect(id));
        // State 2 for this id is what the page receives once the link is up.
        await("js: state\\(2,\"" + id + "\"\\)", 15);
        // Gives the stream time to run before a snapshot is asked for.
        step("wait 2");
        step(json("takeSnapshot", "takeSnapshotCB", "snap", "filename", "cot"));
        await("js: snap\\(\\)", 5);
        // The file name ends in _cot.png, from the filename argument passed above.
        assertTrue(seen("photo: written .*_cot.png \\d+ bytes"));
        // With the picture off, the level of the unit's tone is shown.
        step(op("enableVideoStreaming", "isEnable", "0", "none"));
        // Any level above zero passes; the pattern allows a sign, so a negative level fails the
        // comparison rather than the match.
        assertTrue(Integer.parseInt(await("js: volume\\((-?\\d+)\\)", 5).group(1)) > 0);
        // Another device, whose name is unavailable, drops its link: the unit's link stays.
        Intent other = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // This address is not the unit's, so this disconnect concerns a different device.
        other.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        Launcher.activity().sendBroadcast(other);
        // The argument stays URL-encoded all the way: the unit logs it as sent, and its ack comes
        // back to the page's remote callback.
        step(op("sendRemoteControl", "args", "light%20on", "sendRemoteControlCB"));
        await("baby: command light%20on", 5);
        await("js: remote\\(\"ack:light%20on\"\\)", 5);
        // Taking the unit out of range must end the link, which the page learns as state -1.
        step("bluetooth off");
        await("js: state\\(-1,\"" + id + "\"\\)", 5);
    }

    @Test
    public void aUnitGoneOutOfRangeBeforeConnectingFailsAfterItsRetries() throws Exception {
        String id = found();
        step("bluetooth off");
        step(connect(id));
        // Connecting to a unit that is no longer in range ends in state -1; the longer wait leaves
        // room for the retries.
        await("js: state\\(-1,\"" + id + "\"\\)", 15);
    }

    @Test
    public void theEndOfADiscoveryQueriesTheUnitsFoundAgain() throws Exception {
        found();
        BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address());
        // Taken before the broadcast, so the check below measures only what the end of the
        // discovery adds.
        int queries = ((ShadowBluetoothDevice) Shadow.extract(unit)).getFetchUuidsWithSdpCount();
        Phone.context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The broadcast receiver runs on the main looper; idling it delivers the intent before
        // counting.
        ShadowLooper.idleMainLooper();
        // Exactly one more SDP query for the unit that was found.
        assertEquals(queries + 1, ((ShadowBluetoothDevice) Shadow.extract(unit)).getFetchUuidsWithSdpCount());
    }

    @Test
    public void closingAChannelClosesTheSocketItsConnectOpened() throws Exception {
        step("bluetooth cot");
        // Built straight on the phone context with a null second argument, with no page or started
        // service.
        BluetoothService service = new BluetoothService(Phone.context(), null);
        // Returns the command, audio and video sockets to that address together.
        BTDeviceInfo channels = service.getBTChannel(address());
        service.closeCommandChannel();
        assertFalse(channels.getCommandBTSocket().isConnected());
        // Closing one channel leaves the others connected.
        assertTrue(channels.getAudioBTSocket().isConnected());
        service.closeAudioChannel();
        service.closeVideoChannel();
        assertFalse(channels.getVideoBTSocket().isConnected());
    }

    @Test
    @Config(shadows = SlowCancel.class)
    public void channelsOpenedWhileTheCancelledDiscoveryWindsDownAreConnected() throws Exception {
        step("bluetooth cot");
        String address = address();
        // Discovery is running when the channels are opened; under SlowCancel any cancel returns
        // before discovery actually stops.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        BTDeviceInfo channels = new BluetoothService(Phone.context(), null).getBTChannel(address);
        // All three sockets must be connected even though discovery is still winding down.
        assertTrue(channels.getCommandBTSocket().isConnected());
        assertTrue(channels.getAudioBTSocket().isConnected());
        assertTrue(channels.getVideoBTSocket().isConnected());
    }

    /** A frame whose length bytes come apart is read whole; a link that ends mid-scan is reported lost. */
    @Test
    @Config(shadows = ShadowBluetoothSocket.class)
    public void aFrameSplitInItsLengthArrivesWholeAndALinkEndedAfterAStrayByteIsLost() throws Exception {
        // A plain Robolectric socket: bytes written to the feeder come out of its input stream.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        PipedOutputStream unit = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
        // Frames and the loss event land in one queue, so their order is checked as well.
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        BTChannel channel = new BTChannel(socket, new IBTChannelCB() {
            // Left empty; only a lost link is expected here.
            @Override
            public void onDisConnected() {
            }

            @Override
            public void onConnectionLost() {
                events.add("lost");
            }
        });
        // Each frame's bytes are queued as text, and the handler returns 0.
        channel.setCallBack((data, length) -> {
            events.add(new String(data, 0, length));
            return 0;
        });
        // The first write ends partway into the length; the pause makes the reader get those bytes
        // alone before the rest.
        unit.write(new byte[] {(byte) 0xAA, 0});
        unit.flush();
        Thread.sleep(300);
        // The length bytes 0 and then 3 give a length of 3, which fits the payload abc.
        unit.write(new byte[] {3, 'a', 'b', 'c', (byte) 0xAB});
        unit.flush();
        assertEquals("abc", events.poll(2, TimeUnit.SECONDS));
        // A single stray byte, and then the stream ends while the reader is between frames; this
        // must be reported as lost.
        unit.write(0);
        unit.close();
        assertEquals("lost", events.poll(2, TimeUnit.SECONDS));
        // Releases the socket the channel holds.
        channel.disposeSocket();
    }
}
