/*
 * Bridges a web page and native code in both directions. javascriptOperation receives a JSON
 * request from page script, copies the fields that the named operation needs into a new string
 * table, and hands that table to the native delegate. The native side later answers through the
 * ICbDelegate methods with the same table. Most of them look up the callback function name the
 * page supplied and build a JavaScript call string, which the IJsDelegate evaluates.
 * setNativeController must run before the first request, because mINativeDelegate starts as null.
 */
package com.taltario.virobaby.js.relay;

import com.taltario.qtalk.util.Log;
import com.taltario.virobaby.interfaces.ICbDelegate;
import com.taltario.virobaby.interfaces.IJsDelegate;
import com.taltario.virobaby.interfaces.INativeDelegate;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The string table built for each request is the only link between a request and its reply, since
 * the relay keeps no per-request state of its own.
 */
public class JavascriptRelay implements ICbDelegate
{
	private static final String  TAG = "JavascriptRelay";
	/**
	 * Receives every call string built by the callback methods; it is set once, in the
	 * constructor.
	 */
	private IJsDelegate          mJsDelegate = null;
	/**
	 * Receives each parsed request table; it is null until setNativeController is called.
	 */
	private INativeDelegate      mINativeDelegate = null;

	public JavascriptRelay(IJsDelegate jsDelegate) {
		this.mJsDelegate = jsDelegate;
	}

	
	public void setNativeController(INativeDelegate nativeDele) {
		mINativeDelegate = nativeDele;
	}
	
	/**
	 * The annotation makes this method callable from page script when the relay is added to an
	 * Android WebView as a JavaScript interface.
	 */
	@android.webkit.JavascriptInterface
	public void javascriptOperation(String json_str)
	{
		// The request may carry sign-in credentials, so its content is not logged
		Log.d(TAG, "javascriptOperation");
		try {
			// Every field, including operation, is expected as an object with a string "value",
			// e.g. {"operation":{"value":"playSound"},"soundname":{"value":"beep"}}.
			JSONObject result = new JSONObject(json_str);
			// Operation names are compared ignoring case, so "SIGNIN" and "signIn" take the same
			// branch.
			String operation = result.getJSONObject("operation").getString("value");
			// A fresh table per request; most callbacks read its "operation" entry first, and act
			// only when it names the request they answer.
			Hashtable<String, String> json_parse_table = new Hashtable<String, String>();
			// A field missing from any branch makes getJSONObject throw before the delegate call,
			// so a partly filled table is dropped and the native side is never reached.
			if (operation.equalsIgnoreCase("controlOOBE")) {
				json_parse_table.put("operation", operation);
				
				String value = result.getJSONObject("controlOOBEType").getString("value");
				json_parse_table.put("controlOOBEType", value);

				value = result.getJSONObject("isOOBEActive").getString("value");
				json_parse_table.put("isOOBEActive", value);

				value = result.getJSONObject("controlOOBECB").getString("value");
				json_parse_table.put("controlOOBECB", value);

				// controlOOBECB is expected to receive this table back, with the page's callback
				// name under "controlOOBECB".
				mINativeDelegate.controlOOBE(json_parse_table);
			}else if(operation.equalsIgnoreCase("startParentService")) {
				json_parse_table.put("operation", operation);

				// One table holds three callback names, because startedParentServiceCB,
				// handleRemoteControlCB and setVoiceVolumeCB all accept only a table whose
				// operation is "startParentService".
				String value = result.getJSONObject("startedParentServiceCB").getString("value");
				json_parse_table.put("startedParentServiceCB", value);

				value = result.getJSONObject("handleRemoteControlCB").getString("value");
				json_parse_table.put("handleRemoteControlCB", value);
                 
				value = result.getJSONObject("setVoiceVolumeCB").getString("value");
				json_parse_table.put("setVoiceVolumeCB", value);

				mINativeDelegate.startParentService(json_parse_table);
			} else if (operation.equalsIgnoreCase("stopParentService")) {
				// The table handed over here is still empty and has no "operation" entry;
				// stopParentServiceCB does not read it.
				mINativeDelegate.stopParentService(json_parse_table);
			} else if (operation.equalsIgnoreCase("signIn")) {
				json_parse_table.put("operation", operation);

				String value = result.getJSONObject("signInType").getString("value");
				json_parse_table.put("signInType", value);

				value = result.getJSONObject("email").getString("value");
				json_parse_table.put("email", value);

				value = result.getJSONObject("password").getString("value");
				json_parse_table.put("password", value);
				
				value = result.getJSONObject("staySignedIn").getString("value");
				json_parse_table.put("staySignedIn", value);

				value = result.getJSONObject("signInCB").getString("value");
				json_parse_table.put("signInCB", value);

				// The sign-in table also stores the sign-out callback name, which is the key
				// signOutCB looks up.
				value = result.getJSONObject("signOutCB").getString("value");
				json_parse_table.put("signOutCB", value);

				// The sign-in type is passed both inside the table and as a separate argument.
				mINativeDelegate.signIn(json_parse_table, json_parse_table.get("signInType"));
			} else if (operation.equalsIgnoreCase("signOut")) {
				json_parse_table.put("operation", operation);
				// This table carries only the operation name, with no callback names.
				mINativeDelegate.signOut(json_parse_table);
			} else if (operation.equalsIgnoreCase("loadSignInAccount")) {
				json_parse_table.put("operation", operation);

				String value = result.getJSONObject("signInType").getString("value");
				json_parse_table.put("signInType", value);

				value = result.getJSONObject("loadSignInAccountCB").getString("value");
				json_parse_table.put("loadSignInAccountCB", value);
				
				mINativeDelegate.loadSignInAccount(json_parse_table);
			}			
			else if (operation.equalsIgnoreCase("searchBabyDevice")) {
				json_parse_table.put("operation", operation);

				// Both names are kept so that each device found or removed later can be reported
				// through its own callback, against this one table.
				String value = result.getJSONObject("addBabyDeviceListCB").getString("value");
				json_parse_table.put("addBabyDeviceListCB", value);

				value = result.getJSONObject("removeBabyDeviceCB").getString("value");
				json_parse_table.put("removeBabyDeviceCB", value);

				mINativeDelegate.searchBabyDevice(json_parse_table);
			} else if (operation.equalsIgnoreCase("connectDevice")) {
				json_parse_table.put("operation", operation);

				String value = result.getJSONObject("deviceId").getString("value");
				json_parse_table.put("deviceId", value);
				// The id stays a string in the table, because connectionStateChangedCB echoes it
				// back. A non-numeric id throws NumberFormatException, which is not a
				// JSONException, so it leaves this method uncaught.
				int device_id = Integer.valueOf(value).intValue();

				value = result.getJSONObject("connectionStateChangedCB").getString("value");
				json_parse_table.put("connectionStateChangedCB", value);

				mINativeDelegate.connectDevice(json_parse_table, device_id);
			} else if (operation.equalsIgnoreCase("disconnect")) {
				json_parse_table.put("operation", operation);
				mINativeDelegate.disconnect(json_parse_table);
			} else if (operation.equalsIgnoreCase("playMusic")) {
				json_parse_table.put("operation", operation);

				String value = result.getJSONObject("btn_num").getString("value");
				json_parse_table.put("btn_num", value);
				// btn_num is parsed for the delegate, and musicStateChangedCB later echoes the
				// stored string unquoted.
				int btn_num = Integer.valueOf(value).intValue();

				value = result.getJSONObject("musicStateChangedCB").getString("value");
				json_parse_table.put("musicStateChangedCB", value);

				mINativeDelegate.playMusic(json_parse_table, btn_num);
			} else if (operation.equalsIgnoreCase("stopMusic")) {
				json_parse_table.put("operation", operation);

				String value = result.getJSONObject("btn_num").getString("value");
				json_parse_table.put("btn_num", value);
				// The stopMusic table holds only operation and btn_num.
				int btn_num = Integer.valueOf(value).intValue();

				mINativeDelegate.stopMusic(json_parse_table, btn_num);
			} else if (operation.equalsIgnoreCase("playSound")) {
				json_parse_table.put("operation", operation);

				String value = result.getJSONObject("soundname").getString("value");
				json_parse_table.put("soundname", value);
				
				// No callback name is read for playSound, so this request gets no reply through
				// this relay.
				mINativeDelegate.playSound(json_parse_table, value);
			} else if (operation.equalsIgnoreCase("sendRemoteControl")) {
				json_parse_table.put("operation", operation);
				
				String value = result.getJSONObject("args").getString("value"); 
				// The decoded form is only logged; the table keeps args as received, and args that
				// do not decode are logged as received.
				try {
					Log.d(TAG, "sendRemoteControl:"+URLDecoder.decode(value));
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "sendRemoteControl:"+value);
				}
				json_parse_table.put("args", value); 
				value = result.getJSONObject("sendRemoteControlCB").getString("value");
				json_parse_table.put("sendRemoteControlCB", value); 
				Log.d(TAG, json_parse_table.get("args"));
				mINativeDelegate.sendRemoteControl(json_parse_table);
			} else if (operation.equalsIgnoreCase("enableVideoStreaming")) {
				json_parse_table.put("operation", operation);

				// isEnable is not stored in the table. Only the exact string "1" enables
				// streaming, so "true" or "01" disables it.
				String value = result.getJSONObject("isEnable").getString("value");
				
				mINativeDelegate.enableVideoStreaming(json_parse_table, value.equals("1"));
			} else if (operation.equalsIgnoreCase("takeSnapshot")) {
				json_parse_table.put("operation", operation);

				String value = result.getJSONObject("takeSnapshotCB").getString("value");
				json_parse_table.put("takeSnapshotCB", value);

				// The snapshot file name prefix is both stored and passed directly to the
				// delegate.
				String file_name_prefix = result.getJSONObject("filename").getString("value");
				json_parse_table.put("filename", file_name_prefix);
				
				mINativeDelegate.takeSnapshot(json_parse_table, file_name_prefix);
			} else if (operation.equalsIgnoreCase("browsePhoto")) {
				json_parse_table.put("operation", operation);

				String value = result.getJSONObject("browsePhotoCB").getString("value");
				json_parse_table.put("browsePhotoCB", value);

				mINativeDelegate.browsePhoto(json_parse_table);
			} else if (operation.equalsIgnoreCase("sharePhoto")) {
				json_parse_table.put("operation", operation);
				
				String value = result.getJSONObject("sharePhotoCB").getString("value");
				json_parse_table.put("sharePhotoCB", value);
				
				// The photo path and the comment text go both into the table and to the delegate
				// as arguments.
				String file_path = result.getJSONObject("src").getString("value");
				json_parse_table.put("src", file_path);
				
				String comment = result.getJSONObject("comment").getString("value");
				json_parse_table.put("comment", comment);
				
				mINativeDelegate.sharePhoto(json_parse_table, file_path, comment);
			} else if (operation.equalsIgnoreCase("babyStateChange")) {
				json_parse_table.put("operation", operation);
				
				String value = result.getJSONObject("baby_state").getString("value");
				json_parse_table.put("baby_state", value);
				
				// baby_state must be a decimal integer string; anything else throws
				// NumberFormatException out of this method.
				int baby_state = Integer.valueOf(value).intValue();
				mINativeDelegate.babyStateChange(json_parse_table, baby_state);
			} else if (operation.equalsIgnoreCase("setVersion")) {
				json_parse_table.put("operation", operation);
				
				String value = result.getJSONObject("setVersionCB").getString("value");
				json_parse_table.put("setVersionCB", value);
				
				mINativeDelegate.setVersion(json_parse_table);
			} else if (operation.equalsIgnoreCase("deletePhoto")) {
				json_parse_table.put("operation", operation);
				
				String value = result.getJSONObject("src").getString("value");
				json_parse_table.put("src", value);
                // No callback name is read, so deleting a photo gets no reply through this relay.
                mINativeDelegate.deletePhoto(json_parse_table,value);
			}else if (operation.equalsIgnoreCase("enableWalkieTalkie")) {
				json_parse_table.put("operation", operation);
				
				String is_enable = result.getJSONObject("isEnable").getString("value");
				json_parse_table.put("isEnable", is_enable);
				
				String value = result.getJSONObject("enableWalkieTalkieCB").getString("value");
				json_parse_table.put("enableWalkieTalkieCB", value);
				
			    // Unlike enableVideoStreaming, only the exact string "true" enables here, so "1"
			    // disables.
			    mINativeDelegate.enableWalkieTalkie(json_parse_table,is_enable.equals("true"));
			}
			else if(operation.equalsIgnoreCase("navigateTo"))
			{
				json_parse_table.put("operation", operation);
				
				String value = result.getJSONObject("href").getString("value");
				json_parse_table.put("href", value);
				
			    // The page-supplied href is handed to the delegate unchanged.
			    mINativeDelegate.navigate(json_parse_table,value);
			}
			else {
				// Unknown operations are only logged, and the delegate is not called.
				Log.e(TAG, "javascriptOperation does not implement operator : " + operation);
			}
		} catch (JSONException e) {
			// Malformed JSON and any missing field both end here; the request is dropped and
			// nothing is sent back to the page.
			Log.e(TAG, "JSONArray parse error", e);
		}
	}

	/**
	 * Expects a table carrying an "operation" entry. With "controlOOBE" and callback name
	 * "onOOBE", isActive true gives "onOOBE(0,true)"; the first argument is always 0, and this
	 * method does not check for an empty name.
	 */
	@Override
	public void controlOOBECB(Hashtable<String, String> eventObj, boolean isActive)
	{
		Log.d(TAG, "==>controlOOBECB:"+eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("controlOOBE")) {
			String value = eventObj.get("controlOOBECB");
			int rtn = 0;
			call_back_str = value + "(" + rtn + "," + isActive + ")";							

			Log.d(TAG, "=== call_back_str : " + call_back_str);
			mJsDelegate.evalJS(call_back_str);
		}
		
		Log.d(TAG, "<==controlOOBECB");
	}

	
	/**
	 * Only logs the table; no script is evaluated.
	 */
	@Override
	public void loadSettingsCB(Hashtable<String, String> eventObj)
	{
		Log.d(TAG, "===loadSettingsCB:"+eventObj.toString());
	}

	
	/**
	 * The result code is wrapped in single quotes, so the page receives a string, e.g. rtn 3 gives
	 * "cb('3')".
	 */
	@Override
	public void startedParentServiceCB(Hashtable<String, String> eventObj, int rtn)
	{
		Log.d(TAG, "==>startedParentServiceCB:"+eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("startParentService")) {
			String value = eventObj.get("startedParentServiceCB");
			call_back_str = value + "('" + rtn + "')";			

			Log.d(TAG, "=== call_back_str : " + call_back_str);
			mJsDelegate.evalJS(call_back_str);
		}
		
		Log.d(TAG, "<==startedParentServiceCB");
	}


	/**
	 * Only logs; the table is not read.
	 */
	@Override
	public void stopParentServiceCB(Hashtable<String, String> eventObj)
	{
		Log.d(TAG, "==>stopParentServiceCB");		
		Log.d(TAG, "<==stopParentServiceCB");		
	}


	/**
	 * Only logs the table; no script is evaluated.
	 */
	@Override
	public void cameraStateChangedCB(Hashtable<String, String> eventObj)
	{
		Log.d(TAG, "==>undo cameraStateChangedCB:"+eventObj.toString());
	}

	
	/**
	 * An empty callback name suppresses the call. Otherwise id 5, type 1 and name Nursery give
	 * cb([{id: 5, type:1, name: "Nursery"}]), and any negative type sends an empty list, cb([]).
	 */
	@Override
	public void addBabyDeviceListCB(Hashtable<String, String> eventObj, int id, String deviceName, int type)
	{
		Log.d(TAG, "==>addBabyDeviceListCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("searchBabyDevice")) {
			String value = eventObj.get("addBabyDeviceListCB");
			if (!value.isEmpty()) {
				if(type  > -1 ) {
					// JSONObject.quote wraps the device name in double quotes and escapes quotes
					// and backslashes inside it, so the name forms one JavaScript string literal.
					call_back_str = value + "(" + "[{" + "id: " + 
						id + ", type:" + type + ", name: " + 
						JSONObject.quote(deviceName) + "}]" + ")";
				} else {
					call_back_str = value + "([])";
				}
		
				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==addBabyDeviceListCB");
	}


	/**
	 * Only the id is sent, as a quoted string, e.g. id 5 gives cb("5"); deviceName and type are
	 * not used.
	 */
	@Override
	public void removeBabyDeviceCB(Hashtable<String, String> eventObj, int id, String deviceName, int type)
	{
		Log.d(TAG, "==>removeBabyDeviceCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("searchBabyDevice")) {
			String value = eventObj.get("removeBabyDeviceCB");
			if (!value.isEmpty()) {
				call_back_str = value + "(\"" + id + "\")";			

				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==removeBabyDeviceCB");
	}


	/**
	 * No operation check is made, so any table with a non-empty "signInCB" entry gets the numeric
	 * result, e.g. cb(0).
	 */
	@Override
	public void signInCB(Hashtable<String, String> eventObj, int rtn)
	{
		// eventObj holds the sign-in credentials, so it is not logged
		Log.d(TAG, "==>signInCB");
		String call_back_str;

		String value = eventObj.get("signInCB");
		if ( !value.isEmpty() ) {
			call_back_str = value + "(" + rtn + ")";			

			Log.d(TAG, "=== call_back_str : " + call_back_str);
			mJsDelegate.evalJS(call_back_str);
		}
		
		Log.d(TAG, "<==signInCB");
	}


	/**
	 * A null table is tolerated and sends nothing; otherwise the result is passed as a number.
	 */
	@Override
	public void signOutCB(Hashtable<String, String> eventObj, int rtn)
	{
		Log.d(TAG, "==>signOutCB");
		String call_back_str;

		if(eventObj != null) {
			String value = eventObj.get("signOutCB");
			if ( !value.isEmpty() ) {
				call_back_str = value + "(" + rtn + ")";			
	
				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==signOutCB");
	}


	/**
	 * A null table means no request is tied to this state change, so the status is only logged.
	 */
	@Override
	public void connectionStateChangedCB(Hashtable<String, String> eventObj, int status)
	{
		String call_back_str;
		
		if ( eventObj == null ) {
			Log.e(TAG, "==connectionStateChangedCB : " + status);
		}
		else {
			Log.d(TAG, "==>connectionStateChangedCB " + eventObj.toString());

			if(eventObj.get("operation").equalsIgnoreCase("connectDevice")) {
				String value = eventObj.get("connectionStateChangedCB");
				if ( !value.isEmpty() ) {
					// The device id is the string stored by connectDevice; status 2 with id "7"
					// gives cb(2,"7").
					String device_id = eventObj.get("deviceId");
					call_back_str = value + "(" + status + 
							",\"" + device_id + "\")";							
	
					Log.d(TAG, "=== call_back_str : " + call_back_str);
					mJsDelegate.evalJS(call_back_str);
				}
			}
			
			Log.d(TAG, "<==connectionStateChangedCB");
		}
	}


	/**
	 * Answers both playMusic and stopMusic tables, since both carry the operation and btn_num.
	 */
	@Override
	public void musicStateChangedCB(Hashtable<String, String> eventObj, int status)
	{
		Log.d(TAG, "==>musicStateChangedCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("playMusic") ||
		   eventObj.get("operation").equalsIgnoreCase("stopMusic")) {
			String value = eventObj.get("musicStateChangedCB");
			// A stopMusic table carries no callback name, so it gets no reply.
			if ( value != null && !value.isEmpty() ) {
				String btn_num = eventObj.get("btn_num");
				// The first argument is always 0, then the status, then btn_num as stored, e.g.
				// status 1 and button 3 give cb(0,1,3).
				call_back_str = value + "(" + 0 +
						"," + status + 
						"," + btn_num + ")";							

				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==musicStateChangedCB");
	}


	/**
	 * A null table is logged as an error and nothing is evaluated.
	 */
	@Override
	public void handleRemoteControlCB(Hashtable<String, String> eventObj, String controlString)
	{
		String call_back_str;
		
		if ( eventObj == null ) {
			Log.e(TAG, "===handleRemoteControlCB eventObj = null");
		}
		else {
			Log.d(TAG, "==>handleRemoteControlCB " + eventObj.toString());

			if(eventObj.get("operation").equalsIgnoreCase("startParentService")) {
				String value = eventObj.get("handleRemoteControlCB");
				if ( !value.isEmpty() ) {
					// The control string is quoted and escaped into a single JavaScript string
					// literal, and this call string is not logged.
					call_back_str = value + "(" + JSONObject.quote(controlString) + ")";							
	
					mJsDelegate.evalJS(call_back_str);
				}
			}
			
			Log.d(TAG, "<==handleRemoteControlCB");
		}
	}


	/**
	 * The page always receives the string "0", whatever the native outcome.
	 */
	@Override
	public void sendRemoteControlCB(Hashtable<String, String> eventObj)
	{
		Log.d(TAG, "==>sendRemoteControlCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("sendRemoteControl")) {
			String value = eventObj.get("sendRemoteControlCB");
			if ( !value.isEmpty() ) {
				call_back_str = value + "(\"0\")";							

				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==sendRemoteControlCB");
	}


	@Override
	public void takeSnapshotCB(Hashtable<String, String> eventObj)
	{
		Log.d(TAG, "==>takeSnapshotCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("takeSnapshot")) {
			String value = eventObj.get("takeSnapshotCB");
			if ( !value.isEmpty() ) {
				// The callback is called with no arguments.
				call_back_str = value + "()";			

				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==takeSnapshotCB");
	}


	@Override
	public void setVoiceVolumeCB(Hashtable<String, String> eventObj, int voiceLevel)
	{
		Log.d(TAG, "==>setVoiceVolumeCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("startParentService")) {
			String value = eventObj.get("setVoiceVolumeCB");
			if ( !value.isEmpty() ) {
				// voiceLevel is passed as a bare number, e.g. cb(7).
				call_back_str = value + "(" + voiceLevel + ")";				

				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==setVoiceVolumeCB");
	}


	/**
	 * Each path is prefixed with "request_photo" and quoted, with commas only between items.
	 * ["/a.jpg","/b.jpg"] gives cb(["request_photo/a.jpg","request_photo/b.jpg"]), and an empty
	 * list gives cb([]).
	 */
	@Override
	public void browsePhotoCB(Hashtable<String, String> eventObj, List<String> photoList)
	{
		String temp_file_path;
		Log.d(TAG, "==>browsePhotoCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("browsePhoto")) {
			String value = eventObj.get("browsePhotoCB");
			if ( !value.isEmpty() ) {
				call_back_str = value + "([";
				
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<photoList.size(); i++) { 
					temp_file_path = "request_photo"+photoList.get(i);
					sb.append("\""); 
					sb.append(temp_file_path); 
					sb.append("\""); 
					if (i != photoList.size()-1) {
						sb.append(",");
					}
				}
				
				call_back_str += sb.toString();				
				call_back_str += "])";							

				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==browsePhotoCB");
	}


	@Override
	public void sharePhotoCB(Hashtable<String, String> eventObj, int rtn)
	{
		Log.d(TAG, "==>sharePhotoCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("sharePhoto")) {
			String value = eventObj.get("sharePhotoCB");
			if ( !value.isEmpty() ) {
				// The unary plus turns the quoted code back into a number in JavaScript, so rtn 0
				// gives cb(+"0"), which passes the number 0.
				call_back_str = value + "(+\"" + rtn + "\")";			

				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==sharePhotoCB");
	}


	/**
	 * Sends 0 with the account object when type, email and password are all non-empty strings, and
	 * -1 with {} when any of them is an empty string.
	 */
	@Override
	public void loadSignInAccountCB(Hashtable<String, String> eventObj, String signInType, String email, String password)
	{
		Log.d(TAG, "==>loadSignInAccountCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("loadSignInAccount")) {
			String value = eventObj.get("loadSignInAccountCB");
			if ( !value.isEmpty() ) {
				// Concatenating the JSONObject writes its JSON text, which is a valid JavaScript
				// object literal in the call.
				JSONObject account_json = new JSONObject();
				int rtn_code = -1;
				if (!"".equals(signInType) && !"".equals(email) && !"".equals(password)) {
					try {
						account_json.put("signInType", signInType);
						account_json.put("email", email);
						account_json.put("password",password);
						rtn_code = 0;
					} catch (JSONException err) {
						Log.e(TAG, "", err);
					}
				}
				
				call_back_str = value + "(" + rtn_code + "," + account_json + ")";
				
				// The account data holds the password, so it is left out of the log
				Log.d(TAG, "=== call_back_str : " + value + "(" + rtn_code + ",...)");
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==loadSignInAccountCB");
	}


	@Override
	public void setVersionCB(Hashtable<String, String> eventObj, String version)
	{
		Log.d(TAG, "==>setVersionCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("setVersion")) {
			String value = eventObj.get("setVersionCB");
			if ( !value.isEmpty() ) {
				// The version is quoted and escaped, e.g. 1.2 gives cb("1.2").
				call_back_str = value + "(" + JSONObject.quote(version) + ")";			

				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==setVersionCB");
	}


	@Override
	public void enableWalkieTalkieCB(Hashtable<String, String> eventObj)
	{
		Log.d(TAG, "==>enableWalkieTalkieCB " + eventObj.toString());
		String call_back_str;

		if(eventObj.get("operation").equalsIgnoreCase("enableWalkieTalkie")) {
			String value = eventObj.get("enableWalkieTalkieCB");
			if ( !value.isEmpty() ) {
				// The callback is called with no arguments, and the walkie-talkie state is not
				// reported back.
				call_back_str = value + "()";			

				Log.d(TAG, "=== call_back_str : " + call_back_str);
				mJsDelegate.evalJS(call_back_str);
			}
		}
		
		Log.d(TAG, "<==enableWalkieTalkieCB");
	}
	
	
}
