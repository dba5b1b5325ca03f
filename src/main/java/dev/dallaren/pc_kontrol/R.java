package dev.dallaren.pc_kontrol;

public final class R {

    private R() {
    }

    public static final class color {
        public static int pcontrol_blue = 2131099727;
        public static int pcontrol_ice = 2131099728;
        public static int pcontrol_navy = 2131099729;
        public static int pcontrol_white = 2131099730;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230839;
        public static int launch_background = 2131230840;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689633;
        public static int NormalTheme = 2131689634;

        private style() {
        }
    }

}
