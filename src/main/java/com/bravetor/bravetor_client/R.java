package com.bravetor.bravetor_client;

public final class R {

    public static final class drawable {
        public static int launch_background = 2131099654;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131492864;
        public static int NormalTheme = 2131492865;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131623937;

        private xml() {
        }
    }

    private R() {
    }
}
