/*
 * Single callback that receives the IConnection that was lost.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface IConnectionCB {
	public void onConnectionLost(IConnection conn);
}
