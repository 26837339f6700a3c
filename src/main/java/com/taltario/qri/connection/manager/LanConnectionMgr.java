/*
 * Finds peers on the local network through a BonjourService and sets up a UDP link to a chosen one
 * by swapping connection details over a temporary exchange socket. discover rebuilds the
 * BonjourService when the local IPv4 address changes and starts browsing; results reach the
 * discover callback only while no connection exists. connect opens the exchange socket, starts a
 * PacketReceiver on it and has a PacketSender resend the local info packet until the matching ack
 * removes it from the shared sender table. When the peer's payload arrives, the receiver acks it
 * and onParentRecvExData builds the LanConnection and reports onConnected.
 */
package com.taltario.qri.connection.manager;

import android.content.Context;

import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionServiceCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.qri.connection.manager.serviceinfo.LocalSocketInfo;
import com.taltario.qri.connection.manager.serviceinfo.RemoteLanConnectionInfo;
import com.taltario.qri.connection.manager.serviceinfo.SocketDeviceInfo;
import com.taltario.qri.connection.manager.util.ConnectionUtil;
import com.taltario.qri.connection.manager.util.ZeroconfNetworkUtil;
import com.taltario.qri.virobaby.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;

import org.apache.http.conn.util.InetAddressUtils;

public class LanConnectionMgr implements IConnectionMgr, IConnectionServiceCB, IPacketReceiver ,IConnectionCB{
    private static final String TAG = "LanConnectionMgr";
    private static final String SERVICE_TYPE = "_vb._udp";

    private static final boolean mIsCheckWifi = true;
    private LanConnection mConnection = null;
    private IConnectionMgrCB mCnMgrCB = null;
    private IConnectionDiscoverCB mConnectionDiscoverCB = null;
    private BonjourService mBonjourService = null;
    /**
     * Held wherever mBonjourService is ended or assigned: in discover, closeBonjourService and
     * stopService.
     */
    private final Object mBonjourServiceLock = new Object();
    private DatagramSocket mExchangeDataSocket = null;//to establish first UDP connection(assume all device behind full cone NAT)
    /**
     * Last IPv4 address seen by discover or connect; discover compares the current address against
     * it to decide whether the BonjourService must be rebuilt.
     */
    private String mLocalIP = null;
    private Context mContext  = null;
    private boolean mIsStarted =false;
    private LocalSocketInfo mLocalInfo = null;
    /**
     * Sequence number of the latest local info packet; connect increments it and it wraps within
     * the short range, so 32767 becomes -32768.
     */
    private short mSeqNumber = 0;
    private PacketReceiver mPacketReceiver = null;
    /**
     * Senders still waiting for an ack; each PacketSender polls its own membership to decide
     * whether to resend, and onReceivedAck or disconnect removes entries to stop it.
     */
    private HashSet<PacketSender> mSenderTable =null;
    public LanConnectionMgr(String deviceName, Context context)
    {
        Log.d(TAG, "==>LanConnectionMgr():"+deviceName);
        mSenderTable = new HashSet<PacketSender>();
        mContext  = context;
        Log.d(TAG, "<==LanConnectionMgr()");
    }

    /**
     * Once the service is dropped here, the next discover creates a fresh BonjourService even if
     * the local IP is unchanged.
     */
    public void closeBonjourService(){
        Log.d(TAG, "==>closeBonjourService");
        synchronized(mBonjourServiceLock)
        {
            if(mBonjourService!=null)
            {
                mBonjourService.endService();
                mBonjourService = null;
            }
        }
        Log.d(TAG, "<==closeBonjourService");
    }

    /**
     * Registers the BonjourService that discover created; a call while already started does
     * nothing and returns 0, and any exception leaves mIsStarted false and returns -1.
     */
    public int startService(IConnectionMgrCB cnMgrCB)
    {
        mCnMgrCB = cnMgrCB;
        Log.d(TAG, "==>startService:"+mIsStarted);
        int ret=0;
        if(!mIsStarted){
            try{
                mBonjourService.registerService();
                mIsStarted = true;
            }catch (Exception e){
                ret = -1;
            }
        }
        Log.d(TAG, "<==startService");
        return ret;
    }


    /**
     * Unlike closeBonjourService, this leaves mBonjourService set after ending it. An exception
     * skips clearing mIsStarted, so the manager stays marked started and -1 is returned.
     */
    public int stopService() {
        int ret=0;
        Log.d(TAG, "==>stopService:"+mIsStarted);
        if(mIsStarted){
            try{
                synchronized (mBonjourServiceLock){
                    mBonjourService.endService();
                }
                if(mConnection!=null)
                {
                    mConnection.disconnect();
                    mConnection = null;
                }
                mIsStarted = false;
            }catch (Exception e){
                ret = -1;
            }
        }
        Log.d(TAG, "<==stopService");
        return ret;
    }

    /**
     * Returns 0 once browsing has been started and -1 otherwise, including when the local address
     * is not IPv4 and no BonjourService exists yet. A null callback keeps the previous one.
     */
    public int discover(IConnectionDiscoverCB discoverCB)
    {
        int ret = -1;
        if(discoverCB != null){
            mConnectionDiscoverCB = discoverCB;
        }
        try{
            String local_ip = ConnectionUtil.getLocalIpInfo(mContext);
            // Stopping a receiver also closes its socket, which is the exchange socket of the last
            // connect.
            if (mPacketReceiver != null)
            {
                mPacketReceiver.stopReceiver();
                mPacketReceiver = null;
            }

            if(InetAddressUtils.isIPv4Address(local_ip)) {
                Log.d(TAG, "get local ip:"+local_ip+"/"+mLocalIP);
                // A changed address makes the old BonjourService stale, so it is ended and
                // replaced with one created for the new IP.
                if(local_ip.equalsIgnoreCase(mLocalIP) == false){
                    Log.d(TAG, "local IP changed");
                    mLocalIP = local_ip;
                    synchronized(mBonjourServiceLock)
                    {
                        if(mBonjourService!=null) {
                            Log.d(TAG, "end bonjour service");
                            mBonjourService.endService();
                            mBonjourService = null;
                        }
                        // This manager is passed to the new service as its callback.
                        mBonjourService = new BonjourService (mLocalIP, this);
                    }
                }else if(mBonjourService==null) {
                    synchronized(mBonjourServiceLock)
                    {
                        mBonjourService = new BonjourService (mLocalIP, this);
                    }
                }
                Log.d(TAG, "mLocalIP:"+mLocalIP);
            }
            if(mBonjourService != null){
                mBonjourService.browseService();
                ret = 0;
            }
        }catch(Exception err)
        {
            Log.e(TAG, "discover", err);
        }
        return ret;
    }

    @Override
    public IConnection connect(DeviceInfo deviceInfo, IConnectionMgrCB connectCB) {
        Log.d(TAG, "==>connect:" + deviceInfo);
        mCnMgrCB = connectCB;
        IConnection conn = null;
        SocketDeviceInfo info =null;
        try{
            // Only one connection is kept, so any existing one is torn down first.
            if(mConnection!=null) {
                mConnection.disconnect();
                mConnection = null;
            }
            if (deviceInfo instanceof SocketDeviceInfo) {
                info = (SocketDeviceInfo)deviceInfo;
            }
            String local_ip = ConnectionUtil.getLocalIpInfo(mContext);
            Log.d(TAG, "discover:"+local_ip+":"+InetAddressUtils.isIPv4Address(local_ip));
            // If the address is not IPv4, the socket below is built on the last known mLocalIP.
            if(InetAddressUtils.isIPv4Address(local_ip)) {
                if(local_ip.equalsIgnoreCase(mLocalIP)==false){
                    mLocalIP = local_ip;
                }
                Log.d(TAG, "mLocalIP:"+mLocalIP);
            }

            // create socket to exchange data with parent.
            mExchangeDataSocket =  new DatagramSocket(new InetSocketAddress(mLocalIP, 0));
            // DatagramSocket(SocketAddress) binds in its constructor; the check keeps a second
            // bind from being attempted.
            if ( mExchangeDataSocket.isBound() == false ) {
                mExchangeDataSocket.bind(new InetSocketAddress(mLocalIP, 0));
            }
            // With a 10 s timeout, a receive that sees no packet throws SocketTimeoutException, an
            // IOException, so the PacketReceiver closes this socket and exits after 10 s of
            // silence.
            mExchangeDataSocket.setSoTimeout(10000);
            Log.d(TAG, "local info:" + mLocalIP+":"+mExchangeDataSocket.getLocalPort());
            Log.d(TAG, "check remote info - IPAddress:" + info.IPAddress+", DeviceName:"+info.DeviceName+", Port:" + info.Port);
            // Each connect uses a new number so that an ack for an older packet does not match
            // this sender.
            mSeqNumber = (short)((mSeqNumber + 1) % 65536);
            PacketSender packetSender = new PacketSender(mExchangeDataSocket, new InetSocketAddress(info.IPAddress, info.Port), mSeqNumber, mSenderTable);
            // Registering the sender before it starts lets an early ack find and remove it.
            mSenderTable.add(packetSender);
            // A receiver left from an earlier connect listens on that connect's socket, or has ended.
            if (mPacketReceiver != null)
            {
                mPacketReceiver.stopReceiver();
            }
            mPacketReceiver = new PacketReceiver (mExchangeDataSocket, this);
            mPacketReceiver.startReceiver();
            // This local info is also what onParentRecvExData hands to the new LanConnection.
            mLocalInfo = ConnectionUtil.generateSocket(mLocalIP);
            mIsStarted = true;
            // Sending runs on its own thread because sendData blocks: up to 31 sends with a 500 ms
            // sleep after each, about 15.5 s, unless the ack arrives first.
            new Thread( new Runnable() {
                @Override
                public void run() {
                    int bonjour_port = mExchangeDataSocket.getLocalPort();
                    byte[] local_info_packet = ZeroconfNetworkUtil.wrapLocalInfoPacket(bonjour_port, mLocalInfo, mSeqNumber);
                    packetSender.sendData(local_info_packet);
                }
            }).start();
        }catch(Exception err)
        {
            Log.e(TAG, "connect", err);
            mCnMgrCB.onServiceError(this);
        }
        Log.d(TAG, "<==connect");
        return conn;
    }

    @Override
    public int disconnect(IConnection conn) {
        int ret = 0;
        if(conn ==null || conn.equals(mConnection)){
            // Stopping the receiver closes the exchange socket; closing it again below has no
            // further effect.
            if(mPacketReceiver !=null) {
                mPacketReceiver.stopReceiver();
                mPacketReceiver = null;
            }
            if(mExchangeDataSocket !=null){
                mExchangeDataSocket.close();
                mExchangeDataSocket = null;
            }
            // Clearing the table makes any running sendData find its sender gone and stop after
            // its current sleep.
            if(mSenderTable !=null && mSenderTable.size() > 0){
                mSenderTable.clear();
            }
            if(mConnection !=null){
                ret = mConnection.disconnect();
                // onDisconnected fires only when a connection existed.
                if(mCnMgrCB !=null){
                    mCnMgrCB.onDisconnected(mConnection);
                }
            }
            mConnection = null;
        }else{
            ret = -1;
        }
        return ret;
    }

    @Override
    public void onServiceFound(boolean isAdd, SocketDeviceInfo service) {
        Log.d(TAG, "onServiceFound:"+isAdd+", service:"+service.DeviceName+"/"+service.IPAddress);
        if (mConnection==null){
            if (isAdd==true) {
                mConnectionDiscoverCB.onDeviceDiscovered(service);
            } else {
                mConnectionDiscoverCB.onDeviceLost(service);
            }
        }
    }

    @Override
    public void onParentRecvExData(RemoteLanConnectionInfo connectionInfo) {
        Log.d(TAG, "==>onParentRecvExData - mLocalInfo:"+mLocalInfo+", remoteInfo:"+connectionInfo.mIPAddress);
        try{
            // An existing connection is reused and gains another remote entry rather than being
            // replaced.
            if (mConnection ==null) {
                mConnection = new LanConnection(mLocalInfo, ConnectionType.LAN);
            }
            mConnection.addRemoteConnection(connectionInfo);
            // Registering this manager lets the LanConnection's connection-lost reports reach
            // onConnectionLost below.
            mConnection.setCallBack(this);
            Log.d(TAG, "send onConnected:"+mConnection+",mCnMgrCB:"+mCnMgrCB);
            // Stopping the receiver closes the exchange socket; since this runs on the receiver's
            // own thread, its loop sees isStart false and exits once this method returns.
            if ( mPacketReceiver != null) {
                mPacketReceiver.stopReceiver();
                mPacketReceiver = null;
            }
            mCnMgrCB.onConnected(mConnection);
        } catch (Exception err) {
            // Any failure, including one thrown by the onConnected callback, discards the
            // connection so no half-built one is kept.
            mConnection =null;
            Log.e(TAG, "onParentRecvExData", err);
        }
        Log.d(TAG, "<==onParentRecvExData");
    }

    @Override
    public void onReceivedAck(short seqNum) {
        Log.d(TAG, "==>onRecvAck:"+seqNum);
        for( PacketSender tmp_sender : mSenderTable) {
            Log.d(TAG, "onRecvAck :"+tmp_sender.mSeqNumber);
            if ( tmp_sender.mSeqNumber == seqNum) {
                if ( tmp_sender != null) {
                    // Breaking right after the removal matters: continuing a for-each over a
                    // HashSet after removing from it can throw ConcurrentModificationException.
                    mSenderTable.remove(tmp_sender);
                }
                break;
            }
        }
        Log.d(TAG, "<==onRecvAck");
    }

    /**
     * Listens on the exchange socket on its own thread, sorting datagrams into acks and payloads
     * by their header and footer bytes.
     */
    class PacketReceiver implements Runnable{
        private DatagramSocket mDatagramSocket = null;
        private IPacketReceiver mIReceiver = null;
        public boolean isStart = false;
        public PacketReceiver (DatagramSocket datagramSocket, IPacketReceiver listener) {
            this.mDatagramSocket = datagramSocket;
            this.mIReceiver = listener;
            Log.d(TAG, " create PacketReceiver");
        }

        /**
         * Closing the socket unblocks a pending receive with a SocketException, which the run loop
         * catches and ends on.
         */
        void stopReceiver() {
            this.isStart = false;
            Log.d(TAG, "PacketReceiver - stopReceiver");
            this.mDatagramSocket.close();
        }

        void startReceiver() {
            this.isStart = true;
            Log.d(TAG, "PacketReceiver - startReceiver");
            new Thread(this).start();
        }

        /**
         * Builds a 4-byte ack: ACK_HEADER, the sequence number in network byte order, then
         * ACK_FOOTER, the same layout the run loop recognises as an ack. Returns -1 if sending
         * fails.
         */
        private int sendAck(SocketAddress address, short remoteSeqNum) {
            Log.d(TAG, "==>PacketReceiver.sendAck: "+remoteSeqNum);
            int ret = 0;
            try {
                byte[] tmp_array = ZeroconfNetworkUtil.htons(remoteSeqNum);
                byte[] ack = new byte[4];
                ack[0] = ZeroconfNetworkUtil.ACK_HEADER;
                ack[1] = tmp_array[0];
                ack[2] = tmp_array[1];
                ack[3] = ZeroconfNetworkUtil.ACK_FOOTER;
                DatagramPacket packet = new DatagramPacket(ack,ack.length,address);
                this.mDatagramSocket.send(packet);
            } catch (Exception err) {
                ret = -1;
            }
            Log.d(TAG, "<==PacketReceiver.sendAck");
            return ret;
        }

        @Override
        public void run() {
            // 1500 bytes covers a standard Ethernet MTU; longer datagrams are truncated by
            // receive.
            byte[] buf = new byte[1500];
            while (isStart) {
                try{
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    this.mDatagramSocket.receive(packet);
                    // True when stopReceiver ran while receive was blocked, so a late packet is
                    // not processed.
                    if ( this.isStart == false || this.mDatagramSocket.isClosed() == true) {
                        break;
                    }
                    Log.d(TAG, "address:" + packet.getAddress() + ":" + packet.getPort() + "/" + packet.getSocketAddress());
                    buf = packet.getData();
                    // Acks carry the sequence number at bytes 1 and 2 and their footer at byte 3;
                    // payloads have their footer at byte 11. Any other datagram is ignored.
                    if (buf[0] == ZeroconfNetworkUtil.ACK_HEADER && buf[3] ==ZeroconfNetworkUtil.ACK_FOOTER) {
                        short seq_num = (short)ZeroconfNetworkUtil.ntohs(buf, 1);
                        this.mIReceiver.onReceivedAck(seq_num);
                    } else if (buf[0] == ZeroconfNetworkUtil.PAYLOAD_HEADER && buf[11] == ZeroconfNetworkUtil.PAYLOAD_FOOTER) {
                        short seq_num = (short)ZeroconfNetworkUtil.ntohs(buf, 1);

                        RemoteLanConnectionInfo remote_info = ZeroconfNetworkUtil.parsePacket(buf);
                        SocketAddress exchange_socket_address = packet.getSocketAddress();
                        // The peer's address is taken from the datagram's source, overriding
                        // whatever parsePacket filled in.
                        remote_info.mIPAddress = packet.getAddress();
                        // The ack goes back to the sender's exact source address and port before
                        // the handler runs, since the handler may stop this receiver and close the
                        // socket.
                        sendAck(exchange_socket_address, seq_num);
                        this.mIReceiver.onParentRecvExData(remote_info);
                    }
                } catch (IOException err) {
                    Log.e(TAG, "PacketReceiver", err);
                    this.mDatagramSocket.close();
                    break;
                }
            }
            Log.d(TAG, "exit PacketReceiver");
        }
    }

    /**
     * Resends one datagram until it drops out of the shared sender table or the retry limit is
     * hit. It has no equals override, so table membership is by identity.
     */
    class PacketSender{
        private final static int RETRY = 30;        // maximum number of retries
        private final static int SLEEP_TIMEOUT = 500;   // ms to wait between retries

        private DatagramSocket mDatagramSocket = null;
        private SocketAddress mRemoteSocketAddress = null;
        HashSet<PacketSender> mSenderTable = null;
        public short mSeqNumber = 0;
        public PacketSender(DatagramSocket datagramSocket, SocketAddress remoteSocketAddress, short seqNumber, HashSet<PacketSender> senderTable) {
            this.mDatagramSocket = datagramSocket;
            this.mRemoteSocketAddress = remoteSocketAddress;
            this.mSeqNumber = seqNumber;
            this.mSenderTable = senderTable;
        }

        private boolean checkQueue() {
            boolean ret = false;
            ret = this.mSenderTable.contains(this);
            return ret;
        }

        public void sendData(byte[] data) {
            int retry_num = 0;
            do {
                try {
                    DatagramPacket send_packet = new DatagramPacket(data, data.length, mRemoteSocketAddress);
                    // A closed socket is skipped without error, so retries keep counting down
                    // without sending.
                    if (this.mDatagramSocket != null && !this.mDatagramSocket.isClosed()) {
                        this.mDatagramSocket.send(send_packet);
                    }
                    // The sleep paces tries 500 ms apart; if send throws, the sleep is skipped and
                    // the error only logged, so failing tries follow each other at once.
                    Thread.sleep(SLEEP_TIMEOUT);
                } catch (Exception err) {
                    Log.e(TAG, "sendExchangeData", err);
                }
                // stop once the ack has removed this sender from the table
                if (!checkQueue()) {
                    break;
                }
                // retry_num counts from 0, so with RETRY at 30 at most 31 sends happen.
                if (retry_num >= RETRY) {
                    break;
                }
                retry_num++;
            } while(true);
            // Removal on exit keeps a sender that gave up from lingering in the table.
            mSenderTable.remove(this);
            Log.d(TAG, "<==PacketSender.sendData");
        }
    }

    @Override
    public void onConnectionLost(IConnection conn) {
        if (mCnMgrCB != null) {
            mCnMgrCB.onConnectionLost(conn);
        }
    }
}
