/*
 * Holds the package-scoped MAPS_RECEIVE permission name as a string constant.
 */
package com.dorleto.cabmaster;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.dorleto.cabmaster.permission.MAPS_RECEIVE";
    }
}
