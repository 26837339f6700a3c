package com.taltario.qtalk.connection;

/**
 * Calling engine listener.
 *
 */
public interface ICallEngineListener {

    /**
     * On SIP registration state report.
     * @param result logon result
     * @param message details
     * @param reTryWaitTime logon fail retry time
     */
    void onLogonState(boolean result, String message, int reTryWaitTime);

    /**
     * On receiving a call.
     * @param call the receiving target
     */
    void onCallIncoming(ICall call);

    /**
     * On making a cal.
     * @param call the making target
     */
    void onCallOutgoing(ICall call);

    /**
     * On connection of a call.
     * @param call the making target
     */
    void onCallAnswered(ICall call);

    /**
     * On hangup a call.
     * @param call the calling target
     * @param reason why on the call is hung up
     */
    void onCallHangup(ICall call, String reason);

    /**
     * On call state changed.
     * @param callSession the session id of the call.
     * @param state the state of the call.
     * @param detailInfo for internal study use.
     */
    void onCallStateChange(ICall callSession, int state, String detailInfo);
    
    /**
     * On a session started.
     * @param sessionID the session id of the session
     * @param type the session type. VIDEO, AUDIO, MOTION
     * @param channel the audio/video channel reference
     * @param srtpProto the srtp protocol. default 0.
     * @param srtpMaterial the secure parameters. default null
     * @param localReflectAddress the local reflect address
     * @param localReflectPort the local reflect port number
     * @param disableRTCP disable sending/receiving for RTCP
     */
    void onSessionStart(String sessionID, int type, String channel, 
            String localReflectAddress, int localReflectPort,
            int srtpProto, MDP srtpMaterial,
            String remoteMediaAddress, int remoteMediaPort,
            int codec, MDP vCodecParam, int profile,
            long costTime, 
            int frameRate, int gopSize, int minQ, int maxQ,
            boolean mirror, boolean flip, boolean disableRTCP);
    
    /**
     * On a session ends.
     * @param callSession the call whose session ended
     */
    void onSessionEnd(ICall callSession);

}
