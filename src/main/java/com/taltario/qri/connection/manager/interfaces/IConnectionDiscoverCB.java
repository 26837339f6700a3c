/*
 * Discovery listener that receives a DeviceInfo for each device found or lost.
 */
package com.taltario.qri.connection.manager.interfaces;

import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;

public interface IConnectionDiscoverCB {

	public void onDeviceDiscovered(DeviceInfo service );
	public void onDeviceLost(DeviceInfo service );
	
}
