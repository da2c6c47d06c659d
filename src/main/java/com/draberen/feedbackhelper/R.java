package com.draberen.feedbackhelper;

public final class R {

    public static final class anim {
        public static final int feedback_slide_in_from_left = 2130968579;
        public static final int feedback_slide_in_from_right = 2130968580;
        public static final int feedback_slide_out_to_left = 2130968581;
        public static final int feedback_slide_out_to_right = 2130968582;
    }

    public static final class attr {
        public static final int backText = 2130772043;
        public static final int backTextColor = 2130772044;
        public static final int backTextSize = 2130772045;
        public static final int itemSwitchIcon = 2130772033;
        public static final int itemSwitchIsEnable = 2130772036;
        public static final int itemSwitchSummary = 2130772035;
        public static final int itemSwitchSummarySize = 2130772038;
        public static final int itemSwitchTitle = 2130772034;
        public static final int itemSwitchTitleColor = 2130772039;
        public static final int itemSwitchTitleSize = 2130772037;
        public static final int itemtitle = 2130772040;
        public static final int okText = 2130772046;
        public static final int okTextColor = 2130772047;
        public static final int okTextSize = 2130772048;
        public static final int titleColor = 2130772041;
        public static final int titleSize = 2130772042;
    }

    public static final class color {
        public static final int account_setup_divider_color = 2131427390;
        public static final int account_setup_headline_color = 2131427387;
        public static final int account_setup_info_text_color = 2131427388;
        public static final int account_setup_label_text_color = 2131427389;
        public static final int allinone_title_color = 2131427391;
        public static final int background_color = 2131427403;
        public static final int black = 2131427375;
        public static final int calibrate_button_shadow_color = 2131427446;
        public static final int circle_avatar_frame_color = 2131427435;
        public static final int circle_avatar_frame_pressed_color = 2131427437;
        public static final int circle_avatar_frame_shadow_color = 2131427436;
        public static final int combined_view_account_color_1 = 2131427394;
        public static final int combined_view_account_color_2 = 2131427395;
        public static final int combined_view_account_color_3 = 2131427396;
        public static final int combined_view_account_color_4 = 2131427397;
        public static final int combined_view_account_color_5 = 2131427398;
        public static final int combined_view_account_color_6 = 2131427399;
        public static final int combined_view_account_color_7 = 2131427400;
        public static final int combined_view_account_color_8 = 2131427401;
        public static final int combined_view_account_color_9 = 2131427402;
        public static final int copyright_info_color = 2131427439;
        public static final int crypt_keeper_clock_background = 2131427420;
        public static final int crypt_keeper_clock_foreground = 2131427421;
        public static final int custom_edittext_cursor = 2131427447;
        public static final int date_pick_normal_day_color = 2131427444;
        public static final int date_pick_select_day_color = 2131427445;
        public static final int divider_color = 2131427422;
        public static final int find_password_question_normal_text_color = 2131427442;
        public static final int icon_settings_official_color = 2131427426;
        public static final int icon_settings_unofficial_color = 2131427427;
        public static final int installed_app_details_normal_text_color = 2131427441;
        public static final int lock_screen_header_normal_text_color = 2131427430;
        public static final int lock_screen_header_warning_text_color = 2131427431;
        public static final int lock_screen_pattern_footer_text_color = 2131427433;
        public static final int lock_screen_pattern_header_normal_text_color = 2131427432;
        public static final int master_clear_text_color = 2131427434;
        public static final int owner_info_hint_color = 2131427438;
        public static final int red = 2131427419;
        public static final int setting_black = 2131427417;
        public static final int setting_category_text_color = 2131427411;
        public static final int setting_gray = 2131427362;
        public static final int setting_item_primary_title_color = 2131427428;
        public static final int setting_item_summary_text_color = 2131427366;
        public static final int setting_item_text_color = 2131427357;
        public static final int setting_item_text_color_disabled = 2131427358;
        public static final int setting_item_text_color_highlight = 2131427367;
        public static final int setting_item_text_color_light = 2131427425;
        public static final int setting_item_text_colorlist = 2131427455;
        public static final int setting_item_tips_color = 2131427429;
        public static final int setting_items_content_normal_color = 2131427415;
        public static final int setting_items_content_pressed_color = 2131427416;
        public static final int setting_items_title_disable_color = 2131427414;
        public static final int setting_items_title_normal_color = 2131427412;
        public static final int setting_items_title_pressed_color = 2131427413;
        public static final int setup_basic_eidt_name_color = 2131427406;
        public static final int setup_basic_eidt_password_color = 2131427405;
        public static final int setup_basic_text_color = 2131427404;
        public static final int setup_divider_color = 2131427424;
        public static final int setup_title_back_color = 2131427408;
        public static final int setup_title_next_color = 2131427409;
        public static final int setup_title_text_color = 2131427410;
        public static final int setup_type_text_color = 2131427407;
        public static final int some_activities_bg_color = 2131427440;
        public static final int text_secondary_color = 2131427393;
        public static final int title_bar_button_text_black_colorlist = 2131427457;
        public static final int title_bar_button_text_colorlist = 2131427458;
        public static final int title_color = 2131427423;
        public static final int title_disable_color = 2131427392;
        public static final int transparent = 2131427348;
        public static final int trusted_network_btn_normal_text_color = 2131427443;
        public static final int white = 2131427350;
        public static final int window_transparent = 2131427418;
    }

    public static final class dimen {
        public static final int SOCIALSHARING_LabelWidgetPad = 2131165438;
        public static final int SOCIALSHARING_NotifyUploadProgress_ImgThumbHeight = 2131165467;
        public static final int SOCIALSHARING_NotifyUploadProgress_ImgThumbWidth = 2131165466;
        public static final int SOCIALSHARING_NotifyUploadProgress_MessageHeight = 2131165469;
        public static final int SOCIALSHARING_NotifyUploadProgress_PadBottom = 2131165465;
        public static final int SOCIALSHARING_NotifyUploadProgress_PadLeft = 2131165462;
        public static final int SOCIALSHARING_NotifyUploadProgress_PadRight = 2131165463;
        public static final int SOCIALSHARING_NotifyUploadProgress_PadTop = 2131165464;
        public static final int SOCIALSHARING_NotifyUploadProgress_ProgressHeight = 2131165468;
        public static final int SOCIALSHARING_OverlayText_PadBottom = 2131165454;
        public static final int SOCIALSHARING_PhotoPreviewSize = 2131165461;
        public static final int SOCIALSHARING_ShareAlbum_ImgPreviewHeight = 2131165448;
        public static final int SOCIALSHARING_ShareAlbum_ImgPreviewWidth = 2131165449;
        public static final int SOCIALSHARING_ShareAlbum_ImgPreview_PadLeft_l = 2131165452;
        public static final int SOCIALSHARING_ShareAlbum_ImgPreview_PadRight = 2131165451;
        public static final int SOCIALSHARING_ShareAlbum_ImgPreview_PadTop = 2131165450;
        public static final int SOCIALSHARING_SharePhoto_ImgPreviewHeight = 2131165444;
        public static final int SOCIALSHARING_SharePhoto_ImgPreviewWidth = 2131165445;
        public static final int SOCIALSHARING_SharePhoto_ImgPreview_PadLeft_l = 2131165447;
        public static final int SOCIALSHARING_SharePhoto_ImgPreview_PadTop = 2131165446;
        public static final int SOCIALSHARING_SharePhoto_PadBottom = 2131165443;
        public static final int SOCIALSHARING_SharePhoto_PadLeft = 2131165440;
        public static final int SOCIALSHARING_SharePhoto_PadRight = 2131165441;
        public static final int SOCIALSHARING_SharePhoto_PadTop = 2131165442;
        public static final int SOCIALSHARING_Share_ImgPreview_PadBottom = 2131165453;
        public static final int SOCIALSHARING_UploadErrorDlg_ImgHeight = 2131165460;
        public static final int SOCIALSHARING_UploadErrorDlg_ImgWidth = 2131165459;
        public static final int SOCIALSHARING_UploadErrorDlg_PadBottom = 2131165458;
        public static final int SOCIALSHARING_UploadErrorDlg_PadLeft = 2131165455;
        public static final int SOCIALSHARING_UploadErrorDlg_PadRight = 2131165456;
        public static final int SOCIALSHARING_UploadErrorDlg_PadTop = 2131165457;
        public static final int SOCIALSHARING_WidgetGroupPad = 2131165439;
        public static final int custom_edittext_height = 2131165515;
        public static final int custom_edittext_width = 2131165514;
        public static final int drag_list_item_height = 2131165480;
        public static final int edit_status_edit_text = 2131165474;
        public static final int edit_status_pad = 2131165478;
        public static final int edit_status_provider_area_1 = 2131165470;
        public static final int edit_status_provider_area_2 = 2131165471;
        public static final int edit_status_provider_area_3 = 2131165472;
        public static final int edit_status_provider_area_more = 2131165473;
        public static final int edit_status_status_height = 2131165475;
        public static final int edit_status_status_pad = 2131165479;
        public static final int edit_status_status_text = 2131165477;
        public static final int edit_status_status_width = 2131165476;
        public static final int feedback_account_info_text_size = 2131165509;
        public static final int feedback_edit_item_title_left_margin = 2131165496;
        public static final int feedback_edit_item_title_right_margin = 2131165497;
        public static final int feedback_edit_item_top_bottom_margin = 2131165512;
        public static final int feedback_register_edit_text_padding_left = 2131165510;
        public static final int feedback_register_email_edittext_width = 2131165511;
        public static final int feedback_start_button_margintop = 2131165500;
        public static final int feedback_start_text_size3 = 2131165501;
        public static final int fragment_report_text_size = 2131165482;
        public static final int fragment_report_title_size = 2131165483;
        public static final int item_block_gap = 2131165499;
        public static final int lock_screen_mode_item_check_right_margin = 2131165502;
        public static final int lock_screen_wallpaper_grid_column_width = 2131165508;
        public static final int lock_screen_wallpaper_grid_padding_bottom = 2131165507;
        public static final int lock_screen_wallpaper_grid_padding_left = 2131165504;
        public static final int lock_screen_wallpaper_grid_padding_right = 2131165505;
        public static final int lock_screen_wallpaper_grid_padding_top = 2131165506;
        public static final int lock_screen_wallpaper_grid_space = 2131165503;
        public static final int report_item_top_bottom_margin = 2131165513;
        public static final int setting_item_text_subtitle_margin_left = 2131165498;
        public static final int setting_item_title_max_width_def = 2131165491;
        public static final int settings_item_icon_left_margin = 2131165494;
        public static final int settings_item_icon_right_margin = 2131165493;
        public static final int settings_item_right_arrow_margin = 2131165495;
        public static final int settings_item_right_widget_margin = 2131165332;
        public static final int settings_item_sub_title_size = 2131165335;
        public static final int settings_item_tips_text_size = 2131165490;
        public static final int settings_item_title_size = 2131165333;
        public static final int settings_list_item_gap_right = 2131165492;
        public static final int setup_basic_edit_margin_right = 2131165486;
        public static final int setup_basic_text_margin_left = 2131165485;
        public static final int setup_basic_text_width = 2131165484;
        public static final int setup_type_text_margin_left = 2131165489;
        public static final int setup_type_text_margin_right = 2131165488;
        public static final int setup_type_text_margin_top = 2131165487;
        public static final int tab_height = 2131165481;
        public static final int title_back_btn_max_width = 2131165276;
        public static final int title_bar_btn_text_size = 2131165278;
        public static final int title_bar_title_text_size = 2131165279;
        public static final int title_place_holder_min_width = 2131165277;
    }

    public static final class drawable {
        public static final int b2g_item_solo = 2130837509;
        public static final int detail_note_text_cursor = 2130837606;
        public static final int feedback_add = 2130837613;
        public static final int feedback_add_down = 2130837614;
        public static final int feedback_background_light_bg = 2130837615;
        public static final int feedback_delete = 2130837616;
        public static final int feedback_delete_down = 2130837617;
        public static final int feedback_edit_text = 2130837618;
        public static final int feedback_email_text_cursor = 2130837619;
        public static final int feedback_photo_unmask = 2130837620;
        public static final int feedback_popup_bg = 2130837621;
        public static final int feedback_sdk_background = 2130837622;
        public static final int feedback_selector_button = 2130837623;
        public static final int feedback_title_btn_back = 2130837624;
        public static final int feedback_title_btn_back_highlight = 2130837625;
        public static final int feedback_title_btn_back_light_normal = 2130837626;
        public static final int feedback_title_btn_back_light_normal_down = 2130837627;
        public static final int feedback_title_btn_ok = 2130837628;
        public static final int feedback_title_btn_ok_both_disabled = 2130837629;
        public static final int feedback_title_btn_ok_highlight = 2130837630;
        public static final int feedback_title_btn_ok_light = 2130837631;
        public static final int feedback_title_btn_ok_light_down = 2130837632;
        public static final int feedback_title_button_back = 2130837633;
        public static final int feedback_title_button_back_light = 2130837634;
        public static final int feedback_title_button_ok = 2130837635;
        public static final int feedback_title_light_button_ok = 2130837636;
        public static final int report_fragment_add = 2130837748;
        public static final int report_fragment_delete = 2130837749;
        public static final int sub_item_back_ground_single = 2130837834;
        public static final int sub_item_back_ground_single_disabled = 2130837835;
        public static final int sub_item_back_ground_single_highlight = 2130837836;
        public static final int title_bar_bg = 2130837844;
        public static final int title_bar_shadow = 2130837865;
        public static final int title_light_shadow = 2130837866;
        public static final int titlebar_light = 2130837873;
        public static final int transparent_drawable = 2130837890;
        public static final int win_background = 2130837887;
    }

    public static final class id {
        public static final int account_email_layout = 2131362001;
        public static final int bug2go_addpic = 2131362004;
        public static final int div = 2131361982;
        public static final int et_problem_description = 2131362000;
        public static final int feedback_btn_back = 2131361984;
        public static final int feedback_btn_ok = 2131361986;
        public static final int feedback_place_holder = 2131361985;
        public static final int feedback_submit = 2131362005;
        public static final int feedback_title_bar_shadow = 2131361983;
        public static final int feedback_tv_title = 2131361987;
        public static final int feedback_user_info_email = 2131362002;
        public static final int gd_problem_screen_shots = 2131362003;
        public static final int grid_del = 2131362011;
        public static final int grid_frame = 2131362009;
        public static final int grid_item = 2131362010;
        public static final int launcher_container = 2131361981;
        public static final int popup_info_text = 2131362057;
        public static final int transparent_view = 2131362056;
        public static final int view_main = 2131361980;
        public static final int view_title = 2131361979;
    }

    public static final class interpolator {
        public static final int feedback_decelerate_quad = 2131034113;
    }

    public static final class layout {
        public static final int feedback_activity = 2130903074;
        public static final int feedback_item_bottom_shadow_layout = 2130903075;
        public static final int feedback_title_bar_shadow = 2130903076;
        public static final int feedback_title_layout = 2130903077;
        public static final int fragment_problem_description = 2130903080;
        public static final int grid_view_item = 2130903082;
        public static final int setting_item_popup_info_view = 2130903100;
    }

    public static final class string {
        public static final int archived_full_report = 2131558716;
        public static final int archived_partial_report = 2131558717;
        public static final int build_failed_report = 2131558718;
        public static final int building_report = 2131558705;
        public static final int complete_failed_report = 2131558721;
        public static final int completing_report = 2131558714;
        public static final int compress_failed_report = 2131558719;
        public static final int compressing_paused_report = 2131558710;
        public static final int compressing_report = 2131558709;
        public static final int feedback_add_err_pic = 2131558695;
        public static final int feedback_add_pic_err_type = 2131558696;
        public static final int feedback_add_pic_limit = 2131558725;
        public static final int feedback_description_limit = 2131558694;
        public static final int feedback_sdk_name = 2131558701;
        public static final int feedback_sdk_version = 2131558702;
        public static final int feedback_uploading_report = 2131558693;
        public static final int problem_description_button_next = 2131558689;
        public static final int problem_description_dialog_cancel = 2131558699;
        public static final int problem_description_dialog_info = 2131558698;
        public static final int problem_description_dialog_ok = 2131558700;
        public static final int problem_description_hint = 2131558686;
        public static final int problem_description_image_introduction = 2131558688;
        public static final int problem_description_select_same_file = 2131558697;
        public static final int problem_network_toast = 2131558692;
        public static final int problem_user_info_email = 2131558687;
        public static final int queued_for_upload = 2131558724;
        public static final int ready_to_archive_report = 2131558715;
        public static final int ready_to_complete_report = 2131558713;
        public static final int ready_to_compress_report = 2131558708;
        public static final int ready_to_transmit_report = 2131558711;
        public static final int ready_to_upload_report = 2131558707;
        public static final int report_failed_notification = 2131558690;
        public static final int report_success_notification = 2131558691;
        public static final int title_button_text_back = 2131558685;
        public static final int transmit_failed_report = 2131558720;
        public static final int transmitting_report = 2131558712;
        public static final int type_auto = 2131558703;
        public static final int type_user = 2131558704;
        public static final int user_deleted_draft_report = 2131558723;
        public static final int user_deleted_outbox_report = 2131558722;
        public static final int user_feedback = 2131558684;
        public static final int waiting_user_input_report = 2131558706;
    }

    public static final class style {
        public static final int AlertDialogTheme = 2131230756;
        public static final int AppTheme = 2131230725;
        public static final int BugTheme = 2131230744;
        public static final int Light_TitleBarStyle = 2131230755;
        public static final int Light_TitleButtonStyle = 2131230754;
        public static final int ProviderIcon = 2131230743;
        public static final int SOCIALSHARING_NotifyUploadProgress_Message = 2131230742;
        public static final int SOCIALSHARING_SetProfile = 2131230738;
        public static final int SOCIALSHARING_UploadErrorDlg = 2131230739;
        public static final int SOCIALSHARING_UploadErrorDlg_ImageThumb = 2131230741;
        public static final int SOCIALSHARING_UploadErrorDlg_TextMessage = 2131230740;
        public static final int SettingItemHeaderStyle = 2131230745;
        public static final int SettingItemSwitchStyle = 2131230747;
        public static final int SettingItemTextShadowStyle = 2131230753;
        public static final int SettingItemTipsStyle = 2131230746;
        public static final int SettingItemTitleStyle = 2131230752;
        public static final int accountSetupText = 2131230750;
        public static final int feedback_editAccountInfoTextStyle = 2131230749;
        public static final int pop_info_dialog_style = 2131230751;
        public static final int reportSenderText = 2131230748;
    }

    public static final class styleable {
        public static final int[] Feedback_Title = {2130772040, 2130772041, 2130772042, 2130772043, 2130772044, 2130772045, 2130772046, 2130772047, 2130772048};
        public static final int Feedback_Title_backText = 3;
        public static final int Feedback_Title_backTextColor = 4;
        public static final int Feedback_Title_backTextSize = 5;
        public static final int Feedback_Title_itemtitle = 0;
        public static final int Feedback_Title_okText = 6;
        public static final int Feedback_Title_okTextColor = 7;
        public static final int Feedback_Title_okTextSize = 8;
        public static final int Feedback_Title_titleColor = 1;
        public static final int Feedback_Title_titleSize = 2;
        public static final int[] ItemSwitch = {2130772033, 2130772034, 2130772035, 2130772036, 2130772037, 2130772038, 2130772039};
        public static final int ItemSwitch_itemSwitchIcon = 0;
        public static final int ItemSwitch_itemSwitchIsEnable = 3;
        public static final int ItemSwitch_itemSwitchSummary = 2;
        public static final int ItemSwitch_itemSwitchSummarySize = 5;
        public static final int ItemSwitch_itemSwitchTitle = 1;
        public static final int ItemSwitch_itemSwitchTitleColor = 6;
        public static final int ItemSwitch_itemSwitchTitleSize = 4;
    }
}
