/*
 * Holds app-wide constants, such as preference names and keys, connection, return and state codes,
 * sound names and asset paths, along with stateless static helpers. The helpers read saved sign-in
 * data from private preferences, list snapshot files in the photo folder, find a device by id,
 * check whether this app's activity is on top, and read the installed version name. Each helper
 * reads from the Context, package data or storage on every call and keeps nothing between calls.
 */
package com.taltario.virobaby.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.qtalk.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicMamaUtil 
{
	private static final String TAG = "MusicMamaUtil";
	
	public static final String OOBE_ACTIVITY ="isOOBEActive";
	public static final String OOBE_INFO ="OOBEInfo";
	public static final String FIRST_LAUNCH ="first_launch";
	public static final String SIGNIN_ACCOUNT_INFO ="signInAccountInfo";
	public static final String SIGNIN_TYPE_GMAIL ="0";
	public static final String SIGNIN_TYPE_MSN ="1";
	public static final String SIGNIN_EMAIL ="email";
	public static final String SIGNIN_PASSWORD ="password";
	public static final String SIGNIN_STAY ="staySignedIn";
	public static final String SIGNIN_HOST ="hostServer";
	
	public static final String SIGNIN_GMAIL_HOST ="talk.google.com";
	public static final int SIGNIN_GMAIL_PORT =5222;
	
	public static final int Notification_ID = 0;
	public static final int CONNECTION_STATE_FAILED = -1; 
	public static final int CONNECTION_STATE_DISCONNECT = -3; 
	public static final int CONNECTION_STATE_UNDER_SYMMETRIC_NAT = -4; 
	public static final int CONNECTION_STATE_SIGN_IN = 1; 
	public static final int CONNECTION_STATE_CONNECTED = 2; 
	public static final int CONNECTION_STATE_LOW_BITRATE = 3; 
	public static final int CONNECTION_STATE_NORMAL_BITRATE = 4; 
	
	public static final int RTNCODE_SUCCESS = 0; 
	public static final int RTNCODE_FAILED = -1; 
	public static final int RTNCODE_NO_CONNECTION = -2; 
	public static final int RTNCODE_DEVICE_NOT_READY = -4; 
	public static final int BABY_STATE_INITIAL = 0; 
	public static final int BABY_STATE_UNSETTLED = 1; 
	public static final int BABY_STATE_SMOOTH = 2; 
	public static final int MUSIC_STATE_STOP = 0; 
	public static final int MUSIC_STATE_PLAY = 1; 
	
	public static final int RATING_STATE_LATER = 0; 
	public static final int RATING_STATE_NO_MORE = 1; 
	public static final String TAG_RATING_STATE = "rating_status"; 
	public static final String TAG_RATING_DIALOG_COUNT = "rating_dialog_count"; 
	
	public static final String PHOTO_PATH_PREFIX = "file://"; 
	/**
	 * Folder under external storage where MediatorProxy writes snapshots and
	 * getMusicMamaImagesFolder reads them.
	 */
	public static final String PHOTO_FOLDER = "Mommy.Q"; 
	public static final String PHOTO_PREFIX = "music_mama_"; 
	public static final int OOBE_TYPE_QUERY = 0; 
	public static final int OOBE_TYPE_UPDATE = 1; 
	public static final String PHOTO_PATH_REQUEST = "request_photo"; 
	
    public static final int CONNECTION_TYPE_PAN = 1; 
    public static final int CONNECTION_TYPE_LAN = 2; 
    public static final int CONNECTION_TYPE_WAN = 3; 
	
    public static final String ROADMAN_HTML = "http://192.168.1.59/index.html"; 
    
	/**
	 * Plain holder with public mutable fields, filled by getSigninInfo.
	 */
	public static class SignInInfo
	{
		public String mUsername = null;
		public String mPassword = null;
		public String mHostServer = null;
		
		public SignInInfo(String userName, String passWord, String hostServer)
		{
			mUsername = userName;
			mPassword = passWord;
			mHostServer = hostServer;
		}
	}
	
	public static final String SOUND_BUTTON = "music_btn"; 
	public static final String SOUND_WHEEL = "wheel"; 
	public static final String SOUND_NOTIFICATION = "notification"; 
	public static final String SOUND_LOCK = "lock"; 
	public static final String SOUND_CAMERA_SHUTTER = "camera_shutter"; 
	
	public static final String HTTP_SERVER_PATH = "/virocare/main"; 
	public static final String HTTP_SERVER_PARENT_HTML = "parent.html"; 

	public static final String PARENT_HTML =  "file:///android_asset/virocare/main/parent.html"; 
	
	
	public static SignInInfo getSigninInfo(Context context)
	{
		// Missing keys return "" rather than null, so every
		// SignInInfo field is non-null even before any sign-in was saved.
		SharedPreferences setting = context.getSharedPreferences(SIGNIN_ACCOUNT_INFO, Context.MODE_PRIVATE);
		String username = setting.getString(MusicMamaUtil.SIGNIN_EMAIL, "");
		String password = setting.getString(MusicMamaUtil.SIGNIN_PASSWORD,"");
		String hostServer = setting.getString(MusicMamaUtil.SIGNIN_HOST, "");
		SignInInfo info = new SignInInfo(username,password, hostServer);
		return info;
	}
	
	/**
	 * Creates the photo folder if needed and returns the absolute path of every entry in it,
	 * sorted as strings. Snapshot names start with a yyyyMMddHHmmss stamp of equal length, so
	 * string order is time order: a name starting with ...093000 sorts before one starting with
	 * ...101500 on the same day. Subfolders and other files are listed too.
	 */
	public static List<String> getMusicMamaImagesFolder()
	{
		File musicMamaDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + MusicMamaUtil.PHOTO_FOLDER);
        if (!musicMamaDirectory.exists()) 
        {
        	musicMamaDirectory.mkdirs();
        }
        
        File file = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + MusicMamaUtil.PHOTO_FOLDER); 
        List<String> photo_path_list = new ArrayList<String>();
        if (file!=null)
        {
            File[] list= file.listFiles();
            // listFiles gives null when the path can't be listed or isn't a directory; the empty
            // list is then returned.
            if (list != null)
            {
                for (int i = 0; i < list.length; i++) 
    	        { 
    	        	Log.d(TAG, "music_mama picture found!:" +  list[i].getAbsolutePath());
    	        	photo_path_list.add(list[i].getAbsolutePath());
    	        }  
            }
           
	        // Sorting is skipped only for an empty list, so every returned non-empty list is in
	        // ascending string order.
	        if ( photo_path_list.size()>0)
	        {
	        	Collections.sort( photo_path_list); 
	        }
        }
        return photo_path_list;
	}
	
	/**
	 * Linear search returning the first entry whose Id matches; a null list or no match gives
	 * null, and with duplicate ids the earliest one wins. Entries themselves must be non-null.
	 */
	public static DeviceInfo VerifyIsExistsDeviceList(List<DeviceInfo> DevicesList, int Id)
	{
		if (DevicesList!=null)
		{
			for (int i=0; i<DevicesList.size(); i++)
			{
				 DeviceInfo info_list = DevicesList.get(i);
				
				 Log.d(TAG, "");
				 
				 if (info_list.Id == Id)
				 {
					 return info_list;
				 }
			}
		}
		return null;
	}
	
	/**
	 * Asks for only the top running task and compares the package of its top activity with this
	 * app's package.
	 */
	public static boolean isViroForeGround (Context context)
	{
		boolean result = false;
		// Any exception, such as an empty task list failing at get(0) or a missing permission, is
		// logged and leaves the result false.
		try 
		{
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
			Log.d (TAG, "isViroForeGround getPackageName():" + context.getPackageName()); 
			ComponentName component_info = tasks.get(0).topActivity; 
			if (component_info!=null && component_info.getClassName()!=null)
			{
				// compareTo returning 0 means the two package names are equal strings.
				if (component_info.getPackageName().compareTo(context.getPackageName())==0)
				{
					Log.d (TAG, "component_info.getPackageName():" + component_info.getPackageName()); 
					
					result = true;
				}
			}
		} 
		catch (Exception e) {
			Log.e (TAG,"isViroForeGround",e);
		}
		
		return result; 
	}
	
	/**
	 * Returns the versionName from this app's own package info; a lookup failure is passed to the
	 * caller as NameNotFoundException.
	 */
	public static String getInstalledAppInfo (Context context) throws PackageManager.NameNotFoundException 
	{
		Log.d (TAG, "==>getInstalledAppInfo:"  + context.getPackageName()); 
		PackageInfo package_info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
		String result = package_info.versionName; 
		Log.d (TAG, "<==getInstalledAppInfo:"  + result); 
		
		return result; 
	}
	
	
}
