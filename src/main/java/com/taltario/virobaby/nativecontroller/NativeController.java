/*
 * Connects the parent-side UI to a baby device. UI requests arrive through the INativeDelegate
 * methods, each with a Hashtable event object. They are carried out through the ConnectionMgr
 * singleton, the media proxy, a shared MediaPlayer and the Facebook and GCM helpers, and answered
 * through ICbDelegate callbacks. Answers that come later, such as discovery, connection, snapshot,
 * sign-in and upload, reuse the event object saved in a field when the request came in, so each
 * request must come before its callback. The usual order is startParentService, then
 * searchBabyDevice, then connectDevice, after which onConnected starts audio and video. Two
 * Handler timers report a failed search or connect after 10 s unless a callback cancels them, and
 * a receiver registered in the constructor drops the link when the network or Bluetooth is lost.
 */
package com.taltario.virobaby.nativecontroller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.taltario.qri.connection.manager.CommandTransport;
import com.taltario.qri.connection.manager.ConnectionMgr;
import com.taltario.qri.connection.manager.EchoConnection;
import com.taltario.qri.connection.manager.TransportMgr;
import com.taltario.qri.connection.manager.interfaces.ICommandTransportCB;
import com.taltario.qri.connection.manager.interfaces.IConnection;
import com.taltario.qri.connection.manager.interfaces.IConnectionDiscoverCB;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgr;
import com.taltario.qri.connection.manager.interfaces.IConnectionMgrCB;
import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.connection.manager.interfaces.ISignInCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.serviceinfo.DeviceInfo;
import com.taltario.qri.connection.manager.util.ConnectionUtil;
import com.taltario.qtalk.media.audio.StatisticAnalyzer;
import com.taltario.qtalk.media.video.VideoRenderPlus;
import com.taltario.qtalk.util.Log;
import com.taltario.virobaby.GCMIntentService;
import com.taltario.virobaby.R;
import com.taltario.virobaby.VBParentUIActivity;
import com.taltario.virobaby.facebook.FacebookUtility;
import com.taltario.virobaby.flurry.FlurryUtil;
import com.taltario.virobaby.gcm.IGCMCallback;
import com.taltario.virobaby.gcm.ServerUtilities;
import com.taltario.virobaby.httpconnection.HttpConnectionResponse;
import com.taltario.virobaby.httpconnection.HttpConnectionUtil;
import com.taltario.virobaby.interfaces.ICbDelegate;
import com.taltario.virobaby.interfaces.IFacebookCB;
import com.taltario.virobaby.interfaces.INativeCtrlMediaCB;
import com.taltario.virobaby.interfaces.INativeDelegate;
import com.taltario.virobaby.util.MusicMamaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance serves both directions: UI requests come in through INativeDelegate, and callbacks
 * from the connection manager, discovery, the command transport, the media proxy, Facebook,
 * sign-in and GCM all land on the same fields.
 */
public class NativeController implements INativeDelegate, IConnectionMgrCB,
IConnectionDiscoverCB, ICommandTransportCB, INativeCtrlMediaCB,
IFacebookCB, ISignInCB,
IGCMCallback{
	final private static String TAG = "NativeController";

	/**
	 * Milliseconds that both searchTimer and connectTimer wait before reporting failure; 10000 is
	 * 10 s.
	 */
	final static private int RETRY_INTERVAL = 10000;

	//variable define	
	private static AudioManager mAudioManager = null;
	private Context mContext = null;
	private MediaPlayer mMediaPlayer = null;
	private MediatorProxy mMediaEngine = null;

	public boolean mIsServiceStart = false;
	/**
	 * True from onConnected until onDisconnected, onConnectionLost or the receiver's disconnect
	 * clears it; the receiver reads mConnection only while this is true.
	 */
	public boolean mIsConnected = false;
	/**
	 * Guards start and stop so the audio and video engines start once per connection and stop
	 * once.
	 */
	private boolean mIsMediaEngineStart = false;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that builds the
	 * controller, so the timers run on that thread and construction needs a thread with a looper.
	 */
	private Handler mBrowseTimerHandler = new Handler();
	private Handler mConnectTimerHandler = new Handler();

	/**
	 * Null until startParentService and again after stopParentService; searchBabyDevice clears it
	 * without a null check, so the service must be started first.
	 */
	private List<DeviceInfo> mDeviceInfoList = null; /* store searched service */
	private IConnection mConnection = null; /* save the connection object */
	private TransportMgr mTransportMgr = TransportMgr.getInstance();
	private CommandTransport mCommandTransport = null;

	/**
	 * Every result goes back through this delegate, and each call site checks it for null, so a
	 * null delegate only silences replies.
	 */
	private ICbDelegate mCbDelegate = null;

	/**
	 * Each holds the event of the latest request of its kind, so the later callback answers that
	 * request; mStartParentServiceEventObj also tags incoming remote commands and sound levels.
	 */
	private Hashtable<String, String> mSearchBabyEventObj = null;
	private Hashtable<String, String> mConnectBabyEventObj = null;
	private Hashtable<String, String> mStartParentServiceEventObj = null;
	private Hashtable<String, String> mPlayMusicEventObj = null;
	private Hashtable<String, String> mTakeSnapShotEventObj = null;
	private Hashtable<String, String> mSharePhotoEventObj = null;
	private Hashtable<String, String> mSignInEventObj = null;


	/* whether a photo upload waits for the Facebook login */
	private boolean mIsUploadPhoto = false;

	// For Facebook
	private FacebookUtility mFacebook = null;	
	/**
	 * Used by sharePhoto to start the Facebook login on the looper thread the controller was built
	 * on.
	 */
	private Handler mFbLoginHandler = null;

	/* for the receiver */
	private NativeCtrlReceiver mNativeCtrlReceiver = null;

	/* whether wifi is lost */
	private boolean mConnectivityLosted = false;
	private View mScreenView = null;
	/* for upload photo */
	private File mTempFile = null;
	/* for notification control */
	private Handler mNoticationTimerHandler = new Handler();
	/**
	 * True for 5000 ms after babyStateChange posts a notification; no other notification is posted
	 * in that window.
	 */
	private boolean mIsNoticationTimerRunning = false;

	//  for GCM
	private GCMIntentService mGCMIntentService = null;
	private Intent mGCMServiceIntent = null;   
	/**
	 * Holds the background registration task while it runs; onPostExecute clears it.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * When true, onConnected hands an EchoConnection to the transport manager in place of the real
	 * link, and disconnect and onDisconnected tear that one down.
	 */
	private boolean TEST_WITH_ECHO = false;
	private EchoConnection mEchoConnection = null;


	/**
	 * Created on the first startMediaEngine and kept for reuse; it holds the screen on while media
	 * runs.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	// whether a device was found before the search timeout
	private boolean mIsDeviceFound = false;

	/**
	 * On connect, the local GCM service is fetched and given this controller as its callback, so
	 * that service's IGCMCallback events reach this class; on disconnect the reference is dropped.
	 */
	private ServiceConnection mGCMConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mGCMIntentService = ((GCMIntentService.LocalBinder)service).getService();
			Log.d(TAG, "GCMService onServiceConnected");
			mGCMIntentService.setCallBack(NativeController.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mGCMIntentService = null;
		}
	};

	/**
	 * Posted by searchBabyDevice after 10 s, or at once when neither network nor Bluetooth is up.
	 * It reports a single entry with id 0, the text Service Not Found and type -1, and only if
	 * onDeviceDiscovered has not set mIsDeviceFound.
	 */
	private Runnable searchTimer = new Runnable () {
		@Override
		public void run() {
			if ( !mIsDeviceFound) {	
				Log.d (TAG, "remove searchTimer");
				if (mCbDelegate != null) {
					mCbDelegate.addBabyDeviceListCB(mSearchBabyEventObj,  0, "Service Not Found", -1);
					FlurryUtil.sendEventBabyNotFound(mContext);
				}
				mBrowseTimerHandler.removeCallbacks(searchTimer);
			}
		}
	};

	/**
	 * Fires when onConnected has not come within RETRY_INTERVAL; onConnected cancels it. It reports
	 * -4 when the connection is under a symmetric NAT, otherwise -1, also while mConnection is
	 * still null.
	 */
	private Runnable connectTimer = new Runnable () {
		@Override
		public void run() {
			if (!mIsConnected) {
				Log.d (TAG, "remove connectTimer");
				if (mCbDelegate != null) {
					// Add for symment NAT
					if (mConnection != null &&  
							mConnection.isUnderSymmetricNAT()) {
						mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_UNDER_SYMMETRIC_NAT);
					} else {
						mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_FAILED);
					}
				}
				mConnectTimerHandler.removeCallbacks(connectTimer);
			}
		}
	};

	/**
	 * Ends the 5000 ms quiet window that babyStateChange opens after a notification.
	 */
	private Runnable notificationTimer = new Runnable () {
		@Override
		public void run() {
			if (mIsNoticationTimerRunning) {
				Log.d (TAG, "remove notifaction");
				mIsNoticationTimerRunning = false;
				mNoticationTimerHandler.removeCallbacks(notificationTimer);
			}
		}
	};

	private ConnectionMgr mConnectionMgr = null;
	/**
	 * The order matters. The command transport callback and the media proxy exist before any
	 * request arrives. The receiver is registered once here and unregistered in stopParentService.
	 * Audio is switched to communication mode with the speaker on, and GCM binding and
	 * registration start last.
	 */
	public NativeController(Context context, ICbDelegate callbackDele) {
		mContext = context;
		mCbDelegate = callbackDele;
		// The transport manager may have no command transport yet; then this controller is not set
		// as its callback.
		mCommandTransport = mTransportMgr.getCommandTransport();
		if (mCommandTransport != null) {
			mCommandTransport.setCallback(this);
		}
		if (mMediaEngine == null) {
			mMediaEngine = new MediatorProxy(mContext, this);
		}

		// initial handler
		mFbLoginHandler = new Handler();

		// The Facebook helper needs an Activity, and with any other context mFacebook stays null;
		// sharePhoto uses it, so sharing photos needs an Activity context.
		if (mContext instanceof Activity) {
			Activity act = (Activity)mContext;
			if (mFacebook == null) {		
				mFacebook = new FacebookUtility(act, this);
			}
		}

		if (mNativeCtrlReceiver == null) {
			mNativeCtrlReceiver = new NativeCtrlReceiver();
			IntentFilter filter = new IntentFilter();			

			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

			filter.addAction("com.taltario.virobaby.gcm.DISPLAY_MESSAGE");

			// Unregistered in stopParentService; after that the controller no longer reacts to
			// headset, network or Bluetooth changes.
			mContext.registerReceiver(mNativeCtrlReceiver, filter);
		}		

		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Communication mode routes audio as for a call; the receiver then turns the speaker on
		// and off as a headset is unplugged or plugged in.
		mAudioManager.setMode (AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		enableLoudSpeaker(true);
		initNotificationService(mContext);
	}
	@Override
	protected void finalize() {
		if (mMediaPlayer != null) {			
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		stopMediaEngine();

		enableLoudSpeaker(false);	    

		if (mDeviceInfoList != null) {
			mDeviceInfoList.clear();
		}

		ConnectionMgr.getInstance(mContext, this).closeConnectionMgr();

		GCMRegistrar.onDestroy(mContext);
	}

	@Override
	public void controlOOBE(Hashtable<String, String> eventObj) {
		boolean is_active = false;
		int type = Integer.parseInt(eventObj.get("controlOOBEType"));		
		SharedPreferences setting = mContext.getSharedPreferences("OOBEInfo", Context.MODE_PRIVATE);

		String is_OOBEActive = eventObj.get("isOOBEActive");
		if(is_OOBEActive.trim().equalsIgnoreCase("true")) {
			is_active = true;
		}		
		Log.d(TAG, "controlOOBE:" + is_active + "/" 
				+ eventObj.get("isOOBEActive"));
		if (type == MusicMamaUtil.OOBE_TYPE_QUERY) {
			is_active = setting.getBoolean("isOOBEActive", true);
		} else if (type == MusicMamaUtil.OOBE_TYPE_UPDATE) {
			Log.d(TAG, "check TUTORIAL_READ");
			FlurryUtil.sendEventTutorialRead();
			setting.edit().putBoolean("isOOBEActive", is_active).commit();
		}
		if (mCbDelegate != null) {
			mCbDelegate.controlOOBECB(eventObj, is_active);
		}

	}
	@Override
	public void startParentService(Hashtable<String, String> eventObj) {		
		Log.d(TAG, "==> startParentService");

		//  set for retrieve event
		mStartParentServiceEventObj = eventObj;

		if (mDeviceInfoList == null) {
			mDeviceInfoList = new ArrayList<DeviceInfo>();
		}

		// for check connection
		boolean connection_status = true;

		// check network state
		if (!ConnectionUtil.isBluetoothEnabled() &&
				!ConnectionUtil.isNetworkAvailable(mContext)) {
			connection_status = false;
		}

		if(mCbDelegate != null) {
			/* if no any network or bt service, return fail*/
			mCbDelegate.startedParentServiceCB(eventObj, connection_status? 0 : -4);
		}

		/* set the flag */
		mIsServiceStart = true;

		Log.d(TAG, "<== startParentService");
	}
	@Override
	public void stopParentService(Hashtable<String, String> eventObj) {
		Log.d(TAG, "==>stopParentService");
		try {
			/* set the flag */
			mIsServiceStart = false;
			/* sign out */
			ConnectionMgr.getInstance(mContext, this).signOut();

			/* disconnect */
			if (mIsConnected) {
				disconnect(null);
			}
			ConnectionMgr.getInstance(mContext, this).closeConnectionMgr();
			ConnectionMgr.deleteInstance();
			if (mDeviceInfoList != null) {
				mDeviceInfoList.clear();
				mDeviceInfoList = null;
			}

			if (mNativeCtrlReceiver != null) {
				mContext.unregisterReceiver(mNativeCtrlReceiver);
			}
			enableLoudSpeaker(false);
		} catch (Exception err) {
			Log.e(TAG, "stopParentService", err);
		}
		if(mCbDelegate != null) {
			mCbDelegate.stopParentServiceCB(eventObj);
		}
		Log.d(TAG, "<==stopParentService");
	}
	@Override
	public void searchBabyDevice(Hashtable<String, String> eventObj) {
		boolean connection_status = false;

		Log.d(TAG, "==> searchBabyDevice");

		if(mIsConnected) {
			ConnectionMgr.getInstance(mContext, this).disconnect(mConnection);
			mConnection = null;			
		}

		//  set for retrieve event
		mSearchBabyEventObj = eventObj;

		// clean all error handler
		mBrowseTimerHandler.removeCallbacks(searchTimer);
		mConnectTimerHandler.removeCallbacks(connectTimer);

		// clean all service
		mDeviceInfoList.clear();

		mIsDeviceFound = false;

		// check network state
		if (ConnectionUtil.isNetworkAvailable(mContext) ||
				ConnectionUtil.isBluetoothEnabled() ) {
			connection_status = true;
		}

		if (connection_status) {
			ConnectionMgr.getInstance(mContext, this).discover(this);
			mBrowseTimerHandler.postDelayed(searchTimer, RETRY_INTERVAL);
		} else {
			mBrowseTimerHandler.postDelayed(searchTimer, 0);

		}
		Log.d(TAG, "<== searchBabyDevice");
	}

	@Override
	public void connectDevice(Hashtable<String, String> eventObj, int deviceId) {
		Log.d(TAG, "==> connectDevice");

		//  set for retrieve event
		mConnectBabyEventObj = eventObj;

		final DeviceInfo  device_info = MusicMamaUtil.VerifyIsExistsDeviceList(mDeviceInfoList, deviceId);
		final ConnectionMgr connection_mgr = ConnectionMgr.getInstance(mContext, this);

		mConnectTimerHandler.removeCallbacks(searchTimer);
		new Thread(new Runnable() {
			public void run() {
				if (device_info != null) {
					connection_mgr.connect(device_info, NativeController.this);
				}
			}
		}).start();

		// add handler for connect
		mConnectTimerHandler.postDelayed(connectTimer, RETRY_INTERVAL);

		Log.d(TAG, "<== connectDevice");

	}
	@Override
	public void disconnect(Hashtable<String, String> eventObj) {
		Log.d(TAG, "==>disconnect:" + mConnection);
		FlurryUtil.sendEventDisconnect();
		if (mConnection != null) {
			ConnectionMgr.getInstance(mContext, this).disconnect(mConnection);
			mConnection = null;
		}

		// for test with echo service
		if (TEST_WITH_ECHO) {
			if (mEchoConnection != null) {
				ConnectionMgr.getInstance(mContext, this).disconnect(mEchoConnection);
				mEchoConnection = null;
			}
		}

		Log.d(TAG, "<==disconnect");
	}

	@Override
	public void loadSignInAccount(Hashtable<String, String> eventObj) {

		Log.d(TAG, "==>loadSignInAccount ");
		MusicMamaUtil.SignInInfo info =  MusicMamaUtil.getSigninInfo(mContext);

		String sigin_type = eventObj.get("signInType");

		if (mCbDelegate != null) {
			mCbDelegate.loadSignInAccountCB(eventObj, sigin_type, info.mUsername, info.mPassword);
		}

		Log.d(TAG, "<==loadSignInAccount ");

	}
	@Override
	public void signIn(Hashtable<String, String> eventObj, String signInType) {
		Log.d(TAG, "==>signIn:" + signInType);

		if ( signInType.equalsIgnoreCase("0") ) {
			FlurryUtil.sendEventGmailLogin(mContext);

			String user = eventObj.get("email");
			String password = eventObj.get("password");

			// temporary use default
			String host_server = "talk.google.com";
			boolean is_stay =  Boolean.parseBoolean(eventObj.get("staySignedIn"));
			SharedPreferences setting = mContext.getSharedPreferences("signInAccountInfo", Context.MODE_PRIVATE);
			// store account information
			if (is_stay) {
				setting.edit().putString("email", user)
				.putString("password", password)
				.putString("hostServer", host_server).commit();	
			} else {
				// clean the information
				setting.edit().putString("email", "")
				.putString("password", "")
				.putString("hostServer", "").commit();
			}

			ConnectionMgr.getInstance(mContext, this).signIn(user, password, host_server, MusicMamaUtil.SIGNIN_GMAIL_PORT, false);
			Log.d(TAG, user + "/***");
		} else  if ( signInType.equalsIgnoreCase("1") ) {
			// TBD.
		}

		//  set for retrieve event
		mSignInEventObj = eventObj;

		Log.d(TAG, "<==signIn");

	}

	@Override
	public void signOut(Hashtable<String, String> eventObj) {
		Log.d(TAG, "==>signOut");
		FlurryUtil.sendEventGmailSignOut();
		ConnectionMgr.getInstance(mContext, this).signOut();

		SharedPreferences setting = mContext.getSharedPreferences("signInAccountInfo", Context.MODE_PRIVATE);

		setting.edit().putString("email", "")
		.putString("password", "")
		.putString("hostServer", "").commit();

		Log.d(TAG, "<==signOut");
	}

	@Override
	public void sendRemoteControl(Hashtable<String, String> eventObj) {
		String value = eventObj.get("args");

		Log.d(TAG, "sendRemoteControl:" + value);

		mCommandTransport.sendCmd(value.getBytes(), value.length());

		if (mCbDelegate != null) {
			mCbDelegate.sendRemoteControlCB(eventObj);
		}

	}

	@Override
	public void enableVideoStreaming(Hashtable<String, String> eventObj,
			boolean isEnable) {
		Log.d(TAG, "enableVideoStreaming:" + isEnable);

		if (mMediaEngine != null && mIsMediaEngineStart ) {
			/* control the video transform */
			mMediaEngine.enableVadTransform(!isEnable);
		}
	}

	/**
	 * The engine start block runs once until stopMediaEngine, but the wake lock is acquired on
	 * every call. Wake locks count acquisitions by default, so each call needs a matching
	 * stopMediaEngine before the screen can turn off.
	 */
	public void startMediaEngine () {
		if (mMediaEngine != null && !mIsMediaEngineStart) {
			mMediaEngine.startAudioEngine();
			mMediaEngine.startVideoEngine();
			mIsMediaEngineStart = true;
			enableLoudSpeaker(true);
			StatisticAnalyzer.start();
		}

		if (mWakeLock == null) {
			// These flags turn the screen on when the lock is acquired, keep it bright while held,
			// and let it stay on briefly after release.
			mWakeLock = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | 
					PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.taltario.qtalk.ui.incomingcall");
		}
		mWakeLock.acquire();

	}

	/**
	 * The flag is cleared before stopping so the next onConnected can start the engine again; the
	 * wake lock is released even when the engine was not running.
	 */
	public void stopMediaEngine () {
		if (mMediaEngine != null && mIsMediaEngineStart) {
			mIsMediaEngineStart =false;
			mMediaEngine.stopAudioEngine();
			mMediaEngine.stopVideoEngine();	
			StatisticAnalyzer.stop();
		}
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

	public VideoRenderPlus getVideoRenderElement () {
		return mMediaEngine.getVideoRenderTransform();
	}

	/**
	 * One shared MediaPlayer serves music and sounds, and a player that is still playing is
	 * stopped and released before a new one replaces it. music_id 0 selects the device's default
	 * notification ringtone; any other value is a raw resource id. Returns true once start was
	 * called. Any exception, such as create returning null for a bad id, is logged and yields
	 * false.
	 */
	public boolean playFile (int music_id, boolean isLooping) {

		Log.d (TAG , "==>playFile play Music : " + music_id + "/" + mMediaPlayer);
		boolean result = false;
		try {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				try {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				} catch (Exception e1){
					Log.e(TAG, "mMediaPlayer error");
				}
			}

			if (music_id == 0) {
				Uri alarmRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri (mContext,RingtoneManager.TYPE_NOTIFICATION);
				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource (mContext, alarmRingtoneUri);
					mMediaPlayer.prepare();
				} catch (Exception err) {
					Log.e(TAG, "setDataSource", err);
				}

			} else {
				mMediaPlayer = MediaPlayer.create (mContext , music_id);
			}

			mMediaPlayer.setLooping (isLooping);
			mMediaPlayer.start();
			result = true;
			// Both listeners release the player only if it is still the current one; a player
			// already replaced by a later playFile call is left alone, so a newer player is never
			// nulled out.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {	
					try {
						Log.d (TAG , "onCompletion:" + (mMediaPlayer == mp));
						if (mMediaPlayer == mp) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
							mMediaPlayer = null;	    			
						}
					} catch (Exception e1){
						Log.e(TAG, e1.toString());
					}
				}			
			});
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try {
						Log.d (TAG , "onError:" + (mMediaPlayer == mp));
						if (mMediaPlayer == mp) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
							mMediaPlayer = null;	    			
						}
					} catch (Exception e1){
						Log.e(TAG, e1.toString());
					}
					// Returning false tells MediaPlayer the error was not handled, so it then
					// calls the completion listener, which finds the field already null.
					return false;
				}
			});
			Log.d (TAG , "<==playFile play Music");
		} catch (Exception err) {
			Log.e(TAG, "playFile", err);
		}
		return result;
	}
	@Override
	public void playSound(Hashtable<String, String> eventObj, String soundname) {
		if( soundname.equalsIgnoreCase("lock") ) {
			// no sound for lock
		} else if ( soundname.equalsIgnoreCase("wheel")) {
			playFile(R.raw.wheel, false);
		} else if ( soundname.equalsIgnoreCase("camera_shutter")) {
			playFile(R.raw.camera_shutter, false);
		} else if ( soundname.equalsIgnoreCase("music_btn")) {
			playFile(R.raw.music_btn, false);
		} else if (soundname.equalsIgnoreCase("notification")) {
			playFile(R.raw.notification, false);
		}
	}
	@Override
	public void playMusic(Hashtable<String, String> eventObj, int btn_id) {

		int musid_id = 0;

		if( musid_id > 0) {
			playFile(musid_id, true);
		}

		mPlayMusicEventObj = eventObj;
		if (mCbDelegate != null && mPlayMusicEventObj !=  null) {
			mCbDelegate.musicStateChangedCB(mPlayMusicEventObj, MusicMamaUtil.MUSIC_STATE_PLAY);
		}
		FlurryUtil.sendEventMusicPlay();
	}
	@Override
	public void stopMusic(Hashtable<String, String> eventObj, int btn_id) {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mCbDelegate != null && mPlayMusicEventObj !=  null) {
			mCbDelegate.musicStateChangedCB(mPlayMusicEventObj,  MusicMamaUtil.MUSIC_STATE_STOP);
		}
	}

	@Override
	public void takeSnapshot(Hashtable<String, String> eventObj,
			String fileNamePrefix) {
		Log.d(TAG, "==>takeSnapshot");
		try {
			if (mMediaEngine != null) {
				mMediaEngine.takePicture(fileNamePrefix);
			}

			mTakeSnapShotEventObj = eventObj;

			FlurryUtil.sendEventPhotoTake(mConnection, mContext);

		} catch (Exception err) {
			Log.e(TAG, "takeSnapshot", err);
		}
		Log.d(TAG, "<==takeSnapshot");
	}

	@Override
	public void browsePhoto(Hashtable<String, String> eventObj) {
		Log.d(TAG, "==>browsePhoto");

		List<String> image_path_list = MusicMamaUtil.getMusicMamaImagesFolder();
		if (mCbDelegate != null) {
			mCbDelegate.browsePhotoCB(eventObj, image_path_list);
		}

		Log.d(TAG, "<==browsePhoto");
	}

	@Override
	public void sharePhoto(Hashtable<String, String> eventObj, String filePath, String comment) {

		FlurryUtil.sendEventPhotoShare();
		int photo_index = filePath.lastIndexOf("request_photo");
		String file_path = photo_index >= 0 ? filePath.substring(photo_index) : filePath;
		if (file_path.startsWith("request_photo")) {
			file_path = file_path.substring("request_photo".length());
		} else {
			// local
			file_path = file_path.substring("file://".length());
		}
		Log.d(TAG, "==>sharePhoto: " + file_path);

		mSharePhotoEventObj = eventObj;

		if (!mFacebook.isLogin()) {
			// Login runs on the handler's looper thread, and the upload flag is set there after
			// login has been started.
			mFbLoginHandler.post(new Runnable(){
				@Override
				public void run() {		
					Log.d(TAG, "logging in facebook.....");
					mFacebook.login();
					mIsUploadPhoto = true;
				}	
			});			
		} else if( mFacebook.isLogin() ){
			// upload photo
			Log.d(TAG, "uploadPhoto");
			mFacebook.uploadPhoto(file_path, comment);
		}

		Log.d(TAG, "<==sharePhoto");
	}

	/**
	 * get application name
	 */
	public String getApplicationName(Context context) {
		PackageManager pm = context.getApplicationContext().
				getPackageManager();
		ApplicationInfo application_info = null;
		try {
			application_info = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			// skip
		}

		final String result = (String) ((application_info != null) ? pm
				.getApplicationLabel(application_info) : "Mommy.Q");
		return result;
	}

	/**
	 * Walks every running process, so result ends as the label of the last one. The first process
	 * whose package cannot be resolved stops the walk and yields the app_name string instead.
	 */
	private String getActiveAppName(){
		String result= null;
		ActivityManager am = (ActivityManager) mContext.getSystemService (Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = processes.iterator();
		PackageManager pm = mContext.getPackageManager();
		while(i.hasNext()){
			ActivityManager.RunningAppProcessInfo info = i.next();
			try {
				CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
				Log.w("LABEL", label.toString());
				result = ""+label.toString();
			}catch(Exception e)
			{
				result = mContext.getString(R.string.app_name);
				break;
			}
		}
		return result;
	}

	/**
	 * The intent reopens VBParentUIActivity, reusing it if it is on top, and FLAG_CANCEL_CURRENT
	 * with request code 0 replaces any earlier pending intent. The notification is both
	 * auto-cancelled and marked ongoing. With enableSound, the sound goes through playSound and so
	 * stops any music playing.
	 */
	public void setNotification (int id, String status_text, boolean enableSound) {
		NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(
				Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(mContext,VBParentUIActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification(R.drawable.pa_noti_android,
				status_text, System.currentTimeMillis());

		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// Hide the notification after its selected
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(mContext, 
				getApplicationName(mContext), 
				status_text, contentIntent);

		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(id, notification);

		if(enableSound) {
			playSound(null, "notification");
		}
	}

	public void cancelNotification(int id){
		NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(
				Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	/**
	 * Called when the activity is destroyed: its Facebook session listeners are removed.
	 */
	public void releaseFacebook() {
		if (mFacebook != null) {
			mFacebook.release();
		}
	}


	@Override
	public void babyStateChange(Hashtable<String, String> eventObj,
			int babyState) {
		Log.d(TAG, "==>babyStateChange: " + babyState);

		String status_text = "";
		switch (babyState) {
		case MusicMamaUtil.BABY_STATE_INITIAL:
			status_text = "BABY_STATE_INITIAL";
			break;
		case MusicMamaUtil.BABY_STATE_UNSETTLED:
			status_text = "Baby is unsettled";
			break;
		case MusicMamaUtil.BABY_STATE_SMOOTH:
			status_text = "BABY_STATE_SMOOTH";
			break;
		}

		// popup notification
		if (!MusicMamaUtil.isViroForeGround(mContext) &&
				!mIsNoticationTimerRunning) {
			mIsNoticationTimerRunning = true; 	

			cancelNotification(MusicMamaUtil.Notification_ID);
			setNotification(MusicMamaUtil.Notification_ID, status_text, true);
			mNoticationTimerHandler.postDelayed(notificationTimer, 5000);

			if (babyState == MusicMamaUtil.BABY_STATE_UNSETTLED) {
				FlurryUtil.sendEventAlertUnsettle();	    			
			}    		
		}

		Log.d(TAG, "<==babyStateChange");

	}
	@Override
	public void enableWalkieTalkie(Hashtable<String, String> eventObj,
			boolean enable) {
		if (mCbDelegate != null) {
			mCbDelegate.enableWalkieTalkieCB(eventObj);
		}

		mMediaEngine.enableMicroPhone(enable);
		mMediaEngine.enableAudioRender(!enable);

		if (enable) {
			FlurryUtil.sendEventWalkieTalkieEnable();
		} else {
			FlurryUtil.sendEventWalkieTalkieDisable(mConnection, mContext);
		}
	}

	@Override
	public void deletePhoto(Hashtable<String, String> eventObj, String filePath) {
		Log.d(TAG, "==>deletePhoto:" + filePath);

		int photo_index = filePath.lastIndexOf("request_photo");
		String file_path = photo_index >= 0 ? filePath.substring(photo_index) : filePath;
		File file;

		if (file_path.startsWith("request_photo")) {
			file = new File(file_path.substring("request_photo".length()));
		} else {
			file = new File(file_path.substring("file://".length()));
		}
		if (file != null) {
			file.delete();
		}
		Log.d(TAG, "<==deletePhoto:" + file.getName());
	}

	@Override
	public void setVersion(Hashtable<String, String> eventObj) {
		try {
			if (mCbDelegate != null) {
				mCbDelegate.setVersionCB(eventObj, MusicMamaUtil.getInstalledAppInfo(mContext));
			}		
		} catch (Exception err) {
			Log.e(TAG, "setVersion", err);
		}	    	
	}


	@Override
	public void onConnected(IConnection connection) {
		Log.d(TAG, "==>onConnected:" + String.valueOf(connection.hashCode()));
		mConnectTimerHandler.removeCallbacks(connectTimer);

		if (mCbDelegate != null) {
			mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_CONNECTED);
		}

		mConnection = connection;
		if (mMediaEngine != null && !mIsMediaEngineStart) {
			/* request a call */
			IMediaTransport  videoTransport = TransportMgr.getInstance().getVideoTransport();
			IMediaTransport  audioTransport = TransportMgr.getInstance().getAudioTransport();
			mMediaEngine.initFilter(videoTransport, audioTransport);
			startMediaEngine();
		}

		mIsConnected = true;


		// update transport manager
		if (TEST_WITH_ECHO) {
			mEchoConnection = new EchoConnection();
			TransportMgr.getInstance().addConnection (mEchoConnection);
		} else {
			TransportMgr.getInstance().addConnection(mConnection);
		}

		FlurryUtil.sendEventConnection(mConnection, mContext);
		Log.d(TAG, "<==onConnected");

	}

	@Override
	public void onServiceError(IConnectionMgr mgr) {
		Log.e(TAG, "onServiceError");
		// The failed connect is reported here, so connectTimer does not report it again.
		mConnectTimerHandler.removeCallbacks(connectTimer);
		if (mCbDelegate != null) {
			mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_FAILED);
		}

	}

	@Override
	public void onDisconnected(IConnection connection) {

		Log.d(TAG, "onDisconnected:" + connection);

		if (mCbDelegate != null &&
				mConnection != null) {
			if (mConnection.isUnderSymmetricNAT()) {
				mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_UNDER_SYMMETRIC_NAT);
			} else {
				mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_DISCONNECT);
			}
		}

		//  update transport manager
		if (TEST_WITH_ECHO) {
			if (mEchoConnection != null) {
				TransportMgr.getInstance().removeConnection(mEchoConnection);
			}
		} else if (connection != null) {
			TransportMgr.getInstance().removeConnection(connection);
		}

		stopMediaEngine();

		mIsConnected = false;

	}

	// Every channel of a link times out on its own thread; one at a time, the link is reported once.
	@Override
	public synchronized void onConnectionLost(IConnection connection) {
		Log.d(TAG, "onConnectionLost:" + connection + "/" + mConnection);
		if (mIsConnected) {
			ConnectionMgr.getInstance(mContext, this).disconnect(mConnection);
			mConnection = null;
			mIsConnected = false;
			if (mCbDelegate != null && mConnection != null) {
				if (mConnection.isUnderSymmetricNAT()) {
					mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_UNDER_SYMMETRIC_NAT);
				} else {
					mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_DISCONNECT);
				}
			}
		}

	}

	@Override
	public void onDeviceDiscovered(DeviceInfo service) {
		Log.d(TAG, "==>onDeviceDiscovered:" + service.DeviceName + ", " + service.Type + "/" + service.Id);

		mIsDeviceFound = true;
		int type = -1;

		switch (service.Type) {
		case PAN:
			type = MusicMamaUtil.CONNECTION_TYPE_PAN;
			break;
		case LAN:
			type = MusicMamaUtil.CONNECTION_TYPE_LAN;
			break;
		case WAN:
			type = MusicMamaUtil.CONNECTION_TYPE_WAN;
			break;
		}
		if (type != -1) {
			DeviceInfo info = MusicMamaUtil.VerifyIsExistsDeviceList(mDeviceInfoList, service.Id);
			if (info == null) {

				if (mDeviceInfoList != null) {
					mDeviceInfoList.add(service);
				}

				if (mCbDelegate != null) {
					mCbDelegate.addBabyDeviceListCB(mSearchBabyEventObj, service.Id, service.DeviceName, type);
				}
			}
		}

		Log.d(TAG, "<==onDeviceDiscovered");
	}

	@Override
	public void onDeviceLost(DeviceInfo service) {
		Log.e(TAG, "==>onDeviceLost:" + service.DeviceName + ", " + service.Type);
		int type = -1;

		// update the device type
		switch (service.Type) {
		case PAN:
			type = MusicMamaUtil.CONNECTION_TYPE_PAN;
			break;
		case LAN:
			type = MusicMamaUtil.CONNECTION_TYPE_LAN;
			break;
		case WAN:
			type = MusicMamaUtil.CONNECTION_TYPE_WAN;
			break;
		}
		if (type != -1) {

			DeviceInfo info = MusicMamaUtil.VerifyIsExistsDeviceList(mDeviceInfoList, service.Id);
			if (info != null) {

				if (mDeviceInfoList != null) {
					mDeviceInfoList.remove(info);
				}

				if (mCbDelegate != null) {
					mCbDelegate.removeBabyDeviceCB(mSearchBabyEventObj, service.Id, info.DeviceName, type);
				}
			}
		}

		Log.e(TAG, "<====>onDeviceLost");
	}

	@Override
	public int onRecvCmd(byte[] data, int length) {
		Log.d(TAG, "==>onRecvCmd");

		try {
			String data_string = new String(data, 0, length);
			if ( data_string != null &&  mCbDelegate != null) {
				mCbDelegate.handleRemoteControlCB(mStartParentServiceEventObj, data_string);
			}
		} catch (Exception e) {
			Log.e(TAG, "onRecvCmd", e);
		}

		Log.d(TAG, "<==onRecvCmd");

		return 0;
	}
	@Override
	public void onChannelChanged() {

	}

	@Override
	public void onPictureTaken(String imagePath) {

		Log.d(TAG, "==>onPictureTaken:" + imagePath);

		// set back 
		if (mCbDelegate != null) {
			mCbDelegate.takeSnapshotCB(mTakeSnapShotEventObj);
		}

		Log.d(TAG, "<==onPictureTaken");

	}

	@Override
	public void onSoundDetected(double dbValue) {

		Log.d(TAG, "==>onSoundDetected:" + dbValue);

		int sound_level = (int)(( 40 + dbValue ) / 4);

		if (mCbDelegate != null) {
			mCbDelegate.setVoiceVolumeCB(mStartParentServiceEventObj, sound_level);
		}
		Log.d(TAG, "<==onSoundDetected:" + sound_level);

	}

	@Override
	public void onLogin(String message) {
		Log.d(TAG, "==>onLogIn ");

		// check is photo upload
		if  (mIsUploadPhoto ) {

			String file_path = mSharePhotoEventObj.get("src");
			String comment = mSharePhotoEventObj.get("comment");	
			if (file_path != null) {
				sharePhoto(mSharePhotoEventObj, file_path, comment);
			}
			mIsUploadPhoto = false;
		}
	}

	@Override
	public void onLogOut(String message) {
		Log.d(TAG, "==>onLogOut:" + message);

	}

	@Override
	public void onUploadPhoto(String message, boolean result) {
		Log.d(TAG, "==>onUploadPhoto: " + message + ":" + result);

		/* delete  temp file */
		if (mTempFile != null) {
			mTempFile.delete();
			mTempFile = null;
		}

		if (mCbDelegate != null) {
			mCbDelegate.sharePhotoCB(mSharePhotoEventObj, result?MusicMamaUtil.RTNCODE_SUCCESS:MusicMamaUtil.RTNCODE_FAILED);
		}

	}

	@Override
	public void onRequest(String message) {

	}
	@Override
	public void signInCB(int state) {
		if (mCbDelegate != null && mSignInEventObj != null) {
			mCbDelegate.signInCB(mSignInEventObj, state);
		}
	}

	@Override
	public void signOutCB() {

		if (mCbDelegate != null && mSignInEventObj != null) {
			mCbDelegate.signOutCB(mSignInEventObj, 0);
		}
	}

	/**
	 * Has no effect until the constructor has fetched the audio service into the static field.
	 */
	private void enableLoudSpeaker (boolean enable) {
		if (mAudioManager != null) {			
			Log.d (TAG , "==>enableLoudSpeaker:" + enable);
			mAudioManager.setSpeakerphoneOn(enable);		
		}
	}

	public void setScreenView (View view) {
		mScreenView = view;
	}

	/**
	 * Throws with the error_config message naming the missing setting.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(mContext.getString(
					R.string.error_config,
					name));
		}
	}

	@Override
	public void onMessage(Context context, Intent intent) {

	}

	@Override
	public void onRegistered(String registrationId) {
		Log.d(TAG, "==>onRegistered:" + registrationId);

		try {
			sendRegId(registrationId);
		} 	catch (Exception err) {
			Log.e(TAG, "onRegistered", err);
		}	    	
		Log.d(TAG, "<==onRegistered");
	}

	@Override
	public void onUnregistered(String registrationId) {
		Log.d(TAG, "onUnregistered:" + registrationId);
	}
	/**
	 * Builds {"regId": id} and posts it as UTF-8 on a new thread so the network call stays off the
	 * caller's thread. Only the status code is logged, and nothing retries on failure.
	 */
	private void sendRegId (String registrationId) {	    	 
		Log.d(TAG, "==>sendRegId:" + registrationId);

		try {
			JSONObject json_data = new JSONObject();
			json_data.put("regId", registrationId);
			Log.d(TAG, "send data: " + json_data.toString());
			final String send_data = json_data.toString();

			new Thread(new Runnable() {
				public void run() {
					HttpConnectionResponse result = HttpConnectionUtil.sendPost("http://registry.example/1/rest/register/gcm",
							send_data, "UTF-8", false, 0, null);
					if (result != null) {
						Log.d(TAG, "server response:" + result.getStatusCode());
					}
				}
			}).start();

		} catch (Exception err) {
			Log.e(TAG, "sendRegId", err);
		}
		Log.d(TAG, "<==sendRegId");
	}

	/**
	 * Binds the GCM service, then checks the device and manifest. Any exception from these checks
	 * or the registration steps is caught and logged, so the constructor still completes. With no
	 * stored id, registration starts; a stored id already known to the server is sent again;
	 * otherwise registration with the app server runs in the background.
	 */
	private void initNotificationService (Context context) {

		try {
			if (mGCMServiceIntent == null) {
				mGCMServiceIntent = new Intent();
				mGCMServiceIntent.setClass(context, GCMIntentService.class);	    		
			}

			context.bindService(mGCMServiceIntent, mGCMConnection, Context.BIND_AUTO_CREATE);

			checkNotNull("http://registry.example/1/rest/register/gcm", "SERVER_URL");
			checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");

			GCMRegistrar.checkDevice(mContext);

			// Make sure the manifest was properly set - comment out this line
			// while developing the app, then uncomment it when it's ready.
			GCMRegistrar.checkManifest(mContext);

			final String regId = GCMRegistrar.getRegistrationId(mContext);
			if (regId.equals("")) {
				// Automatically registers application on startup.
				Log.d(TAG, "try Register");
				GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
			} else {
				// Device is already registered on GCM, check server.
				if (GCMRegistrar.isRegisteredOnServer(mContext)) {
					// Skips registration.
					Log.d(TAG, mContext.getString(R.string.already_registered));
					// send registeration ID
					sendRegId(regId);	       	    
				} else {
					// Try to register again, but not on the UI thread.
					// It's also necessary to cancel the task in onDestroy().
					mRegisterTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							boolean registered =  ServerUtilities.register(mContext, regId);
							if (!registered) {
								// At this point all attempts to register with the app
								// server failed, so we need to unregister the device
								// from GCM - the app will try to register again when
								// it is restarted. Note that GCM will send an
								// unregistered callback upon completion, but
								// GCMIntentService.onUnregistered() will ignore it.
								GCMRegistrar.unregister(mContext);
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {	
							mRegisterTask = null;
						}

					};
					mRegisterTask.execute(null, null, null);
				}
			}
		} catch (Exception err) {
			Log.e(TAG, "implement GCM service", err);
		}

	}

	@Override
	public void navigate(Hashtable<String, String> eventObj, String uriString) {
		// Try navigate to UI
		Log.d(TAG, "==>navigate");

		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mContext.startActivity(intent);			
		Log.d(TAG, "<==navigate");
	}

	/**
	 * Prompts only while rating_status is 0 or less, and uses the same preferences file as the
	 * stored sign-in account.
	 */
	public void showRatingDialog() {
		SharedPreferences setting = mContext.getSharedPreferences("signInAccountInfo", Context.MODE_PRIVATE);
		// check rating status
		boolean enable_rating = (setting.getInt("rating_status", 0) <= 0)?true:false;
		Log.d(TAG, "==>showRatingDialog");

		if (enable_rating) {
			int rating_dialog_count = setting.getInt("rating_dialog_count", 0);
			Log.d(TAG, "rating status :" + rating_dialog_count + ":" + enable_rating);
			// Each call counts one more. Calls 1 to 5 only store the count; the sixth call shows
			// the dialog without storing, so it appears again on every later call until a button
			// is pressed. Later resets the count to 0, while Now and No set rating_status, which
			// the check above compares with 0.
			if (++rating_dialog_count > 5) {
				AlertDialog.Builder rating_dialog = new AlertDialog.Builder (mContext);
				rating_dialog.setTitle(R.string.rating_dialog_title);
				rating_dialog.setMessage(R.string.rating_dialog_message);
				rating_dialog.setPositiveButton(R.string.rating_btn_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setting.edit().putInt("rating_status", MusicMamaUtil.RATING_STATE_NO_MORE).commit();
						String app_name = mContext.getApplicationContext().getPackageName();		
						// Opens the store listing for this package.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_name)));								
					}

				});

				rating_dialog.setNeutralButton(R.string.rating_btn_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setting.edit().putInt("rating_dialog_count", 0).commit();
					}
				});
				rating_dialog.setNegativeButton(R.string.rating_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setting.edit().putInt("rating_status", MusicMamaUtil.RATING_STATE_NO_MORE).commit();
					}
				});
				rating_dialog.show();
			} else {
				setting.edit().putInt("rating_dialog_count", rating_dialog_count).commit();
			}
		}
		Log.d(TAG, "<==showRatingDialog");
	}

	/**
	 * Fetches the audio service again if it is not yet set, then switches the mode.
	 */
	public void setAudioMode (int AudioMode) {
		Log.d(TAG, "==>setAudioMode");
		if (mAudioManager == null) {
			mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		}
		mAudioManager.setMode (AudioMode);
		Log.d(TAG, "<==setAudioMode");
	}
	/**
	 * An inner receiver, so it reads and clears the controller's connection fields directly.
	 */
	class NativeCtrlReceiver extends BroadcastReceiver {
		private static final String TAG = "NativeCtrlReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			Log.d (TAG , "onReceive:" + intentAction );
			// Headset state 0 turns the speaker on and 1 turns it off; other values and a missing
			// state change nothing.
			if (intentAction.equals(Intent.ACTION_HEADSET_PLUG)) {

				if(intent.hasExtra("state")) {

					if(intent.getIntExtra("state", 0) == 0) {

						Log.d (TAG , "headset not connected");
						enableLoudSpeaker(true);

					} else if(intent.getIntExtra("state", 0) == 1) {

						Log.d (TAG , "headset connected");
						enableLoudSpeaker(false);

					}
				}

			} else if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					// Only a total loss of connectivity counts. A link not over Bluetooth PAN is
					// dropped, and the manager is closed and signed out even if no link existed.
					// Recovery only clears the flag; nothing reconnects or signs in again here.
					boolean no_connectivity =
							intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

					// check if no connectivity
					if (no_connectivity) {
						Log.e(TAG, "Wifi Connectivity LOST");
						mConnectivityLosted = true;

						if (mIsConnected && mConnection.getType() != ConnectionType.PAN) {
							Log.e(TAG, "disconnect via wifi ");
							disconnect();
						}

						ConnectionMgr.getInstance(mContext, NativeController.this).closeConnectionMgr();
						ConnectionMgr.getInstance(mContext, NativeController.this).signOut();
					} else if (mConnectivityLosted) {
						Log.e(TAG, "Connectivity RECOVERED");
						mConnectivityLosted = false;
					}
				} catch (Throwable e) {
					Log.e(TAG, "onReceive", e);
				}
			} else if (intentAction.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

				// With MIN_VALUE as the default, a missing extra falls through the switch and
				// changes nothing.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);

				Log.d(TAG, "locat BT state changed:" + state);

				switch (state) {
				case BluetoothAdapter.STATE_DISCONNECTED:
				case BluetoothAdapter.STATE_DISCONNECTING:

					if (mIsConnected && mConnection.getType() == ConnectionType.PAN) {

						Log.e(TAG, "BT Connectivity LOST by local");

						disconnect();
					}
					break;
				}

			} else if (intentAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				// Only a PAN link is dropped, and only when the remote device's trimmed name
				// matches the connection's device name, ignoring case; a device reporting no name
				// is ignored.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if ( mIsConnected && mConnection.getType() == ConnectionType.PAN) {

					Log.e(TAG, "BT Connectivity LOST by remote:" + device.getName() + "/" + mConnection.getDeviceName());

					if (device.getName() != null && device.getName().trim().equalsIgnoreCase(mConnection.getDeviceName())) {
						disconnect();
					}
				}
			}


		}

		/**
		 * Clears the connection fields and reports CONNECTION_STATE_FAILED to the UI, the same
		 * code as a failed connect; returns the manager's disconnect result.
		 */
		private int disconnect () {

			int result = ConnectionMgr.getInstance(mContext, NativeController.this).disconnect(mConnection);

			mConnection = null;
			mIsConnected = false;

			if (mCbDelegate != null) {
				mCbDelegate.connectionStateChangedCB(mConnectBabyEventObj, MusicMamaUtil.CONNECTION_STATE_FAILED);
			}

			return result;
		}
	}
}
