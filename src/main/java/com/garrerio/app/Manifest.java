/*
 * Holds the app's push-receive permission name as a constant.
 */
package com.garrerio.app;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.garrerio.app.permission.MIPUSH_RECEIVE";
    }
}
