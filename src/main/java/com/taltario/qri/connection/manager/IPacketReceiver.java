/*
 * Package-private callbacks delivering a remote LAN peer's connection info and a short
 * acknowledgement sequence number.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.serviceinfo.RemoteLanConnectionInfo;

interface IPacketReceiver {
    public void onParentRecvExData(RemoteLanConnectionInfo remotesocketinfo);

    public void onReceivedAck(short seqnum);
}
