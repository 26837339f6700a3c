/*
 * Loopback channel: send runs the registered callback's onRecv in the caller's thread and returns
 * its result. With no callback set, isAvailable is false and send returns FAIL. It always reports
 * its type as LAN.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IChannelCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;

/**
 * Channel that hands every sent packet straight back to its own callback.
 */
public class EchoChannel implements IChannel {
    private IChannelCB mChannelCB = null;

    @Override
    public boolean isAvailable() {
        return mChannelCB != null;
    }

    @Override
    public int send(byte[] data, int len) {
        if (mChannelCB != null) {
            return mChannelCB.onRecv(data, len);
        }
        return ConnectionResult.FAIL;
    }

    @Override
    public void setCallBack(IChannelCB cb) {
        mChannelCB = cb;
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.LAN;
    }
}
