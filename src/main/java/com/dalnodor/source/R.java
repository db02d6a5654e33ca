package com.dalnodor.source;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_bg=0x7f040032;
        private color() {}
    }
    public static final class drawable {
        public static int close=0x7f06005e;
        public static int coin=0x7f06005f;
        public static int ic_fg=0x7f060060;
        public static int ic_launcher_fg=0x7f060061;
        public static int ic_minimize=0x7f060062;
        public static int ic_stat=0x7f060063;
        public static int ic_update=0x7f060064;
        public static int ic_user=0x7f060065;
        public static int letmoney_logo=0x7f060066;
        public static int sound=0x7f060073;
        public static int thai_qr=0x7f060074;
        private drawable() {}
    }
    public static final class font {
        public static int kanit_bold=0x7f070000;
        public static int kanit_medium=0x7f070001;
        public static int montserrat_semibold=0x7f070002;
        public static int quicksand_semibold=0x7f070003;
        private font() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_round=0x7f0c0001;
        private mipmap() {}
    }
    public static final class raw {
        public static int bell=0x7f0d0000;
        private raw() {}
    }
}
