package com.fenlato.mobile;

public final class R {

    private R() {}

    public static final class color {
        public static int connection_background = 2131034159;
        public static int connection_hint = 2131034160;
        public static int connection_primary = 2131034161;
        public static int connection_secondary_text = 2131034162;
        public static int connection_text = 2131034163;
        public static int fenlato_dark = 2131034212;
        public static int fenlato_toolbar_icon = 2131034213;
        private color() {}
    }

    public static final class drawable {
        public static int connection_avatar_circle = 2131165313;
        public static int connection_hero_background = 2131165314;
        public static int ic_home = 2131165329;
        public static int ic_open_external = 2131165338;
        public static int ic_refresh = 2131165339;
        public static int ic_save = 2131165340;
        public static int lingbao_avatar = 2131165343;
        public static int lingbao_avatar_circle = 2131165344;
        private drawable() {}
    }

    public static final class id {
        public static int action_browser = 2131230775;
        public static int action_disconnect = 2131230778;
        public static int action_home = 2131230780;
        public static int action_pin = 2131230787;
        public static int action_refresh = 2131230788;
        public static int agreeButton = 2131230793;
        public static int connectButton = 2131230834;
        public static int connectProgress = 2131230835;
        public static int connectionScreen = 2131230836;
        public static int connectionStatus = 2131230837;
        public static int containerScreen = 2131230839;
        public static int declinePrivacyButton = 2131230853;
        public static int deviceNameInput = 2131230862;
        public static int errorBackButton = 2131230889;
        public static int errorMessage = 2131230890;
        public static int errorScreen = 2131230891;
        public static int pageSwitchCurtain = 2131231041;
        public static int privacyScreen = 2131231056;
        public static int privacyText = 2131231057;
        public static int retryButton = 2131231064;
        public static int scanQrButton = 2131231076;
        public static int shareUrlInput = 2131231096;
        public static int toolbar = 2131231164;
        public static int webHost = 2131231191;
        public static int webProgress = 2131231192;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class menu {
        public static int toolbar = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        private mipmap() {}
    }

    public static final class string {
        public static int access_denied = 2131820571;
        public static int app_name = 2131820573;
        public static int back_to_connection = 2131820576;
        public static int cancel = 2131820590;
        public static int connect = 2131820595;
        public static int connected_to = 2131820596;
        public static int connecting = 2131820597;
        public static int connection_brand = 2131820598;
        public static int connection_footer = 2131820599;
        public static int connection_hero_body = 2131820600;
        public static int connection_hero_title = 2131820601;
        public static int connection_note = 2131820602;
        public static int connection_secure = 2131820603;
        public static int connection_title = 2131820604;
        public static int device_name_hint = 2131820606;
        public static int device_name_label = 2131820607;
        public static int disconnect = 2131820608;
        public static int disconnect_message = 2131820609;
        public static int download_failed = 2131820610;
        public static int download_started = 2131820611;
        public static int download_unavailable = 2131820612;
        public static int error_title = 2131820615;
        public static int file_chooser = 2131820619;
        public static int generic_error = 2131820620;
        public static int go_home = 2131820621;
        public static int invalid_link = 2131820624;
        public static int loading = 2131820635;
        public static int manual_connection = 2131820652;
        public static int no_browser = 2131820737;
        public static int offline = 2131820738;
        public static int open_browser = 2131820739;
        public static int open_or_share = 2131820740;
        public static int photo = 2131820746;
        public static int pin_not_supported = 2131820747;
        public static int pin_shortcut = 2131820748;
        public static int privacy_agree = 2131820749;
        public static int privacy_body = 2131820750;
        public static int privacy_brand = 2131820751;
        public static int privacy_subtitle = 2131820752;
        public static int privacy_title = 2131820753;
        public static int refresh = 2131820754;
        public static int retry = 2131820755;
        public static int scan_qr = 2131820756;
        public static int scan_qr_help = 2131820757;
        public static int share_url_hint = 2131820762;
        public static int share_url_label = 2131820763;
        public static int shortcut_saved = 2131820764;
        public static int shortcut_unavailable = 2131820765;
        public static int ssl_error = 2131820768;
        private string() {}
    }

    public static final class style {
        public static int Theme_Fenlato = 2131886631;
        private style() {}
    }

    public static final class xml {
        public static int file_provider_paths = 2132017152;
        public static int network_security_config = 2132017153;
        private xml() {}
    }
}
