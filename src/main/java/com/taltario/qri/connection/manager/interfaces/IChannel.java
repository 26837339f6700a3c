/*
 * Channel contract: send bytes with explicit length, set an IChannelCB, report availability and
 * ConnectionType.
 */
package com.taltario.qri.connection.manager.interfaces;

import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;

public interface IChannel {

	public int send( byte[] data, int length );
	public void setCallBack(IChannelCB cb);
	public boolean isAvailable();
	public ConnectionType getType();
}
