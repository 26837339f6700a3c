/*
 * Carries UDP traffic between one local DatagramSocket and a set of remote endpoints, and keeps
 * each endpoint alive with 4-byte heartbeat packets. Adding an endpoint starts three threads. A
 * receive thread reads datagrams into a queue. A queue thread either refreshes an endpoint's
 * last-heard time for heartbeats or hands the data to the IChannelCB. A keep-alive thread, once a
 * second, drops endpoints silent for over 30 seconds and sends a new heartbeat. All of them share
 * the endpoint list, the socket and mIsSocketWorking; disposeSocket stops the keep-alive and queue
 * threads and closes the socket, which ends the receive thread.
 */
package com.taltario.qri.connection.manager;

import android.os.ConditionVariable;

import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IChannelCB;
import com.taltario.qri.connection.manager.interfaces.ISocketChannelCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.util.ZeroconfNetworkUtil;
import com.taltario.qri.virobaby.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketChannel implements IChannel {
	protected IChannelCB mRecvCB = null;
	public DatagramSocket mDatagramSocket=null;// local
	/**
	 * Set true only when the constructor gets a socket; the receive and keep-alive loops exit once
	 * it is false.
	 */
	protected boolean mIsSocketWorking=false;
	// Remote endpoints; every outgoing packet is sent to each of them. Several threads add, remove
	// and scan it, so each scan walks a snapshot.
	protected List<RemoteData> mRemoteDataList=new CopyOnWriteArrayList<RemoteData>();// remote
	/**
	 * Heartbeat counter; it is advanced before each heartbeat, so the first heartbeat carries 1.
	 */
	protected short mSequenceNumber=0;// local

	protected static final int BUFFER_SIZE=1500;

	private RecvDataThread mRecvDataThread = null;

	private ConnectionType mConnectionType = ConnectionType.LAN;
	protected ISocketChannelCB mSocketChannelCB = null;
	protected final Object mDatagramSocketLock = new Object();

	private static final String TAG="ChcekSocketChannel";
	private static final boolean Debug=false;

	/**
	 * Closing does not null the field, so isAvailable still returns true afterwards and the
	 * threads notice the close through isClosed().
	 */
	protected void closeSocket() {
		synchronized (mDatagramSocketLock) {
			if (mDatagramSocket != null) {
				Log.e(TAG, "close socket I");
				mDatagramSocket.close();
			}
		}
	}
	/**
	 * A null socket leaves the channel unusable: send returns -1 and mIsSocketWorking stays false,
	 * so a receive thread would exit at once.
	 */
	public SocketChannel(DatagramSocket sock, ConnectionType type,ISocketChannelCB socket_channel_cb)
	{
		synchronized (mDatagramSocketLock) {
			if (sock!=null)
			{
				mDatagramSocket=sock;
				mIsSocketWorking=true;
			}
		}
		mConnectionType = type;
		mSocketChannelCB = socket_channel_cb;
	}

	@Override
	public void setCallBack(IChannelCB recvCB) {
		// A null callback is ignored, so the previously registered one stays in place.
		if (recvCB!=null)
		{
			mRecvCB=recvCB;
		}
	}

	/**
	 * Linear search by address string and port; returns null when nothing matches. The queue
	 * thread uses it to find the sender of a heartbeat.
	 */
	protected RemoteData getRemoteData(String ipAdress, int port) {
		RemoteData result = null;
		for (int i = 0; i < mRemoteDataList.size(); i++) {
			RemoteData temp_remote = mRemoteDataList.get(i);
			if (ipAdress.equals(temp_remote.mIPAddress) && port == temp_remote.mPort) {
				result = temp_remote;
				break;
			}
		}
		return result;
	}

	/**
	 * Sends the same first length bytes to every endpoint in list order. Returns 0 when all sends
	 * succeed and -1 when there is no socket, the channel was disposed, or any send throws;
	 * endpoints before the failing one have already received the packet. With no endpoints it
	 * sends nothing and returns 0.
	 */
	@Override
	public int send(byte[] pkData, int length) {
		int result = -1;
		// 沒有連線或是沒有已連接的通道，返回error
		if ((!isAvailable()) || (mRemoteDataList == null)) {
			return result;
		}
		try {
			RemoteData remotePeer = null;
			for (int i = 0; i < mRemoteDataList.size(); i++) {
				remotePeer = mRemoteDataList.get(i);
				Log.d(TAG,"send to >>" + remotePeer.mIPAddress + ":" + remotePeer.mPort);
				DatagramPacket send_packet = new DatagramPacket(pkData,
						length, new InetSocketAddress(remotePeer.mIPAddress,
								remotePeer.mPort));
				mDatagramSocket.send(send_packet);
			}
			result = 0;
		} catch (Exception err) {
			Log.e(TAG, "send", err);
		}
		return result;
	}

	/**
	 * Checks only that a socket was set; a closed socket still counts as available.
	 */
	@Override
	public boolean isAvailable() {
		boolean result = false;
		if (mDatagramSocket != null)
			result = true;
		return result;
	}

	@Override
	public ConnectionType getType() {
		return mConnectionType;
	}

	/**
	 * A duplicate address and port pair is ignored. A new endpoint's last-heard time starts now,
	 * giving it the full 30 s before it times out. The receive thread is started once per channel;
	 * the keep-alive and queue threads are enabled again on each new endpoint.
	 */
	public void addRemoteEndPoint(String address, int port) {
		RemoteData remote = GetRemoteData(address, port);
		if (remote==null) {
			remote = new RemoteData();
			remote.mIPAddress = address;
			remote.mPort = port;
			remote.mKeepAliveRecvTimeSec = System.currentTimeMillis();
			mRemoteDataList.add(remote);
			if (mRecvDataThread == null) {
				mRecvDataThread = new RecvDataThread();
				mRecvDataThread.start();
			}
			TryEnableKeepAliveThread();
			EnableQueuedDataThread();
		}
	}

	/**
	 * onConnectionLost fires whenever the list is empty after the call, even if the endpoint was
	 * not present; the keep-alive thread is told to stop first.
	 */
	public void removeRemoteEndPoint(String addr, int port) {
		RemoteData remote_to_delete = GetRemoteData(addr, port);
		if (remote_to_delete != null) {
			mRemoteDataList.remove(remote_to_delete);
		}
		if (mRemoteDataList.size() == 0) {
			DisableKeepAliveTimer();
			mSocketChannelCB.onConnectionLost();
		}
	}

	/**
	 * Clearing the list and dropping mIsSocketWorking first makes send return -1 and the loops
	 * exit; closing the socket then unblocks the receive thread's pending receive.
	 */
	public void disposeSocket() throws IOException {// 关闭本地Socket
		mIsSocketWorking=false;
		Log.d(TAG,"==>disposeSocket");
		if (mRemoteDataList!=null)
		{
			mRemoteDataList.clear();
			mRemoteDataList=null;
		}
		DisableKeepAliveTimer();
		closeSocket();
		StopQueuedDataThread();
		Log.d(TAG,"<==disposeSocket");
	}

	class RemoteData {
		public String mIPAddress;
		public int mPort;
		/**
		 * Milliseconds from System.currentTimeMillis at the last heartbeat heard from this
		 * endpoint.
		 */
		public long mKeepAliveRecvTimeSec;
	}

	/**
	 * Same lookup as getRemoteData, but through the stored address's equals; used when adding and
	 * removing endpoints.
	 */
	protected RemoteData GetRemoteData(String addr, int port) {
		RemoteData result = null;
		for (RemoteData remote : mRemoteDataList) {
			if (remote.mIPAddress.equals(addr) && remote.mPort == port) {
				result = remote;
				break;
			}
		}
		return result;
	}

	private KeepAliveThread mKeepAliveThread = null;
	private final static int KEEPALIVE_INTERVAL_MS = 1000;
	private final static int KEEPALIVE_TIMEOUT_MS = 30*1000;
	private final static byte KEEP_ALIVE_HEADER = (byte)0xCA;
	private final static byte KEEP_ALIVE_FOOTER = (byte)0xCB;

	private void TryEnableKeepAliveThread() {
		// A thread stopped when the last endpoint went has ended; a new one takes its place.
		if (mKeepAliveThread == null || !mKeepAliveThread.isAlive()) {
			mKeepAliveThread = new KeepAliveThread();
			mKeepAliveThread.start();
		}
		else {
			// A thread that was told to stop but is still in its loop picks the flag back up and
			// keeps running.
			mKeepAliveThread.mRunning = true;
		}
	}

	private boolean mUseQueuedThread = false;
	private QueuedDataThread mQueuedDataThread = null;
	private void EnableQueuedDataThread() {
		// The receive thread hands packets to the queue only while this flag is true.
		mUseQueuedThread = true;
		if (mQueuedDataThread == null) {
			mQueuedDataThread = new QueuedDataThread();
			mQueuedDataThread.start();
		}
	}

	private void StopQueuedDataThread() {
		mUseQueuedThread = false;
		if (mQueuedDataThread != null) {
			mQueuedDataThread.stopThread();
		}
	}

	private void DisableKeepAliveTimer() {
		if (mKeepAliveThread != null) {
			mKeepAliveThread.stopThread();
		}
	}

	private class KeepAliveThread extends Thread {
		private boolean mRunning = false;
		public KeepAliveThread() {
			mRunning = true;
		}
		public void stopThread() {
			mRunning = false;
		}

		/**
		 * Each second: exit if the socket is down, collect endpoints whose last heartbeat is over
		 * 30,000 ms old, remove them after the scan, then send a heartbeat to those left. For
		 * example, an endpoint last heard at t=10,000 ms is removed at the first tick after
		 * t=40,000 ms.
		 */
		@Override
		public void run() {
			List<RemoteData> timeout_list = new ArrayList<RemoteData>();
			while (mRunning) {
				try {
					Thread.sleep(KEEPALIVE_INTERVAL_MS);
					if (!mIsSocketWorking || mDatagramSocket.isClosed()) {
						break;
					}

					timeout_list.clear();
					double current_time = System.currentTimeMillis();
					for (RemoteData remote : mRemoteDataList) {
						if (current_time- remote.mKeepAliveRecvTimeSec > KEEPALIVE_TIMEOUT_MS) {
							Log.e(TAG, "SocketChannel remote timeout " + remote.mIPAddress + ":" + remote.mPort);
							timeout_list.add(remote);
						}
					}
					for (RemoteData remote : timeout_list) {
						removeRemoteEndPoint(remote.mIPAddress, remote.mPort);
					}
					// If the removals above emptied the list, the thread has already been told to
					// stop and exits after this pass.
					SendKeepAlive();
				} catch (Exception err) {
					Log.e(TAG, "KeepAliveThread", err);
				}
			}//end while
		}
	}

	protected class KeepAlivePacket {
		private final byte mHeader = KEEP_ALIVE_HEADER;
		public short mSeqNum = 0;
		private final byte mFooter = KEEP_ALIVE_FOOTER;

		public KeepAlivePacket(short num) {
			mSeqNum = num;
		}
	}

	protected void SendKeepAlive() {
		// Wraps by modulo Short.MAX_VALUE: 32766 becomes 32767 % 32767 = 0, so the counter runs 1
		// to 32766, then 0, then 1 again.
		mSequenceNumber = (short)((mSequenceNumber+1)%Short.MAX_VALUE);
		KeepAlivePacket packet = new KeepAlivePacket(mSequenceNumber);
		byte[] data = ToBytes(packet);
		send(data, data.length);
	}

	protected byte[] ToBytes(KeepAlivePacket item) {
		// Layout is the header byte, then the sequence number bytes from
		// ZeroconfNetworkUtil.htons, then the footer byte, in a fixed four-byte array matching the
		// length VerifyKeepAlivePacket requires.
		byte[] data = new byte[4];
		int index = 0;
		data[index++] = item.mHeader;
		byte[] tmp_array = ZeroconfNetworkUtil.htons(item.mSeqNum);
		for(int i=0; i < tmp_array.length; i++) {
			data[index++] = tmp_array[i];
		}
		data[index++] = item.mFooter;
		return data;
	}

	protected boolean VerifyKeepAlivePacket(byte[] data, int length, String address, int port) {
		// A packet counts as a heartbeat only if a keep-alive thread exists, the sender is known,
		// and it is exactly 4 bytes framed by the header and footer; the sequence number is not
		// checked. data is the full receive buffer, so reading index 3 stays in range even for
		// shorter packets.
		return ((mKeepAliveThread!=null) && (address != null) && (port != 0) && KEEP_ALIVE_HEADER == data[0] && KEEP_ALIVE_FOOTER == data[3] // data format 0xCA + short + 0xCB
				&& length == 4);
	}

	//recv thread
	class RecvDataThread extends Thread {
		public RecvDataThread(){}
		@Override
		public void run() {
			while (mIsSocketWorking) {
				try {
					// A fresh buffer is made on each pass, because the queued packet keeps a
					// reference to it until the queue thread handles it.
					byte[] rawPkt = new byte[BUFFER_SIZE];
					DatagramPacket packet = new DatagramPacket(rawPkt, rawPkt.length);
					if (mDatagramSocket != null && !mDatagramSocket.isClosed()) {
						mDatagramSocket.receive(packet);
					}
					// Checked after receive returns, so a close during the wait ends the loop
					// instead of queuing a packet.
					if ((!mIsSocketWorking) || mDatagramSocket.isClosed()) {
						Log.e(TAG, "Socket is not working!");
						break;
					}
					// Packets received while no queue thread is enabled are dropped.
					if (mUseQueuedThread && mQueuedDataThread != null) {
						mQueuedDataThread.addData(packet);
					}
				} catch (IOException err) {
					Log.e(TAG, "read data : ", err);
					// On the next pass receive is skipped, the closed-socket check breaks the
					// loop, and the thread ends.
					closeSocket();
				}
			}// end while
		}
	}

	class QueuedDataThread extends Thread {
		public boolean mIsRunning = false;
		private final ConditionVariable mNewDataLock = new ConditionVariable();
		/**
		 * The receive thread fills it and this thread drains it from the front; Vector's own
		 * locking covers each single add and remove.
		 */
		private Vector<DatagramPacket> mPacketQueue = new Vector<DatagramPacket>();

		public QueuedDataThread() {
			mIsRunning = true;
		}

		public void stopThread() {
			mIsRunning = false;
			mPacketQueue.clear();
			// Wakes the thread if it waits on an empty queue, so it sees the flag and ends.
			mNewDataLock.open();
		}

		public void addData(DatagramPacket packet) {
			if (packet != null) {
				mPacketQueue.add(packet);
				mNewDataLock.open();
			}
		}

		@Override
		public void run() {
			while(mIsRunning) {
				try {
					if (mPacketQueue.size() == 0) {
						// Waits until addData or stopThread opens the condition, then closes it so
						// the next empty-queue wait blocks again.
						mNewDataLock.block();
						mNewDataLock.close();
						continue;
					}
					DatagramPacket packet = mPacketQueue.remove(0);
					byte[] rawPkt = packet.getData();
					int packet_length = packet.getLength();
					if (packet_length > 0) {
						if (VerifyKeepAlivePacket(rawPkt, packet_length, packet.getAddress().getHostAddress(), packet.getPort())) {
							// handle keep alive time
							RemoteData remote_data = getRemoteData(packet.getAddress().getHostAddress(),packet.getPort());
							if (remote_data != null) {
								// Removing and re-adding moves the endpoint to the end of the
								// list; the keep-alive scan reads the new time either way.
								mRemoteDataList.remove(remote_data);
								remote_data.mKeepAliveRecvTimeSec = System.currentTimeMillis();
								mRemoteDataList.add(remote_data);
							}
						} else {
							if (mRecvCB != null) {
								mRecvCB.onRecv(rawPkt, packet_length);
							}
						}
					}
					// Overload guard: if more than 50 packets are still waiting after one is
					// handled, all of them are discarded.
					if (mPacketQueue.size() > 50) {
						Log.e(TAG, "" + mPacketQueue.size());
						mPacketQueue.clear();
					}
				} catch (Exception err) {
					Log.e(TAG, "QueuedDataThread", err);
				}
			}
		}
	}
}
