package com.alterel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Full permission string as declared in the manifest; code comparing it must match
         * exactly.
         */
        public static final String MAPS_RECEIVE="com.alterel.permission.MAPS_RECEIVE";
    }
}
