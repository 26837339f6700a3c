/*
 * Holds three public string constants, each a dotted package name: the main application's, a call
 * service's and an x264 service's.
 */
package com.taltario.qtalk.provision;

public class PackageParas {
    public static final String QTALK_PACKAGE_NAME = "com.taltario.qtalk";
    public static final String CALL_ENGINE_PACKAGE_NAME = "org.qtalk.call.service";
    public static final String X264_PACKAGE_NAME = "org.x264.service";
}
