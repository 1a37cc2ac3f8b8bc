package com.elvifen.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f050000;
        public static int logo   = 0x7f050058;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
