/*
 * Finds two consecutive free UDP ports, an even one and the odd one after it, by briefly binding a
 * socket on each. getAvailablePort stores its start value as the lower bound that checkUDP
 * enforces, so a later direct checkUDP call with a lower port throws IllegalArgumentException.
 */
package com.taltario.qri.virobaby.util;

import java.io.IOException;
import java.net.DatagramSocket;

public class PortManager
{
    /*
     * Even ports range: [mPortRangeStart, mPortRangeEnd) Odd ports range:
     * [mPortRangeStart+1, mPortRangeEnd+1)
     */
    private static int mPortRangeStart = 0;
    private static int mPortRangeEnd = 8000;
    private static final String TAG = "PortManager";

    /**
     * Scans upward from startRTPPort and tests only even ports: a start of 5001 is skipped, then
     * 5002 and 5003 are tested. Returns -1 if no free pair is found below 8000.
     */
    public static synchronized int getAvailablePort(int startRTPPort)
    {
        int tmp_port;

        tmp_port = startRTPPort;
        mPortRangeStart = startRTPPort;
        while (tmp_port < mPortRangeEnd)
        {
            if (tmp_port % 2 != 0)
            {
                tmp_port += 1;
                continue;
            }

            if (checkUDP(tmp_port) && checkUDP(tmp_port + 1))
            {
                return tmp_port;
            }
            tmp_port += 1;
        }
        /*
         * Fail to get ports
         */
        return -1;
    }

    public static boolean checkUDP(int port)
    {
        if (port < mPortRangeStart || port > mPortRangeEnd)
        {
            throw new IllegalArgumentException("Invalid port number: " + port);
        }
        boolean rtn = false;
        DatagramSocket ds = null;
        try
        {
            // Binding succeeds only if the port is free; the socket is closed in finally, so the
            // result reflects only the moment of the check.
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            rtn = true;
        } catch (IOException e)
        {
             Log.e(TAG, "checkUDP", e);
        } finally
        {
            if (ds != null)
            {
                try
                {
                    ds.close();
                } catch (Exception e)
                {
                    Log.e(TAG, "ds.close()", e);
                }
            }
        }
        return rtn;
    }

}
