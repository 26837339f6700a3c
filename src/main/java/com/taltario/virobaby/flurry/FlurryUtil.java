/*
 * Static helpers that send Flurry analytics events and track a first-launch flag. Each send and
 * session method returns at once when ENABLE_FLURRY is false and logs any exception instead of
 * throwing it. Events given a Context attach the first-launch flag and the active network type;
 * events given an IConnection attach a session type, with WAN split by network. The walkie-talkie
 * event carries a duration measured from a start time that sendEventWalkieTalkieEnable stores in a
 * static field. endSession clears the first-launch flag, so only events from the first session
 * report it as true.
 */
package com.taltario.virobaby.flurry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.flurry.android.FlurryAgent;
import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qtalk.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtil {
	/**
	 * Compile-time switch; the preference and network helpers are not gated by it.
	 */
	private static final boolean ENABLE_FLURRY = true;
	private static final String TAG = "FlurryUtil";
	
	/**
	 * Shared by the enable/disable pair; stays 0 until the first enable call.
	 */
	private static long mWalkieTalkieStartTime = 0l;
	/**********************************
	 * Event									
	 **********************************/
	public static void sendEventGmailLogin(Context context){
		if(ENABLE_FLURRY == false)
			return;
		try{
			Map<String, String> map = new HashMap<String, String>();
			
			//param NET_WIFI ="1"; NET_MOBILE ="2"; NET_OTHERS ="3";
			if(FlurryUtil.isFirstLaunch(context))
				map.put(FlurryEnum.FIRST_LAUNCH, FlurryEnum.TRUE);
			else
				map.put(FlurryEnum.FIRST_LAUNCH, FlurryEnum.FALSE);
			// getNetworkType returns -1 with no active network; that and any type not listed leave
			// NETWORK_TYPE out of the map, while Bluetooth is reported as "others".
			int net_type = FlurryUtil.getNetworkType(context);
			switch (net_type){
			case ConnectivityManager.TYPE_MOBILE:
				map.put(FlurryEnum.NETWORK_TYPE, FlurryEnum.NET_MOBILE);
				break;
			case ConnectivityManager.TYPE_WIFI:
				map.put(FlurryEnum.NETWORK_TYPE, FlurryEnum.NET_WIFI);
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				map.put(FlurryEnum.NETWORK_TYPE, FlurryEnum.NET_OTHERS);
				break;
			}
			FlurryAgent.onEvent(FlurryEnum.GMAIL_LOGIN,map);
		}catch(Exception err){
			Log.e(TAG, "sendEventGmailLogin", err);
		}
	}
	
	public static void sendEventGmailSignOut(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			FlurryAgent.onEvent(FlurryEnum.GMAIL_SIGNOUT);
		}catch(Exception err){
			Log.e(TAG, "sendEventGmailSignOut", err);
		}
	}
	
	public static void sendEventTutorialRead(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			FlurryAgent.onEvent(FlurryEnum.TUTORIAL_READ);
		}catch(Exception err){
			Log.e(TAG, "sendEventTutorialRead", err);
		}
	}
	public static void sendEventMultiTask(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			FlurryAgent.onEvent(FlurryEnum.MULTI_TASK);
		}catch(Exception err){
			Log.e(TAG, "sendEventMultiTask", err);
		}
	}
	
	public static void sendEventDisconnect(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			FlurryAgent.onEvent(FlurryEnum.DISCONNECT);
		}catch(Exception err){
			Log.e(TAG, "sendEventDisconnect", err);
		}
	}
	
	public static void sendEventCloseApp(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			FlurryAgent.onEvent(FlurryEnum.CLOSE_APP);
		}catch(Exception err){
			Log.e(TAG, "sendEventCloseApp", err);
		}
	}
	
	public static void sendEventBabyNotFound(Context context){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			Map<String, String> map = new HashMap<String, String>();
			
			//param NET_WIFI ="1"; NET_MOBILE ="2"; NET_OTHERS ="3";
			if(FlurryUtil.isFirstLaunch(context))
				map.put(FlurryEnum.FIRST_LAUNCH, FlurryEnum.TRUE);
			else
				map.put(FlurryEnum.FIRST_LAUNCH, FlurryEnum.FALSE);
			int net_type = FlurryUtil.getNetworkType(context);
			switch (net_type){
			case ConnectivityManager.TYPE_MOBILE:
				map.put(FlurryEnum.NETWORK_TYPE, FlurryEnum.NET_MOBILE);
				break;
			case ConnectivityManager.TYPE_WIFI:
				map.put(FlurryEnum.NETWORK_TYPE, FlurryEnum.NET_WIFI);
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				map.put(FlurryEnum.NETWORK_TYPE, FlurryEnum.NET_OTHERS);
				break;
			}
			FlurryAgent.onEvent(FlurryEnum.BABY_NOT_FOUND, map);
		}catch(Exception err){
			Log.e(TAG, "sendEventBabyNotFound", err);
		}		
	}
	
	public static void sendEventAlertUnsettle(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			FlurryAgent.onEvent(FlurryEnum.ALERT_UNSETTLE);
		}catch(Exception err){
			Log.e(TAG, "sendEventAlertUnsettle", err);
		}
	}
	
	public static void sendEventWalkieTalkieEnable(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			// Only records the start time; the event itself is sent on disable.
			mWalkieTalkieStartTime = System.currentTimeMillis();
		}catch(Exception err){
			Log.e(TAG, "sendEventWalkieTalkieEnable", err);
		}
	}
	
	public static void sendEventWalkieTalkieDisable(IConnection connection, Context context){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			// Whole seconds since enable, truncated: enable at 10,000 ms and disable at 75,500 ms
			// gives 65,500 / 1000 = 65.
			int duration = (int)((System.currentTimeMillis() - mWalkieTalkieStartTime)/1000);
			Log.d(TAG, "==>sendEventWalkieTalkieDisable:"+duration);
			Map<String, String> map = new HashMap<String, String>();
			map.put(FlurryEnum.DURATION, String.valueOf(duration));
			
			//param CONNECTION_TYPE_PAN ="1"; CONNECTION_TYPE_LAN ="2"; CONNECTION_TYPE_WAN_WIFI ="3"; CONNECTION_TYPE_WAN_MOBILE ="4"
			if(connection.getSessionType() == ConnectionType.PAN)
				map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_PAN);
			else if(connection.getSessionType() == ConnectionType.LAN){
				map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_LAN);
			}else if(connection.getSessionType() == ConnectionType.WAN){
				int net_type = FlurryUtil.getNetworkType(context);
				
				if(net_type ==  ConnectivityManager.TYPE_WIFI){
					map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_WAN_WIFI);
				}else if(net_type ==  ConnectivityManager.TYPE_MOBILE)
					map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_WAN_MOBILE);
			}
			FlurryAgent.onEvent(FlurryEnum.WALKIETALKIE, map);	
			Log.d(TAG, "<==sendEventWalkieTalkieDisable");
		}catch(Exception err){
			Log.e(TAG, "sendEventWalkieTalkieDisable", err);
		}
	}
	
	public static void sendEventMusicPlay(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			FlurryAgent.onEvent(FlurryEnum.MUSIC_PLAY);
		}catch(Exception err){
			Log.e(TAG, "sendEventMusicPlay", err);
		}
	}
	
	public static void sendEventPhotoShare(){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			FlurryAgent.onEvent(FlurryEnum.PHOTO_SHARE);
		}catch(Exception err){
			Log.e(TAG, "sendEventPhotoShare", err);
		}
	}
	
	public static void sendEventPhotoTake(IConnection connection, Context context){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			Map<String, String> map = new HashMap<String, String>();
			//param CONNECTION_TYPE_PAN ="1"; CONNECTION_TYPE_LAN ="2"; CONNECTION_TYPE_WAN_WIFI ="3"; CONNECTION_TYPE_WAN_MOBILE ="4"
			if(connection.getSessionType() == ConnectionType.PAN)
				map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_PAN);
			else if(connection.getSessionType() == ConnectionType.LAN){
				map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_LAN);
			}else if(connection.getSessionType() == ConnectionType.WAN){
				int net_type = FlurryUtil.getNetworkType(context);
				
				if(net_type ==  ConnectivityManager.TYPE_WIFI){
					map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_WAN_WIFI);
				}else if(net_type ==  ConnectivityManager.TYPE_MOBILE)
					map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_WAN_MOBILE);
			}
			FlurryAgent.onEvent(FlurryEnum.PHOTO_TAKE, map);
		}catch(Exception err){
			Log.e(TAG, "sendEventPhotoTake", err);
		}		
	}
	
	public static void sendEventConnection(IConnection connection, Context context){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			Map<String, String> map = new HashMap<String, String>();
			//param CONNECTION_TYPE_PAN ="1"; CONNECTION_TYPE_LAN ="2"; CONNECTION_TYPE_WAN_WIFI ="3"; CONNECTION_TYPE_WAN_MOBILE ="4"
			if(connection.getSessionType() == ConnectionType.PAN)
				map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_PAN);
			else if(connection.getSessionType() == ConnectionType.LAN){
				map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_LAN);
			}else if(connection.getSessionType() == ConnectionType.WAN){
				int net_type = FlurryUtil.getNetworkType(context);
				
				if(net_type ==  ConnectivityManager.TYPE_WIFI){
					map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_WAN_WIFI);
				}else if(net_type ==  ConnectivityManager.TYPE_MOBILE)
					map.put(FlurryEnum.SESSION_TYPE, FlurryEnum.CONNECTION_TYPE_WAN_MOBILE);
			}
			FlurryAgent.onEvent(FlurryEnum.CONNECTION, map);
		}catch(Exception err){
			Log.e(TAG, "sendEventConnection", err);
		}
	}

	
	/**********************************
	 * General							
	 **********************************/	
	
	public static int getNetworkType(Context context){
		// -1 means no active network or the lookup threw; otherwise a ConnectivityManager TYPE_
		// constant.
		int result = -1;
		
		try{
			// get current connectivity state.
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null)
				result = netInfo.getType(); 			
		}catch(Exception err){
			Log.e(TAG, "getNetworkType", err);
		}		
		return result;
	}
	
	public static boolean isFirstLaunch(Context context){
		boolean result = false;
		
		try{
			SharedPreferences Setting = context.getSharedPreferences(
					"signInAccountInfo",
					Context.MODE_PRIVATE);
			if (Setting != null) {
				// Defaults to true when the key was never written, so a fresh install counts as a
				// first launch.
				result = Setting.getBoolean(
						"first_launch",
						true);
			}
		}catch(Exception err){
			Log.e(TAG, "isFirstLaunch", err);
		}
		
		return result;
	}
	
	public static void modifyFirstLaunch(Context context, boolean value){
		
		try{
			SharedPreferences Setting = context.getSharedPreferences(
					"signInAccountInfo",
					Context.MODE_PRIVATE);
			if (Setting != null) {
				SharedPreferences.Editor editor = Setting.edit();
				
				// commit writes synchronously, so the flag is stored before FlurryAgent ends the
				// session.
				editor.putBoolean("first_launch", value).commit();
			}
		}catch(Exception err){
			Log.e(TAG, "isFirstLaunch", err);
		}
		
		return;
	}
	
	public static void startSession(Activity activity, String reportingId){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			// reportingId is the Flurry key the session reports under.
			FlurryAgent.onStartSession(activity, reportingId);
		}catch(Exception err){
			Log.e(TAG, "startSession", err);
		}
	}
	
	public static void endSession(Activity activity){
		if(ENABLE_FLURRY == false)
			return;
		
		try{
			// Clearing here makes every event from later sessions report FIRST_LAUNCH as "0".
			if(isFirstLaunch(activity)){
				modifyFirstLaunch(activity, false);
			}
			FlurryAgent.onEndSession(activity);
		}catch(Exception err){
			Log.e(TAG, "sendEventWalkieTalkieDisable", err);
		}		
	}
}
