/*
 * Declares the app's custom permission name as a string constant for code to reference.
 */
package com.dorleto.cabmaster23taxis;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.dorleto.cabmaster23taxis.permission.MAPS_RECEIVE";
    }
}
