package com.taltario.qri.connection.manager.serviceinfo;

import com.taltario.qri.virobaby.util.Log;

/**
 * service info for XMPP
 */
public class WanConnectionInfo extends DeviceInfo {

	/**
	 * If the service is discoveried by this client 
	 * use this variable to record
	 */
	public boolean isDiscoveried;
	
	public String JID;
	
	public WanConnectionInfo() {
		JID = null;
		isDiscoveried = false;
	}
	@Override
	public boolean equals(Object o){
		Log.d("WanConnectionInfo", "equals");
		if (o instanceof WanConnectionInfo) {
			WanConnectionInfo wsi = (WanConnectionInfo)o;
			// Equality rests on JID alone, and two null JIDs count as equal. isDiscoveried and Id
			// are ignored.
			if (JID == null ? wsi.JID == null : JID.equals(wsi.JID)) {
				return true;
			}
		}
		
		return false;
	}
}
