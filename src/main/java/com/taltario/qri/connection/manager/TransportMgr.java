/*
 * Holds one command transport and two media transports, audio and video, and spreads each
 * connection's channels across them. addConnection and removeConnection pass on the command
 * channel and the RTP/RTCP channel pairs of an IConnection in the order command, audio, video.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.virobaby.util.Log;

public class TransportMgr {
	private static final String TAG = "TransportMgr";
	private static TransportMgr mInstance = null;
	private CommandTransport mCmdTrans = null;
	private MediaTransport mAudioTrans = null;
	private MediaTransport mVideoTrans = null;

	public TransportMgr() {
		mCmdTrans = new CommandTransport();
		mAudioTrans = new MediaTransport();
		mVideoTrans = new MediaTransport();
	}

	/**
	 * Creates the shared instance on the first call; the constructor is public, so instances built
	 * directly hold their own separate transports.
	 */
	public static TransportMgr getInstance() {
		if (mInstance == null) {
			mInstance = new TransportMgr();
		}
		return mInstance;
	}

	/**
	 * Returns the sum of the three addChannel results, or -1 for null. Channels are added command,
	 * audio, video; if an exception stops this partway, the earlier ones stay added and -1 is
	 * returned.
	 */
	public int addConnection(IConnection conn) {
		int result = 0;
		try {
			if (conn == null) {
				result = -1;
			} else {
				result += mCmdTrans.addChannel(conn.getCommandChannel());//mCmdTrans:CommandTransport
				IChannel au_rtp = conn.getAudioRtpChannel();
				IChannel au_rtcp = conn.getAudioRtcpChannel();
				result += mAudioTrans.addChannel(au_rtp, au_rtcp);//mAudioTrans:MediaTransport
				IChannel vd_rtp = conn.getVideoRtpChannel();
				IChannel vd_rtcp = conn.getVideoRtcpChannel();
				result += mVideoTrans.addChannel(vd_rtp, vd_rtcp);//mVideoTrans:MediaTransport
			}
		} catch (Exception err) {
			err.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Works like addConnection: sums the three removeChannel results in the same order and returns
	 * -1 for a null connection or if any step throws, keeping the removals already made.
	 */
	public int removeConnection(IConnection conn) {
		int result = 0;
		try {
			if (conn == null) {
				result = -1;
			} else {

				result += mCmdTrans.removeChannel(conn.getCommandChannel());

				result += mAudioTrans.removeChannel(conn.getAudioRtpChannel(),
						conn.getAudioRtcpChannel());

				result += mVideoTrans.removeChannel(conn.getVideoRtpChannel(),
						conn.getVideoRtcpChannel());
			}
		} catch (Exception err) {
			err.printStackTrace();
			result = -1;
		}
		return result;
	}

	public IMediaTransport getAudioTransport() {
		return mAudioTrans;
	}

	public IMediaTransport getVideoTransport() {
		Log.d(TAG, "getVideoTransport");
		return mVideoTrans;
	}

	public CommandTransport getCommandTransport() {
		return mCmdTrans;
	}
}
