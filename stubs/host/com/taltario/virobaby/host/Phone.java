package com.taltario.virobaby.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.MimeTypeMap;

import com.taltario.virobaby.GCMIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * Stand-in for the phone itself (the host), on top of Robolectric's shadows: its Wi-Fi address is
 * 127.0.0.1 so every link stays on this machine, its media player plays any sound, and its
 * network and headset can be switched as a user would.
 */
public final class Phone {

    private Phone() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() throws Exception {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // Every sound file the app opens plays for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The phone's table of file types, for the files the app serves.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        network(true);
        ShadowAudioRecord.setSource(new Microphone());
        // Android binds the app's own GCM service when the app asks.
        GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
        shadowOf((Application) context()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), GCMIntentService.class), gcm.onBind(null));
    }

    /** The phone's microphone hears the parent: a 300 Hz voice at 16 kHz, in real time. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long mSample;

        @Override
        public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
            for (int i = 0; i < length; i++, mSample++) {
                buffer[offset + i] = (short) (3000 * Math.sin(2 * Math.PI * 300 * mSample / 16000));
            }
            try {
                Thread.sleep(length / 16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }
    }

    /** Switches every network off or Wi-Fi back on, and tells the apps as Android does. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        NetworkInfo wifi = null;
        if (on) {
            wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        }
        shadowOf(cm).setActiveNetworkInfo(wifi);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        context().sendBroadcast(intent);
    }

    /** Plugs a headset in (1) or out (0). */
    public static void headset(int state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", state);
        context().sendBroadcast(intent);
    }

    public static boolean speakerOn() {
        return ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }
}
