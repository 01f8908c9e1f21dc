package com.solsarex.port;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_pes_background = 0x7f010000;

        public static int ic_pes_foreground = 0x7f010001;

        public static int shadow_ll = 0x7f010002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher_pes = 0x7f020000;

        private mipmap() {}
    }

    public static final class raw {
        public static int trailer_jogo = 0x7f030000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {}
    }

    public static final class xml {
        public static int game_mode_config = 0x7f060000;

        private xml() {}
    }
}
