package com.example.rutasonrisafsb;

public final class R {
    private R() { }

    public static final class drawable {
        public static  int brillit_bloqueado = 0x7f040001;
        public static  int brillit_celebrando = 0x7f040002;
        public static  int brillit_feliz = 0x7f040003;
        public static  int brillit_normal = 0x7f040004;
        public static  int cepillado_diario = 0x7f040005;
        public static  int diploma_guardian_dorado = 0x7f040006;
		public static  int mapa_general = 0x7f040010;
		public static  int mundo_1 = 0x7f040011;
		public static  int mundo_2 = 0x7f040012;
		public static  int mundo_3 = 0x7f040013;
		public static  int mundo_4 = 0x7f040014;
        public static  int ic_launcher_background = 0x7f04000d;
        public static  int ic_launcher_foreground = 0x7f04000e;
        public static  int launcher_art_foreground = 0x7f04000f;

        private drawable() { }
    }

    public static final class string {
        public static  int app_name = 0x7f090001;

        private string() { }
    }

    public static final class style {
        public static  int Theme_RutaSonrisaFSB = 0x7f0a000a;

        private style() { }
    }

    public static final class mipmap {
        public static  int ic_launcher = 0x7f080000;
        public static  int ic_launcher_round = 0x7f080001;

        private mipmap() { }
    }

    public static final class xml {
        public static  int backup_rules = 0x7f0c0000;
        public static  int data_extraction_rules = 0x7f0c0001;

        private xml() { }
    }

    public static final class color {
        public static  int black = 0x7f020002;
        public static  int launcher_art_background = 0x7f020005;
        public static  int purple_200 = 0x7f020008;
        public static  int purple_500 = 0x7f020009;
        public static  int purple_700 = 0x7f02000a;
        public static  int teal_200 = 0x7f02000b;
        public static  int teal_700 = 0x7f02000c;
        public static  int white = 0x7f02000f;

        private color() { }
    }
}
