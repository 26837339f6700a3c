package com.taltario.qri.connection.manager.serviceinfo;

import com.taltario.qri.virobaby.util.Log;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * local sockets for a connection
 */

public class LocalSocketInfo {
	private static final String TAG = "LocalSocketInfo";
	private String mAddr;
	/**
	 * Each stream gets its own socket, so each one needs its own local port.
	 */
	private DatagramSocket mCommandSocket;
    private DatagramSocket mAudioRtpSocket;
    private DatagramSocket mAudioRtcpSocket;
    private DatagramSocket mVideoRtpSocket;
    private DatagramSocket mVideoRtcpSocket;
	
	
	/**
	 * constructor for LocalSocketInfo, 
	 * all sockets start unset
	 */
	public LocalSocketInfo() {
        mAddr = null;
        mCommandSocket = null;
        mAudioRtpSocket = null;
        mAudioRtcpSocket = null;
        mVideoRtpSocket = null;
        mVideoRtcpSocket = null;
    }

    /**
     * @return the mAddr
     */
    public String getAddress() {
        return mAddr;
    }
    
    /**
     * @param addr the mAddr to set
     */
    public void setAddress(String addr) {
        mAddr = addr;
    }
	
	
	/**
	 * @return the mCommandSocket
	 */
	public DatagramSocket getCommandSocket() {
		return mCommandSocket;
	}
	/**
	 * @param datagramGroupAddress the address to bind the mCommandSocket to
	 */
	public void setCommandSocket(InetSocketAddress datagramGroupAddress) throws SocketException {
		// Bind failures are logged and thrown, and the field keeps its previous value, null if
		// never set.
		try {
			// A null address throws here, before any socket is made, and ends up in the catch
			// below.
			Log.d(TAG, "setCommandSocket - "+ datagramGroupAddress.getPort());
			// Binds at once; a port already in use fails the bind and leaves this field unchanged.
			this.mCommandSocket = new DatagramSocket(datagramGroupAddress);
		} catch (Exception err) {
			Log.e(TAG, "setCommandSocket", err);
			throw err;
		}
	}
	
	/**
	 * @return the mAudioRtpSocket
	 */
	public DatagramSocket getAudioRtpSocket() {
		return mAudioRtpSocket;
	}
	/**
	 * @param datagramGroupAddress the address to bind the mAudioRtpSocket to
	 */
	public void setAudioRtpSocket(InetSocketAddress datagramGroupAddress) throws SocketException {
		try {
			// A null address gives an unbound socket instead of an error, unlike setCommandSocket;
			// the same holds for the other media setters.
			this.mAudioRtpSocket = new DatagramSocket(datagramGroupAddress);
		} catch (Exception err) {
			Log.e(TAG, "setCommandSocket", err);
			throw err;
		}
	}
	/**
	 * @return the mAudioRtcpSocket
	 */
	public DatagramSocket getAudioRtcpSocket() {
		return mAudioRtcpSocket;
	}
	/**
	 * @param datagramGroupAddress the address to bind the mAudioRtcpSocket to
	 */
	public void setAudioRtcpSocket(InetSocketAddress datagramGroupAddress) throws SocketException {
		try {
			this.mAudioRtcpSocket = new DatagramSocket(datagramGroupAddress);
		} catch (Exception err) {
			Log.e(TAG, "setAudioRtcpSocket", err);
			throw err;
		}
	}
	/**
	 * @return the mVideoRtpSocket
	 */
	public DatagramSocket getVideoRtpSocket() {
		return mVideoRtpSocket;
	}
	/**
	 * @param datagramGroupAddress the address to bind the mVideoRtpSocket to
	 */
	public void setVideoRtpSocket(InetSocketAddress datagramGroupAddress) throws SocketException {
		try {
			this.mVideoRtpSocket = new DatagramSocket(datagramGroupAddress);
		}catch(Exception err) {
			Log.e(TAG , "setVideoSocket", err);
			throw err;
		}
	}
	/**
	 * @return the mVideoRtcpSocket
	 */
	public DatagramSocket getVideoRtcpSocket() {
		return mVideoRtcpSocket;
	}
	/**
	 * @param datagramGroupAddress the address to bind the mVideoRtcpSocket to
	 */
	public void setVideoRtcpSocket(InetSocketAddress datagramGroupAddress) throws SocketException {
		try {
			this.mVideoRtcpSocket = new DatagramSocket(datagramGroupAddress);
		} catch (Exception err) {
			Log.e(TAG , "setVideoRtcpSocket", err);
			throw err;
		}
	}
	
	

}
