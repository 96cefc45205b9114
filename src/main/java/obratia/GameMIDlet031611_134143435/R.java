package obratia.GameMIDlet031611_134143435;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int btn_0_off=0x7f020001;
        public static final int btn_0_on=0x7f020002;
        public static final int btn_1_off=0x7f020003;
        public static final int btn_1_on=0x7f020004;
        public static final int btn_3_off=0x7f020005;
        public static final int btn_3_on=0x7f020006;
        public static final int btn_7_off=0x7f020007;
        public static final int btn_7_on=0x7f020008;
        public static final int btn_9_off=0x7f020009;
        public static final int btn_9_on=0x7f02000a;
        public static final int btn_down_off=0x7f02000b;
        public static final int btn_down_on=0x7f02000c;
        public static final int btn_green_off=0x7f02000d;
        public static final int btn_green_on=0x7f02000e;
        public static final int btn_left_off=0x7f02000f;
        public static final int btn_left_on=0x7f020010;
        public static final int btn_red_off=0x7f020011;
        public static final int btn_red_on=0x7f020012;
        public static final int btn_right_off=0x7f020013;
        public static final int btn_right_on=0x7f020014;
        public static final int btn_star_off=0x7f020015;
        public static final int btn_star_on=0x7f020016;
        public static final int btn_switch_off=0x7f020017;
        public static final int btn_switch_on=0x7f020018;
        public static final int btn_up_off=0x7f020019;
        public static final int btn_up_on=0x7f02001a;
        public static final int btn_well_off=0x7f02001b;
        public static final int btn_well_on=0x7f02001c;
        public static final int btn_yes_off=0x7f02001d;
        public static final int btn_yes_on=0x7f02001e;
        public static final int shell_game=0x7f02001f;
        public static final int zzz_first_page=0x7f020020;
        public static final int zzz_more_games_down=0x7f020021;
        public static final int zzz_more_games_up=0x7f020022;
        public static final int zzz_play_button_down=0x7f020023;
        public static final int zzz_play_button_up=0x7f020024;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int class_name=0x7f040001;
        public static final int jad_name=0x7f040002;
    }
    public static final class id {
        public static final int more_games=0x7f050000;
        public static final int moregames_webview=0x7f050002;
        public static final int play=0x7f050001;
    }
    public static final class layout {
        public static final int zzz1_first_page=0x7f030000;
        public static final int zzz3_more_games=0x7f030001;
    }
}
