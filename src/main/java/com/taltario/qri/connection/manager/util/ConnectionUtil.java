/*
 * Static helpers that report the device's network state and prepare local addresses for a session,
 * each built fresh from Android system services or java.net calls with no state kept between
 * calls. The local IPv4 address comes either from the network interfaces or from the Wi-Fi
 * connection info. generateSocket turns such an address into command, audio and video endpoints.
 * Connectivity checks look at active, any or Wi-Fi networks, or try a real TCP connect, and the
 * Bluetooth checks return false when the device has no adapter.
 */
package com.taltario.qri.connection.manager.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.taltario.qri.connection.manager.serviceinfo.LocalSocketInfo;
import com.taltario.qri.connection.manager.serviceinfo.WanConnectionInfo;
import com.taltario.qri.virobaby.util.Log;
import com.taltario.qri.virobaby.util.PortManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ConnectionUtil {

    /**
     * Base connect timeout in milliseconds; isServerAccessable waits twice this, 4000 ms.
     */
    private static final int TIMEOUT_BASE = 2000;
    private static final String SIGNIN_GMAIL_HOST = "talk.google.com";
    private static final int SIGNIN_GMAIL_PORT = 5222;

    /**
     * Walks every network interface and each of its addresses, keeping only non-loopback IPv4 ones
     * in the order found; IPv6 and loopback addresses are dropped, so the array is empty when only
     * those exist.
     */
    public static String[] getLocalIPs() throws SocketException {
        ArrayList<String> resultList = new ArrayList<String>();
        for (Enumeration<NetworkInterface> en = NetworkInterface
                .getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            Log.d("ConnectionUtil", intf.getName() + "/" + intf.getDisplayName());
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                    .hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    if (inetAddress instanceof Inet4Address) {
                        resultList.add(inetAddress.getHostAddress().toString());
                    }
                }
            }
        }
        // Copies the list into an array of the same size and logs each address.
        String[] result = new String[resultList.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = resultList.get(i);
            Log.d("ConnectionUtil", result[i]);
        }
        return result;
    }

    /**
     * Ignore Case, search match
     */
    public static int searchTokenFromList(List<WanConnectionInfo> list, String searchToken) {
        // Linear scan that returns the first index whose JID equals searchToken ignoring case, or
        // -1 when none does.
        for (int i = 0; i < list.size(); i++) {
            WanConnectionInfo token = list.get(i);
            if (token.JID.equalsIgnoreCase(searchToken)) {
                return i;
            }
        }
        return -1;
    }

    public static LocalSocketInfo generateSocket(String addr) {
        LocalSocketInfo info = null;
        try {
            info = new LocalSocketInfo();
            info.setAddress(addr);
            // Generate the available socket
            info.setCommandSocket(new InetSocketAddress(addr, 0));

            // Port 0 on the command address leaves its port unspecified. Each RTCP address takes
            // the port right after its RTP port, so an audio port of 5000 gives audio RTCP 5001.
            // Audio and video ask PortManager with different starting values.
            int port = PortManager.getAvailablePort(5000);
            info.setAudioRtpSocket(new InetSocketAddress(addr, port));
            info.setAudioRtcpSocket(new InetSocketAddress(addr, port + 1));

            port = PortManager.getAvailablePort(6000);
            info.setVideoRtpSocket(new InetSocketAddress(addr, port));
            info.setVideoRtcpSocket(new InetSocketAddress(addr, port + 1));
        } catch (Exception ex) {
            info = null;
        }
        return info;
    }

    /**
     * True when an active network exists and is connected or still connecting; no active network
     * gives false.
     */
    public static boolean isOnline(Context c) {
        ConnectivityManager manager = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Unlike isOnline, scans all networks and needs one fully in the CONNECTED state; a network
     * that is only connecting does not count.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes one connect attempt to the fixed host and port with a 4000 ms timeout; any exception,
     * including a timeout or a failed name lookup, gives false. Try-with-resources closes the
     * socket on every path.
     */
    public static boolean isServerAccessable() {
        boolean result = false;

        int connectCount = 0;
        if (connectCount < 3) {
            connectCount++;
            try (Socket sock = new Socket()) {
                sock.bind(null);
                sock.connect((new InetSocketAddress(SIGNIN_GMAIL_HOST, SIGNIN_GMAIL_PORT)),
                        TIMEOUT_BASE * 2);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isBluetoothEnabled() {
        boolean result = false;
        // The do-while(false) body runs once; result stays false when the device has no Bluetooth
        // adapter.
        do {
            BluetoothAdapter blutoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (blutoothAdapter != null) {
                result = blutoothAdapter.isEnabled();
            }
        } while (false);
        return result;
    }

    public static boolean enableBluetooth() {
        boolean result = false;
        do {
            BluetoothAdapter blutoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (blutoothAdapter != null) {
                // Returns whether the enable request was accepted, not that the adapter is already
                // on.
                result = blutoothAdapter.enable();
            }
        } while (false);
        return result;
    }

    /**
     * Check whether the Wifi network is connected
     */
    public static boolean isWifiEnabled(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Reports whether Wi-Fi is connected, not merely switched on; a missing service or
            // missing Wi-Fi info gives false.
            return (info == null) ? false : info.isConnected();
        }
        return false;
    }

    public static String getLocalIpInfo(Context context) {
        String ipText = "0.0.0.0";

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        // Only the IP text is returned; when Wi-Fi has no address the int is 0 and the text is
        // 0.0.0.0.
        ipText = intToIp(wifiInfo.getIpAddress());
        boolean BSSID = (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
        String ssidText = wifiInfo.getSSID();
        int networkId = wifiInfo.getNetworkId();
        int speed = wifiInfo.getLinkSpeed();
        return ipText;
    }

    /**
     * Unpacks the int with the lowest byte as the first octet, as WifiInfo stores it, so
     * 0x0101A8C0 gives 192.168.1.1. Each shift is masked with 0xFF so sign extension of the top
     * byte never leaks into an octet.
     */
    private static String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }
}
