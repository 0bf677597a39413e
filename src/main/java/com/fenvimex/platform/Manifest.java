/*
 * Exposes the platform's C2D message permission name as a constant.
 */
package com.fenvimex.platform;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenvimex.platform.permission.C2D_MESSAGE";
    }
}
