/*
 * Acts as a single process-wide front for the PAN, LAN and WAN managers, which are all built in
 * the constructor. startService, stopService and discover call each of the three and return 0 only
 * when all three return 0. connect picks one manager by DeviceInfo.Type after disconnecting and
 * closing the others, and disconnect routes by the connection's own type. stopService nulls all
 * three fields. After that, calls reach their catch blocks, and only closeConnectionMgr checks
 * each field for null.
 */
package com.taltario.qri.connection.manager;

import android.content.Context;
import android.os.Handler;

import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.ISignInCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.qri.virobaby.util.Log;

public class ConnectionMgr implements IConnectionMgr {
	private static final String TAG = "ConnectionManager";
	private static Object mInstanceLock = new Object();
	private static ConnectionMgr mInstance = null;
	private PanConnectionMgr mPanConnectionMgr = null;
	private LanConnectionMgr mLanConnectionMgr = null;
	private WanConnectionMgr mWanConnectionMgr = null;
	private boolean mIsStarted = false;
	private String mDeviceName = null;

	/**
	 * mDeviceName is still null here, so the LAN and WAN managers receive a null name.
	 */
	private ConnectionMgr(Context context, ISignInCB iSignInCB) {
		mPanConnectionMgr = new PanConnectionMgr(context);
		mLanConnectionMgr = new LanConnectionMgr(mDeviceName,context);
		mWanConnectionMgr = new WanConnectionMgr(mDeviceName, iSignInCB);
	}

	/**
	 * Get singleton instance of ConnectionMgr.
	 * 
	 * @param context
	 * @param iSignInCB
	 * @return the ConnectionMgr instance
	 */
	public static ConnectionMgr getInstance(Context context, ISignInCB iSignInCB) {
		// Only the first call's context and callback are used; arguments to later calls are
		// ignored until deleteInstance.
		synchronized (mInstanceLock) {
			if (mInstance == null) {
				mInstance = new ConnectionMgr(context, iSignInCB);
			}
		}
		return mInstance;
	}

	/**
	 * Delete singleton instance of ConnectionMgr.
	 */
	public static void deleteInstance() {
		synchronized (mInstanceLock) {
			if (mInstance != null) {
				mInstance = null;
			}
		}
	}

	// Sign in
	public int signIn(final String userId, final String password,
			final String hostServer, final int port, final boolean asBaby) {

		// new Handler() posts to the calling thread's Looper, so the sign-in runs later. The
		// returned 0 says nothing about its outcome.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				mWanConnectionMgr.signIn(userId, password, hostServer, port, asBaby);

			}
		});

		return 0;
	}

	// Sign out
	public int signOut() {

		// Posted like signIn, so the sign-out runs later on the calling thread's Looper and the 0
		// says nothing about its result.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				mWanConnectionMgr.signOut();

			}
		});

		return 0;
	}

	/**
	 * Start service. This API will start the PAN, LAN and WAN services.
	 * 
	 * @param iConnectCB
	 *            - IConnectionMgrCB.
	 * @return 0 - success / -1 fail.
	 */
	@Override
	public int startService(IConnectionMgrCB iConnectCB) {
		Log.d(TAG, "==>startService:" + mIsStarted);
		int rval = 0;

		// While started, returns 0 without touching the managers. mIsStarted becomes true after
		// all three run, even if one returned non-zero. An exception skips the remaining managers
		// and leaves the flag false.
		if (!mIsStarted) {
			try {
				int panRVal = mPanConnectionMgr.startService(iConnectCB);
				int lanRVal = mLanConnectionMgr.startService(iConnectCB);
				int wanRVal = mWanConnectionMgr.startService(iConnectCB);
				if (panRVal == 0 && lanRVal == 0 && wanRVal == 0) {
					rval = 0;
				} else {
					rval = -1;
				}
				mIsStarted = true;
			} catch (Exception ex) {
				rval = -1;
			}
		}

		Log.d(TAG, "<==startService");
		return rval;
	}

	/**
	 * Stop service. This API will stop the PAN, LAN and WAN services.
	 * 
	 * @return 0 - success / -1 fail.
	 */
	@Override
	public int stopService() {
		Log.d(TAG, "==>stopService:" + mIsStarted);
		int rval = 0;

		if (mIsStarted) {
			try {
				// Each field is nulled right after its own stopService. An exception leaves the
				// later managers set and mIsStarted true.
				int panRVal = mPanConnectionMgr.stopService();
				mPanConnectionMgr = null;
				int lanRVal = mLanConnectionMgr.stopService();
				mLanConnectionMgr = null;
				int wanRVal = mWanConnectionMgr.stopService();
				mWanConnectionMgr = null;
				if (panRVal == 0 && lanRVal == 0 && wanRVal == 0) {
					rval = 0;
				} else {
					rval = -1;
				}
				mIsStarted = false;
			} catch (Exception ex) {
				rval = -1;
			}
		}
		Log.d(TAG, "<==stopService");
		return rval;
	}

	/**
	 * Connect a remote device.
	 * 
	 * @return IConnection(null - fail)
	 */
	@Override
	public IConnection connect(DeviceInfo deviceInfo,
			IConnectionMgrCB connectMgrCB) {
		IConnection rval = null;
		Log.d(TAG, "==>connect:" + deviceInfo);
		
		try {
			// Example: for a LAN device, PAN is first disconnected with null and Bluetooth is
			// closed, and then LAN connect runs. A null deviceInfo is caught and null returned.
			// mIsStarted is set after any attempt that does not throw, even if no type matched.
			if(deviceInfo.Type == ConnectionType.PAN) {
				if( mLanConnectionMgr != null) {
					mLanConnectionMgr.disconnect(null);
					mLanConnectionMgr.closeBonjourService();
				}
				rval = mPanConnectionMgr.connect(deviceInfo, connectMgrCB);
			}
			else if(deviceInfo.Type == ConnectionType.LAN) {
				if( mPanConnectionMgr != null) {
					mPanConnectionMgr.disconnect(null);
					mPanConnectionMgr.closeBluetoothService();
				}
				rval = mLanConnectionMgr.connect(deviceInfo, connectMgrCB);
			}
			else if(deviceInfo.Type == ConnectionType.WAN) {
				if( mPanConnectionMgr != null) {
					mPanConnectionMgr.disconnect(null);
					mPanConnectionMgr.closeBluetoothService();
				}
				if( mLanConnectionMgr != null) {
					mLanConnectionMgr.disconnect(null);
					mLanConnectionMgr.closeBonjourService();
				}
				rval = mWanConnectionMgr.connect(deviceInfo, connectMgrCB);
			}

			mIsStarted = true;
		} catch (Exception ex) {
			Log.e(TAG, "connect", ex);
		}
		Log.d(TAG, "<==connect");
		return rval;
	}

	/**
	 * Disconnect a local device.
	 * 
	 * @return 0 - success / -1 fail.
	 */
	@Override
	public int disconnect(IConnection connection) {
		// A null connection is caught and 0 is returned; a type that matches none of the three
		// also returns 0.
		int rval = 0;
		Log.d(TAG, "==>disconnect");
		try {
			ConnectionType connectionType = connection.getType();
			if (connectionType == ConnectionType.PAN) {
				rval = mPanConnectionMgr.disconnect(connection);
			} else if (connectionType == ConnectionType.LAN) {
				rval = mLanConnectionMgr.disconnect(connection);
				}
			 else if (connectionType == ConnectionType.WAN) {
					rval = mWanConnectionMgr.disconnect(connection);
				}
		} catch (Exception ex) {
			Log.e(TAG, "connect", ex);
		}

		Log.d(TAG, "<==disconnect");
		return rval;
	}

	/**
	 * Discover remote devices over LAN, PAN and WAN.
	 * 
	 * @param discoverCB
	 *            - IConnectionDiscoverCB
	 * @return 0 - success / -1 fail.
	 */
	@Override
	public int discover(IConnectionDiscoverCB discoverCB) {
		Log.d(TAG, "==>discover");
		int rval = -1;

		try {
			// Called in the order LAN, PAN, WAN; an exception skips the rest and leaves -1.
			int lan_result = mLanConnectionMgr.discover(discoverCB);
			int panRVal = mPanConnectionMgr.discover(discoverCB);
			int wan_result = mWanConnectionMgr.discover(discoverCB);
			if (panRVal == 0 && lan_result == 0 && wan_result == 0) {
				rval = 0;
			}
		} catch (Exception ex) {
			Log.e(TAG, "discover", ex);
		}

		Log.d(TAG, "<==discover");

		return rval;
	}

	/**
	 * Create an echo connection.
	 * 
	 * @return a new EchoConnection
	 */
	public IConnection createEchoConnection() {
		// The echo connection is not tracked by any manager.
		IConnection rval = null;

		rval = new EchoConnection();

		return rval;
	}

	/**
	 * Close the ConnectionManager.
	 */
	public void closeConnectionMgr() {
		// Closes Bluetooth and Bonjour and signs out, but keeps the manager references and
		// mIsStarted unchanged.
		Log.d(TAG, "==>closeConnectionMgr");
		if (mPanConnectionMgr != null) {
			mPanConnectionMgr.closeBluetoothService();
		}
		if(mLanConnectionMgr != null) {
			mLanConnectionMgr.closeBonjourService();
		}
		if(mWanConnectionMgr != null) {
			mWanConnectionMgr.signOut();
		}
		Log.d(TAG, "<==closeConnectionMgr");
	}

}
