/*
 * Implements the connection interface with five separate loopback channels, one each for commands,
 * audio RTP and RTCP, and video RTP and RTCP. Anything sent on one of them comes back only to that
 * channel's own callback. The connection callback is stored but never invoked, disconnect does
 * nothing, and both type queries return null.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;

public class EchoConnection implements IConnection {
    private IConnectionCB mConnectionCB = null;
    /**
     * Each field holds its own EchoChannel, so each needs its own callback before sending on it
     * succeeds.
     */
    private IChannel mCommandChannel = new EchoChannel();
    private IChannel mAudioRtpChannel = new EchoChannel();
    private IChannel mAudioRtcpChannel = new EchoChannel();
    private IChannel mVideoRtpChannel = new EchoChannel();
    private IChannel mVideoRtcpChannel = new EchoChannel();

    @Override
    public String getDeviceName() {
        return "EchoConnection";
    }

    @Override
    public IChannel getCommandChannel() {
        return mCommandChannel;
    }

    @Override
    public IChannel getAudioRtpChannel() {
        return mAudioRtpChannel;
    }

    @Override
    public IChannel getAudioRtcpChannel() {
        return mAudioRtcpChannel;
    }

    @Override
    public IChannel getVideoRtpChannel() {
        return mVideoRtpChannel;
    }

    @Override
    public IChannel getVideoRtcpChannel() {
        return mVideoRtcpChannel;
    }

    @Override
    public void setCallBack(IConnectionCB cb) {
        mConnectionCB = cb;
    }

    @Override
    public int disconnect() {
        return 0;
    }

    @Override
    public ConnectionType getType() {
        // Null here even though every EchoChannel reports LAN, so callers comparing types must
        // allow for null.
        return null;
    }

    @Override
    public boolean isUnderSymmetricNAT() {
        return false;
    }

    @Override
    public ConnectionType getSessionType() {
        return null;
    }

}
