package com.draberen.updater;

public final class R {

    public static final class string {
        public static final int check_update_fail = 2131558727;
        public static final int check_update = 2131558726;
        public static final int update_download = 2131558728;
        public static final int update_cancel = 2131558729;
        public static final int check_update_message = 2131558730;
        public static final int no_network = 2131558731;
        public static final int no_updated_version = 2131558732;
    }
}
