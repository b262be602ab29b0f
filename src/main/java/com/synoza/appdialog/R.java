package com.synoza.appdialog;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int animround_log = 2130837504;
        public static int bottom_in = 2130837505;
        public static int fade_in = 2130837509;
        public static int fade_out = 2130837510;
        public static int left_out = 2130837517;
        public static int right_in = 2130837525;
        public static int top_out = 2130837526;
    }

    public static final class attr {
        public static int metaButtonBarButtonStyle = 2130903371;
        public static int metaButtonBarStyle = 2130903372;
    }

    public static final class color {
        public static int black_overlay = 2131034146;
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int disable = 2131034192;
        public static int gray_dark = 2131034197;
        public static int gray_hell = 2131034198;
        public static int toast = 2131034264;
        public static int toast_text = 2131034265;
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
    }

    public static final class drawable {
        public static int animround_log = 2131165269;
        public static int appdialog_logo = 2131165270;
        public static int appdialog_logo1 = 2131165271;
        public static int appdialog_logo2 = 2131165272;
        public static int appdialog_logo3 = 2131165273;
        public static int appdialog_logo4 = 2131165274;
        public static int appdialog_logo5 = 2131165275;
        public static int appdialog_logo6 = 2131165276;
        public static int appdialog_logo7 = 2131165277;
        public static int appdialog_logo8 = 2131165278;
        public static int bbuton_rounded = 2131165281;
        public static int close = 2131165290;
        public static int dialog_toast = 2131165316;
        public static int ic_action_home = 2131165320;
        public static int ic_keyboard_arrow_left_white_24dp = 2131165324;
        public static int ic_keyboard_arrow_right_white_24dp = 2131165325;
        public static int ic_launcher_circle = 2131165326;
        public static int ic_launcher_circle_lollipop = 2131165327;
        public static int ic_launcher_square = 2131165328;
        public static int ic_menu_manage = 2131165329;
        public static int ic_menu_revert = 2131165330;
        public static int ic_menu_rotate = 2131165331;
        public static int ic_noti_circle_lollipop = 2131165335;
        public static int ic_sysbar_quicksettings = 2131165339;
        public static int perm_group_sync_settings = 2131165361;
        public static int progressbar_color = 2131165362;
        public static int share = 2131165363;
        public static int title_border = 2131165367;
    }

    public static final class id {
        public static int action_back = 2131230760;
        public static int action_config = 2131230768;
        public static int action_exit = 2131230773;
        public static int action_forward = 2131230774;
        public static int action_gcm_setting = 2131230775;
        public static int action_home = 2131230776;
        public static int action_reset = 2131230783;
        public static int action_share = 2131230785;
        public static int action_update = 2131230787;
        public static int activity_main = 2131230790;
        public static int activity_main_view = 2131230791;
        public static int app_name = 2131230798;
        public static int demo_setting_appid = 2131230826;
        public static int democancelButton = 2131230827;
        public static int demosaveButton = 2131230828;
        public static int download_icon = 2131230836;
        public static int gcm_msg_on = 2131230859;
        public static int gcm_title = 2131230860;
        public static int imageProgressBar = 2131230870;
        public static int imageView = 2131230871;
        public static int imageViewLayout = 2131230872;
        public static int info = 2131230873;
        public static int info2 = 2131230874;
        public static int linear_menu = 2131230884;
        public static int loadingSpinner = 2131230887;
        public static int menu_gcm = 2131230890;
        public static int menu_reset = 2131230891;
        public static int menu_setting = 2131230892;
        public static int menu_update = 2131230893;
        public static int menu_view = 2131230894;
        public static int negativeButton = 2131230902;
        public static int notifi_downLoadProgress = 2131230906;
        public static int positiveButton = 2131230917;
        public static int progressBar = 2131230918;
        public static int progressPercent = 2131230919;
        public static int separator = 2131230951;
        public static int setting_title = 2131230952;
        public static int splash_logo = 2131230964;
        public static int splash_logo_container = 2131230965;
        public static int splashscreen = 2131230966;
        public static int splashscreenBackground = 2131230967;
        public static int textView = 2131230998;
        public static int textView2 = 2131230999;
        public static int title = 2131231005;
        public static int toast_title = 2131231008;
    }

    public static final class layout {
        public static int activity_browser_view = 2131427356;
        public static int activity_browser_view_bottom = 2131427357;
        public static int activity_image_view = 2131427359;
        public static int activity_main_view = 2131427360;
        public static int activity_reset = 2131427362;
        public static int activity_restart_web_view = 2131427363;
        public static int activity_splash_screen = 2131427364;
        public static int activity_web_view = 2131427365;
        public static int demo_gcm_setting = 2131427367;
        public static int demo_setting_dialog = 2131427368;
        public static int dialog_toast = 2131427383;
        public static int download_noti = 2131427384;
        public static int menu_view = 2131427392;
        public static int softupdate_progress = 2131427413;
        public static int timepicker_caption = 2131427415;
    }

    public static final class menu {
        public static int menu_main = 2131492866;
        public static int menu_main_demo = 2131492867;
    }

    public static final class mipmap {
        public static int ic_launcher_square = 2131558400;
        public static int icon = 2131558401;
    }

    public static final class string {
        public static int OK_btn = 2131689472;
        public static int action_back = 2131689500;
        public static int action_forward = 2131689501;
        public static int app_crashed = 2131689508;
        public static int app_incompatible = 2131689509;
        public static int app_name = 2131689510;
        public static int app_nospace = 2131689511;
        public static int app_startup = 2131689512;
        public static int back_exit = 2131689516;
        public static int cancel_btn = 2131689518;
        public static int clear_field = 2131689521;
        public static int config_code = 2131689540;
        public static int config_menuitem = 2131689541;
        public static int config_title = 2131689542;
        public static int connect_server = 2131689543;
        public static int copy_asset_files = 2131689544;
        public static int default_web_client_id = 2131689545;
        public static int demo_setting_appid_changed = 2131689546;
        public static int demo_setting_appid_nochanged = 2131689547;
        public static int demo_setting_button = 2131689548;
        public static int download_in_background = 2131689550;
        public static int download_toast_bt_n = 2131689551;
        public static int download_toast_info = 2131689552;
        public static int downlod_not_complete = 2131689553;
        public static int fcm_not_available = 2131689558;
        public static int file_not_found = 2131689559;
        public static int file_open_error = 2131689560;
        public static int filechooser_error = 2131689561;
        public static int filechooser_size_error_big = 2131689562;
        public static int filechooser_size_error_hint = 2131689563;
        public static int filechooser_size_error_zero = 2131689564;
        public static int firebase_database_url = 2131689565;
        public static int gcm_defaultSenderId = 2131689566;
        public static int gcm_menuitem = 2131689567;
        public static int gcm_message = 2131689568;
        public static int gcm_message_active = 2131689569;
        public static int gcm_message_deactive = 2131689570;
        public static int gcmgetMessage = 2131689571;
        public static int google_api_key = 2131689572;
        public static int google_app_id = 2131689573;
        public static int google_crash_reporting_api_key = 2131689574;
        public static int google_storage_bucket = 2131689575;
        public static int install_finish = 2131689579;
        public static int js_title_error = 2131689580;
        public static int js_title_message = 2131689581;
        public static int js_title_success = 2131689582;
        public static int js_title_warn = 2131689583;
        public static int later_btn = 2131689584;
        public static int location_permission_rationale = 2131689585;
        public static int minor_error = 2131689586;
        public static int need_filechooser_permissions = 2131689588;
        public static int no_app_for_file = 2131689589;
        public static int no_internet = 2131689592;
        public static int no_permission = 2131689593;
        public static int noneed_update = 2131689594;
        public static int not_enough_space_on_device = 2131689595;
        public static int one_moment = 2131689596;
        public static int page_not_found = 2131689597;
        public static int permission_rationale = 2131689605;
        public static int prepare_install = 2131689607;
        public static int proceed_btn = 2131689608;
        public static int project_id = 2131689609;
        public static int recording_permission_rationale = 2131689610;
        public static int reset = 2131689611;
        public static int reset_menuitem = 2131689612;
        public static int share_using = 2131689616;
        public static int sms_failure = 2131689617;
        public static int sms_success = 2131689618;
        public static int socket_error = 2131689619;
        public static int sync_file = 2131689621;
        public static int sync_file_progress = 2131689622;
        public static int sync_file_success = 2131689623;
        public static int sync_in_background = 2131689624;
        public static int sync_in_progress = 2131689625;
        public static int task_cancel = 2131689626;
        public static int timepicker_title = 2131689627;
        public static int title_info = 2131689628;
        public static int uninstall_info = 2131689630;
        public static int update_title = 2131689631;
        public static int update_warning = 2131689632;
        public static int versioncheck_dialog_info = 2131689633;
        public static int versioncheck_dialog_title = 2131689634;
        public static int versioncheck_error = 2131689635;
        public static int warning_title = 2131689637;
        public static int yes_btn = 2131689639;
    }

    public static final class style {
        public static int AppTheme = 2131755014;
        public static int BrowserTheme = 2131755205;
        public static int ClockTimePicker = 2131755209;
        public static int LibAppTheme = 2131755210;
        public static int SpinnerTimePicker = 2131755244;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131755350;
        public static int Theme_Transparent = 2131755380;
        public static int dialog = 2131755524;
        public static int myAlertDialogStyle = 2131755525;
        public static int myFilePickerDialogStyle = 2131755526;
    }

    public static final class styleable {
        public static int[] ButtonBarContainerTheme;
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle;
        public static int ButtonBarContainerTheme_metaButtonBarStyle;

        static {
            ButtonBarContainerTheme_metaButtonBarStyle = 0x00000001;
            ButtonBarContainerTheme = new int[]{
                    com.synoza.appdialog.R.attr.metaButtonBarButtonStyle, com.synoza.appdialog.R.attr.metaButtonBarStyle
            };
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int locale_config = 2131886081;
        public static int updatelog = 2131886083;
    }
}
