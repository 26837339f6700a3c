package com.taltario.qri.connection.manager.serviceinfo;

/**
 * service type for connection
 *
 */
public enum ConnectionType {

	/**
	 * Personal Area Network
	 * TYPE - Bluetooth
	 */
	PAN,
	/**
	 * Local Area Network
	 * TYPE - Wifi ( JmDNS ), Direct Wifi
	 */
	LAN,
	/**
	 * Wide Area Network
	 * TYPE - XMPP
	 */
	WAN

}
