package com.taltario.qtalk.util;

import android.os.Build;

/**
 * Device checks for the models whose camera or audio need special handling, read from
 * Build.MODEL and the platform version.
 */
public final class Hack {

    private Hack() {
    }

    /** Camera rotation can be read from CameraInfo from Android 2.3 (API 9) on. */
    public static boolean canHandleRotation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /** Galaxy S (GT-I9000 family). */
    public static boolean isSamsungI9K() {
        return model().startsWith("GT-I900");
    }

    /** Galaxy Tab (GT-P1000 family). */
    public static boolean isSamsungTablet() {
        return model().startsWith("GT-P1000");
    }

    /** Galaxy S II (GT-I9100 family). */
    public static boolean isSamsungS2() {
        return model().startsWith("GT-I9100");
    }

    /** Samsung phones whose microphone is captured too loud in communication mode. */
    public static boolean isSpecialAudioModeDevices() {
        return model().startsWith("SGH-") || model().startsWith("SHW-");
    }

    private static String model() {
        return Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
    }
}
