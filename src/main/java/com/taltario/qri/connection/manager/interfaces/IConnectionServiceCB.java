/*
 * Reports a search result as a found flag and a SocketDeviceInfo.
 */
package com.taltario.qri.connection.manager.interfaces;

import com.taltario.qri.connection.manager.serviceinfo.SocketDeviceInfo;

public interface IConnectionServiceCB {
	public void onServiceFound(boolean found, SocketDeviceInfo lanservice );

}
