/*
 * Holds up to three Bluetooth sockets (command, audio, video) and a device name, each set and read
 * on its own through plain accessors.
 */
package com.taltario.qri.connection.manager.serviceinfo;

import android.bluetooth.BluetoothSocket;

public class BTDeviceInfo {

	/**
	 * The sockets are only stored here; nothing in this class opens or closes them.
	 */
	private BluetoothSocket mCommandBTSocket;
	private BluetoothSocket mAudioBTSocket;
	private BluetoothSocket mVideoBTSocket;
	private String   mDeviceName;

	/**
	 * All four fields start null, so each getter returns null until its setter runs, and a setter
	 * given null clears the field.
	 */
	public BTDeviceInfo () {
		mCommandBTSocket = null;
		mAudioBTSocket = null;
		mVideoBTSocket = null;
		mDeviceName = null;
	}

	public BluetoothSocket getCommandBTSocket() {
		return mCommandBTSocket;
	}

	public BluetoothSocket getAudioBTSocket() {
		return mAudioBTSocket;
	}

	public BluetoothSocket getVideoBTSocket() {
		return mVideoBTSocket;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setCommandBTSocket(BluetoothSocket value) {
		mCommandBTSocket = value;
	}

	public void setAudioBTSocket(BluetoothSocket value) {
		mAudioBTSocket = value;
	}

	public void setVideoBTSocket(BluetoothSocket value) {
		mVideoBTSocket = value;
	}

	public void setDeviceName(String value) {
		mDeviceName = value;
	}


}
