package com.rennorix.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050038;
        public static int notif_accent_crimson = 0x7f050045;
        public static int notif_active_bg = 0x7f050046;
        public static int notif_card_bg = 0x7f050047;
        public static int notif_text_muted = 0x7f050048;
        public static int notif_text_primary = 0x7f050049;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_stat_rennorix = 0x7f070062;
        public static int splash = 0x7f070071;
    }
    public static final class id {
        private id() {}
        public static int notifBigChrono = 0x7f080073;
        public static int notifBigSub = 0x7f080074;
        public static int notifBigTitle = 0x7f080075;
        public static int notifBody = 0x7f080076;
        public static int notifChrono = 0x7f080077;
        public static int notifTitle = 0x7f080078;
        public static int pCol0 = 0x7f08007e;
        public static int pCol1 = 0x7f08007f;
        public static int pCol2 = 0x7f080080;
        public static int pCol3 = 0x7f080081;
        public static int pCol4 = 0x7f080082;
        public static int pCol5 = 0x7f080083;
        public static int pLbl0 = 0x7f080084;
        public static int pLbl1 = 0x7f080085;
        public static int pLbl2 = 0x7f080086;
        public static int pLbl3 = 0x7f080087;
        public static int pLbl4 = 0x7f080088;
        public static int pLbl5 = 0x7f080089;
        public static int pTime0 = 0x7f08008a;
        public static int pTime1 = 0x7f08008b;
        public static int pTime2 = 0x7f08008c;
        public static int pTime3 = 0x7f08008d;
        public static int pTime4 = 0x7f08008e;
        public static int pTime5 = 0x7f08008f;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int notif_rennorix = 0x7f0b0023;
        public static int notif_rennorix_big = 0x7f0b0024;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
    public static final class raw {
        private raw() {}
        public static int adhan = 0x7f0d0000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0024;
        public static int package_name = 0x7f0e0026;
        public static int title_activity_main = 0x7f0e0029;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
    }
}
