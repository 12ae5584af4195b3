package com.ralrizo.happycards2018;

/**
 * Class that stores manifest permissions.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name carries this app's package prefix so it stays unique.
         */
        public static final String C2D_MESSAGE = "com.ralrizo.happycards2018.permission.C2D_MESSAGE";
    }
}
