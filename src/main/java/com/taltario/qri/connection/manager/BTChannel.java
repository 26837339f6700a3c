/*
 * Frames packets over one connected Bluetooth socket and hands received frames to a callback. send
 * wraps a payload as a 0xAA byte, two length bytes from ZeroconfNetworkUtil.htons, the payload and
 * a 0xAB byte. A receive thread started by the constructor finds the same frames in the input
 * stream and passes each payload to the IChannelCB given to setCallBack. Both paths close the
 * socket and call IBTChannelCB.onConnectionLost on an I/O failure, and disposeSocket stops the
 * receive loop through the shared volatile flag.
 */
package com.taltario.qri.connection.manager;

import android.bluetooth.BluetoothSocket;

import com.taltario.qri.connection.manager.interfaces.IBTChannelCB;
import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IChannelCB;
import com.taltario.qri.connection.manager.serviceinfo.ConnectionType;
import com.taltario.qri.connection.manager.util.ZeroconfNetworkUtil;
import com.taltario.qri.virobaby.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BTChannel implements IChannel {

    private static final String TAG = "BTChannel";
    private static final boolean Debug = false;

    private BluetoothSocket mBluetoothSocket = null;
    private volatile boolean mIsDisposeSocket = true;
    private RecvDataThreadNew mRecvDataThread = null;
    private IChannelCB mRecvCB = null;
    private IBTChannelCB mBTChannelCB = null;

    /**
     * send refuses frames of 1500 bytes or more, and the receiver drops frames that announce a
     * length above 1500.
     */
    private static final int BUFFER_SIZE = 1500;


    /**
     * The socket and flag are set before the thread is built, since its constructor reads the
     * socket's input stream and its loop exits at once while the flag is true.
     */
    public BTChannel(BluetoothSocket btSocket, IBTChannelCB btChannelCB) throws Exception {
        if (btSocket == null) {
            Log.e(TAG, " btSocket is null");
            throw new IllegalArgumentException();
        }

        mBluetoothSocket = btSocket;
        mIsDisposeSocket = false;
        mBTChannelCB = btChannelCB;
        if (mRecvDataThread == null) {
            mRecvDataThread = new RecvDataThreadNew();
            mRecvDataThread.start();
        }
    }

    public void disposeSocket() throws IOException {
        Log.d(TAG, "==>disposeSocket");
        mIsDisposeSocket = true;
        if (mBluetoothSocket != null) {
            mBluetoothSocket.close();
            mBluetoothSocket = null;
        }
        Log.d(TAG, "<==disposeSocket");
    }

    /**
     * Returns 0 once the frame is written and -1 otherwise. Example: length 10 gives a 14-byte
     * frame, with 0xAA at 0, the length at 1 and 2, the payload at 3 to 12 and 0xAB at 13. pkData
     * must hold at least length bytes.
     */
    public int send(byte[] pkData, int length) {
        int result = -1;
        int index = 0;
        int pack_length = length + 4;
        if (mBluetoothSocket == null || pack_length >= BUFFER_SIZE) {
            return result;
        }


        int RTP_HEADER = 0xAA;
        int RTP_TAIL = 0xAB;
        byte[] s_buf = new byte[pack_length];
        s_buf[index++] = (byte) RTP_HEADER;
        byte[] len_buf = ZeroconfNetworkUtil.htons((short) (length));
        for (int i = 0; i < len_buf.length; i++) {
            s_buf[index++] = len_buf[i];
        }
        System.arraycopy(pkData, 0, s_buf, index, length);
        index += length;
        s_buf[index] = (byte) RTP_TAIL;

        try {
            if (mBluetoothSocket != null) {
                OutputStream os = mBluetoothSocket.getOutputStream();
                if (os != null) {
                    os.write(s_buf);
                    result = 0;
                }
            }
        } catch (Exception err) {
            // A failed write drops the socket, so later sends return -1 and isAvailable turns
            // false.
            Log.e(TAG, "send", err);

            try {
                Log.d(TAG, "*****close mBluetoothSocket*****");
                if (mBluetoothSocket != null) {

                    mBluetoothSocket.close();
                    mBluetoothSocket = null;
                    if (mBTChannelCB != null) {
                        mBTChannelCB.onConnectionLost();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, " reset mBluetoothSocket failed!", e);
            }
        }
        return result;
    }

    /**
     * Null is ignored, so a callback once installed cannot be cleared here, and frames that arrive
     * before any callback is set are dropped.
     */
    public void setCallBack(IChannelCB recvCB) {
        if (recvCB != null) {
            mRecvCB = recvCB;
        }
    }

    /**
     * A receive failure closes the socket without clearing the field, so this can still be true
     * afterwards.
     */
    public boolean isAvailable() {
        boolean result = false;
        if (mBluetoothSocket != null) {
            result = true;
        }
        return result;
    }

    public ConnectionType getType() {


        return ConnectionType.PAN;
    }

    class RecvDataThreadNew extends Thread {
        public RecvDataThreadNew() {
            try {
                // The input field's initializer runs before this body, so the stream set here is
                // kept. If this fails, input stays null and the loop only sleeps.
                input = mBluetoothSocket.getInputStream();
            } catch (Exception err) {
                Log.e(TAG, "RecvDataThread", err);
            }
        }

        private InputStream input = null;

        /**
         * The end of the stream or a read error throws, so the receive loop reports the link lost.
         */
        protected byte readByte() throws IOException {
            byte[] buf = new byte[1];
            try {
                // With input null nothing is read and 0 is returned.
                if (input != null && input.read(buf, 0, 1) < 0) {
                    throw new IOException("end of stream");
                }
            } catch (Exception err) {
                Log.e(TAG, "readByte", err);
                throw err;
            }

            return buf[0];
        }

        @Override
        public void run() {
            final byte RTP_HEADER = (byte) 0xAA;
            final byte RTP_TAIL = (byte) 0xAB;
            byte[] receive_buffer = new byte[BUFFER_SIZE];
            byte[] tmp_2bytes = new byte[2];
            int packet_length, temp_packet_length, tmp_read_length;
            byte tmp_header, tmp_tail;
            int tmp_read_offset;
            while (!mIsDisposeSocket) {
                try {
                    if (input != null && input.available() > 0) {
                        tmp_header = 0;
                        // Bytes before a 0xAA header are discarded, which brings the reader back
                        // in step after a bad frame.
                        while (tmp_header != RTP_HEADER && !mIsDisposeSocket) {
                            tmp_header = readByte();
                        }

                        if (tmp_header == RTP_HEADER) {

                            // One byte at a time, as the two may arrive apart.
                            tmp_2bytes[0] = readByte();
                            tmp_2bytes[1] = readByte();
                            packet_length = ZeroconfNetworkUtil
                                    .ntohs(tmp_2bytes, 0);
                            // An out-of-range length skips the body unread, and the next header
                            // hunt consumes those bytes.
                            if (packet_length < 0
                                    || packet_length > receive_buffer.length) {
                                continue;
                            }
                            temp_packet_length = packet_length;
                            tmp_read_offset = 0;


                            // read may return fewer bytes than asked, so this repeats until the
                            // body is complete. A -1 ends it early and leaves tmp_read_offset
                            // short.
                            while (temp_packet_length > 0) {
                                tmp_read_length = input.read(receive_buffer,
                                        tmp_read_offset, temp_packet_length);

                                if (tmp_read_length < 0)
                                    // EOF
                                    break;
                                temp_packet_length -= tmp_read_length;
                                tmp_read_offset += tmp_read_length;

                            }


                            tmp_tail = readByte();
                            // A payload is delivered only with a matching tail and a complete
                            // body. The callback gets the shared buffer, which the next frame
                            // overwrites.
                            if (tmp_tail == RTP_TAIL) {
                                if (tmp_read_offset == packet_length) {
                                    if (mRecvCB != null) {
                                        mRecvCB.onRecv(receive_buffer, packet_length);
                                    }
                                }
                            }


                        }
                    } else {
                        try {

                            // With nothing waiting, the loop polls again in 30 ms instead of
                            // blocking in read.
                            sleep(30);
                        } catch (Exception err) {
                            Log.e(TAG, "");
                        }
                    }
                } catch (Exception err) {
                    // The flag stays false, so after this the loop runs on with input null and
                    // only sleeps until disposeSocket is called.
                    Log.e(TAG, "read data ", err);

                    try {
                        if (input != null) {
                            input = null;
                        }

                        if (mBluetoothSocket != null)
                            mBluetoothSocket.close();


                        if (mBTChannelCB != null) {
                            mBTChannelCB.onConnectionLost();
                        }
                    } catch (Exception er) {
                        Log.e(TAG, "mBluetoothSocket.close", er);
                    }
                }
            }
        }
    }
}
