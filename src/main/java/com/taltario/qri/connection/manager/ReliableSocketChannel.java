/*
 * Adds acknowledged, retried delivery on top of the UDP SocketChannel. send() numbers each payload
 * and copies it into a queue per remote endpoint. A sender thread wakes every 250 ms and sends the
 * head of each non-empty queue, or a keep-alive to idle endpoints, until the receiver thread sees
 * a matching 4-byte ACK and drops that head. The receiver thread starts with the first endpoint.
 * It also acknowledges incoming data packets, skips a repeat of the last sequence number and
 * passes the payload on. Both threads share the queue table, the socket and mIsSocketWorking,
 * which disposeSocket() clears to end the receive loop.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.ISocketChannelCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.util.ZeroconfNetworkUtil;
import com.taltario.qri.virobaby.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;


public class ReliableSocketChannel extends SocketChannel {

	private static final String TAG = "ReliableSocketChannel";
	private static final boolean Debug = false;
	
	/**
	 * Pause between sender rounds in milliseconds; an unacknowledged head packet is resent once
	 * per round.
	 */
	private static final int RELIABLE_SEND_INTERVAL = 250;
	/**
	 * An endpoint is dropped once its head packet has been sent more than this many times: on the
	 * 51st send without an ACK, after about 51 × 250 ms ≈ 12.75 s of rounds.
	 */
	private static final int RELIABLE_SEND_RETRY = 50;
	/**
	 * Largest sequence number; the counter goes 65534, 65535, then 0, so every number fits the
	 * 16-bit field on the wire.
	 */
	private static final int RELIABLI_PACKET_MAX_SEQ_NUM = 65535;
	
	/**
	 * One queue per endpoint, keyed by generateQueueTableKey(ip, port); send(), the sender thread
	 * and the receiver thread all use it.
	 */
	private Hashtable<String, ReliableQueue> mReliableQueueTable = null;
	private ReliableSenderThread mReliableSenderThread = null;
	private ReliableReceiverThread mReliableReceiverThread = null;
	
	/**
	 * Next number to hand out; shared by all endpoints, so one send() carries the same number in
	 * every queue.
	 */
	private int mGlobalSeqNum = 0;
	// The sequence number of the last data packet delivered, 0 to 65535; -1 before the first.
	private int mLastRecvSeqNum = -1;
	private static final byte RELIABLE_PACKET_HEADER_LOW_BYTE = (byte)0xda;
	private static final byte RELIABLE_PACKET_HEADER_HIGH_BYTE = (byte)0xdb;
	/**
	 * Header bytes plus sequence bytes placed before each payload.
	 */
	private static final int RELIABLE_DATA_EXTEND_LENGTH = 4;
	
	class ReliablePacketData {
		
		private byte[] mPacketData = null;
		private int mSeqNum = 0;
		/**
		 * How often this packet has been sent to its endpoint; the sender thread compares it with
		 * RELIABLE_SEND_RETRY.
		 */
		private int mRetryCount = 0;
		
		public ReliablePacketData(byte[] data) {
			
			mPacketData = data;
			// Takes the current counter value, then advances it, wrapping to 0 past 65535.
			mSeqNum = mGlobalSeqNum;
			mGlobalSeqNum++;
			mRetryCount = 0;
			
			if(mGlobalSeqNum > RELIABLI_PACKET_MAX_SEQ_NUM){
				mGlobalSeqNum = 0;
			}
		}
		
		// A copy for one more endpoint's queue: the same number and data, its own retry count.
		public ReliablePacketData(ReliablePacketData other) {
			mPacketData = other.mPacketData;
			mSeqNum = other.mSeqNum;
		}
	}
	
	// Pending packets for one remote endpoint
    private class ReliableQueue extends Vector<ReliablePacketData> {
    	
		public ReliableQueue(RemoteData remote) {
			mRemoteData = remote;
		}
		
		/**
		 * The endpoint this queue sends to. As a Vector, each add, get and remove is synchronized,
		 * which matters because send(), the sender and the receiver thread all touch it.
		 */
		public RemoteData mRemoteData = null;
    }
    
    /**
     * Builds the datagram: two header bytes, the sequence number in network byte order from htons,
     * then len payload bytes; a 10-byte payload gives 14 bytes, with the payload starting at
     * offset 4.
     */
    private byte[] generateReliableSendPacket(byte[] data, int len, short seq){
    	
    	int index = 0;
    	byte[] tempArray = null;
    	byte[] sendData = null;
    	
    	sendData = new byte[len + RELIABLE_DATA_EXTEND_LENGTH];
    	
    	//build Header
    	sendData[index++] = RELIABLE_PACKET_HEADER_LOW_BYTE;
    	sendData[index++] = RELIABLE_PACKET_HEADER_HIGH_BYTE;
    	
    	//build Sequence number
    	tempArray = ZeroconfNetworkUtil.htons(seq);
    	sendData[index++] = tempArray[0];
    	sendData[index++] = tempArray[1];
    	
    	// append the end of the sendData
    	System.arraycopy(data, 0, sendData, index, len);
    	
    	return sendData;
    }
    
    /**
     * Joins the address and the decimal port with no separator, e.g. host "h" and port 80 give
     * "h80"; a null address or port 0 gives null.
     */
    private String generateQueueTableKey(String ipAddress, int port){
    	String key = null;
    	
    	if(ipAddress != null && port != 0){
    		
        	StringBuilder sb = new StringBuilder();
        	sb.append(ipAddress);
        	sb.append(String.valueOf(port));
        	key = sb.toString();
    	}
    	
    	return key;
    }
	
	/**
	 * Constructor
	 * 
	 * @param udpSocket Operation Socket.
	 * @param connectionType Connection type.
	 * @param callBack SocketChannel callBack.
	 */
	public ReliableSocketChannel(DatagramSocket udpSocket,
    		ConnectionType connectionType, ISocketChannelCB callBack) {
		super(udpSocket, connectionType, callBack);
		
		if(mReliableSenderThread == null){
			mReliableSenderThread = new ReliableSenderThread();
		}
		
		// The sender thread starts here and keeps running its rounds until disposeSocket() stops
		// it.
		mReliableSenderThread.start();
		
		if(mReliableQueueTable == null){
			mReliableQueueTable = new Hashtable<String, ReliableQueue>();
		}
	}
	
	@Override
	public int send(byte[] pkData, int len) {
		int ret = -1;
		
		if(mReliableSenderThread != null){
			// Only endpoints already added get the packet; an endpoint added later never receives
			// it.
			mReliableSenderThread.addData(new ReliablePacketData(pkData));
		}
		
		return ret;
	}
	
	@Override
	public void addRemoteEndPoint(String ipAddress, int port) {
		
		RemoteData remote = null;
		
		// An endpoint already listed is left as it is, keeping its queue and pending packets.
		remote = GetRemoteData(ipAddress, port);
		
		if (remote == null) {
			
			remote = new RemoteData();
			remote.mIPAddress = ipAddress;
			remote.mPort = port;
			remote.mKeepAliveRecvTimeSec = System.currentTimeMillis();
			mRemoteDataList.add(remote);
			
			if(mReliableReceiverThread == null){
				mReliableReceiverThread = new ReliableReceiverThread();
			}
			
			// The receiver thread is created and started on the first endpoint; later endpoints
			// find it alive.
			if(!mReliableReceiverThread.isAlive()){
				mReliableReceiverThread.start();
			}
			
			String peer_key = generateQueueTableKey(ipAddress, port);
			if(!mReliableQueueTable.containsKey(peer_key)){
				mReliableQueueTable.put(peer_key, new ReliableQueue(remote));
			}
		}
	}
	
	@Override
	public void removeRemoteEndPoint(String ipAddress, int port) {
		
		RemoteData remote = null;
		
		remote = GetRemoteData(ipAddress, port);
		
		if (remote != null) {
			mRemoteDataList.remove(remote);
		}
		
		String sender_key = generateQueueTableKey(ipAddress, port);
		if(sender_key != null){
			// Pending packets in the endpoint's queue are discarded with it.
			mReliableQueueTable.remove(sender_key);
		}
		
		if (mSocketChannelCB != null) {
			// Fires whenever the list is empty after this call, whether the endpoint went by a
			// caller or by a sender timeout, and even if it was never listed.
			if (mRemoteDataList.size() == 0) {
				Log.d(TAG, "removeRemoteEndPoint - send onConnectionLost");
				mSocketChannelCB.onConnectionLost();
			}
		}
	}
	
	@Override
	public void disposeSocket() throws IOException {
		// Cleared first so the receiver loop stops at its next check instead of handling more
		// packets.
		mIsSocketWorking = false;
		
		Log.d(TAG, "==>disposeSocket");
		
		if(mReliableQueueTable != null){
			mReliableQueueTable.clear();
			mReliableQueueTable = null;
		}
		
	    if (mRemoteDataList != null) {
	    	mRemoteDataList.clear();
	    	mRemoteDataList = null;
	    }
	    
	    closeSocket();
		
		if(mReliableSenderThread != null){
			// The sender may still be mid-round or asleep; it exits at its next check of
			// mIsRunning.
			mReliableSenderThread.stopThread();
		}
		
		Log.d(TAG, "<==disposeSocket");
	}
	
	// ReliableReceiverThread
    class ReliableReceiverThread extends Thread {
    
    	/**
    	 * Echoes the received sequence number in a 4-byte datagram with the reliable header, the
    	 * shape VerifyReliableAckPacket accepts; a send failure returns -1 and leaves the peer to
    	 * resend.
    	 */
    	private int sendAck(SocketAddress sockAddr, short remoteSeq){
    		Log.d(TAG, "==>ReliableRecvDataThread.sendAck: " + remoteSeq);
    		int ret = 0;
    		byte ack_datagram[] = new byte[4];
    		
    		try {
    			ack_datagram[0] = RELIABLE_PACKET_HEADER_LOW_BYTE;
    			ack_datagram[1] = RELIABLE_PACKET_HEADER_HIGH_BYTE;
    			byte[] seq = ZeroconfNetworkUtil.htons(remoteSeq);
    			ack_datagram[2] = seq[0];
    			ack_datagram[3] = seq[1];
    			
    			DatagramPacket packet = new DatagramPacket(ack_datagram, ack_datagram.length, sockAddr);
    			mDatagramSocket.send(packet);
    		} catch (Exception err) {	
    			ret = -1;
    		}
    		
    		return ret;
    	}
        public void run() {
            
        	int length;
    		// One receive buffer reused for every packet; DatagramPacket truncates longer
    		// datagrams to its size.
    		byte[] rawPkt = new byte[1500];
    		
    		while (mIsSocketWorking) {
                    try {
						DatagramPacket p = new DatagramPacket(rawPkt, rawPkt.length);
						
						if((mDatagramSocket != null) &&
								(!mDatagramSocket.isClosed())){
							mDatagramSocket.receive(p);
						}		
						
						if(mIsSocketWorking){
							if(!mDatagramSocket.isClosed()){	
								
								length = p.getLength();
								
								if(length <= 0) {
									continue;
								}	
								
								// Order matters: keep-alives are tested first, then ACKs, then
								// data, so any packet with the header and exactly 4 bytes is read
								// as an ACK.
								if (VerifyKeepAlivePacket(rawPkt, length,p.getAddress().getHostAddress(), p.getPort())) {
									Log.d(TAG, "got Keep Alive");
								} else if (VerifyReliableAckPacket(rawPkt, length)) {
									// ntohs gives the 16-bit value and the cast makes it signed,
									// e.g. 40000 becomes -25536, matching the cast on the queued
									// number.
									short remoteSeq = (short)ZeroconfNetworkUtil.ntohs(rawPkt, 2);
									Log.d(TAG, "got Reliable ACK:" + remoteSeq);
									String senderKey = generateQueueTableKey(p.getAddress().getHostAddress(), p.getPort());
									// The key is rebuilt from the packet's source address and
									// port, so an ACK only clears the queue of the endpoint that
									// sent it.
									ReliableQueue rlQueue = mReliableQueueTable.get(senderKey);

									if((rlQueue != null) && (rlQueue.size() > 0)){
										// Only the head is checked: one packet per endpoint is in
										// flight, and removing it lets the next round send the
										// next one.
										ReliablePacketData rpkData = rlQueue.get(0);

										// the sequence number travels as 16 bits
										if((short)rpkData.mSeqNum == remoteSeq){
											Log.d(TAG, "***remove sent data:" + rpkData.mSeqNum + "***");
											rlQueue.remove(0);
										} else {
											// A mismatched ACK leaves the head in place to be
											// resent.
											Log.e(TAG, "Error for reliable_queue miss " + remoteSeq + " packet");
										}
									}
								} else if (VerifyReliableDataPacket(rawPkt, length)) {
									if (rawPkt.length >= 4) {
										short remoteSeq = (short)ZeroconfNetworkUtil.ntohs(rawPkt, 2);
                                        
                                        SocketAddress exchangeSocketAddress = p.getSocketAddress();
										
										sendAck(exchangeSocketAddress, remoteSeq);
										
										// A resend whose ACK was lost is acknowledged again but
										// delivered only once.
										if ((remoteSeq & 0xFFFF) == mLastRecvSeqNum) {
											continue;
										}
										// Masking turns the signed value back into an unsigned
										// one, e.g. -25536 becomes 40000, so it compares with the
										// stored number.
										mLastRecvSeqNum = remoteSeq & 0xFFFF;
										
										if (mRecvCB != null) {
											// The payload is shifted to the front of the shared
											// buffer, so the callback must use or copy it before
											// returning; the next receive overwrites it.
											System.arraycopy(rawPkt, 4, rawPkt, 0, length - 4);
											mRecvCB.onRecv(rawPkt, length - 4);
										}
									}
								}
							} else {
								break;
							}
						} else {
							break;
						}
                    } catch (IOException err) {
                    	Log.e(TAG, "read data : ", err);
                    	// Receive errors are logged and the socket is closed instead of ending the
                    	// thread here; the loop ends once it finds the socket closed or
                    	// mIsSocketWorking false.
                    	closeSocket();
                    }
            }
    	}
    }
    
	private boolean VerifyReliableAckPacket(byte[] packetData, int length) {
		
		boolean verify = false;
		
		// An ACK is exactly the header and the sequence number; a data packet is anything at least
		// that long.
		if (length == 4) {
			verify = VerifyReliableHeader(packetData, length);
		}
		
		return verify;
	}
	
	private boolean VerifyReliableDataPacket(byte[] packetData, int length) {
		return VerifyReliableHeader(packetData, length);
	}
	
	private boolean VerifyReliableHeader(byte[] packetData, int length) {
		
		boolean verify = false;
		
		// Reads the first two bytes as a 16-bit value and compares it with RELIABLE_HEADER;
		// packets shorter than 4 bytes fail.
		int tmpHeader = ZeroconfNetworkUtil.ntohs(packetData, 0);
		if (length >= 4 && (tmpHeader == ZeroconfNetworkUtil.RELIABLE_HEADER)) {
			verify = true;	
		}

		return verify;
	}
    
    // ReliableSenderThread
    class ReliableSenderThread extends Thread {
    	
    	/**
    	 * Checked once per round and by addData(); stopThread() clears it.
    	 */
    	public boolean mIsRunning = false;
    	
    	public ReliableSenderThread(){
    		mIsRunning = true;
    	}
    	
    	public void stopThread(){
    		mIsRunning = false;
    	}
    	
    	public void addData(ReliablePacketData rpkData){
    		if(rpkData != null){
    			// After stopThread(), new data is dropped without notice.
    			if(mIsRunning){
    				Collection<ReliableQueue> reliableQueues = null;
    				
    				// A copy taken under the table's lock: endpoints added or removed on other
    				// threads meanwhile cannot break the walk below.
    				reliableQueues = new ArrayList<ReliableQueue>(mReliableQueueTable.values());
    				
    				if(reliableQueues != null){
    					
    					Iterator<ReliableQueue> iterator = reliableQueues.iterator();
    					
    					while(iterator.hasNext()){
    						ReliableQueue rlQueue = iterator.next();
    						
    						if(rlQueue != null){
    							// Each queue gets its own copy, so each endpoint counts its own
    							// retries.
    							rlQueue.add(new ReliablePacketData(rpkData));
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	public void run(){
    		int queue_something_count = 0;
    		Collection<ReliableQueue> reliableQueues = null;
    		List<RemoteData> timeoutRemoteData = new ArrayList<RemoteData>();
    		
    		while(mIsRunning == true){
    			queue_something_count = 0;
    			
    			try{
    		    	reliableQueues = new ArrayList<ReliableQueue>(mReliableQueueTable.values());

    		    	if(reliableQueues != null){
        		    	Iterator<ReliableQueue> iterator = reliableQueues.iterator();
        		    	
        		    	while(iterator.hasNext()){
        		    		ReliableQueue reliableQueue = iterator.next();
        		    		RemoteData rdPeer = reliableQueue.mRemoteData;
        		    		
        		    		if((rdPeer != null) && (reliableQueue != null)){
        		    			
            		    		// A queue with pending data sends only its head; each round
            		    		// resends that head until an ACK removes it.
            		    		if(reliableQueue.size() != 0){
            		    			ReliablePacketData rpkData = null;
            		    			queue_something_count++;
            		    			
            		            	rpkData = reliableQueue.get(0);
            		            	
            		            	if(rpkData != null){
                		            	try {
                		            		byte[] reliableSendPacket = generateReliableSendPacket(rpkData.mPacketData, rpkData.mPacketData.length, (short)rpkData.mSeqNum);

                		            		DatagramPacket dgram = new DatagramPacket(reliableSendPacket, reliableSendPacket.length, 
                		            				new InetSocketAddress(rdPeer.mIPAddress, rdPeer.mPort));
                		            		
                		            		if(mDatagramSocket != null){
                		            			Log.d(TAG, "send to Remote:" + rpkData.mSeqNum + "@" + rdPeer.mIPAddress + ":" + rdPeer.mPort + "/" + rpkData.mRetryCount);
                		            			mDatagramSocket.send(dgram);
                		            			// Counted only after a successful send; a send that
                		            			// throws does not raise the count, so exceptions
                		            			// alone never time out an endpoint.
                		            			rpkData.mRetryCount++;
                		                    	
                		                    	if(rpkData.mRetryCount > RELIABLE_SEND_RETRY){
                		                    		//TimeOut remote ip
                		                    		Log.e(TAG, "remove queue: " + rdPeer.mIPAddress + ":" + rdPeer.mPort);
                		                    		// Removing the endpoint discards its queue, and if
                		                    		// it was the last one, onConnectionLost fires.
                		                    		timeoutRemoteData.add(rdPeer);
                		                    	}
                		            		}
                		            	} catch (Exception ie) {
                		                	Log.e(TAG, "PacketSenderThread exception 1",ie);
                		            	}
            		            	}
    		    				} else { //for Alive KeepAlivePacket
    		    				    // Keep-alives go only to endpoints with nothing pending; the
    		    				    // counter cycles modulo 32767, so 32766 + 1 gives 0.
    		    				    mSequenceNumber = (short)((mSequenceNumber + 1) % Short.MAX_VALUE);
    		    				    
    		    				    KeepAlivePacket keepAlivePacket = new KeepAlivePacket(mSequenceNumber);

    		    					byte[] data = ToBytes(keepAlivePacket);
    		    					DatagramPacket datagramPacket = new DatagramPacket(data, data.length, new InetSocketAddress(rdPeer.mIPAddress, rdPeer.mPort));
    		    					
    		    					if(mDatagramSocket != null){
    									mDatagramSocket.send(datagramPacket);
    									Log.d(TAG, "send keep alive to: " + rdPeer.mIPAddress + ":" + rdPeer.mPort);
    		    					}	
    		    				}
        		    		}
        		    	}
        		    	
        		    	// Removal waits until the loop ends, once every queue has had its turn.
        		    	for(RemoteData remote : timeoutRemoteData){
    		            	removeRemoteEndPoint(remote.mIPAddress, remote.mPort);
    		    		}
    		    		
    		    		// Cleared only after the removals; if an exception cuts a round short,
    		    		// marked endpoints stay listed and are removed at the end of a later
    		    		// round.
    		    		timeoutRemoteData.clear();
    		    	}
    				
            		Thread.sleep(RELIABLE_SEND_INTERVAL);
    			} catch (Exception ee) {
                	Log.e(TAG, "PacketSenderThread",ee);
                	// A round cut short by an exception waits too, instead of starting again at once.
                	try {
                		Thread.sleep(RELIABLE_SEND_INTERVAL);
                	} catch (InterruptedException ie) {
                	}
    			}
    		}
    	}
    }
}
