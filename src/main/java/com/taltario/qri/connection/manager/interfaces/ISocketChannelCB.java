/*
 * Same two no-argument notifications as IBTChannelCB, under a separate type.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface ISocketChannelCB {

	public void onDisConnected();
	public void onConnectionLost();
}
