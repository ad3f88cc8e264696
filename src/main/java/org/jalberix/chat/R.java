package org.jalberix.chat;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050040;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070072;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int alias_counter = 0x7f0d001b;
        public static int alias_error_invalid = 0x7f0d001c;
        public static int alias_error_taken = 0x7f0d001d;
        public static int alias_helper = 0x7f0d001e;
        public static int alias_label = 0x7f0d001f;
        public static int app_name = 0x7f0d0021;
        public static int camera_grant = 0x7f0d0029;
        public static int camera_permission_denied = 0x7f0d002a;
        public static int camera_permission_rationale = 0x7f0d002b;
        public static int cancel = 0x7f0d002c;
        public static int date_today = 0x7f0d0041;
        public static int date_yesterday = 0x7f0d0042;
        public static int error_device_registered = 0x7f0d0046;
        public static int error_no_network = 0x7f0d0047;
        public static int error_server = 0x7f0d0048;
        public static int history_load_failed = 0x7f0d0049;
        public static int language = 0x7f0d004c;
        public static int language_english = 0x7f0d004d;
        public static int language_russian = 0x7f0d004e;
        public static int language_system = 0x7f0d004f;
        public static int message_counter = 0x7f0d0089;
        public static int message_failed_tap_retry = 0x7f0d008a;
        public static int message_input_hint = 0x7f0d008b;
        public static int message_status_delivered = 0x7f0d008c;
        public static int message_status_failed = 0x7f0d008d;
        public static int message_status_sending = 0x7f0d008e;
        public static int new_messages = 0x7f0d0090;
        public static int open_app_settings = 0x7f0d0092;
        public static int participants_title = 0x7f0d0093;
        public static int registration_failed = 0x7f0d0096;
        public static int registration_intro = 0x7f0d0097;
        public static int registration_submit = 0x7f0d0098;
        public static int registration_title = 0x7f0d0099;
        public static int retry = 0x7f0d009a;
        public static int scanner_expired_qr = 0x7f0d009b;
        public static int scanner_hint = 0x7f0d009c;
        public static int scanner_invalid_qr = 0x7f0d009d;
        public static int scanner_keep_scanning = 0x7f0d009e;
        public static int scanner_title = 0x7f0d009f;
        public static int scanner_validating = 0x7f0d00a0;
        public static int send = 0x7f0d00a3;
        public static int startup_checking = 0x7f0d00a4;
        public static int status_connected = 0x7f0d00a9;
        public static int status_connecting = 0x7f0d00aa;
        public static int status_disconnected = 0x7f0d00ab;
        public static int status_reconnecting = 0x7f0d00ac;
        public static int typing_many = 0x7f0d00b2;
        public static int typing_one = 0x7f0d00b3;
        public static int typing_two = 0x7f0d00b4;
        public static int update_available_title = 0x7f0d00b5;
        public static int update_button = 0x7f0d00b6;
        public static int update_download_failed = 0x7f0d00b7;
        public static int update_downloaded = 0x7f0d00b8;
        public static int update_downloading = 0x7f0d00b9;
        public static int update_downloading_unknown = 0x7f0d00ba;
        public static int update_install = 0x7f0d00bb;
        public static int update_install_permission_message = 0x7f0d00bc;
        public static int update_install_permission_title = 0x7f0d00bd;
        public static int update_open_settings = 0x7f0d00be;
        public static int update_postpone = 0x7f0d00bf;
        public static int update_release_notes = 0x7f0d00c0;
        public static int update_required_message = 0x7f0d00c1;
        public static int update_required_title = 0x7f0d00c2;
        public static int update_verify_failed = 0x7f0d00c3;
        public static int update_versions = 0x7f0d00c4;

        private string() {}
    }

    public static final class style {
        public static int Theme_JalbeRixChat = 0x7f0e010f;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int locales_config = 0x7f100001;

        private xml() {}
    }
}
