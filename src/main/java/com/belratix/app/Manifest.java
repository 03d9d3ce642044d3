/*
 * Provides one permission-name constant for cloud-to-device messaging.
 */
package com.belratix.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.misavik.fashionstory.permission.C2D_MESSAGE";
    }
}
