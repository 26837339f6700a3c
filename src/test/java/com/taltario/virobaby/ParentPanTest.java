package com.taltario.virobaby;

import static com.taltario.virobaby.ParentAppTest.json;
import static com.taltario.virobaby.ParentLanTest.SEARCH;
import static com.taltario.virobaby.ParentLanTest.START;
import static com.taltario.virobaby.ParentLanTest.await;
import static com.taltario.virobaby.ParentLanTest.connect;
import static com.taltario.virobaby.ParentLanTest.op;
import static com.taltario.virobaby.ParentLanTest.seen;
import static com.taltario.virobaby.host.Launcher.step;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.taltario.virobaby.host.Launcher;
import com.taltario.virobaby.host.LoopbackAddress;
import com.taltario.virobaby.host.PhoneBluetooth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        return await("js: found\\(\\[\\{id: (-?\\d+), type:1, name: \"cot\"\\}\\]\\)", 10).group(1);
    }

    @Test
    public void liveVideoSoundRemoteControlAndOutOfRange() throws Exception {
        String id = found();
        step(connect(id));
        await("js: state\\(2,\"" + id + "\"\\)", 15);
        step("wait 2");
        step(json("takeSnapshot", "takeSnapshotCB", "snap", "filename", "cot"));
        await("js: snap\\(\\)", 5);
        assertTrue(seen("photo: written .*_cot.png \\d+ bytes"));
        // With the picture off, the level of the unit's tone is shown.
        step(op("enableVideoStreaming", "isEnable", "0", "none"));
        assertTrue(Integer.parseInt(await("js: volume\\((-?\\d+)\\)", 5).group(1)) > 0);
        // Another device, whose name is unavailable, drops its link: the unit's link stays.
        Intent other = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        other.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        Launcher.activity().sendBroadcast(other);
        step(op("sendRemoteControl", "args", "light%20on", "sendRemoteControlCB"));
        await("baby: command light%20on", 5);
        await("js: remote\\(\"ack:light%20on\"\\)", 5);
        step("bluetooth off");
        await("js: state\\(-1,\"" + id + "\"\\)", 5);
    }

    @Test
    public void aUnitGoneOutOfRangeBeforeConnectingFailsAfterItsRetries() throws Exception {
        String id = found();
        step("bluetooth off");
        step(connect(id));
        await("js: state\\(-1,\"" + id + "\"\\)", 15);
    }
}
