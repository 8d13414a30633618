package com.mirivo.multirecpos.Printer;

public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle = 0x7f010001;
        /**ButtonBar的样式*/
        public static final int metaButtonBarStyle = 0x7f010000;
    }
    public static final class color {
        public static final int black_overlay = 0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
    }
    public static final class drawable {
        public static final int bluetooth = 0x7f020000;
        public static final int bluetooth_paired = 0x7f020001;
        public static final int ic_launcher = 0x7f020002;
        public static final int icon_error = 0x7f020003;
        public static final int icon_ok = 0x7f020004;
        public static final int logo = 0x7f020005;
    }
    public static final class id {
        public static final int action_settings = 0x7f090011;
        public static final int address = 0x7f09000f;
        public static final int connect = 0x7f090009;
        public static final int device_address = 0x7f090008;
        public static final int devices_list = 0x7f09000b;
        public static final int dummy_button = 0x7f090002;
        public static final int fullscreen_content = 0x7f090000;
        public static final int fullscreen_content_controls = 0x7f090001;
        public static final int icon = 0x7f09000e;
        public static final int imageView1 = 0x7f090007;
        public static final int name = 0x7f090004;
        public static final int progressBar1 = 0x7f090006;
        public static final int scan = 0x7f09000d;
        public static final int scanLayout = 0x7f09000c;
        public static final int scrollView1 = 0x7f090005;
        public static final int textView1 = 0x7f090010;
        public static final int title_disabled = 0x7f09000a;
        public static final int webview1 = 0x7f090003;
    }
    public static final class layout {
        public static final int activity_fullscreen = 0x7f030000;
        public static final int activity_princ = 0x7f030001;
        public static final int device_list = 0x7f030002;
        public static final int device_node = 0x7f030003;
        public static final int screen = 0x7f030004;
    }
    public static final class menu {
        public static final int princ = 0x7f080000;
    }
    public static final class string {
        public static final int action_settings = 0x7f060001;
        public static final int app_name = 0x7f060000;
        public static final int barcode = 0x7f06001c;
        public static final int card_info = 0x7f06001b;
        public static final int card_no = 0x7f06001d;
        /** 可修改字符串 @string/dummy_button. */
        public static final int dummy_button = 0x7f060022;
        /** 可修改字符串@string/dummy_content. */
        public static final int dummy_content = 0x7f060023;
        public static final int exp_date = 0x7f06001f;
        public static final int hello_world = 0x7f060002;
        public static final int holder = 0x7f06001e;
        public static final int msg_bluetooth_not_supported = 0x7f06000c;
        public static final int msg_connecting = 0x7f060016;
        public static final int msg_failed_to_connect = 0x7f060018;
        public static final int msg_failed_to_init = 0x7f060019;
        public static final int msg_failed_to_print_text = 0x7f06001a;
        public static final int msg_low_battery = 0x7f06000d;
        public static final int msg_no_paper = 0x7f06000e;
        public static final int msg_overheated = 0x7f060010;
        public static final int msg_paper_ready = 0x7f06000f;
        public static final int msg_printing_self_test = 0x7f060014;
        public static final int msg_printing_text = 0x7f060015;
        public static final int msg_read_barcode = 0x7f060013;
        public static final int msg_read_card = 0x7f060011;
        public static final int msg_read_encrypted_card = 0x7f060012;
        public static final int msg_unsupport_page_mode = 0x7f060017;
        public static final int no_card_read = 0x7f060020;
        public static final int title_activity_fullscreen = 0x7f060021;
        public static final int title_address = 0x7f06000a;
        public static final int title_bluetooth_disabled = 0x7f060005;
        public static final int title_connect = 0x7f06000b;
        public static final int title_please_wait = 0x7f060008;
        public static final int title_scan = 0x7f060007;
        public static final int title_scanning = 0x7f060004;
        public static final int title_select_device = 0x7f060003;
        public static final int title_unknown_device = 0x7f060006;
        public static final int title_warning = 0x7f060009;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        /** 
                 *  Application theme.
                 */
        public static final int AppTheme = 0x7f070001;
        public static final int ButtonBar = 0x7f070003;
        public static final int ButtonBarButton = 0x7f070004;
        public static final int FullscreenActionBarStyle = 0x7f070005;
        public static final int FullscreenTheme = 0x7f070002;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = { 0x7f010000, 0x7f010001 };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
    }
}
