package com.veldetra.player;

public final class R {
    private R() { }

    public static final class color {
        public static int crate_orange = 0x7f04000d;

        private color() { }
    }

    public static final class drawable {
        public static int ic_logo = 0x7f060015;
        public static int ic_logo_foreground = 0x7f060016;
        public static int ic_notification = 0x7f060017;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() { }
    }

    public static final class style {
        public static int CrateTheme = 0x7f0c0000;

        private style() { }
    }
}
