/*
 * Declares the app's custom permission name strings for push messaging and maps.
 */
package com.raltatro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.raltatro.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.raltatro.permission.MAPS_RECEIVE";
    }
}
