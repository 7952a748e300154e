package com.zalvano.app;

public final class R {
    private R() {
    }

    public static final class id {
        public static int widget_root = 0x7f05005a;
        public static int widget_streak = 0x7f05005c;
        public static int widget_points = 0x7f050059;
        public static int widget_sign = 0x7f05005b;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_host = 0x7f070009;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int slogan = 0x7f09004e;
        public static int widget_desc = 0x7f090058;

        private string() {
        }
    }

    public static final class drawable {
        public static int img_lung_compare = 0x7f040007;
        public static int img_splash = 0x7f040008;
        public static int img_sprite = 0x7f040009;
        public static int widget_bg = 0x7f040017;
        public static int widget_chip = 0x7f040018;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_Zalvano = 0x7f0a000a;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int widget_info = 0x7f0c0001;

        private xml() {
        }
    }
}
