/*
 * Connects this device to a peer on the same XMPP account, over the internet rather than a LAN.
 * Sign-in goes through XmppClient under a resource chosen by role. Presence callbacks keep the
 * list of peers that carry the baby resource, and discover() reports that list. connect() opens
 * local sockets, works out their public mappings and sends both address sets to the peer as a JSON
 * array. onRecvMessage() reads the peer's array into the LanConnection and reports onConnected.
 * connect() must run before the peer's reply arrives, because mConnection, mPublicAddress and
 * mLocalAddress are set there and read when the reply is handled.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.ISignInCB;
import com.taltario.qri.connection.manager.interfaces.IXmppClientCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.qri.connection.manager.serviceinfo.LocalSocketInfo;
import com.taltario.qri.connection.manager.serviceinfo.RemoteLanConnectionInfo;
import com.taltario.qri.connection.manager.serviceinfo.WanConnectionInfo;
import com.taltario.qri.connection.manager.util.ConnectionUtil;
import com.taltario.qri.connection.manager.util.DiscoveryIP;
import com.taltario.qri.connection.manager.util.DiscoveryInfo;
import com.taltario.qri.virobaby.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three roles: the manager API for callers, the XMPP callback for mClient, and the
 * connection callback that onRecvMessage installs on mConnection.
 */
public class WanConnectionMgr implements IConnectionMgr, IXmppClientCB, IConnectionCB  {
	private static final String TAG = "WanConnectionMgr";
	
	/**
	 * signIn() picks one of these two resources by role; peers are matched with contains() on
	 * BABY_RESOURCE, and only MAMA_RESOURCE is exempt from the unavailable presence sent back in
	 * onPresenced.
	 */
	private static final String BABY_RESOURCE = "vb1.baby";
	private static final String MAMA_RESOURCE = "vb1.mama";
	
	/**
	 * The only live peer connection; connect() replaces it and disconnect() clears it.
	 */
	private LanConnection mConnection = null;
	private IConnectionMgrCB mCnMgrCB = null;
	private IConnectionDiscoverCB mCnDsCB = null;
	private XmppClient mClient = null;
	/**
	 * Set only by onSignIn() on success and cleared by onSignOut(), both of which XmppClient calls
	 * back into; signIn() itself never sets it.
	 */
	private boolean mIsSignIn = false;
	private String mUserID = null;
	/**
	 * Peers seen through presence, each keyed by "bareJid/resource" in JID and DeviceName, which
	 * is the key searchTokenFromList() looks up.
	 */
	private ArrayList<WanConnectionInfo> mUserInfoList = new ArrayList<WanConnectionInfo>();
	private String[] mLocalIPs = null;
	ISignInCB mSignInCB = null;
	
	/**
	 * Kept in InetAddress.toString() form with any leading "/", so onRecvMessage() can compare it
	 * against the peer address in that same form.
	 */
	private String mPublicAddress = null;
	/**
	 * Local socket address from connect(); single-entry replies compare their network prefix with
	 * it.
	 */
	private String mLocalAddress = null;
	
	/**
	 * deviceID is only logged; the XmppClient created here calls back into this object.
	 */
	public WanConnectionMgr(String deviceID, ISignInCB callback) {
		Log.d(TAG, "==>WanConnectionMgr():" + deviceID);
		mClient = new XmppClient(this);
		mSignInCB = callback;
		Log.d(TAG, "<==WanConnectionMgr()");
	}

	/**
	 * Returns -1 when id has no '@' or a session already exists; in the second case the sign-in
	 * callback still gets 0, the success code. Any non-zero client result is collapsed to -1.
	 */
	public int signIn(String id, String password, String host, int port, boolean asBaby) {
		Log.d(TAG, "==>signIn");
		int result = -1;
		if ( (!id.contains("@")) || (mIsSignIn) ) {
			if(mIsSignIn)
			{
				if(mSignInCB != null){
					mSignInCB.signInCB(0);
				}
			}
			
			Log.d(TAG, "<==signIn");
			return result;
		}
		
		String domain = id.split("@")[1];
		
		if(asBaby)
		{
			// mClient.signIn() calls onSignIn() before it returns, so mIsSignIn and the peer list
			// are already updated when this line completes.
			result = mClient.signIn(id, domain,password, BABY_RESOURCE, host, port);
		}
		else
		{
			result = mClient.signIn(id, domain, password,MAMA_RESOURCE , host, port);
		}
		
		if (result == 0)
		{	
			mUserID = id;
		}
		else
		{	
			result = -1;
		}
		
		// Drops the discovery callback, so presence changes are not reported until discover() is
		// called again.
		mCnDsCB = null;
		Log.d(TAG, "<==signIn");
		return result;
	}

	/**
	 * mClient.signOut() fires onSignOut(), which clears the list again, resets mIsSignIn and
	 * notifies mSignInCB.
	 */
	public int signOut() {

		mUserID = null;
		mUserInfoList.clear();
		mCnDsCB = null;
		return mClient.signOut();
	}
	
	@Override
	public int startService(IConnectionMgrCB connectCB) {
		mCnMgrCB = connectCB;
		return 0;
	}

	@Override
	public int stopService() {
		
		mCnMgrCB = null;
		return 0;
	}

	@Override
	public IConnection connect(DeviceInfo serviceInfo, final IConnectionMgrCB connectCB) {
		Log.d(TAG, "==>connect:" + serviceInfo.toString());
		mCnMgrCB = connectCB;
		IConnection result = null;
		try {
			if ( serviceInfo instanceof WanConnectionInfo)
			{
				WanConnectionInfo wan_info = (WanConnectionInfo)serviceInfo;
				Log.d(TAG, "check remote info - DeviceName:" + wan_info.DeviceName + ", JID:" + wan_info.JID);
				// Sockets are bound to the first local IP, so getLocalIPs() must return at least
				// one address.
				mLocalIPs = ConnectionUtil.getLocalIPs();
                
                LocalSocketInfo local_info = ConnectionUtil.generateSocket(mLocalIPs[0]);
                
			    // Element 0 holds the local address and ports, and an optional element 1 holds the
			    // public ones; the receiver decides the session type from the element count.
			    JSONArray message_array = new JSONArray();
			    JSONObject message = new JSONObject();
			    // Add Mama's LOCAL IP and PORTs to message array
                if(local_info != null) {
	                try {
	                    message.put("ip", local_info.getAddress());
	                    message.put("video_rtp_port", local_info.getVideoRtpSocket().getLocalPort());
	                    message.put("video_rtcp_port", local_info.getVideoRtcpSocket().getLocalPort());
	                    message.put("audio_rtp_port", local_info.getAudioRtpSocket().getLocalPort());
	                    message.put("audio_rtcp_port", local_info.getAudioRtcpSocket().getLocalPort());
	                    message.put("command_port", local_info.getCommandSocket().getLocalPort());
	                    message_array.put(message);
	                    
	                } catch (JSONException e) {
                        Log.e(TAG, "WanConnectionMgr - connect: " + e.toString());
	                }
                }
                Log.d(TAG, "check remote info - mLocalInfo: " + local_info.getAddress());
			    // Check mConnection is already connected or not
				if(mConnection != null) {
				    mConnection.disconnect();
                	mConnection = null;
            	}
			
				if(local_info != null) {
				    Log.d(TAG, "***Create Connection***" + local_info.getAddress());
					
					mConnection = new LanConnection(local_info, ConnectionType.WAN);
				}

                final String local_address = local_info.getAddress();
                this.mLocalAddress = local_address;
                final int local_port = local_info.getCommandSocket().getLocalPort();
                // NAT detection runs on its own thread while this method continues, and it flags
                // whatever mConnection holds once the result is known.
                Thread netcheck = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DiscoveryInfo discovery_info = null;
                        
                        try {
                            discovery_info = DiscoveryIP.discoverNAT(new InetSocketAddress(local_address, local_port));
                            
                            if (discovery_info.isSymmetric()) {
                                Log.e(TAG, "*** It's under Symmetric NAT ***");
                                if(mConnection != null) {
                                    mConnection.setUnderSymmetricNAT(true);
                                }
                            }
                            
                            Log.d(TAG, "Public IP>> " +  discovery_info.getPublicIP());
                        } catch (Exception e) {
                            Log.e(TAG, "DiscoveryIP.discover", e);
                        }
                    }
                });
                netcheck.start();


                // Public mapping of the video RTP socket; its address becomes the public IP
                // advertised for every port.
                InetSocketAddress public_info = DiscoveryIP.getPublicAddressBySocket(mConnection.getVideoRtpSocket());

                String public_ip = null;
                if(public_info != null) {
                    Log.d(TAG, "check remote info - public_ip : " + public_info.toString());
                    public_ip = public_info.getAddress().toString();
                    // Stored before the slash is stripped, which keeps the InetAddress.toString()
                    // form described at the field.
                    this.mPublicAddress = public_ip;
                }
                // Add Mama's PUBLIC IP and PORTs to message array
                // Remove the "/" in IP address
    			if(public_ip != null) {
    			    if(public_ip.startsWith("/")) {
    			    	public_ip = public_ip.substring(1);
    			    }
    			    
    			    Log.d(TAG, "check remote info - public_ip : " + public_ip);
                    JSONObject message_public = new JSONObject();
                    
    	            try {
    	                message_public.put("ip", public_ip);
	                    message_public.put("video_rtp_port", public_info.getPort());
	                    // Each of the remaining sockets is queried separately. If any query
	                    // throws, the public entry is never added and only the local entry is
	                    // sent.
	                    message_public.put("video_rtcp_port", DiscoveryIP.getPublicAddressBySocket(mConnection.getVideoRtcpSocket()).getPort());
	                    message_public.put("audio_rtp_port", DiscoveryIP.getPublicAddressBySocket(mConnection.getAudioRtpSocket()).getPort());
	                    message_public.put("audio_rtcp_port", DiscoveryIP.getPublicAddressBySocket(mConnection.getAudioRtcpSocket()).getPort());
	                    message_public.put("command_port", DiscoveryIP.getPublicAddressBySocket(mConnection.getCommandSocket()).getPort());
    	                message_array.put(message_public);
	                    
	                } catch (Exception e) {
	                    Log.e(TAG, "WanConnectionMgr - connect: ", e);
	                }
    			}

			     Log.d(TAG, "send message " + message_array.toString() + ", To : " + wan_info.JID);
    			if(this.mClient != null) {
    	    		// The JID already carries "/resource" from onPresenced(), so no separate
    	    		// resource is passed.
    	    		this.mClient.sendMessage(wan_info.JID,null,message_array.toString());
    			}
			}
		} catch (Exception e) {
			Log.e(TAG, "connect", e);
			mCnMgrCB.onServiceError(this);
		}

		Log.d(TAG, "<==connect");
		return result;
	}


	@Override
	public int disconnect(IConnection connection) {
		
		int result = 0;
		if (connection != null && mConnection != connection )
		{
			result = -1;
		}
		else
		{
			if (mConnection != null) 
			{
				mConnection.disconnect();
				if(mCnMgrCB != null)
					mCnMgrCB.onDisconnected(mConnection);
			}
			mConnection = null;
		}
		return result;
	}
	
	@Override
	public int discover(IConnectionDiscoverCB DiscoverCB) {
		Log.d(TAG, "==>discover " + mUserInfoList.size());
		
		mCnDsCB = DiscoverCB;
		if (mCnDsCB != null)
		{
			int i ;
			WanConnectionInfo info_refrash;
			
			for ( i = 0; i < mUserInfoList.size(); i++) {
				info_refrash = mUserInfoList.get(i);
				info_refrash.isDiscoveried = false;
			}
			
			WanConnectionInfo info;
			for ( i = 0; i < mUserInfoList.size(); i++) {
				info = mUserInfoList.get(i);
				if (!info.isDiscoveried)
				{
					Log.d(TAG, "discover " + info.JID);
					
					info.isDiscoveried = true;
					mCnDsCB.onDeviceDiscovered( info);
				}
			}
		}

		Log.d(TAG, "<==discover");
		return 0;
	}

	@Override
	public void onSignIn(int state) {
		
		mUserInfoList.clear();
		if ( state == XmppClient.SIGNIN_SUCCESS )
		{
			mIsSignIn = true;
		}
		
		if(mSignInCB != null){
			mSignInCB.signInCB(state);
		}
		
		Log.d(TAG, "IXmppClientCB onSignIn :" + state);
	}

	@Override
	public void onSignOut() {
		
		mUserInfoList.clear();
		mIsSignIn = false;
		
		if(mSignInCB != null){
			mSignInCB.signOutCB();
		}
		
		Log.d(TAG, "IXmppClientCB onSignOut");
	}

	@Override
	public void onPresenced(String jid, String resource, boolean isAvailable) {
		Log.d(TAG, "IXmppClientCB onPresenced : " + jid + " Resource : " + resource+" "+isAvailable);
		if ( mUserID!= null && mUserID.equalsIgnoreCase(jid) && resource.contains(BABY_RESOURCE)){
			String userID = jid + "/" + resource;			
			WanConnectionInfo info = new WanConnectionInfo();
			info.Type = ConnectionType.WAN;
			info.DeviceName = userID;
			info.JID = userID;
			
			
			if ( isAvailable)
			{
				if (ConnectionUtil.searchTokenFromList(mUserInfoList, userID) == -1)
				{
					// The identifier comes from the new info's hashCode(); duplicates never reach
					// here because of the search above.
					info.Id = info.hashCode();
					
					if (mCnDsCB != null)
					{
						Log.d(TAG, "onPresenced add :"+ jid +":" + resource);
						info.isDiscoveried = true;
						mCnDsCB.onDeviceDiscovered( info );
					}
					
					mUserInfoList.add(info);
				}
			}
			else
			{
				int index = ConnectionUtil.searchTokenFromList(mUserInfoList, userID);
				if ( index >-1)
				{
					WanConnectionInfo remove_info = mUserInfoList.remove(index);
					if( mCnDsCB != null)
						mCnDsCB.onDeviceLost(remove_info);
				}
			}
		}
		else if (!MAMA_RESOURCE.equals(resource))
		{	
			//other account or not a baby resource: report ourselves as unavailable to it
			this.mClient.sendPresence(jid, resource, false);
		}
		
	}

	@Override
	public void onRecvMessage(String jid, String resource, String message) {
		Log.d(TAG, "==>IXmppClientCB onRecvMessage : " + jid
				+ " resource: " + resource
				+ " message: " + message);

        if ( mUserID != null && mUserID.equalsIgnoreCase(jid) && resource.contains(BABY_RESOURCE)
        		&& message != null ) {
        	
        	 try {
        		 JSONArray json_array = new JSONArray(message);
                 JSONObject json_message = null;
                 RemoteLanConnectionInfo remote_info = null;
                 
                 //Common properties   
                 for (int i = 0; i < json_array.length(); i++) {
	                 json_message = (JSONObject) json_array.get(i);
	                 remote_info = new RemoteLanConnectionInfo();
	                 remote_info.mIPAddress = InetAddress.getByName(json_message.getString("ip"));
	                 remote_info.mVideoPort = Integer.valueOf(json_message.getString("video_rtp_port"));
	                 remote_info.mVideoRtcpPort = Integer.valueOf(json_message.getString("video_rtcp_port"));
	                 remote_info.mAudioPort = Integer.valueOf(json_message.getString("audio_rtp_port"));
	                 remote_info.mAudioRtcpPort = Integer.valueOf(json_message.getString("audio_rtcp_port"));
	                 remote_info.mCommandPort = Integer.valueOf(json_message.getString("command_port"));
	                 
	                 if(mConnection != null) {
		                	Log.d(TAG,"-->addRemoteConnection - " + remote_info.mIPAddress + ":" +
		                			remote_info.mVideoPort + "/" + remote_info.mVideoRtcpPort + "/"
		                			+ remote_info.mAudioPort + "/" + remote_info.mAudioRtcpPort + "/"
		                			+ remote_info.mCommandPort);
		                	mConnection.addRemoteConnection(remote_info);
		                	Log.d(TAG, "<--addRemoteConnection");
	                }
	                Log.d(TAG, "IXmppClientCB onRecvMessage remote_info : " + remote_info.mIPAddress);
	                // If mama received 2 IP address from baby,
	                // They're BABY's PUBLIC & LOCAL IP address
	                if(json_array.length() > 1) {
	                	// 2 IPs & The first is local IP
		                Log.d(TAG, "mPublicAddress:" + this.mPublicAddress + ":" + (remote_info.mIPAddress.toString().equalsIgnoreCase(this.mPublicAddress)));
		                // And match mama's public IP
		                if(remote_info.mIPAddress.toString().equalsIgnoreCase(this.mPublicAddress)) {
		                	Log.d(TAG, "Client is under same NAT");
		                	
		                	mConnection.setSessionType(ConnectionType.LAN);
		                }
	                } else if(json_array.length() == 1){
	                	// 1 IPs
	                	// Check it's BABY LOCAL 
	                	Log.d(TAG, "mLocalAddress:" + this.mLocalAddress + ":" + (this.mLocalAddress.equalsIgnoreCase(remote_info.mIPAddress.toString())));
	                	 String local_ip1 = mLocalAddress;
						 String local_ip2 = remote_info.mIPAddress.toString();
						 
						 if(local_ip2.startsWith("/")) {
								    local_ip2 = local_ip2.substring(1);
						 }
						 
						 if(local_ip1.startsWith("/")) {
								    local_ip1 = local_ip1.substring(1);
						 }
						 local_ip1 = local_ip1.substring(0, local_ip1.lastIndexOf("."));
						 local_ip2 = local_ip2.substring(0, local_ip2.lastIndexOf("."));
						 if(local_ip1.equalsIgnoreCase(local_ip2)) {
							 Log.d(TAG, "Client is under same NAT");
		                	
		                	mConnection.setSessionType(ConnectionType.LAN);
						 }
	                }
                 }
                 // Add connection listener
                 if(mConnection != null) {
                 	// Routes link loss from the connection back into onConnectionLost() of this
                 	// manager.
                 	mConnection.setCallBack(this);
                 }
                 if (mCnMgrCB != null && mConnection != null)
     		    {
                	 Log.d(TAG, "mCnMgrCB.onConnected");
      		         // Fired once per message, after all entries have been added.
      		         mCnMgrCB.onConnected(mConnection); 
      		    }
        	 }
        	 catch (Exception e) {
                 Log.e(TAG, "IXmppClientCB onRecvMessage : ", e);
        	 }

		}
		Log.d(TAG, "<==IXmppClientCB onRecvMessage");
	}

	@Override
	public void onConnectionLost(IConnection connection) {
		if(mCnMgrCB != null) {
			Log.d(TAG, "onConnectionLost:" + connection.getDeviceName());
			
			mCnMgrCB.onConnectionLost(connection);
		}
	}
}
