/*
 * Holds the app's custom permission name as a string constant for code that must refer to it.
 */
package com.taltario.virobaby;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.taltario.virobaby.permission.C2D_MESSAGE";
    }
}
