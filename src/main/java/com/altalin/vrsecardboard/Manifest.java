/*
 * Holds this app's custom permission name as a compile-time string constant.
 */
package com.altalin.vrsecardboard;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.altalin.vrsecardboard.permission.C2D_MESSAGE";
    }
}
