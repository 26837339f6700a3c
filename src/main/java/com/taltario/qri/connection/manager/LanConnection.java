/*
 * Wraps five local UDP sockets as channels: one reliable command channel and four plain media
 * channels. Each added remote peer's ports are registered on those channels. The constructor
 * builds the channels on the supplied sockets. addRemoteConnection then registers each new peer on
 * every channel, and disconnect disposes every socket. Lost-connection reports from the channels
 * reach this object through ISocketChannelCB and are forwarded to the registered connection
 * callback, with this connection as the argument.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionCB;
import com.taltario.qri.connection.manager.interfaces.ISocketChannelCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.LocalSocketInfo;
import com.taltario.qri.connection.manager.serviceinfo.RemoteLanConnectionInfo;
import com.taltario.qri.virobaby.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class LanConnection implements IConnection, ISocketChannelCB {
    private static final String TAG = "CheckLanConnection";
    private ReliableSocketChannel mCommandChannel = null;
    private SocketChannel mAudioChannel = null;
    private SocketChannel mAudioRtcpChannel = null;
    private SocketChannel mVideoChannel = null;
    private SocketChannel mVideoRtcpChannel = null;
    private IConnectionCB mConnectionCB = null;
    /**
     * Peers already registered; contains() on this list, via RemoteLanConnectionInfo's equals,
     * stops the same peer being added to the channels twice.
     */
    private List<RemoteLanConnectionInfo> mRemoteList = new ArrayList<RemoteLanConnectionInfo>();
    /**
     * Both types default to LAN; the constructor replaces the connection type, while the session
     * type changes only through setSessionType.
     */
    private ConnectionType mConnectionType = ConnectionType.LAN;
    private ConnectionType mSessionType = ConnectionType.LAN;
    private boolean mIsUnderSymmetricNAT = false;

    /**
     * With a null localinfo every channel stays null, so the getters return null and
     * addRemoteConnection and disconnect skip them. An exception while building is logged and
     * swallowed, leaving earlier channels set and later ones null. A null contype throws at the
     * log call, so the type stays LAN and no channel is built.
     */
    public LanConnection(LocalSocketInfo localinfo, ConnectionType contype) {
        if (localinfo != null) {
            try {
                Log.d(TAG, "==>LanConnection :" + contype.toString());
                // Set before the channels are built because each channel is constructed with this
                // type.
                mConnectionType = contype;

                // Only the command channel is reliable; the media channels are plain
                // SocketChannels. Every channel gets this object as its socket callback.
                mCommandChannel = new ReliableSocketChannel(localinfo.getCommandSocket(), mConnectionType, this);
                mAudioChannel = new SocketChannel(localinfo.getAudioRtpSocket(), mConnectionType, this);
                mAudioRtcpChannel = new SocketChannel(localinfo.getAudioRtcpSocket(), mConnectionType, this);
                mVideoChannel = new SocketChannel(localinfo.getVideoRtpSocket(), mConnectionType, this);
                mVideoRtcpChannel = new SocketChannel(localinfo.getVideoRtcpSocket(), mConnectionType, this);
                Log.d(TAG, "<==LanConnection");
            } catch (Exception err) {
                Log.e(TAG, "init LanConnection err", err);
            }

        }
    }

    /**
     * Adds the peer's five ports to the matching channels, one port per channel, all at the peer's
     * host address. The declared exceptions never propagate: any failure, including a null
     * remoteinfo dereferenced by the log call, is caught and logged. A failure partway leaves
     * earlier channels holding the endpoint while the peer stays unlisted, so a later call with
     * the same peer calls addRemoteEndPoint on those channels again.
     */
    public void addRemoteConnection(RemoteLanConnectionInfo remoteinfo) throws UnknownHostException, IOException {
        try {
            if (!mRemoteList.contains(remoteinfo)) {
                Log.d(TAG,
                        "remoteinfo.mRemoteIP:" + remoteinfo.mIPAddress + " "
                                + remoteinfo.mIPAddress.getHostAddress());

                if (mCommandChannel != null) {
                    mCommandChannel.addRemoteEndPoint(remoteinfo.mIPAddress.getHostAddress(), remoteinfo.mCommandPort);
                    Log.d(TAG, "add command channel " + remoteinfo.mCommandPort);
                }

                if (mAudioChannel != null) {
                    mAudioChannel.addRemoteEndPoint(remoteinfo.mIPAddress.getHostAddress(), remoteinfo.mAudioPort);
                    Log.d(TAG, "add audio rtp channel " + remoteinfo.mAudioPort);
                }

                if (mAudioRtcpChannel != null) {
                    mAudioRtcpChannel
                            .addRemoteEndPoint(remoteinfo.mIPAddress.getHostAddress(), remoteinfo.mAudioRtcpPort);
                    Log.d(TAG, "add audio rtcp channel " + remoteinfo.mAudioRtcpPort);
                }

                if (mVideoChannel != null) {
                    mVideoChannel.addRemoteEndPoint(remoteinfo.mIPAddress.getHostAddress(), remoteinfo.mVideoPort);
                    Log.d(TAG, "add video rtp channel " + remoteinfo.mVideoPort);
                }

                if (mVideoRtcpChannel != null) {
                    mVideoRtcpChannel
                            .addRemoteEndPoint(remoteinfo.mIPAddress.getHostAddress(), remoteinfo.mVideoRtcpPort);
                    Log.d(TAG, "add video rtcp channel " + remoteinfo.mVideoRtcpPort);
                }

                // Reached only after every channel accepted its endpoint, so the list holds fully
                // registered peers.
                if (mRemoteList != null && remoteinfo != null) {
                    mRemoteList.add(remoteinfo);
                    Log.d(TAG, "add mRemoteList ");
                }
            }
        } catch (Exception err) {
            Log.e(TAG, "addRemoteConnection", err);
        }
    }

    @Override
    public IChannel getCommandChannel() {
        return mCommandChannel;
    }

    @Override
    public IChannel getAudioRtpChannel() {
        return mAudioChannel;
    }

    @Override
    public IChannel getVideoRtpChannel() {
        return mVideoChannel;
    }

    @Override
    public IChannel getAudioRtcpChannel() {
        return mAudioRtcpChannel;
    }

    @Override
    public IChannel getVideoRtcpChannel() {
        return mVideoRtcpChannel;
    }

    @Override
    public void setCallBack(IConnectionCB cb) {
        // A null callback is ignored, so this cannot clear a callback that is already set.
        if (cb != null) {
            mConnectionCB = cb;
        }
    }

    /**
     * Only stored and returned by isUnderSymmetricNAT; nothing in this class acts on it.
     */
    public void setUnderSymmetricNAT(boolean isSymmetricNAT) {
        mIsUnderSymmetricNAT = isSymmetricNAT;
    }

    public void setSessionType(ConnectionType sessionType) {
        mSessionType = sessionType;
    }

    /**
     * Disposes sockets in the order command, audio RTP, audio RTCP, video RTP, video RTCP. An
     * exception from one skips the rest, is logged, and 0 is still returned. Channel references
     * and the peer list are kept.
     */
    @Override
    public int disconnect() {
        Log.d(TAG, "==>disconnect");
        try {
            if (mCommandChannel != null) {
                mCommandChannel.disposeSocket();
            }
            if (mAudioChannel != null) {
                mAudioChannel.disposeSocket();
            }
            if (mAudioRtcpChannel != null) {
                mAudioRtcpChannel.disposeSocket();
            }
            if (mVideoChannel != null) {
                mVideoChannel.disposeSocket();
            }
            if (mVideoRtcpChannel != null) {
                mVideoRtcpChannel.disposeSocket();
            }
        } catch (Exception ex) {
            Log.e(TAG, "disconnect ", ex);
        }

        Log.d(TAG, "<==disconnect");

        return 0;
    }

    @Override
    public void onConnectionLost() {
        if (mConnectionCB != null) {
            mConnectionCB.onConnectionLost(this);
        }
    }

    @Override
    public void onDisConnected() {

    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public ConnectionType getType() {
        return mConnectionType;
    }

    /**
     * These socket getters read each channel's mDatagramSocket field directly and return null for
     * a channel that was never built.
     */
    public DatagramSocket getVideoRtpSocket() {
        return mVideoChannel != null ? mVideoChannel.mDatagramSocket : null;
    }

    public DatagramSocket getVideoRtcpSocket() {
        return mVideoRtcpChannel != null ? mVideoRtcpChannel.mDatagramSocket : null;
    }

    public DatagramSocket getAudioRtpSocket() {
        return mAudioChannel != null ? mAudioChannel.mDatagramSocket : null;
    }

    public DatagramSocket getAudioRtcpSocket() {
        return mAudioRtcpChannel != null ? mAudioRtcpChannel.mDatagramSocket : null;
    }

    public DatagramSocket getCommandSocket() {
        return mCommandChannel != null ? mCommandChannel.mDatagramSocket : null;
    }

    @Override
    public boolean isUnderSymmetricNAT() {
        return mIsUnderSymmetricNAT;
    }

    @Override
    public ConnectionType getSessionType() {
        return mSessionType;
    }
}
