/*
 * Connects video frames to an RTP/RTCP session carried over a media transport. On the sending
 * side, onMedia turns each frame into a byte array and passes it to VideoRtpRtcp.Send with payload
 * type 98 and a 90 kHz clock, and the session returns packets through SendPacket and
 * SendRTCPPacket to the transport. On the receiving side, the transport calls onRecvRtp and
 * onRecvRtcp, which feed the session, and the session hands payloads to the sink through
 * OnReceivedPayloadData. setFormat must accept a format before start, or start does nothing.
 * mRtpRtcpLock guards creating, using and ending the session.
 */
package com.taltario.qtalk.media.video;

import com.taltario.qri.connection.manager.interfaces.IMediaTransport;
import com.taltario.qri.connection.manager.interfaces.IMediaTransportCB;
import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;
import com.taltario.qtalk.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoStreamingTransform implements IVideoTransform,  IMediaTransportCB , IVideoTransport {

    private static final String TAG = "VideoStreamingTransform";
    private static final boolean Debug = false;
    /**
     * Receives the payloads taken from incoming RTP and is told the current format whenever it is
     * set and whenever the format changes.
     */
    private IVideoSink mSink = null;
    /**
     * Stays NA until setFormat accepts VP8, and while it is NA start returns without creating a
     * session.
     */
    private int mVideoFormat = VideoFormat.NA;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Read without the lock by the media and receive callbacks, so they gate on it before taking
     * the lock.
     */
    private boolean mIsStart = false;
    private IMediaTransport mTransport;
    private VideoRtpRtcp mRtpRtcp = null;
    private Object mRtpRtcpLock = new Object();

    /// Video to RTP transport
    private static final int mSampleRate = 90000;
    private static final int mPayloadID = 98;
    private int mFPS = 10 ;
    private int mKbps = 512 ;  // kbps


    /**
     * The callback is registered at construction, so packets can arrive before start, but the
     * receive methods ignore them until mIsStart is set.
     */
    public VideoStreamingTransform(IMediaTransport transport) {
        mTransport = transport;
        mTransport.setCallBack(this);
    }

    @Override
    public void start() throws FailedOperateException, UnSupportException {
        if (mIsStart) return;
        if (mVideoFormat == VideoFormat.NA) {
            return;
        }
        // Stays 0 when a session already exists, so in that case the callback is not registered
        // again.
        int startRet = 0;
        synchronized (mRtpRtcpLock){
            if (mRtpRtcp == null){
                mRtpRtcp = new VideoRtpRtcp();
                String videoCodecString = VideoFormat.getFormatString(mVideoFormat);
                startRet = mRtpRtcp.start(this);
                if (startRet == 0) {
                    // The native start failed: no session is kept, so a later start tries again.
                    mRtpRtcp = null;
                    throw new FailedOperateException("Failed on starting the video RTP/RTCP session");
                }
                // The payload is registered with the codec name bytes, the format code cast to a
                // byte, and the default 10 fps and 512 kbps.
                mRtpRtcp.RegisterPayload(videoCodecString.getBytes(),(byte)mVideoFormat, mFPS, mKbps);
            }
        }
        // Re-register the transport callback when the RTP/RTCP start returned non-zero
        if (startRet != 0){
            if (mTransport != null) {
                mTransport.setCallBack(this);
            }
        }
        // Set last, so frames and packets are ignored until the session exists and its payload is
        // registered.
        mIsStart = true;
    }

    @Override
    public void stop() {
        if (!mIsStart) return;
        // Cleared before teardown, so callbacks that check it stop using the session at once.
        mIsStart = false;

        if (mTransport != null) {
            mTransport.setCallBack(null);
        }
        synchronized (mRtpRtcpLock){
            if (mRtpRtcp != null){
                mRtpRtcp.stop();
                mRtpRtcp = null ;
            }
        }
    }

    /** set a sink,and will send the video data to it.*/
    @Override
    public void setSink(IVideoSink sink) throws FailedOperateException, UnSupportException {
        // A null sink is accepted, and incoming payloads are then dropped.
        mSink = sink;
        if (mSink != null) {
            // The sink gets the current format at once, which can still be NA with 0x0 if
            // setFormat has not yet accepted one.
            mSink.setFormat(mVideoFormat, mWidth, mHeight);
        }
    }

    /** Set the input video data format, only payload format 98 is accepted*/
    @Override
    public void setFormat(int format, int width, int height) throws FailedOperateException, UnSupportException {
        // Only VP8 changes any state, and any other format leaves the previous one in place.
        switch (format){
            case VideoFormat.VP8:
                // Repeating the same values does nothing, so calling setFormat with VP8 640x480
                // twice notifies the sink only once.
                if ((mVideoFormat != format) || (mWidth != width) || (mHeight != height)) {
                    mVideoFormat = format;
                    mWidth = width;
                    mHeight = height;

                    if (mSink != null) {
                        setSink(mSink);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onMedia(ByteBuffer data, int size, long timestamp, short sn, boolean keyFrame) throws UnSupportException {
        boolean result = false ;
        if (!mIsStart || data == null){
            return result;
        }

        byte[] vByte;
        // A direct buffer has no backing array, so size bytes are copied from position 0 after a
        // rewind, and a size above the limit throws BufferUnderflowException.
        if(data.isDirect()) {
            vByte = new byte[size];
            ((Buffer) data).rewind();
            data.get(vByte);
        }
        else{
            // A heap buffer shares its backing array without a copy.
            vByte = data.array() ;
        }
        // Under the lock, so stop cannot end the session between the check and the send.
        synchronized (mRtpRtcpLock) {
            if (mRtpRtcp != null && vByte != null) {
                // Width and height are narrowed to short, and keyFrame is sent as 1 or 0.
                mRtpRtcp.Send((byte) mPayloadID, mSampleRate, vByte, size, timestamp, sn, (keyFrame)?(byte)1:(byte) 0, (short)mWidth, (short)mHeight);
            }
        }
        return result;
    }

    @Override
    public int onRecvRtp(byte[] data, int size) {
        // Returns 1 when the transform is not started or the session is gone.
        int ret = 1;
        if (mIsStart){
            synchronized (mRtpRtcpLock){
                if (mRtpRtcp != null){
                    ret = mRtpRtcp.ReceivedRTPPacket(data, size);
                } else {
                    Log.e(TAG, "VideoRtpTransform.OnRecvRtpPacket failed");
                }
            }
            
        }
        return ret;
    }

    @Override
    public int onRecvRtcp(byte[] data, int size) {
        int ret = 1 ;
        if (mIsStart){
            synchronized (mRtpRtcpLock){
                if (mRtpRtcp != null){
                    ret = mRtpRtcp.ReceivedRTCPPacket(data, size);
                } else {
                    Log.e(TAG, "VideoRtpTransform.OnRecvRtcpPacket failed");
                }
            }
        }
        return ret;
    }

    @Override
    public void onChannelChanged() {
    }

    /**
     * Called by the session to put packets on the transport, and the channel argument is ignored.
     */
    @Override
    public int SendPacket(int channel, byte[] data, int length) {
        return mTransport.sendRtp(data, length);
    }

    @Override
    public int SendRTCPPacket(int channel, byte[] data, int length) {
        return mTransport.sendRtcp(data, length);
    }

    @Override
    public int OnReceivedPayloadData(byte payLoadType, ByteBuffer payLoadData, int payloadDataSize, long timeStamp, short sn, byte keyFrame) {
        // Exceptions from the sink are logged and not passed back into the session, which always
        // gets 0.
        try {
            if (mIsStart && mSink != null) {
                mSink.onMedia(payLoadData, payloadDataSize, timeStamp, sn, keyFrame !=0 );
            }
        } catch (Exception e) {
            Log.e(TAG, "OnReceivedPayloadData", e);
        }
        return 0;
    }
}
