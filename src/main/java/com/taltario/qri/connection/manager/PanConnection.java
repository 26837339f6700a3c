/*
 * Wraps a Bluetooth link as an IConnection made of three BTChannels, for commands, audio and
 * video, each built on its own socket from a BTDeviceInfo. The audio channel serves as both the
 * audio RTP and RTCP channel, and the video channel does the same for video. Each BTChannel
 * reports loss to this object, which passes it on to the IConnectionCB with itself as the
 * connection.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IBTChannelCB;
import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionCB;
import com.taltario.qri.connection.manager.serviceinfo.BTDeviceInfo;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.virobaby.util.Log;

public class PanConnection implements IConnection, IBTChannelCB {
    private static final String TAG = "CheckPanConnection";

    private BTChannel mCommandChannel = null;

    private BTChannel mAudioChannel = null;
    private BTChannel mVideoChannel = null;
    private String mDeviceName = null;
    private IConnectionCB mConnectionCB =null;

    /**
     * A failure building any of the three channels propagates out of the constructor as an
     * exception.
     */
    public PanConnection( BTDeviceInfo btdeviceinfo ) throws Exception {
        Log.d(TAG, "==>PanConnection:"+btdeviceinfo);
        mCommandChannel = new BTChannel(btdeviceinfo.getCommandBTSocket(),this);
        mAudioChannel = new BTChannel(btdeviceinfo.getAudioBTSocket(),this);
        mVideoChannel = new BTChannel(btdeviceinfo.getVideoBTSocket(), this);
        this.mDeviceName = btdeviceinfo.getDeviceName();
        Log.d(TAG, "<==PanConnection");
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public IChannel getCommandChannel() {
        return mCommandChannel;
    }

    public IChannel getAudioRtpChannel() {
        return mAudioChannel;
    }

    /**
     * Returns the same channel as getAudioRtpChannel, so audio RTP and RTCP share one Bluetooth
     * socket.
     */
    public IChannel getAudioRtcpChannel() {
        return mAudioChannel;
    }

    public IChannel getVideoRtpChannel() {
        return mVideoChannel;
    }

    public IChannel getVideoRtcpChannel() {
        return mVideoChannel;
    }

    public ConnectionType getType(){
        return ConnectionType.PAN;
    }

    /**
     * A null callback is ignored and the previous one is kept.
     */
    public void setCallBack(IConnectionCB cb){
        if (cb!=null) {
            mConnectionCB = cb;
        }
    }

    /**
     * Returns 0 whether or not the sockets closed cleanly; errors are only logged.
     */
    public int disconnect(){
        Log.d(TAG, "==> disconnect");
        // Each socket is disposed on its own, so one that fails leaves the others to close.
        try {
            if(mCommandChannel!=null){
                mCommandChannel.disposeSocket();
            }
        } catch (Exception err) {
            Log.e(TAG, "disconnect ",err);
        }
        try {
            if(mAudioChannel!=null){
                mAudioChannel.disposeSocket();
            }
        } catch (Exception err) {
            Log.e(TAG, "disconnect ",err);
        }
        try {
            if(mVideoChannel!=null){
                mVideoChannel.disposeSocket();
            }
        } catch (Exception err) {
            Log.e(TAG, "disconnect ",err);

        }
        Log.d(TAG, "<== disconnect");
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
    public boolean isUnderSymmetricNAT() {
        return false;
    }

    @Override
    public ConnectionType getSessionType() {
        return null;
    }
}
