/*
 * Opens and accepts RFCOMM connections for three channels, command, audio and video, each
 * identified by a UUID from BlueToothUtil, and finds peers that offer the command UUID. On the
 * client side, createChannel connects with retries and records each socket in mChannelSockets,
 * which the close methods empty; getBTChannel opens all three channels for one address. On the
 * server side, startListening runs one AcceptThread per UUID until stopListening closes them.
 * discover registers MyBroadcastReceiver and starts a scan. The receiver asks each found device
 * for its service UUIDs and reports command-UUID devices through
 * IConnectionServiceCB.onServiceFound, while createChannel and endService unregister it.
 */
package com.taltario.qri.connection.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcelable;

import com.taltario.qri.connection.manager.interfaces.IConnectionServiceCB;
import com.taltario.qri.connection.manager.serviceinfo.BTDeviceInfo;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.SocketDeviceInfo;
import com.taltario.qri.connection.manager.util.BlueToothUtil;
import com.taltario.qri.virobaby.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class BluetoothService {
    private static final String TAG = "CheckBluetoothService";
    private static final boolean Debug = true;
    private BluetoothAdapter mBtAdapter = null;
    private BluetoothDevice mBluetoothDevice = null;
    private List<String> mPairedDeviceList = null;
    /**
     * Holds the peers already reported in the current scan. discover clears it, so a new scan
     * reports them again.
     */
    private List<SocketDeviceInfo> mNewDeviceList = null;
    private IConnectionServiceCB mIServiceCB = null;
    private static BluetoothService mInstance = null;
    private Context mContext = null;
    /**
     * Guards registerReceiver and unregisterReceiver, so the receiver is registered at most once
     * at a time.
     */
    private boolean mIsReceiverRegistered = false;
    // The socket createChannel connected last for each UUID, which the close methods close.
    private Hashtable<UUID, BluetoothSocket> mChannelSockets = new Hashtable<UUID, BluetoothSocket>();

    private MyBroadcastReceiver mReceiver = null;
    private AcceptThread mCommandAcceptThread;
    private AcceptThread mAudioAcceptThread;

    private AcceptThread mVideoAcceptThread;


    /**
     * Created on the thread that builds this service and bound to its Looper, and the receiver
     * posts UUID requests to it. A thread without a Looper cannot create it.
     */
    private Handler mHandler = new Handler();

    /**
     * Uses the default adapter. The context is used later to register and unregister the discovery
     * receiver.
     */
    public BluetoothService(Context context, IConnectionServiceCB iServer) {
        mIServiceCB = iServer;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mNewDeviceList = new ArrayList<SocketDeviceInfo>();
        mContext = context;
    }

    public void closeCommandChannel() throws IOException {

        Log.d(TAG, "closeCommandChannel");

        closeChannel(BlueToothUtil.COMMAND_UUID);
    }

    public void closeAudioChannel() throws IOException {

        Log.d(TAG, "closeAudioChannel");

        closeChannel(BlueToothUtil.AUDIO_UUID);
    }

    public void closeVideoChannel() throws IOException {
        Log.d(TAG, "closeVideoChannel");
        closeChannel(BlueToothUtil.VIDEO_UUID);
    }

    /**
     * Closes the channel createChannel connected for this UUID; with none open, nothing happens.
     */
    private void closeChannel(UUID uuid)
            throws IOException {
        Log.d(TAG, "==>closeChannel:" + uuid);

        BluetoothSocket sock = null;
        // remove takes the socket out of the map even if close then throws, so a second call does
        // nothing.
        sock = mChannelSockets.remove(uuid);

        if (sock != null) {
            sock.close();
            Log.d(TAG, "<==closeChannel OK:" + uuid);
        }
    }

    /**
     * Each create method connects one channel through createChannel and blocks for the whole
     * connect and retry sequence: up to 5000 ms of waits (2000 plus 3000) plus the connect
     * attempts themselves.
     */
    public BluetoothSocket createCommandChannel(BluetoothDevice device)
            throws IOException {
        Log.d(TAG, "createCommandChannel");
        return createChannel(device, BlueToothUtil.COMMAND_UUID);
    }

    public BluetoothSocket createAudioChannel(BluetoothDevice device)
            throws IOException {

        Log.d(TAG, "createAudioChannel");

        return createChannel(device, BlueToothUtil.AUDIO_UUID);
    }

    public BluetoothSocket createVideoChannel(BluetoothDevice device)
            throws IOException {

        Log.d(TAG, "createVideoChannel");

        return createChannel(device, BlueToothUtil.VIDEO_UUID);
    }

    /**
     * Connects to the device's RFCOMM service for the UUID and returns the connected socket. An
     * unconnected socket is never returned, because every failing path either retries or throws
     * IOException.
     */
    private BluetoothSocket createChannel(BluetoothDevice device, UUID uuid)
            throws IOException {

        // From here the receiver no longer reports peers until discover runs again.
        if (mIsReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }

        Log.d(TAG, "==>createChannel:" + uuid);

        BluetoothSocket sock = null;

        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        try {

            sock = device.createRfcommSocketToServiceRecord(uuid);

        } catch (Exception err) {
            Log.e(TAG, "createChannel:" + uuid, err);
            // Failures while creating the socket are wrapped, so callers see only IOException.
            throw new IOException(err);
        }

        mBtAdapter.cancelDiscovery();

        // There are three connect attempts in all. The wait grows with retry: 2000 ms after the
        // first failure and 3000 ms after the second. The third failure throws IOException. The
        // cancel is asynchronous: a pass that finds the adapter still discovering waits in the
        // same way and counts as an attempt.
        int retry = 0;
        int retry_counts = 3;

        while (retry < retry_counts) {
            if (!mBtAdapter.isDiscovering()) {
                try {

                    sock.connect();

                } catch (IOException err) {
                    Log.e(TAG, "connect", err);
                    retry++;

                    if (retry >= retry_counts) {

                        Log.e(TAG, "<==createChannel failed", err);
                        sock.close();
                        throw new IOException(err);
                    }
                    try {
                        // The wait is skipped when a discovery has started meanwhile, and the next
                        // pass then takes the discovering branch.
                        if (!mBtAdapter.isDiscovering())
                            Thread.sleep(retry * 1000 + 1000);
                    } catch (InterruptedException e) {

                        // An interrupted wait is logged and the next attempt follows at once.
                        e.printStackTrace();
                    }
                    continue;
                }

                if (sock != null) {
                    Log.d(TAG, "<==createChannel OK:" + uuid);
                }
                // Replaces any earlier socket for this UUID in the map, so closeChannel acts on
                // the newest one.
                mChannelSockets.put(uuid, sock);
                break;
            } else {
                retry++;
                if (retry >= retry_counts) {
                    sock.close();
                    throw new IOException("still discovering: " + uuid);
                }
                try {
                    Thread.sleep(retry * 1000 + 1000);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }
        }

        return sock;
    }

    /**
     * Opens the three server sockets in the order command, audio, video, and starts each thread
     * right after its socket opens. If a later socket cannot be opened, the IOException propagates
     * while the earlier threads keep running.
     */
    public void startListening() throws IOException {
        Log.d(TAG, "==>startListening");


        mCommandAcceptThread = new AcceptThread("COMMAND",
                BlueToothUtil.COMMAND_UUID, BluetoothAdapter
                .getDefaultAdapter());
        mCommandAcceptThread.start();


        mAudioAcceptThread = new AcceptThread("AUDIO",
                BlueToothUtil.AUDIO_UUID, BluetoothAdapter
                .getDefaultAdapter());
        mAudioAcceptThread.start();


        mVideoAcceptThread = new AcceptThread("VIDEO",
                BlueToothUtil.VIDEO_UUID, BluetoothAdapter
                .getDefaultAdapter());
        mVideoAcceptThread.start();

        Log.d(TAG, "<==startListening");
    }

    /**
     * Closing each server socket makes its pending accept throw, so each thread leaves its loop
     * and runs its cleanup, which reports onConnectionLost if a callback is set.
     */
    public void stopListening() {
        Log.d(TAG, "==>stopListening");
        if (mCommandAcceptThread != null) {
            mCommandAcceptThread.close();
        }
        if (mAudioAcceptThread != null) {
            mAudioAcceptThread.close();
        }
        if (mVideoAcceptThread != null) {
            mVideoAcceptThread.close();
        }
        Log.d(TAG, "<==stopListening");
    }

    /**
     * Events an AcceptThread reports: a newly accepted socket and the end of a connection.
     */
    private interface IConnectionCB {
        void onConnectSuccess(BluetoothSocket btSocket);

        void onConnectionLost();
    }

    /**
     * Serves one UUID by accepting connections one after another and keeping only the latest,
     * which replaces and closes the one before.
     */
    static class AcceptThread extends Thread {
        String mName = null;
        UUID mUuid = null;
        BluetoothAdapter mAdapter = null;
        BluetoothServerSocket mServerSocket = null;
        BluetoothSocket mConnectedSocket = null;
        IConnectionCB mConnectionCB = null;
        /**
         * Cleared by close from another thread. The loop also ends when accept throws.
         */
        boolean mIsStarted = true;

        public AcceptThread(String socketName, UUID uuid,
                            BluetoothAdapter adapter) throws IOException {
            mName = socketName;
            mUuid = uuid;
            mAdapter = adapter;

            // The listening socket is opened here, so construction fails with IOException, before
            // the thread starts, when it cannot be opened.
            mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(mName,
                    mUuid);

            Log.d(TAG, "<==create AccetpThread:" + uuid);
        }

        @Override
        public void run() {
            BluetoothSocket connected_socket = null;
            try {
                while (mIsStarted) {

                    Log.d(TAG, "waiting for connection...");

                    // Blocks until a peer connects. close ends the wait by closing the server
                    // socket, which makes accept throw.
                    connected_socket = mServerSocket.accept();

                    Log.d(TAG, "accept connection:" + mUuid);

                    // A new peer replaces the old one: the old one's loss is reported first, then
                    // it is closed. An IOException from close is ignored, and the field is
                    // overwritten below anyway.
                    if (mConnectedSocket != null) {
                        try {
                            synchronized (this) {
                                if (mConnectionCB != null) {
                                    mConnectionCB.onConnectionLost();

                                }
                            }
                            mConnectedSocket.close();
                            mConnectedSocket = null;
                        } catch (IOException err) {

                        }
                    }
                    mConnectedSocket = connected_socket;


                    synchronized (this) {
                        if (mConnectionCB != null) {
                            mConnectionCB.onConnectSuccess(mConnectedSocket);

                        }
                        Log.d(TAG, "AcceptThread connect success");
                    }
                }
            } catch (IOException err) {
                Log.e(TAG, "create failed", err);
            } finally {
                // Runs after close or any accept failure: it reports loss, then closes whichever
                // sockets are still set.
                synchronized (this) {
                    if (mConnectionCB != null) {
                        mConnectionCB.onConnectionLost();

                    }
                }

                if (mConnectedSocket != null) {
                    try {
                        mConnectedSocket.close();
                    } catch (Exception err) {

                    }
                    mConnectedSocket = null;
                }
                if (mServerSocket != null) {
                    try {
                        mServerSocket.close();
                    } catch (Exception err) {

                    }
                    mServerSocket = null;
                }
            }
        }

        /**
         * May run on another thread while run is blocked in accept, and closing the server socket
         * is what ends that wait.
         */
        public void close() {
            mIsStarted = false;
            if (mConnectedSocket != null) {
                try {
                    mConnectedSocket.close();
                } catch (Exception er) {

                }
                mConnectedSocket = null;
            }
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                } catch (Exception er) {

                }
                mServerSocket = null;
            }
        }
    }

    /**
     * Each discover registration creates a new receiver. device_list keeps every device found
     * while that receiver stays registered and is never cleared.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        List<BluetoothDevice> device_list = new ArrayList<BluetoothDevice>();

        /**
         * The warning comes from the raw Class types used for reflection.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action:" + action);

            // Found devices are kept so the UUID request can be repeated when the scan ends.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d(TAG, "==>ACTION_FOUND");

                final BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try
                {
                    Log.d(TAG, "device:" + device.getName());

                    device_list.add(device);

                    // fetchUuidsWithSdp is called through reflection on the Handler's thread. Its
                    // answer comes back later as a UUID broadcast, handled below, and errors are
                    // only logged.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Class cl = Class
                                        .forName("android.bluetooth.BluetoothDevice");
                                Class par[] = {};
                                Method method = cl.getMethod(
                                        "fetchUuidsWithSdp", par);
                                Object args[] = {};
                                method.invoke(device, args);
                            } catch (Exception err) {
                                Log.e(TAG, "", err);
                            }
                        }
                    });
                } catch (Exception err) {
                    Log.e(TAG, "FOUND error", err);
                }

                Log.d(TAG, "<==ACTION_FOUND");

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                Log.d(TAG, "***BluetoothAdapter ACTION_DISCOVERY_FINISHED***");

                // Once the scan ends, the UUID request is repeated for each device this receiver
                // has recorded, including devices from earlier scans while it stayed registered.
                for (int i = 0; i < device_list.size(); i++) {
                    final BluetoothDevice device = device_list.get(i);

                    try {
                        Class cl = Class
                                .forName("android.bluetooth.BluetoothDevice");
                        Class par[] = {};
                        Method method = cl.getMethod("fetchUuidsWithSdp", par);
                        Object args[] = {};
                        method.invoke(device, args);
                    } catch (Exception err) {
                        Log.e(TAG, "", err);
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_UUID)
                    || action.equals("android.bleutooth.device.action.UUID")) {

                // Handles both UUID action strings alike. A null UUID array reports nothing.
                BluetoothDevice deviceExtra = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuidExtra = intent
                        .getParcelableArrayExtra("android.bluetooth.device.extra.UUID");

                Log.d(TAG, "find extra device:" + deviceExtra.getName());

                if (uuidExtra != null) {

                    for (int i = 0; i < uuidExtra.length; i++) {
                        String local_uuid = uuidExtra[i].toString();
                        // Each UUID's text is compared with COMMAND_UUID, ignoring case and
                        // surrounding spaces. A device is reported for the command UUID alone,
                        // whatever else it offers.
                        if (local_uuid.trim().equalsIgnoreCase(
                                BlueToothUtil.COMMAND_UUID.toString())
                                && mNewDeviceList.contains(local_uuid) == false) {
                            Log.d(TAG, "get same uuid device:" + local_uuid);

                            SocketDeviceInfo peer = generateSocketServiceInfo(deviceExtra);

                            if (peer == null) {
                                // This return leaves onReceive entirely and skips any UUIDs after
                                // this one.
                                return;
                            }

                            // A device already in mNewDeviceList is not reported twice in one
                            // scan. With no service callback, the device is neither listed nor
                            // reported.
                            if (!VerifyIsExistsDeviceList(peer)
                                    && mIServiceCB != null) {
                                mNewDeviceList.add(peer);
                                Log.d(TAG, "***onDeviceDiscovered!:"
                                        + peer.DeviceName);
                                mIServiceCB.onServiceFound(true, peer);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A linear scan using SocketDeviceInfo.equals, so that method decides what counts as a
     * duplicate.
     */
    private boolean VerifyIsExistsDeviceList(SocketDeviceInfo peer) {
        if (peer != null) {

            for (int i = 0; i < mNewDeviceList.size(); i++) {
                SocketDeviceInfo info_list = mNewDeviceList.get(i);
                if (info_list.equals(peer)) {
                    Log.d(TAG, "VerifyIsExistsDeviceList : DeviceName:"
                            + info_list.DeviceName + ", IPAddress:"
                            + info_list.IPAddress);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the record reported to the service callback: the device's Bluetooth address goes in
     * IPAddress, Type is always PAN and Id is the device object's hash code.
     */
    private SocketDeviceInfo generateSocketServiceInfo(BluetoothDevice device) {
        SocketDeviceInfo service_info = new SocketDeviceInfo();

        service_info.DeviceName = device.getName();
        service_info.IPAddress = device.getAddress();
        service_info.Type = ConnectionType.PAN;
        service_info.Id = device.hashCode();

        return service_info;
    }

    /**
     * Restarts the scan: a running discovery is cancelled, the receiver is registered if needed
     * and the reported list is cleared, so peers found before are reported again. Errors are only
     * logged, and results arrive through the receiver.
     */
    public void discover() {
        Log.d(TAG, "==>discover");

        try {

            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }

            if (!mIsReceiverRegistered) {

                Log.d(TAG, "register Action");
                IntentFilter discoveryFilter = new IntentFilter();
                discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
                discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                discoveryFilter.addAction(BluetoothDevice.ACTION_UUID);
                discoveryFilter.addAction("android.bleutooth.device.action.UUID");
                discoveryFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

                mReceiver = new MyBroadcastReceiver();
                mContext.registerReceiver(mReceiver, discoveryFilter);
                mIsReceiverRegistered = true;
            }

            mNewDeviceList.clear();
            mBtAdapter.startDiscovery();

        } catch (Exception err) {
            Log.e(TAG, "discover", err);
        }

        Log.d(TAG, "<==discover");
    }

    /**
     * Connects all three channels to the device with this Bluetooth address, in the order command,
     * audio, video, and returns them with the device name. Any failure returns null, including an
     * address that getRemoteDevice rejects, since its exception is caught here.
     */
    public BTDeviceInfo getBTChannel(String strBTID) {

        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        BTDeviceInfo client_info = new BTDeviceInfo();
        BluetoothDevice device = null;

        try {

            Log.d(TAG, "check remote info - IPAddress:" + strBTID);

            device = mBtAdapter.getRemoteDevice(strBTID);

            client_info.setCommandBTSocket(createCommandChannel(device));
            client_info.setAudioBTSocket(createAudioChannel(device));
            client_info.setVideoBTSocket(createVideoChannel(device));
            client_info.setDeviceName(device.getName());

        } catch (Exception err) {
            Log.e(TAG, "connect", err);
            client_info = null;
            // Channels connected before the failure are closed, not dropped.
            try {
                closeCommandChannel();
                closeAudioChannel();
            } catch (IOException closeErr) {
                Log.e(TAG, "close", closeErr);
            }
        }

        return client_info;
    }

    /**
     * Unregisters the discovery receiver only. Accept threads and open channels are left to
     * stopListening and the close methods.
     */
    public void endService() {
        Log.d(TAG, "==>endBluetoothService");

        try {
            if (mContext != null && mIsReceiverRegistered) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mIsReceiverRegistered = false;
            }
        } catch (Exception err) {
            Log.e(TAG, "unregisterReceiver", err);
        }

        Log.d(TAG, "<==endBluetoothService");
    }
}
