/*
 * Groups the domain module's integer resource ids into nested holder classes: one array, four
 * drawables, thirty-two view ids and eighteen strings. Code reads each id by holder and name, such
 * as DomainResources.string.color_name_red. The fields are not final, so the compiler does not
 * inline them, and each use reads the field's current value at run time. The outer class and every
 * holder have only a private constructor, so none is ever instantiated and they act purely as
 * namespaces.
 */
package com.fennoria.domain;

/**
 * Resource ids of the domain module.
 */
public final class DomainResources {
    private DomainResources() {}

    public static final class array {
        public static int color_names = 2130903040;

        private array() {}
    }

    /**
     * Four drawable ids. Only the two twemoji entries sit next to each other in value, so no id
     * here can be worked out from another.
     */
    public static final class drawable {
        public static int baseline_add_24 = 2131230854;

        public static int baseline_emoji_emotions_24 = 2131230858;

        public static int twemoji_1f603 = 2131231176;

        public static int twemoji_1f603_svg = 2131231177;

        private drawable() {}
    }

    /**
     * Ids come four to a number, from 1 to 8: the plain buttonN plus its layout, new and sub
     * variants. Values rise by one in that name order, from button1 at 2131362011 to button8sub at
     * 2131362042.
     */
    public static final class id {
        public static int button1 = 2131362011;

        public static int button1layout = 2131362012;

        public static int button1new = 2131362013;

        public static int button1sub = 2131362014;

        public static int button2 = 2131362015;

        public static int button2layout = 2131362016;

        public static int button2new = 2131362017;

        public static int button2sub = 2131362018;

        public static int button3 = 2131362019;

        public static int button3layout = 2131362020;

        public static int button3new = 2131362021;

        public static int button3sub = 2131362022;

        public static int button4 = 2131362023;

        public static int button4layout = 2131362024;

        public static int button4new = 2131362025;

        public static int button4sub = 2131362026;

        public static int button5 = 2131362027;

        public static int button5layout = 2131362028;

        public static int button5new = 2131362029;

        public static int button5sub = 2131362030;

        public static int button6 = 2131362031;

        public static int button6layout = 2131362032;

        public static int button6new = 2131362033;

        public static int button6sub = 2131362034;

        public static int button7 = 2131362035;

        public static int button7layout = 2131362036;

        public static int button7new = 2131362037;

        public static int button7sub = 2131362038;

        public static int button8 = 2131362039;

        public static int button8layout = 2131362040;

        public static int button8new = 2131362041;

        public static int button8sub = 2131362042;

        private id() {}
    }

    /**
     * Eighteen colour-name strings, with black and white each split into a numbered pair. Values
     * rise by one in alphabetical name order, from color_name_black1 to color_name_yellow.
     */
    public static final class string {
        public static int color_name_black1 = 2131951813;

        public static int color_name_black2 = 2131951814;

        public static int color_name_blue = 2131951815;

        public static int color_name_brown = 2131951816;

        public static int color_name_deeporange = 2131951817;

        public static int color_name_deeppink = 2131951818;

        public static int color_name_green = 2131951819;

        public static int color_name_indigo = 2131951820;

        public static int color_name_lightgreen = 2131951821;

        public static int color_name_lime = 2131951822;

        public static int color_name_orange = 2131951823;

        public static int color_name_pink = 2131951824;

        public static int color_name_purple = 2131951825;

        public static int color_name_red = 2131951826;

        public static int color_name_skyblue = 2131951827;

        public static int color_name_white1 = 2131951828;

        public static int color_name_white2 = 2131951829;

        public static int color_name_yellow = 2131951830;

        private string() {}
    }
}
