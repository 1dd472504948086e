/*
 * Holds the package's message permission name as a constant.
 */
package com.lanrarex.floatbrowser;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanrarex.floatbrowser.permission.C2D_MESSAGE";
    }
}
