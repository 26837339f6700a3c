/*
 * Manager lifecycle: startService with a callback, discover with a listener, connect a DeviceInfo
 * into an IConnection, disconnect, stopService.
 */
package com.taltario.qri.connection.manager.interfaces;

import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;

public interface IConnectionMgr {
	public int startService(IConnectionMgrCB cb);
	public int stopService();

	public int discover(IConnectionDiscoverCB cb);
	public IConnection connect(DeviceInfo service , IConnectionMgrCB servicemgrcb_p );
	public int disconnect(IConnection conn);
}
