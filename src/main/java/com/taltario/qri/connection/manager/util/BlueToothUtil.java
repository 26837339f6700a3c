package com.taltario.qri.connection.manager.util;

import java.util.UUID;

public class BlueToothUtil {

    // defines if enabling auto pair
    public static final boolean ENABLE_AUTO_PAIR = true;

    // defines if enabling secure service for Bluetooth
    public static final boolean EnableSecureService = true;

    // defines if applying the filtering of the UUID
    public static final boolean FILTER_UUID = true;

    /**
     * Each NAME_ value matches, by name, one of the UUID constants below.
     */
    public static final String KEY_APP_NAME = "APP_NAME";
    public static final String NAME_COMMAND = "COMMAND";
    public static final String NAME_AUDIO = "AUDIO";
    public static final String NAME_VIDEO = "VIDEO";

    /**
     * The UUIDs are parsed once, when the class loads. A malformed string here would throw during
     * class initialisation and make every member of this class unusable.
     */
    public static final UUID COMMAND_UUID = UUID
            .fromString("708BC9B4-4D2E-4A56-9A9C-420534634425");
    public static final UUID AUDIO_UUID = UUID
            .fromString("72F554B6-7A18-4728-A943-B89AC0583ACF");
    public static final UUID VIDEO_UUID = UUID
            .fromString("0C1357FB-6DD2-454F-B3A0-49A84E6B1B37");
}
