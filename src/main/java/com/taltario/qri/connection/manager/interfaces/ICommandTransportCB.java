/*
 * Delivers received command bytes with their length, and signals channel changes.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface ICommandTransportCB {
	
	public int onRecvCmd( byte[] data, int length);
	public void onChannelChanged();

}
