/*
 * Receives login, logout, photo-upload and generic request outcomes.
 */
package com.taltario.virobaby.interfaces;

public interface IFacebookCB {

	public void onLogin(String result);

	public void onLogOut(String result);

	public void onUploadPhoto(String photo_id, boolean result);

	public void onRequest(String result);

}
