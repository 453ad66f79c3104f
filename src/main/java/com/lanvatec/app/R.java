package com.lanvatec.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class id {
        public static int webView = 2131230910;
        public static int swipeRefresh = 2131230876;
        public static int progressBar = 2131230841;
        public static int logoLoader = 2131230828;
        public static int bootOverlay = 2131230787;
        public static int bootWord = 2131230788;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class drawable {
        public static int logo_loader_vector = 2131165302;
        public static int logo_loader = 2131165301;
        public static int splash = 2131165316;
        public static int ic_stat_g = 2131165300;
        public static int ic_launcher_foreground = 2131165298;
        public static int ic_logo = 2131165299;
        private drawable() {}
    }

    public static final class color {
        public static int ground = 2131034177;
        public static int ink = 2131034181;
        public static int deep = 2131034166;
        public static int surface = 2131034212;
        public static int logo_orange = 2131034182;
        public static int logo_teal = 2131034183;
        public static int green = 2131034176;
        public static int gold = 2131034175;
        public static int ic_launcher_background = 2131034180;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int channel_name = 2131623973;
        public static int channel_desc = 2131623972;
        public static int share_action = 2131624000;
        public static int share_chooser = 2131624001;
        public static int google_api_key = 2131623994;
        public static int google_app_id = 2131623995;
        public static int google_crash_reporting_api_key = 2131623996;
        public static int project_id = 2131623998;
        public static int gcm_defaultSenderId = 2131623993;
        public static int google_storage_bucket = 2131623997;
        private string() {}
    }

    public static final class animator {
        public static int logo_spin = 2130837511;
        public static int logo_trim = 2130837512;
        public static int logo_pulse = 2130837510;
        private animator() {}
    }

    public static final class style {
        public static int Theme_LanvaTec = 2131689738;
        private style() {}
    }
}
