package com.taltario.qri.connection.manager.serviceinfo;

/**
 * The base class has no equals, so two instances compare by identity.
 */
public class DeviceInfo {
	/**
	 * The type for this service info class 
	 */

	public ConnectionType Type;
	
	public String DeviceName;
	
	public int Id;
}
