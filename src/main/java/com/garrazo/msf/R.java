package com.garrazo.msf;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131034137;
        public static int navy = 2131034178;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int Theme_MSF = 2131689738;
    }
}
