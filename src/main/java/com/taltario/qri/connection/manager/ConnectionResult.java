/*
 * Integer status codes returned by connection calls: zero means success, each negative value names
 * a failure kind.
 */
package com.taltario.qri.connection.manager;

public class ConnectionResult {
    public static final int OK = 0;
    public static final int FAIL = -1;
    public static final int INVALID_PARAMETER = -2;
    public static final int INVALID_STATE = -3;
    public static final int UNIMPLEMENT = -255;
}
