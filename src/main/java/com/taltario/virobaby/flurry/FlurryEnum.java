/*
 * String constants for Flurry analytics: event names, parameter keys, and coded parameter values,
 * all strings to fit the Map<String, String> that FlurryAgent events take.
 */
package com.taltario.virobaby.flurry;

public class FlurryEnum {
	
	//APIKey
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	/**
	 * Booleans such as the first-launch flag are sent as "0" or "1".
	 */
	public static final String FALSE = "0";
	public static final String TRUE = "1";
	
	//where connect by
	public static final String CONNECTION_TYPE_PAN = "1";
	public static final String CONNECTION_TYPE_LAN = "2";
	public static final String CONNECTION_TYPE_WAN_WIFI = "3";
	public static final String CONNECTION_TYPE_WAN_MOBILE = "4";	
	
	//network type
	public static final String NET_WIFI ="1";
	public static final String NET_MOBILE ="2";
	public static final String NET_OTHERS ="3";
	
	//disconnect
	public static final String DISCONNECT = "DISCONNECT";
	//close app
	public static final String CLOSE_APP = "CLOSE_APP";
	//baby not found
	public static final String BABY_NOT_FOUND = "BABY_NOT_FOUND";
	//alert unsettle
	public static final String ALERT_UNSETTLE = "ALERT_UNSETTLE";
	//walkietalkie
	public static final String WALKIETALKIE = "WALKIETALKIE";
	//music play
	public static final String MUSIC_PLAY = "MUSIC_PLAY";
	//photo take
	public static final String PHOTO_TAKE = "PHOTO_TAKE";
	//photo share
	public static final String PHOTO_SHARE = "PHOTO_SHARE";	
	//gmail login
	public static final String GMAIL_LOGIN = "GMAIL_LOGIN";
	//gmail skip login
	public static final String GMAIL_SKIP_LOGIN = "GMAIL_SKIP_LOGIN";
	//gmail sign out
	public static final String GMAIL_SIGNOUT = "GMAIL_SIGNOUT";
	//tutorial read
	public static final String TUTORIAL_READ = "TUTORIAL_READ";
	//multi task
	public static final String MULTI_TASK = "MULTI_TASK";
	//connection
	public static final String CONNECTION = "CONNECTION";
	
	//param :
	public static final String FIRST_LAUNCH = "First launch";
	public static final String NETWORK_TYPE = "Network type";
	public static final String SESSION_TYPE = "Session type";
	
	public static final String AREA_SELECT = "AREA_SELECT";
	public static final String DURATION = "Duration";
}
