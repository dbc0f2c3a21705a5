package kr.co.talrivo.confidencelibrary;

public final class R {
    public static final class attr {
        public static final int keylines = 2130837658;
        public static final int statusBarBackground = 2130837726;
        public static final int layout_anchor = 2130837660;
        public static final int layout_anchorGravity = 2130837661;
        public static final int layout_behavior = 2130837662;
        public static final int layout_dodgeInsetEdges = 2130837663;
        public static final int layout_insetEdge = 2130837664;
        public static final int layout_keyline = 2130837665;
        public static final int coordinatorLayoutStyle = 2130837599;
        public static final int font = 2130837633;
        public static final int fontProviderAuthority = 2130837635;
        public static final int fontProviderCerts = 2130837636;
        public static final int fontProviderFetchStrategy = 2130837637;
        public static final int fontProviderFetchTimeout = 2130837638;
        public static final int fontProviderPackage = 2130837639;
        public static final int fontProviderQuery = 2130837640;
        public static final int fontStyle = 2130837641;
        public static final int fontWeight = 2130837642;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }
    public static final class color {
        public static final int black = 2130968606;
        public static final int notification_action_color_filter = 2130968648;
        public static final int notification_icon_bg_color = 2130968649;
        public static final int primary_text_default_material_dark = 2130968655;
        public static final int ripple_material_light = 2130968660;
        public static final int secondary_text_default_material_dark = 2130968661;
        public static final int secondary_text_default_material_light = 2130968662;
        public static final int whitegrey = 2130968677;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034189;
        public static final int compat_button_inset_vertical_material = 2131034190;
        public static final int compat_button_padding_horizontal_material = 2131034191;
        public static final int compat_button_padding_vertical_material = 2131034192;
        public static final int compat_control_corner_material = 2131034193;
        public static final int notification_action_icon_size = 2131034211;
        public static final int notification_action_text_size = 2131034212;
        public static final int notification_big_circle_margin = 2131034213;
        public static final int notification_content_margin_start = 2131034214;
        public static final int notification_large_icon_height = 2131034215;
        public static final int notification_large_icon_width = 2131034216;
        public static final int notification_main_column_padding_top = 2131034217;
        public static final int notification_media_narrow_margin = 2131034218;
        public static final int notification_right_icon_size = 2131034219;
        public static final int notification_right_side_padding_top = 2131034220;
        public static final int notification_small_icon_background_padding = 2131034221;
        public static final int notification_small_icon_size_as_large = 2131034222;
        public static final int notification_subtext_size = 2131034223;
        public static final int notification_top_pad = 2131034224;
        public static final int notification_top_pad_large_text = 2131034225;
    }
    public static final class drawable {
        public static final int notification_action_background = 2131099736;
        public static final int notification_bg = 2131099737;
        public static final int notification_bg_low = 2131099738;
        public static final int notification_bg_low_normal = 2131099739;
        public static final int notification_bg_low_pressed = 2131099740;
        public static final int notification_bg_normal = 2131099741;
        public static final int notification_bg_normal_pressed = 2131099742;
        public static final int notification_icon_background = 2131099743;
        public static final int notification_template_icon_bg = 2131099744;
        public static final int notification_template_icon_low_bg = 2131099745;
        public static final int notification_tile_bg = 2131099746;
        public static final int notify_panel_notification_icon_bg = 2131099747;
    }
    public static final class id {
        public static final int about = 2131165191;
        public static final int action_container = 2131165200;
        public static final int action_divider = 2131165203;
        public static final int action_image = 2131165204;
        public static final int action_text = 2131165215;
        public static final int actions = 2131165216;
        public static final int address = 2131165219;
        public static final int async = 2131165223;
        public static final int blocking = 2131165225;
        public static final int bottom = 2131165226;
        public static final int btn_cancel = 2131165227;
        public static final int chronometer = 2131165233;
        public static final int empty = 2131165255;
        public static final int end = 2131165256;
        public static final int forever = 2131165262;
        public static final int icon = 2131165266;
        public static final int icon_group = 2131165267;
        public static final int info = 2131165271;
        public static final int italic = 2131165272;
        public static final int left = 2131165274;
        public static final int line1 = 2131165275;
        public static final int line3 = 2131165276;
        public static final int name = 2131165282;
        public static final int new_devices = 2131165285;
        public static final int none = 2131165286;
        public static final int normal = 2131165287;
        public static final int notification_background = 2131165288;
        public static final int notification_main_column = 2131165289;
        public static final int notification_main_column_container = 2131165290;
        public static final int paired = 2131165291;
        public static final int right = 2131165303;
        public static final int right_icon = 2131165304;
        public static final int right_side = 2131165305;
        public static final int rssi = 2131165306;
        public static final int start = 2131165337;
        public static final int tag_transition_group = 2131165341;
        public static final int text = 2131165342;
        public static final int text2 = 2131165343;
        public static final int time = 2131165346;
        public static final int title = 2131165347;
        public static final int title_devices = 2131165349;
        public static final int top = 2131165351;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230722;
        public static final int status_bar_notification_info_maxnum = 2131230724;
    }
    public static final class layout {
        public static final int notification_action = 2131296298;
        public static final int notification_action_tombstone = 2131296299;
        public static final int notification_template_custom_big = 2131296300;
        public static final int notification_template_icon_group = 2131296301;
        public static final int notification_template_part_chronometer = 2131296302;
        public static final int notification_template_part_time = 2131296303;
        public static final int device_element = 2131296295;
        public static final int device_list = 2131296296;
    }
    public static final class string {
        public static final int BatteryLevel = 2131492864;
        public static final int FirmwareRevision = 2131492865;
        public static final int HardwareRevision = 2131492866;
        public static final int ManufactureId = 2131492867;
        public static final int ManufactureName = 2131492868;
        public static final int ModelNumber = 2131492869;
        public static final int Noupdate = 2131492870;
        public static final int OrgId = 2131492871;
        public static final int Preference = 2131492872;
        public static final int ReadTxPower = 2131492873;
        public static final int Readdummy = 2131492874;
        public static final int RegCertDataList = 2131492875;
        public static final int SerialNumber = 2131492876;
        public static final int SoftwareRevision = 2131492877;
        public static final int SystemId = 2131492878;
        public static final int Txpower = 2131492879;
        public static final int app_name = 2131492909;
        public static final int ble_not_supported = 2131492910;
        public static final int cancel = 2131492911;
        public static final int com_crashlytics_android_build_id = 2131492912;
        public static final int connect = 2131492913;
        public static final int connect_noti_message = 2131492914;
        public static final int connected = 2131492915;
        public static final int connecting_noti_message = 2131492916;
        public static final int device = 2131492922;
        public static final int disconnect = 2131492923;
        public static final int disconnect_noti_message = 2131492924;
        public static final int disconnected = 2131492925;
        public static final int disconwati_noti_message = 2131492926;
        public static final int high_alert = 2131492927;
        public static final int iasWrite = 2131492928;
        public static final int llsWrite = 2131492929;
        public static final int low_alert = 2131492930;
        public static final int m_status = 2131492931;
        public static final int no_ble_devices = 2131492932;
        public static final int no_device = 2131492933;
        public static final int pair = 2131492934;
        public static final int paired = 2131492935;
        public static final int popup_no = 2131492936;
        public static final int popup_yes = 2131492937;
        public static final int preference_noti_message = 2131492938;
        public static final int readRssi = 2131492939;
        public static final int ready = 2131492940;
        public static final int removeBond = 2131492941;
        public static final int scan = 2131492942;
        public static final int scanning = 2131492943;
        public static final int select_device = 2131492945;
        public static final int status_bar_notification_info_overflow = 2131492946;
        public static final int unpair = 2131492947;
        public static final int writeTxnoti = 2131492948;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131558405;
        public static final int AppTheme = 2131558406;
        public static final int DialogLight = 2131558563;
        public static final int TextAppearance_Compat_Notification = 2131558636;
        public static final int TextAppearance_Compat_Notification_Info = 2131558637;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558638;
        public static final int TextAppearance_Compat_Notification_Time = 2131558639;
        public static final int TextAppearance_Compat_Notification_Title = 2131558640;
        public static final int Widget_Compat_NotificationActionContainer = 2131558744;
        public static final int Widget_Compat_NotificationActionText = 2131558745;
        public static final int Widget_Support_CoordinatorLayout = 2131558746;
    }
    public static final class styleable {
        public static final int[] CoordinatorLayout = { 0x7f02009a, 0x7f0200de };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = { 0x010100b3, 0x7f02009c, 0x7f02009d,
                0x7f02009e, 0x7f02009f, 0x7f0200a0, 0x7f0200a1 };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = { 0x7f020083, 0x7f020084, 0x7f020085, 0x7f020086,
                0x7f020087, 0x7f020088 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f020081,
                0x7f020089, 0x7f02008a };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
