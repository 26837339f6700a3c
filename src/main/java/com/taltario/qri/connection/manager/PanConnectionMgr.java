/*
 * Manages one Bluetooth PAN connection at a time. The constructor creates a BluetoothService that
 * reports back to this object. discover() hands the search to that service, and its results come
 * back through onServiceFound to the discovery callback. connect() wraps the service's channel for
 * the device in a PanConnection, registers itself as that connection's callback and reports the
 * outcome to the manager callback, which onConnectionLost also relays to. The held connection
 * stays in mConnection until disconnect() clears it.
 */
package com.taltario.qri.connection.manager;

import android.content.Context;

import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionServiceCB;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.qri.connection.manager.serviceinfo.SocketDeviceInfo;
import com.taltario.qri.virobaby.util.Log;

public class PanConnectionMgr implements IConnectionMgr, IConnectionServiceCB, IConnectionCB {

	private static final String TAG = "PanConnectionMgr";
	
	/**
	 * The only connection held; connect() replaces it and disconnect() clears it.
	 */
	private PanConnection mConnection = null;
	/**
	 * Receives connected, disconnected, error and lost events; startService() and connect() set
	 * it, and stopService() clears it.
	 */
	private IConnectionMgrCB mCnMgrCB = null;
	private IConnectionDiscoverCB mConnectionDiscoverCB = null;
	private Context mContext = null;
	private BluetoothService mBluetoothService = null;
	
	public PanConnectionMgr(Context context){
		Log.d(TAG, "==>PanConnectionMgr");
		
		mContext = context;
		mBluetoothService = new BluetoothService(mContext, this);
		Log.d(TAG, "<==PanConnectionMgr");
	}
	
	/**
	 * Ends the service created in the constructor; a connection still held in mConnection is not
	 * disconnected here.
	 */
	public void closeBluetoothService(){
		Log.d(TAG, "==>closeBluetoothService");
		mBluetoothService.endService();
		Log.d(TAG, "<==closeBluetoothService");
	}

	@Override
	public int startService(IConnectionMgrCB cb) {
		int ret = 0;
		
		// Only stores the callback; the Bluetooth service was already created in the constructor.
		mCnMgrCB = cb;
		
		Log.d(TAG, "==>startService:");
		
		Log.d(TAG, "<==startService");
		
		return ret;
	}

	@Override
	public int stopService() {
		int ret = 0;
		
		Log.d(TAG, "==>stopService:");

		try {
	        // Once the callback is cleared, later lost, disconnected and error events are not
	        // reported.
	        mCnMgrCB = null;
		} catch (Exception e) {
			ret = -1;
		}
		
		Log.d(TAG, "<==stopService");
		
		return ret;
	}

	@Override
	public IConnection connect(DeviceInfo device, IConnectionMgrCB cb) {
		// The device must be non-null, since its name is read before the try block.
		Log.d(TAG, "==>connect: " + device.DeviceName);
		
		mCnMgrCB = cb;

		try {
			
			// Any other DeviceInfo type changes no state, sends no callback and returns whatever
			// connection was already held.
			if (device instanceof SocketDeviceInfo) {

		        SocketDeviceInfo socketDevice = (SocketDeviceInfo)device;
		        // A connection still held is closed first, as LanConnectionMgr does.
		        if (mConnection != null) {
		        	mConnection.disconnect();
		        	mConnection = null;
		        }
		        mConnection = new PanConnection(
		        		mBluetoothService.getBTChannel(socketDevice.IPAddress));
				// Registering this manager routes the connection's loss to onConnectionLost below,
				// which relays it to mCnMgrCB.
				mConnection.setCallBack(this);
	        
		        if (mConnection != null) {
					Log.d(TAG, "onConnected");
					mCnMgrCB.onConnected(mConnection);
				} else {
					Log.d(TAG, "onServiceError");
					mCnMgrCB.onServiceError(this);
				}
	        }
		} catch (Exception ex) {
			Log.e(TAG, "connect", ex);
			// The callback is checked before reporting, since connect() may have been given null.
			if (mCnMgrCB != null) {
				mCnMgrCB.onServiceError(this);
			}
		}
		Log.d(TAG, "<==connect");
		
		return mConnection;
	}

	@Override
	public int discover(IConnectionDiscoverCB cb) {
		Log.d(TAG, "==>discover");
		
		mConnectionDiscoverCB = cb;
		mBluetoothService.discover();
		
		Log.d(TAG, "<==discover");
		return 0;
	}

	@Override
	public int disconnect(IConnection connection) {
		int ret = -1;
		
		Log.d(TAG, "==>disconnect");
		
		try {
			// A null argument stands for the held connection; a connection other than the held one
			// is ignored, and -1 is returned.
			if (connection == null || mConnection == connection) {
				if (mConnection != null) {
					// The connection's own disconnect result becomes the return value; with
					// nothing held, -1 is returned.
					ret = mConnection.disconnect();
					
					if (mCnMgrCB != null) {
						mCnMgrCB.onDisconnected(mConnection);
					}
				}
				
				mConnection = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Pan connection manager disconnect", ex);
		}
		
		Log.d(TAG, "<==disconnect");
		
		return ret;
	}
	
	//Discover Service

	@Override
	public void onServiceFound(boolean found, SocketDeviceInfo wifiDeviceInfo) {
		// Results are dropped until discover() has registered a callback; found chooses between
		// discovered and lost.
		if (mConnectionDiscoverCB != null) {
			if (found) {
				mConnectionDiscoverCB.onDeviceDiscovered(wifiDeviceInfo);
			} else {
				mConnectionDiscoverCB.onDeviceLost(wifiDeviceInfo);
			}
		}
	}

	@Override
	public void onConnectionLost(IConnection connection) {
		if (mCnMgrCB != null) {
			mCnMgrCB.onConnectionLost(connection);
		}
	}
}
