package com.taltario.qri.connection.manager.serviceinfo;

import com.taltario.qri.virobaby.util.Log;

/**
 * service info for Local Area Network
 */

public class SocketDeviceInfo extends DeviceInfo {
	
	/**
	 * the service type for JMDNS
	 * must be like _xxxx._xxx
	 */
	public String ServiceType;
	public ConnectionType ConnectType;	
	/***
	 * The domain of a service 
	 */
	public String Domain;
	/***
	 * port
	 */
	public int Port;
	/***
	 * The ip address for a service
	 */
	public String IPAddress;
	/**
	 * The branch is chosen by the other object's Type, not by ConnectType; a null or
	 * unmatched type gives false.
	 */
	@Override
	public boolean equals(Object o){
		Log.d("SocketServiceInfo", "equals");
		if (o instanceof SocketDeviceInfo) {
			SocketDeviceInfo lsi = (SocketDeviceInfo)o;
			if (lsi.Type == ConnectionType.LAN) {
				// The null checks cover both objects' names and addresses and this object's
				// port, domain and service type. Port 0 here means never equal.
				if (DeviceName == null || IPAddress == null || lsi.DeviceName == null || lsi.IPAddress == null || Port == 0|| Domain == null || ServiceType == null) {
					return false;
				}
				
				if (DeviceName.equals(lsi.DeviceName) && IPAddress.equals(lsi.IPAddress) && Port == lsi.Port && Domain.equals(lsi.Domain) && ServiceType.equals(lsi.ServiceType)) {
					return true;
				}
				return false; 
			}else if(lsi.Type == ConnectionType.WAN) {
				// WAN matching ignores ServiceType.
				if (DeviceName == null || IPAddress == null || lsi.DeviceName == null || lsi.IPAddress == null || Port == 0 || Domain == null) {
					return false;
				}
				
				if (DeviceName.equals(lsi.DeviceName) && IPAddress.equals(lsi.IPAddress) && Port == lsi.Port && Domain.equals(lsi.Domain)) {
					return true;
				}
				return false;
			}else if(lsi.Type == ConnectionType.PAN) {
				// PAN matching compares only name and address; port and domain are ignored.
				if (DeviceName == null || IPAddress == null || lsi.DeviceName == null || lsi.IPAddress == null ) {
					return false;
				}
				
				if (DeviceName.equals(lsi.DeviceName) && IPAddress.equals(lsi.IPAddress)) {
					return true;
				}
				return false;
			}
		}
		
		return false;
	}
}
