/*
 * Advertises this device and browses for peers of type "_vb._udp.local." through a JmDNS instance
 * bound to one local IP address. browseService replaces the JmDNS instance and attaches this
 * object as its listener. serviceAdded and serviceRemoved then keep mDiscoveredServiceList up to
 * date and report each peer change through IConnectionServiceCB.onServiceFound, with true for an
 * added peer and false for a removed one. A Handler runnable starts the browse again while no peer
 * has been seen. The static mBonjourLock serializes swapping and closing mJmdns against the
 * service lookups made in listener callbacks.
 */
package com.taltario.qri.connection.manager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.taltario.qri.connection.manager.interfaces.IConnectionServiceCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.SocketDeviceInfo;
import com.taltario.qri.virobaby.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/*
 * A Bonjour Service Wrapping JmDNS Service.
 * The BonjourService class implements ServiceListener and ServiceTypeListener 
 * to handle a service announment.
 *
 */
public class BonjourService implements ServiceListener, ServiceTypeListener {

	private final static String TAG = "BonjourService";
	private final static String SERVICE_TYPE = "_vb._udp.local.";
	/**
	 * Static, so one lock is shared by every BonjourService instance in the process.
	 */
	private static Object mBonjourLock = new Object();
	private JmDNS mJmdns = null;
	private ServiceInfo mPrivateServiceInfo = null;
	private Context mContext = null; 
	private IConnectionServiceCB mIServiceCB = null;
	private SocketDeviceInfo mPeerInfo = null;
	private List<SocketDeviceInfo> mDiscoveredServiceList = null;
	private String mLocalIP = null;
	/**
	 * Handler() takes the Looper of the thread that builds this object, so that thread must have a
	 * Looper, and the retry runnable runs on it.
	 */
	private Handler mBrowseHandler = new Handler();
	/**
	 * True means browseService may start a browse. browseService clears it; serviceAdded, the
	 * retry runnable and the end of endService set it again.
	 */
	private boolean mEnableBrowse = true;
	private boolean mIsDeviceFound = false;
	private int mRetryCnt = 0;
	private final int MAX_RETRY_ATTEMPT = 5;
	private static final int RETRY_INTERVAL = 3000;
	
	/**
	 * Posted RETRY_INTERVAL ms after each browse starts. Each retry calls browseService, which
	 * posts this runnable again. Trace: the first browse posts it; the timer fires with counts 0
	 * to 4 and each time raises the count and browses, giving 5 retries. When it fires with count
	 * 5 it resets the count and re-enables browsing without browsing again, so about 18 s pass in
	 * all.
	 */
	private Runnable mBrowseRetryTimer = new Runnable() {
		@Override
		public void run() {
			if(!mIsDeviceFound) {
				if(mRetryCnt < MAX_RETRY_ATTEMPT) {
					// A true value means serviceAdded or endService already released the browse.
					// In that case nothing is re-posted and the retries stop.
					if(!mEnableBrowse) {
						mRetryCnt++;
						Log.e(TAG, "browse again");
						mEnableBrowse = true;
						browseService();
					}
				}
				else {
					mRetryCnt = 0;
					mBrowseHandler.removeCallbacks(mBrowseRetryTimer);
					mEnableBrowse = true;
				}
			}
		}
	};
	
	/**
	 * Leaves mLocalIP and mDiscoveredServiceList null and binds JmDNS to the default interface.
	 * The context is used only to pick the advertised name in registerService.
	 */
	private BonjourService(Context context, IConnectionServiceCB iServiceCB) {
		Log.d(TAG, "==>BonjourService for jmdnsTest");
		mContext = context;
		mIServiceCB = iServiceCB;
		try {			
			mJmdns = JmDNS.create();
		} 
		catch(IOException ex) {
			Log.e(TAG, "create BonjourService", ex);		
		}
		Log.d(TAG, "<==BonjourService for jmdnsTest");
	}
	
	/*
	 * BonjourService Constructor
	 * @param ipAddress - A local device's IP Address.
	 */
	public BonjourService(String ipAddress, IConnectionServiceCB iServiceCB) {		
		Log.d(TAG, "==>BonjourService");
		mLocalIP = ipAddress;
		mIServiceCB = iServiceCB;
		try {			
			// Port 0 only serves to build an InetAddress from the IP string. If creation fails the
			// error is logged and not thrown, so mJmdns and the list can stay null.
			mJmdns = JmDNS.create(new InetSocketAddress(mLocalIP, 0).getAddress(), null); 
			mDiscoveredServiceList = new ArrayList<SocketDeviceInfo>();
		} 
		catch(Exception ex) {
			Log.e(TAG, "create BonjourService", ex);		
		}
		Log.d(TAG, "<==BonjourService");
	}
	
	/*
	 * Stop jmdns service on a background thread
	 * @return always false
	 */
	public boolean endService() {
		Log.d(TAG, "==>endService");
		boolean rval = false;

			try {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							mBrowseHandler.removeCallbacks(mBrowseRetryTimer);
							// Keeps browseService from starting a new browse until the close below
							// is done.
							mEnableBrowse = false;
							synchronized(BonjourService.mBonjourLock) {
								if(mJmdns != null) {
									mJmdns.removeServiceListener(SERVICE_TYPE, BonjourService.this);
									mJmdns.close();
									mJmdns = null;
								}
							}
							// The list is cleared outside the lock, after the instance is closed,
							// so serviceAdded may still append just before the clear.
							if(mDiscoveredServiceList != null) {
								mDiscoveredServiceList.clear();
							}
							mEnableBrowse = true;
						}
						catch(Exception ex) {
							Log.e(TAG, "close", ex);	
						}	
					}
				}).start();	
			}
			catch(Exception ex) {
				Log.e(TAG, "endService", ex);	
			}	
			Log.d(TAG, "<==endService");
			return rval;
	}


	/*
	 * Register the private service using jmdns.
	 * @return true - success / false - fail
	 */
	public boolean registerService() {
		Log.d(TAG, "==>registerService");
		boolean rval = false;
		Hashtable<String, Object> mProps = new Hashtable<String, Object>();
		String name = "Transformer";
		if(mContext != null) {
			name = getDeviceName(mContext);
		}
		mPrivateServiceInfo = ServiceInfo.create(SERVICE_TYPE, name, 9999, 0, 0, mProps);
		try {
			mJmdns.registerService(mPrivateServiceInfo);
			mPeerInfo = new SocketDeviceInfo();
			mPeerInfo.IPAddress = mLocalIP;
			mPeerInfo.Port = mPrivateServiceInfo.getPort();
			rval = true;
		} 
		catch(Exception ex) {
			Log.e(TAG, "registerService", ex);
		}
	
		Log.d(TAG, "<==registerService");
		return rval;
	}
	
	/*
	 * Start browse service using JmDNS
	 */
	public void browseService() {
		if(!mEnableBrowse) {
			return;
		}
		
		mEnableBrowse = false;
		mIsDeviceFound = false; 
		// Removing before posting keeps at most one retry timer pending.
		mBrowseHandler.removeCallbacks(mBrowseRetryTimer);
		mBrowseHandler.postDelayed(mBrowseRetryTimer, RETRY_INTERVAL);
		
		try {
			Log.d(TAG, "==>browseService");
			// The old list is cleared and then replaced, so any peer found before this browse can
			// be reported again.
			if(mDiscoveredServiceList != null) mDiscoveredServiceList.clear();
					mDiscoveredServiceList = new ArrayList<SocketDeviceInfo>();
			if(mJmdns == null) {
					try {
						Log.d(TAG, "mJmdns:" + mJmdns);
						mJmdns = JmDNS.create(new InetSocketAddress(mLocalIP, 0).getAddress(), null); 
						mJmdns.addServiceListener(SERVICE_TYPE, BonjourService.this);
					}
					catch(Exception ex) {
						Log.e(TAG, "create BonjourService", ex);		
					}
			}
			else {
				// Recreate the JmDNS instance on a background thread
			new Thread(new Runnable() {				
			@Override
			public void run() {
				// Under the lock the old instance loses this listener and mJmdns is briefly null.
				// A serviceAdded call at that moment skips the lookup.
				JmDNS old_jmdns = null;
				synchronized(BonjourService.mBonjourLock) {
					try {
						mJmdns.removeServiceListener(SERVICE_TYPE, BonjourService.this);
						old_jmdns = mJmdns;
						mJmdns = null;
						mJmdns = JmDNS.create(new InetSocketAddress(mLocalIP, 0).getAddress(), null); 
					}
					catch(Exception ex) {
						Log.e(TAG, "create BonjourService", ex);		
					}
					if(mJmdns != null) mJmdns.addServiceListener(SERVICE_TYPE, BonjourService.this);
				}		
				// The old instance is closed outside the lock, as its close takes seconds.
				try {
					if(old_jmdns != null) old_jmdns.close();
				}
				catch(Exception ex) {
					Log.e(TAG, "close", ex);
				}
			}
		}).start();
			}

			Log.d(TAG, "<==browseService");	
			}
			catch(Exception ex) {
				Log.e(TAG, "browseService", ex);	
			}
}
	
	/**
	 * Matches on DeviceName and IPAddress, which is a different key from
	 * VerifyIsExistsDeviceList's IP and port. A null IPAddress in peer makes equals throw, and
	 * serviceAdded catches that.
	 */
	private boolean checkPeerInList(SocketDeviceInfo peer) {
		boolean rval = false;
		
		
		for(int idx=0; idx<mDiscoveredServiceList.size(); idx++) {
			if(peer.DeviceName.equals(mDiscoveredServiceList.get(idx).DeviceName)
				&& peer.IPAddress.equals(mDiscoveredServiceList.get(idx).IPAddress)) {
				rval = true;
				break;
			}
		}
		
		return rval;
	}

	

	@Override
	public void serviceAdded(ServiceEvent event) {
		if(event != null) {
			try {
				Log.d(TAG, "==>serviceAdded:"+ event.getInfo().getName() + "/" + event.getInfo().getServer() + ":" + event.getInfo().getPort());
				Log.d(TAG, "==>serviceAdded:"+ event.getName() + "/" + event.getType());
				ServiceInfo info = null;
				synchronized(BonjourService.mBonjourLock) {
					if(mJmdns != null) {
						info = mJmdns.getServiceInfo(event.getType(), event.getName());
					}
				}
				if(info != null) {
				Log.d(TAG, "mJmdns.getServiceInfo:"+ info.getName() + "/" + info.getPort() + "/" + info.getHostAddresses()[0] + "/" + info.getServer());			
				SocketDeviceInfo peer = generateSocketServiceInfo(info);
				if(peer == null) {
					return;
				}
								
				if((!checkPeerInList(peer)) && mIServiceCB != null) {
					Log.d(TAG, "***onServiceFound!:"+ peer.DeviceName);
					mDiscoveredServiceList.add(peer);
					mIServiceCB.onServiceFound(true, peer);
				}
				}
				// Set even when the lookup returned null. This makes the next retry tick do
				// nothing, so any event of this type stops the retries.
				mIsDeviceFound = true;
//send the next browse action when the device is already found.
				mEnableBrowse = true;
				mRetryCnt = 0;
			}
			catch(Exception ex) {
				Log.e(TAG, "serviceAdded", ex);
			}
		}
		
		Log.d(TAG, "<==serviceAdded");	
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
				Log.d(TAG, "==>serviceRemoved");
				if(event != null && event.getInfo() != null ) {
					Log.d(TAG, "event info:"+ event.getInfo().getName() + "/" + event.getInfo().getServer() + ":" + event.getInfo().getPort());
					try {
						SocketDeviceInfo info_removed = generateSocketServiceInfo(event);
						int index = VerifyIsExistsDeviceList(info_removed);
						if(index > -1) {
							mDiscoveredServiceList.remove(index);
							if(mIServiceCB != null) {
								Log.d(TAG, "send onServiceFound with false!:"+ event.getInfo().getName());
								mIServiceCB.onServiceFound(false, info_removed);
							}
						}
					}
					catch(Exception ex) {
						Log.e(TAG, "serviceRemoved", ex);
					}
				}
				Log.d(TAG, "<==serviceRemoved");
	}

	private SocketDeviceInfo generateSocketServiceInfo(ServiceEvent event) {
		Log.d(TAG, "==>generateSocketServiceInfo");
		if(event == null || event.getInfo() == null) {
			return null;
		}
		SocketDeviceInfo service_info = new SocketDeviceInfo();
		String [] address = event.getInfo().getHostAddresses();
		for(int i=0; i<address.length; i++) {
			Log.d(TAG, "IP:" +address[i]);
			if(!address[i].contains(":")) {
				service_info.IPAddress = address[i];
				break;
			}
		}

		String server = event.getInfo().getServer();
		service_info.DeviceName = server;
		service_info.ServiceType = event.getInfo().getType();
		service_info.Domain = event.getInfo().getDomain();
		service_info.Port = event.getInfo().getPort();
		service_info.Type = ConnectionType.LAN;
		// The Id comes from the ServiceInfo hash, so it can differ between an add event and a
		// remove event for the same peer.
		service_info.Id = event.getInfo().hashCode();
		Log.d(TAG, "<==generateSocketServiceInfo");
		
		return service_info;
	}
	
	/**
	 * Same mapping as the ServiceEvent overload, applied to an already resolved ServiceInfo.
	 */
	private SocketDeviceInfo generateSocketServiceInfo(ServiceInfo info) {
		Log.d(TAG, "==>generateSocketServiceInfo");
		if(info == null) {
			return null;
		}

		SocketDeviceInfo service_info = new SocketDeviceInfo();
		String [] address = info.getHostAddresses();
		for(int i=0; i<address.length; i++) {
			Log.d(TAG, "IP:" +address[i]);
			if(!address[i].contains(":")) {
				service_info.IPAddress = address[i];
				break;
			}
		}

		String server = info.getServer();
		service_info.DeviceName = server;
		service_info.ServiceType = info.getType();
		service_info.Domain = info.getDomain();
		service_info.Port = info.getPort();
		service_info.Type = ConnectionType.LAN;
		service_info.Id = info.hashCode();
		Log.d(TAG, "<==generateSocketServiceInfo");
		
		return service_info;
	}
	
	/*
	* Verify whether the new found device is already in the list or not
	*/
	private int VerifyIsExistsDeviceList(SocketDeviceInfo peer) {
		int index = -1;
		if (peer != null) {
		for (int idx = 0; idx < mDiscoveredServiceList.size(); idx++) {
			SocketDeviceInfo info_list = mDiscoveredServiceList.get(idx);
			if (info_list.IPAddress.equals(peer.IPAddress)
				&& info_list.Port == peer.Port) {
				index = idx;
				break;
			}
		}
		}
     
		return index;
	}

	
	/**
	 * Get the device name
	 * @param context
	 * @return device name
	 */
	private static String getDeviceName(Context context) {
		String rval = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String serialnum = tm.getDeviceId();
		rval = serialnum;
		Log.d(TAG, "serial:" + serialnum);
		if(serialnum == null) {
			String androidId = Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID); 
			Log.d(TAG, "deviceId:" + androidId);
			rval = androidId;
		}	
		else {
			if(true) {
					WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					String id = manager.getConnectionInfo().getMacAddress();
					Log.d(TAG, "getDeviceMACAddress:" + id);
					rval = id;
			}
		}
		
		return rval;
	}
	
	/**
	 * Returns the telephony device ID, or null when the lookup throws.
	 */
	private static String getSerialNumber(Context context) {
		String rval = null;
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String serialnum = tm.getDeviceId();
			Log.d(TAG, "serial:" + serialnum);
			rval = serialnum;
		}
		catch(Exception ex) {
			Log.e(TAG, "getSerialNumber", ex);
		}
		
		return rval;
	}
	
	@Override
	public void subTypeForServiceTypeAdded(ServiceEvent event) {
	}

	@Override
	public void serviceTypeAdded(ServiceEvent event) {
		String type = event.getType();
		String name = event.getName();
		Log.d(TAG, "serviceTypeAdded : " + name + "/" + type);
	}
	
	/**
	 * registerService must have succeeded first, because mPeerInfo is null until then.
	 */
	public String getLocalIPAddress() {
		return mPeerInfo.IPAddress;
		}
		public int getLocalPort() {
		return mPeerInfo.Port;
		}	
}
