package com.taltario.virobaby.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth radio (the host's part), over Robolectric's adapter and
 * device shadows: a baby unit (BabyUnitPan) comes in range or goes out of it; while the app
 * discovers, a unit in range is reported with ACTION_FOUND, an SDP query of it is answered with
 * ACTION_UUID and its service UUIDs, and each RFCOMM socket the app opens to one of them is joined
 * to that service's loopback port (Robolectric's own device shadow hands out one shared socket for
 * every UUID). Applied with @Config(shadows = {Radio, RemoteDevice, RfcommSocket}).
 */
public final class PhoneBluetooth {

    private static volatile BabyUnitPan sUnit = null;

    private PhoneBluetooth() {
    }

    private static Application context() {
        return (Application) Phone.context();
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** The baby unit NAME comes in range of the phone, whose Bluetooth is on. */
    public static void inRange(String name) throws IOException {
        shadowOf(context()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        outOfRange();
        BabyUnitPan unit = new BabyUnitPan(name);
        BluetoothDevice device = adapter().getRemoteDevice(unit.getAddress());
        shadowOf(device).setName(name);
        ParcelUuid[] uuids = new ParcelUuid[unit.getUuids().length];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = new ParcelUuid(unit.getUuids()[i]);
        }
        shadowOf(device).setUuids(uuids);
        sUnit = unit;
        if (adapter().isDiscovering()) {
            found(device);
        }
    }

    /**
     * The unit goes out of range: Android tells the apps the link to it is gone, and every
     * RFCOMM link to it ends.
     */
    public static void outOfRange() {
        BabyUnitPan unit = sUnit;
        if (unit == null) {
            return;
        }
        sUnit = null;
        Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter().getRemoteDevice(unit.getAddress()));
        context().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        unit.close();
    }

    private static BabyUnitPan unitAt(String address) {
        BabyUnitPan unit = sUnit;
        return unit != null && unit.getAddress().equals(address) ? unit : null;
    }

    private static void found(BluetoothDevice device) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_NAME, sUnit.getName());
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
        context().sendBroadcast(intent);
    }

    /** The adapter: a discovery finds the unit in range. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            BabyUnitPan unit = sUnit;
            if (started && isEnabled() && unit != null) {
                found(getRemoteDevice(unit.getAddress()));
            }
            return started;
        }
    }

    /** A remote device: answers SDP queries and opens RFCOMM sockets to the unit's services. */
    @Implements(BluetoothDevice.class)
    public static class RemoteDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mDevice;

        @Implementation
        @Override
        protected boolean fetchUuidsWithSdp() {
            super.fetchUuidsWithSdp();
            if (unitAt(mDevice.getAddress()) == null) {
                return false;
            }
            Intent intent = new Intent(BluetoothDevice.ACTION_UUID);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            intent.putExtra(BluetoothDevice.EXTRA_UUID, getUuids());
            context().sendBroadcast(intent);
            return true;
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            RfcommSocket shadow = Shadow.extract(socket);
            shadow.mAddress = mDevice.getAddress();
            shadow.mUuid = uuid;
            return socket;
        }
    }

    /** An RFCOMM socket: connect joins it to the unit's service through a loopback TCP socket. */
    @Implements(BluetoothSocket.class)
    public static class RfcommSocket extends ShadowBluetoothSocket {
        private String mAddress;
        private UUID mUuid;
        private volatile Socket mLink = null;
        private volatile boolean mClosed = false;

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (mClosed) {
                throw new IOException("socket closed");
            }
            BabyUnitPan unit = unitAt(mAddress);
            int port = unit == null ? -1 : unit.getPort(mUuid);
            if (port < 0) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            Socket link = new Socket(InetAddress.getLoopbackAddress(), port);
            link.setTcpNoDelay(true);
            mLink = link;
        }

        /** The link's streams; before connect, or once closed, every use throws. */
        @Implementation
        @Override
        protected InputStream getInputStream() {
            try {
                if (mLink != null) {
                    return mLink.getInputStream();
                }
            } catch (IOException closed) {
                // as before connect
            }
            return closed(InputStream.nullInputStream());
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            try {
                if (mLink != null) {
                    return mLink.getOutputStream();
                }
            } catch (IOException closed) {
                // as before connect
            }
            return closed(OutputStream.nullOutputStream());
        }

        private static <T extends Closeable> T closed(T stream) {
            try {
                stream.close();
            } catch (IOException e) {
                // a null stream closes without fail
            }
            return stream;
        }

        @Implementation
        @Override
        protected boolean isConnected() {
            return mLink != null && !mClosed;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            mClosed = true;
            Socket link = mLink;
            if (link != null) {
                link.close();
            }
        }
    }
}
