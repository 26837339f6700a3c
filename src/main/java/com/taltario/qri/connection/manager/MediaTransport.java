/*
 * Keeps a list of RTP channels and a list of RTCP channels and sends each packet to every
 * available channel of the matching kind. Channels are added and removed in RTP/RTCP pairs, and
 * each change notifies the IMediaTransportCB. Every channel gets one of two shared forwarding
 * callbacks, whose target setCallBack updates for all channels at once.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.connection.manager.interfaces.IMediaTransportCB;
import com.taltario.qri.virobaby.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MediaTransport implements IMediaTransport {
    private static final String TAG = "MediaTransport";
    IMediaTransportCB mCallback = null;
    private List<IChannel> mRtpChannels = new ArrayList<IChannel>();
    private List<IChannel> mRtcpChannels = new ArrayList<IChannel>();
    /**
     * One instance is shared by all RTP channels, so changing its mCallBack retargets them
     * together.
     */
    RtpCallBack mRtpCallBack = new RtpCallBack();
    RtcpCallBack mRtcpCallBack = new RtcpCallBack();

    /**
     * Both channels must be non-null, or nothing changes and -1 comes back; the loop body runs
     * once. Adding a pair again resets their callbacks and notifies again but adds no duplicate.
     */
    int addChannel(IChannel channel, IChannel rtcpChannel) {
        int ret=0;
        while (true) {
            if(channel !=null && rtcpChannel !=null) {
                channel.setCallBack(mRtpCallBack);
                rtcpChannel.setCallBack(mRtcpCallBack);
                if (mRtpChannels.contains(channel) == false) {
                    this.mRtpChannels.add(channel);
                }
                if (mRtcpChannels.contains(rtcpChannel) == false) {
                    this.mRtcpChannels.add(rtcpChannel);
                }
                if(mCallback !=null) {
                    mCallback.onChannelChanged();
                }
                break;
            }else{
                ret = -1;
                break;
            }
        }
         return ret;
    }

    /**
     * Same null rule as addChannel. Removing a channel that is not listed changes nothing but
     * still fires onChannelChanged.
     */
    int removeChannel(IChannel channel, IChannel rtcpChannel)
    {
        int ret=0;
        while (true) {
            if(channel !=null && rtcpChannel !=null) {
                this.mRtpChannels.remove(channel);
                this.mRtcpChannels.remove(rtcpChannel);
                if(mCallback !=null) {
                    mCallback.onChannelChanged();
                }
                break;
            }else{
                ret = -1;
                break;
            }
        }
        return ret;
    }

    /**
     * Length is passed to every channel unchanged. A non-zero send result makes the return -1
     * while later channels still get the packet; an exception stops the loop for the rest. With
     * three channels, the second unavailable and the third returning 1, only the first and third
     * are tried and -1 is returned.
     */
    public int sendRtp(byte[] pkData,int Length)
    {
        int ret=0;
        while (true) {
            if( pkData !=null ) {
                try {
                    List<IChannel> sendChannels = this.mRtpChannels;
                    int i = 0;
                    while (i < sendChannels.size()) {
                        IChannel curChannel = sendChannels.get(i);
                        if (curChannel.isAvailable()) {
                            if (curChannel.send(pkData, Length) != 0) {
                                ret = -1;
                            }
                        }
                        i++;
                    }
                    break;
                } catch (Exception err) {
                    Log.e(TAG, "sendRtp", err);
                    ret = -1;
                    break;
                }
            }else{
                ret = -1;
                break;
            }
        }
        return ret;
    }

    /**
     * Same fan-out and result rules as sendRtp, over the RTCP list.
     */
    public int sendRtcp(byte[] pkData,int Length)
    {
        int ret=0;
        while (true) {
            if( pkData != null) {
                try {
                    List<IChannel> rtcpChannels = this.mRtcpChannels;
                    int i = 0;
                    while (i < rtcpChannels.size()) {
                        IChannel curChannel = rtcpChannels.get(i);
                        if (curChannel.isAvailable()) {
                            if (curChannel.send(pkData, Length) != 0) {
                                ret = -1;
                            }
                        }
                        i++;
                    }
                    break;
                } catch (Exception err) {
                    Log.e(TAG, "sendRtcp", err);
                    ret = -1;
                    break;
                }
            }else{
                ret = -1;
                break;
            }
        }
        return ret;
    }

    /**
     * The callback is also written into both forwarders, so channels added earlier need no new
     * setCallBack.
     */
    public void setCallBack(IMediaTransportCB cb)
    {
        mCallback= cb;
        mRtpCallBack.mCallBack = cb;
        mRtcpCallBack.mCallBack =cb;
    }

    public int getRtpChannelCount(){
        return this.mRtpChannels.size();
    }

    /**
     * This count can differ from getRtpChannelCount, since each list drops duplicates on its own.
     */
    public int getRtcpChannelCount(){
        return this.mRtcpChannels.size();
    }
}
