/*
 * Callback with two no-argument, no-result notifications for an implementer.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface IBTChannelCB {

	public void onDisConnected();
	public void onConnectionLost();
}
