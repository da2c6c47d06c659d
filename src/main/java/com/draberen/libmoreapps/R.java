package com.draberen.libmoreapps;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 0x7f080004;
        public static final int AppTheme = 0x7f080005;
    }
    public static final class string {
        public static final int more_apps_title = 0x7f0d010f;
        public static final int calendar_des_txt = 0x7f0d0117;
        public static final int clock_des_txt = 0x7f0d011a;
        public static final int mover_des_txt = 0x7f0d011b;
        public static final int email_des_txt = 0x7f0d0118;
        public static final int notes_des_txt = 0x7f0d0119;
        public static final int app_open_txt = 0x7f0d0110;
        public static final int app_install_txt = 0x7f0d0111;
        public static final int calendar_app_txt = 0x7f0d0112;
        public static final int email_app_txt = 0x7f0d0113;
        public static final int notes_app_txt = 0x7f0d0114;
        public static final int clock_app_txt = 0x7f0d0115;
        public static final int mover_app_txt = 0x7f0d0116;
    }
    public static final class layout {
        public static final int more_apps_layout = 0x7f030036;
        public static final int product_list_item = 0x7f03003a;
    }
    public static final class integer {
        public static final int item_icon_size = 0x7f0c001c;
    }
    public static final class id {
        public static final int product_app_icon = 0x7f0a0100;
        public static final int product_app_name = 0x7f0a0102;
        public static final int product_app_describe = 0x7f0a0103;
        public static final int product_app_operation = 0x7f0a0101;
        public static final int app_list = 0x7f0a00f6;
        public static final int setting_more_apps = 0x7f0a00f5;
        public static final int list_item = 0x7f0a00e6;
    }
    public static final class drawable {
        public static final int calendar = 0x7f020009;
        public static final int titlebar_back_black = 0x7f02016b;
        public static final int activity_bg = 0x7f020001;
        public static final int notes = 0x7f0200ea;
        public static final int titlebar_back_normal_down_white = 0x7f02016e;
        public static final int product_titlebar_black = 0x7f0200ed;
        public static final int clock = 0x7f02000c;
        public static final int email = 0x7f020069;
        public static final int mover = 0x7f0200d6;
        public static final int titlebar_back_normal_white = 0x7f02016f;
        public static final int titlebar_back_white = 0x7f020170;
        public static final int app_operation = 0x7f020002;
        public static final int list_item_middle_highlight = 0x7f02009f;
        public static final int list_item_top_highlight = 0x7f0200a2;
        public static final int list_item_bottom_highlight = 0x7f02009a;
        public static final int list_item_middle_normal = 0x7f0200a0;
        public static final int product_titlebar_white = 0x7f0200ee;
        public static final int app_operation_button = 0x7f020003;
        public static final int titlebar_shadow_white = 0x7f020173;
        public static final int list_item_bottom_normal = 0x7f02009b;
        public static final int activity_background = 0x7f020000;
        public static final int list_item_top_normal = 0x7f0200a3;
        public static final int app_operation_press = 0x7f020004;
        public static final int titlebar_shadow_black = 0x7f020172;
        public static final int titlebar_back_normal_black = 0x7f02016c;
        public static final int list_item_top = 0x7f0200a1;
        public static final int list_item_middle = 0x7f02009e;
        public static final int titlebar_back_normal_down_black = 0x7f02016d;
        public static final int list_item_bottom = 0x7f020099;
    }
    public static final class dimen {
        public static final int list_content_top = 0x7f0700f1;
        public static final int text_size_135 = 0x7f0700f2;
        public static final int title_txt_size = 0x7f0700f3;
        public static final int list_item_height = 0x7f0700f4;
        public static final int list_item_image_left = 0x7f0700f5;
        public static final int list_item_text_left = 0x7f0700f6;
        public static final int list_item_text_right = 0x7f0700f7;
        public static final int more_apps_title_text_size = 0x7f0700ed;
        public static final int more_apps_text_left = 0x7f0700ee;
        public static final int more_apps_title_top = 0x7f0700ef;
        public static final int more_apps_title_bottom = 0x7f0700f0;
        public static final int item_app_des_top = 0x7f0700f9;
        public static final int item_app_des_size = 0x7f0700fa;
        public static final int item_app_name_size = 0x7f0700f8;
        public static final int item_button_text_size = 0x7f0700fd;
        public static final int item_button_width = 0x7f0700fb;
        public static final int item_button_right = 0x7f0700fc;
    }
    public static final class color {
        public static final int more_apps_title_text_color = 0x7f0b0035;
        public static final int text_black_color = 0x7f0b0037;
        public static final int text_white_color = 0x7f0b0036;
        public static final int item_app_name_color = 0x7f0b0038;
        public static final int item_app_des_color = 0x7f0b0039;
        public static final int item_button_text_color = 0x7f0b003a;
    }
}
