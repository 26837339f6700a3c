/*
 * Each operation receives a string-to-string callback Hashtable first, followed by its own
 * arguments. Many have a namesake with a CB suffix in ICbDelegate, such as takeSnapshot and
 * takeSnapshotCB.
 */
package com.taltario.virobaby.interfaces;

import java.util.Hashtable;

/**
 * 
 * This interface would register the method JS side will call
 * 
 */
public interface INativeDelegate {
    public void signIn(Hashtable<String,String> callback,String signInType);
    public void signOut(Hashtable<String,String> callback);
    public void loadSignInAccount(Hashtable<String,String> callback);
    public void connectDevice(Hashtable<String,String> callback,int deviceId);
    public void disconnect(Hashtable<String,String> callback);
    public void searchBabyDevice(Hashtable<String,String> callback);
    public void playSound(Hashtable<String,String> callback,String notice);
    public void enableVideoStreaming(Hashtable<String,String> callback,boolean enable);
    public void enableWalkieTalkie(Hashtable<String,String> callback,boolean enable);
    public void controlOOBE(Hashtable<String,String> callback);
    public void navigate(Hashtable<String,String> callback,String page);
    public void startParentService(Hashtable<String,String> callback);
    public void stopParentService(Hashtable<String,String> callback);
    /**
     * The final modifier on these interface parameters binds no implementation; each implementer
     * decides for itself whether its parameter is final.
     */
    public void sendRemoteControl(final Hashtable<String,String> callback);
    public void babyStateChange(final Hashtable<String,String> callback, int state);
    public void setVersion(Hashtable<String,String> callback);
    public void takeSnapshot(final Hashtable<String,String> callback, String fileNamePrefix);
    /**
     * Music is chosen by an int button number in both playMusic and stopMusic.
     */
    public void playMusic(final Hashtable<String,String> callback,int btnNum);
    public void stopMusic(final Hashtable<String,String> callback,int btnNum);
    public void browsePhoto(Hashtable<String,String> callback);
    /**
     * Photos are addressed by a path string in both sharePhoto and deletePhoto.
     */
    public void sharePhoto(Hashtable<String,String> callback, String photoPath, String comments);
    public void deletePhoto(Hashtable<String,String> callback, String photoPath);
}
