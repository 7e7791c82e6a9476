package com.lanrenex.transceiver;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bg_primary = 0x7f050021;
        public static int ic_launcher_background = 0x7f050036;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_app_logo = 0x7f070058;
        public static int ic_launcher_background = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f070060;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int btn_open_tailscale = 0x7f0d001d;
        public static int btn_retry = 0x7f0d001e;
        public static int btn_server_settings = 0x7f0d001f;
        public static int exit_dialog_btn_cancel = 0x7f0d0027;
        public static int exit_dialog_btn_exit = 0x7f0d0028;
        public static int exit_dialog_msg = 0x7f0d0029;
        public static int exit_dialog_title = 0x7f0d002a;
        public static int exit_dialog_ts_msg = 0x7f0d002b;
        public static int radio_service_name = 0x7f0d002c;
        public static int radio_service_standby = 0x7f0d002d;
        public static int server_dialog_cancel = 0x7f0d002f;
        public static int server_dialog_msg = 0x7f0d0030;
        public static int server_dialog_reset = 0x7f0d0031;
        public static int server_dialog_save = 0x7f0d0032;
        public static int server_dialog_title = 0x7f0d0033;
        public static int server_dialog_ts_on_resume = 0x7f0d0034;
        public static int server_dialog_ts_on_start = 0x7f0d0035;
        public static int splash_checking_connection = 0x7f0d0036;
        public static int splash_connected_loading = 0x7f0d0037;
        public static int splash_connected_loading_ts = 0x7f0d0038;
        public static int splash_connected_ts_toast = 0x7f0d0039;
        public static int splash_connecting = 0x7f0d003a;
        public static int splash_connecting_ts = 0x7f0d003b;
        public static int splash_connection_lost = 0x7f0d003c;
        public static int splash_failed_ts = 0x7f0d003d;
        public static int splash_failed_url = 0x7f0d003e;
        public static int splash_server_unreachable_starting_ts = 0x7f0d003f;
        public static int splash_server_unreachable_ts_disabled = 0x7f0d0040;
        public static int toast_back_exit = 0x7f0d0042;
        public static int toast_exiting = 0x7f0d0043;
        public static int toast_mic_permission = 0x7f0d0044;
        public static int toast_tailscale_open_error = 0x7f0d0045;
    }
    public static final class style {
        private style() {}
        public static int Theme_LanreNex = 0x7f0e010a;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}
