package com.example.lotteautohelper;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0503b1;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;

        private drawable() {}
    }

    public static final class id {
        public static int btnCheckUpdate = 0x7f080069;
        public static int btnClearLog = 0x7f08006a;
        public static int btnClearWaybills = 0x7f08006b;
        public static int btnCopyLog = 0x7f08006c;
        public static int btnGrantImage = 0x7f08006d;
        public static int btnGrantSms = 0x7f08006e;
        public static int btnOpenAccessibility = 0x7f08006f;
        public static int btnToggleMonitor = 0x7f080070;
        public static int btnViewLog = 0x7f080071;
        public static int svLog = 0x7f0801c6;
        public static int tvAccessibilityState = 0x7f0801fb;
        public static int tvAutoRefresh = 0x7f0801fc;
        public static int tvDesc = 0x7f0801fd;
        public static int tvImagePermissionState = 0x7f0801fe;
        public static int tvLog = 0x7f0801ff;
        public static int tvLogTitle = 0x7f080200;
        public static int tvSmsPermissionState = 0x7f080201;
        public static int tvStatus = 0x7f080202;
        public static int tvTitle = 0x7f080203;

        private id() {}
    }

    public static final class layout {
        public static int activity_log = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;

        private layout() {}
    }

    public static final class mipmap {
        public static int app_icon = 0x7f0d0000;
        public static int app_icon_round = 0x7f0d0001;
        public static int ic_launcher = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_LotteAutoHelper = 0x7f100058;
        public static int Theme_LotteAutoHelper = 0x7f10026c;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f120000;
        public static int backup_rules = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;

        private xml() {}
    }
}
