package com.taltario.virobaby;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
