/*
 * Encodes and decodes the fixed 12-byte packet that peers exchange to share their session ports.
 * wrapLocalInfoPacket writes a header byte, then five big-endian 16-bit fields (sequence number,
 * listen port, command port, audio RTP port and video RTP port), then a footer byte. parsePacket
 * reads that same layout back into a RemoteLanConnectionInfo. htons and ntohs do the 16-bit
 * conversion on each side.
 */
package com.taltario.qri.connection.manager.util;

import com.taltario.qri.connection.manager.serviceinfo.LocalSocketInfo;
import com.taltario.qri.connection.manager.serviceinfo.RemoteLanConnectionInfo;

import java.nio.ByteBuffer;

public class ZeroconfNetworkUtil {

    public static final int RELIABLE_HEADER = 0xdadb;
    public static final byte PAYLOAD_HEADER = (byte) 0xAA;
    public static final byte PAYLOAD_FOOTER = (byte) 0xAB;
    public static final byte ACK_HEADER = (byte) 0xBA;
    public static final byte ACK_FOOTER = (byte) 0xBB;

    /**
     * 1 header byte, plus 5 two-byte fields, plus 1 footer byte, makes 12.
     */
    public static final byte EXCHANGE_DATA_LENGTH = 12;
    
    /**
     * Reads the two bytes at index as a big-endian unsigned value: 0x13 0x88 gives 5000, and 0xFF
     * 0xFF reads as short -1 and is masked to 65535, so ports above 32767 survive.
     */
    public static int ntohs(final byte[] value, final int index) {
        byte[] temp = new byte[] { value[index], value[index + 1] };
        ByteBuffer buf = ByteBuffer.wrap(temp);
        int result = buf.getShort();
        if (result < 0) {
            result &= 0xFFFF;
        }
        return result;
    }

    /**
     * ByteBuffer is big-endian by default, so (short) 5000 becomes 0x13 0x88; a port over 32767
     * turns negative in the cast but keeps the same two bytes.
     */
    public static byte[] htons(final short value) {
        byte[] array = new byte[2];
        ByteBuffer buf = ByteBuffer.wrap(array);
        return buf.putShort(value).array();

    }

    public static byte[] wrapLocalInfoPacket(int listenSocketPort, LocalSocketInfo localInfo, int seqNum) {
        byte[] localSocketPacket = null;
        byte[] array = new byte[EXCHANGE_DATA_LENGTH];

        int count = 0;
        do {
            try {
                // A null localInfo returns the untouched zeroed array, which parsePacket rejects
                // because its first byte is not PAYLOAD_HEADER.
                if (localInfo == null) {
                    localSocketPacket = array;
                    break;
                }
                array[count++] = PAYLOAD_HEADER;

                byte[] tmpArray = htons((short) seqNum);
                int i = 0;
                while (i < tmpArray.length) {
                    array[count++] = tmpArray[i++];
                }
                
                tmpArray = htons((short) listenSocketPort);
                i = 0;
                while (i < tmpArray.length) {
                    array[count++] = tmpArray[i++];
                }                
                
                // Only the port of each socket is sent, not its address, and no RTCP ports are
                // written; the receiver derives those.
                tmpArray = htons((short) localInfo.getCommandSocket().getLocalPort());
                i = 0;
                while (i < tmpArray.length) {
                    array[count++] = tmpArray[i++];
                }

                tmpArray = htons((short) localInfo.getAudioRtpSocket().getLocalPort());
                i = 0;
                while (i < tmpArray.length) {
                    array[count++] = tmpArray[i++];
                }

                tmpArray = htons((short) localInfo.getVideoRtpSocket().getLocalPort());

                i = 0;
                while (i < tmpArray.length) {
                    array[count++] = tmpArray[i++];
                }

                array[count++] = PAYLOAD_FOOTER;
                localSocketPacket = array;
            } catch (Exception ex) {
                localSocketPacket = array;
            }
        } while (false);

        return localSocketPacket;
    }   
    
    /**
     * Returns null unless the first byte is PAYLOAD_HEADER and byte 11 is PAYLOAD_FOOTER; a buffer
     * shorter than 12 bytes throws inside the try and also gives null.
     */
    public static RemoteLanConnectionInfo parsePacket(byte[] receivedBuffer) {
        RemoteLanConnectionInfo remoteInfo = null;

        int offset = 0;
        do {
            try {
                byte[] tmpPortArray = new byte[2];

                // Get header
                if (receivedBuffer[offset++] != PAYLOAD_HEADER) {
                    break;
                }

                // Get the seq number
                System.arraycopy(receivedBuffer, offset, tmpPortArray, 0, tmpPortArray.length);
                // Each field copies two bytes and moves offset on by two, in the same order
                // wrapLocalInfoPacket wrote them.
                offset += tmpPortArray.length;
                int seqNum = ntohs(tmpPortArray, 0);
                
                // Get server port
                System.arraycopy(receivedBuffer, offset, tmpPortArray, 0, tmpPortArray.length);                
                offset += tmpPortArray.length;
                int remoteServerPort = ntohs(tmpPortArray, 0);

                // Get command socket
                System.arraycopy(receivedBuffer, offset, tmpPortArray, 0, tmpPortArray.length);
                offset += tmpPortArray.length;
                int remoteCommandPort = ntohs(tmpPortArray, 0);

                // Get audio socket
                System.arraycopy(receivedBuffer, offset, tmpPortArray, 0, tmpPortArray.length);
                offset += tmpPortArray.length;
                int remoteAudioPort = ntohs(tmpPortArray, 0);

                // Get video socket
                System.arraycopy(receivedBuffer, offset, tmpPortArray, 0, tmpPortArray.length);
                offset += tmpPortArray.length;
                int remoteVideoPort = ntohs(tmpPortArray, 0);

                if (receivedBuffer[offset++] == PAYLOAD_FOOTER) {
                    remoteInfo = new RemoteLanConnectionInfo();
                    remoteInfo.mCommandPort = remoteCommandPort;
                    remoteInfo.mAudioPort = remoteAudioPort;
                    // Each RTCP port is taken as its RTP port plus 1, matching how generateSocket
                    // pairs them, so an audio port of 5000 gives RTCP 5001.
                    remoteInfo.mAudioRtcpPort = remoteAudioPort + 1;
                    remoteInfo.mVideoPort = remoteVideoPort;
                    remoteInfo.mVideoRtcpPort = remoteVideoPort + 1;
                } 
            } catch (Exception e) {
                // Ignore ...
            }

        } while (false);
        return remoteInfo;
    }
}
