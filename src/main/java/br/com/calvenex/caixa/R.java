package br.com.calvenex.caixa;

public final class R {
    private R() {}

    public static final class color {

        private color() {}

        public static int caixa_bg = 0x7f06002a;
        public static int caixa_verde = 0x7f06002b;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_escanear = 0x7f080076;
        public static int ic_lanterna = 0x7f080077;
        public static int ic_launcher_foreground = 0x7f080078;
        public static int ic_launcher_monochrome = 0x7f080079;
        public static int ic_stat_caixa = 0x7f08007a;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {

        private style() {}

        public static int Theme_PrimeCaixa = 0x7f0f0116;
        public static int Theme_PrimeCaixa_Splash = 0x7f0f0117;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 0x7f110000;
        public static int network_security_config = 0x7f110001;
    }
}
