package com.raltevan.xiboplayer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 2130968576;
        public static int ic_launcher = 2130968583;
        public static int logo = 2130968584;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131230721;
    }
}
