package com.draberen.notes;

/**
 * Permission names that another app must hold to read or write notes data.
 */
public final class Manifest {

    public static final class permission {

        /**
         * Allows an application to read the smartisannotes data.
         */
        public static final String READ_NOTES = "smartisan.permission.READ_NOTES";

        /**
         * Allows an application to write the smartisannotes data.
         */
        public static final String WRITE_NOTES = "smartisan.permission.WRITE_NOTES";
    }
}
