package com.draberen.common.sync.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the content provider authority and the log table contract shared by the sync code; URIs
 * are built from these constants.
 */
public final class Columns {
    public static final String AUTHORITY = "com.draberen.common.sync";

    private static final String SCHEME = "content://";

    public static final class LOG implements BaseColumns {

        /**
         * Table name used when creating and querying the log table, distinct from the "/log" path
         * segments used in URIs.
         */
        public static final String LogTable = "log";

        private static final String PATH_LOG = "/log";

        private static final String PATH_LOG_ID = "/log/";

        /**
         * The _id of log.
         */
        public static final String _ID = "_id";

        /**
         * The result of the task.
         */
        public static final String RESULT = "result";

        /**
         * The time .
         */
        public static final String TIME = "time";

        /**
         * The extra data .
         */
        public static final String DATA1 = "data1";

        /**
         * The extra data .
         */
        public static final String DATA2 = "data2";

        /**
         * The task type .
         */
        public static final String TASK_TYPE = "task_type";

        /**
         * The account uid .
         */
        public static final String UID = "uid";

        /**
         * The version .
         */
        public static final String VERSION = "version";

        /**
         * The content:// style URL for this table
         */
        public static final Uri LOG_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH_LOG);

        /**
         * The content URI base for a single log. Callers must
         * append a numeric log id to this Uri to retrieve a log.
         */
        public static final Uri LOG_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY
                + PATH_LOG_ID);
    }
}
