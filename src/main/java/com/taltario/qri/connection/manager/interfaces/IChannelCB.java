/*
 * Receive hook that gets a byte buffer plus its valid length and returns an int.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface IChannelCB {

	public int onRecv( byte[] data_p, int length);
}
