/*
 * Manager events: a service error naming the manager, plus connected, disconnected and lost
 * connections.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface IConnectionMgrCB {

	public void onServiceError( IConnectionMgr mgr );

	public void onConnected(IConnection conn);
	public void onDisconnected(IConnection conn);
	public void onConnectionLost(IConnection conn);
}
