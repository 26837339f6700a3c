/*
 * Callbacks that report results and state changes, each taking as its first argument a
 * string-to-string Hashtable of the same type that INativeDelegate methods receive. Several share
 * a name with an INativeDelegate method plus a CB suffix, such as signInCB for signIn, while
 * others, like connectionStateChangedCB, report events with no such counterpart.
 */
package com.taltario.virobaby.interfaces;

import java.util.Hashtable;
import java.util.List;

public interface ICbDelegate {
	public void handleRemoteControlCB(Hashtable<String, String> callback,
			String json);

	public void connectionStateChangedCB(Hashtable<String, String> callback,
			int state);

	public void signInCB(Hashtable<String, String> callback, int result);

	public void signOutCB(Hashtable<String, String> callback, int result);

	public void cameraStateChangedCB(Hashtable<String, String> callback);

	public void musicStateChangedCB(Hashtable<String, String> callback,
			int status);

	/**
	 * Adding and removing a device carry the same fields: a numeric id, a display name and a
	 * numeric type.
	 */
	public void addBabyDeviceListCB(Hashtable<String, String> callback,
			int id, String deviceName, int type);

	public void removeBabyDeviceCB(Hashtable<String, String> callback,
			int id, String deviceName, int type);

	public void controlOOBECB(Hashtable<String, String> callback, boolean isActive);

	public void setVersionCB(Hashtable<String, String> callback,
			String version);

	public void enableWalkieTalkieCB(Hashtable<String, String> callback);

	/**
	 * Delivers the sign-in type, email and password as plain strings.
	 */
	public void loadSignInAccountCB(Hashtable<String, String> callback,
			String signInType, String email, String password);

	public void sendRemoteControlCB(Hashtable<String, String> callback);

	public void takeSnapshotCB(Hashtable<String, String> callback);

	public void stopParentServiceCB(Hashtable<String, String> callback);

	public void startedParentServiceCB(Hashtable<String, String> callback,
			int notifyCode);

	public void browsePhotoCB(Hashtable<String, String> callback,
			List<String> photoList);

	public void sharePhotoCB(Hashtable<String, String> callback, int result);

	public void setVoiceVolumeCB(Hashtable<String, String> callback,
			int voiceLevel);

	public void loadSettingsCB(Hashtable<String, String> callback);
}
