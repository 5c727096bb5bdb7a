package com.mireRia;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int Theme_CardDrop = 0x7f0c0113;
        public static int Theme_MireRia_Splash = 0x7f0c0114;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0b001c;
        public static int app_tagline = 0x7f0b001d;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f06007f;
        public static int ic_android_black_24dp = 0x7f060076;
        public static int ic_launcher = 0x7f06007d;
        public static int ic_launcher_background = 0x7f06007e;
        public static int ic_splash_logo = 0x7f060080;
    }

    public static final class color {
        private color() {
        }

        public static int brand_navy = 0x7f040020;
        public static int brand_teal = 0x7f040021;
        public static int window_background = 0x7f040067;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0e0000;
    }
}
