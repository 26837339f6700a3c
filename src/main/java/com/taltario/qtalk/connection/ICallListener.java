package com.taltario.qtalk.connection;

/**
 * Call listener.
 *
 */
public interface ICallListener {

    /**
     * On remote call hangup.
     * @param reason the reason to hangup the call
     */
    void onRemoteHangup(String reason);

    /**
     * On local call changes on the negotiated parameters, for supplemental features. 
     * @param audioOnly the audio-only flag
     */
    void onSelfCallChange(boolean audioOnly);

    /**
     * Changes on the negotiated parameters, for supplemental features.
     * @param audioOnly the audio-only flag
     */
    void onRemoteCallChange(boolean audioOnly);

    /**
     * On remote request IDR.
     */
    void onRequestIDR();

    /**
     * a callback indicate reinvite re-negotiate failed by remote party.
     * if reinvite success, onRemoteCallChange will callback so 
     * onReinviteFailed will not callback.
     */
    void onReinviteFailed();
    
    /**
     * On remote call hold.
     * @param isHold features
     */
    void onRemoteCallHold(boolean isHold);

}
