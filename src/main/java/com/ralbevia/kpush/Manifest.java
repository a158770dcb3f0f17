/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.ralbevia.kpush;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralbevia.kpush.permission.C2D_MESSAGE";
    }
}
