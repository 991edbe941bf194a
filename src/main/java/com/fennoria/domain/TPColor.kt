/*
 * Models a color as one packed 32-bit ARGB Int and keeps the app's fixed palette as companion
 * constants. Most constants are built through rgb, which takes a 24-bit RGB number and forces the
 * top alpha byte to fully opaque, so callers can pass plain hex like 0x9acd32. Equality, hashing
 * and the or fallback all compare only the single value, so two constants built from the same
 * number can stand in for each other. Companion properties are set up in declaration order when
 * the companion is first touched, except the three lazy ones, which are built on first read.
 */
package com.fennoria.domain

/**
 * value holds alpha in bits 24-31 with red, green and blue below it, so every opaque color is a
 * negative Int. Because value is a var and the companion hands the same instances to every caller,
 * writing to value on one of them changes it for everyone holding that instance.
 */
data class TPColor(var value: Int) {

    /**
     * Returns this unless it equals ColorLabel.LABEL_COLOR_NONE, in which case alternativeColor is
     * returned instead. The check uses the data class equals, so any TPColor whose value matches
     * that marker counts as none, not only the same object.
     */
    fun or(alternativeColor: TPColor): TPColor {
        return if (this != ColorLabel.LABEL_COLOR_NONE) this else alternativeColor
    }

    /**
     * Prints value as a signed decimal, so rgb(0) prints -16777216 rather than a hex string;
     * anything that parses this text back must read it as a signed Int.
     */
    override fun toString(): String {
        return value.toString()
    }

    companion object {
        /**
         * ORing with -0x1000000, which is 0xFF000000, sets all eight alpha bits whatever the top
         * byte of i held, and leaves the low 24 bits as given. Example: rgb(0x9acd32) gives
         * 0xFF9ACD32, and rgb(1) gives 0xFF000001, which is not equal to rgb(0). The result is
         * never transparent, so a color that needs another alpha must use the constructor.
         */
        fun rgb(i: Int): TPColor {
            return TPColor(i or -0x1000000)
        }

        /**
         * These are compile-time constants inlined into callers; DEEP1 and DEFAULT hold the same
         * number, so code comparing against either cannot tell them apart.
         */
        const val GRAD_DIFF_DEEP1 = -16
        const val GRAD_DIFF_DEFAULT = -16
        const val GRAD_DIFF_NONE = 256

        /**
         * Private, so this number is reachable only through ICON_DEFAULT_COLOR; it goes to the
         * constructor unchanged, so its own top byte sets the alpha rather than rgb forcing it.
         */
        private const val ICON_DEFAULT_COLOR_VALUE = -7303024
        val ICON_DEFAULT_COLOR = TPColor(ICON_DEFAULT_COLOR_VALUE)
        val DEFAULT_TAB_INDICATOR_COLOR = rgb(0x9acd32)

        /**
         * Built with the constructor rather than rgb, so all four bytes, alpha included, stay
         * zero; rgb(0) would instead give opaque black.
         */
        val COLOR_TRANSPARENT = TPColor(0x00000000)
        val COLOR_WHITE_FF = rgb(0xffffff)
        val COLOR_WHITE_E0 = rgb(0xe0e0e0)
        val COLOR_WHITE_C0 = rgb(0xc0c0c0)
        val COLOR_WHITE_A0 = rgb(0xa0a0a0)
        val COLOR_WHITE_SUBICON_BG = rgb(0xf8f8f8)
        val COLOR_BLACK_00 = rgb(0)
        /**
         * Differs from COLOR_BLACK_00 only in the lowest blue bit, so equality treats the two as
         * distinct colors.
         */
        val COLOR_BLACK_01 = rgb(1)
        val COLOR_BLACK_20 = rgb(0x202020)
        val COLOR_BLACK_30 = rgb(0x303030)
        val COLOR_BLACK_50 = rgb(0x505050)
        val COLOR_GRAY = rgb(0x606060)
        val COLOR_GRAY2 = rgb(0x808080)
        val COLOR_RED1 = rgb(0xff4444)
        val COLOR_RED2 = rgb(0xcc0000)
        val COLOR_RED3 = rgb(0xe60011)
        val COLOR_ORANGE = rgb(0xff7318)
        val COLOR_YELLOW = rgb(0xfdce10)
        val COLOR_LIGHTGREEN = rgb(0x7bb026)
        val COLOR_GREEN = rgb(0x009944)
        val COLOR_SKYBLUE = rgb(0x1ab0d6)
        val COLOR_BLUE = rgb(0x1478ff)
        val COLOR_PURPLE1 = rgb(0xaa66cc)
        val COLOR_PURPLE2 = rgb(0x9933cc)
        val COLOR_DEEPPURPLE = rgb(0x1f446a)
        val COLOR_PINK = rgb(0xf2aab2)
        val COLOR_DEEP_PINK = rgb(0xe60058)
        val COLOR_LIME = rgb(0xCDDC39)
        val COLOR_INDIGO = rgb(0x3f51b5)
        val COLOR_DEEP_ORANGE = rgb(0xff5722)
        val COLOR_BROWN = rgb(0x795548)
        val SUBSCRIPTION_BUTTON = rgb(0x4db6ac)
        val COLOR_TWITTER = rgb(0x1da1f2)
        /**
         * These aliases are the same objects as COLOR_BLACK_30, COLOR_WHITE_FF and COLOR_WHITE_C0.
         * This works only because those are declared earlier: companion initializers run top to
         * bottom, and a forward reference would read null.
         */
        val TEXT_COLOR_LIGHT = COLOR_BLACK_30
        val TEXT_COLOR_DARK = COLOR_WHITE_FF
        val TEXT_COLOR_DARK_MILD = COLOR_WHITE_C0
        val COLOR_TAB_ICON = rgb(0xf0f0f0)
        val COLOR_LOGIN_BUTTON = rgb(0x6750a4)
        /**
         * Same value as COLOR_LOGIN_BUTTON but a separate instance; equality still treats the two
         * as equal.
         */
        val DIALOG_FLAT_BUTTON_LIGHT = rgb(0x6750a4)
        val DIALOG_FLAT_BUTTON_DARK = rgb(0xd6c1ff)

        /**
         * Like ICON_DEFAULT_COLOR, these go through the constructor, so the alpha comes from the
         * negative literal itself rather than from rgb.
         */
        val COLOR_HEART = TPColor(-0x17e3b1)
        val COLOR_HEART_OFF = TPColor(-0x55473e)


        /**
         * Holds references to the constants declared above, in this order, so each entry is the
         * same object as its named constant. Arrays are mutable, so assigning into this one
         * changes what every reader sees. Every entry comes from rgb and is opaque, so none can
         * equal SELECTABLE_COLOR_INVALID.
         */
        val SELECTABLE_COLORS = arrayOf(
            COLOR_WHITE_FF,
            COLOR_WHITE_A0,
            COLOR_BLACK_00,
            COLOR_BLACK_20,
            COLOR_RED1,
            COLOR_RED2,
            COLOR_RED3,
            COLOR_ORANGE,
            COLOR_YELLOW,
            COLOR_LIGHTGREEN,
            COLOR_GREEN,
            COLOR_SKYBLUE,
            COLOR_BLUE,
            COLOR_PURPLE1,
            COLOR_PURPLE2,
            COLOR_DEEPPURPLE,
            COLOR_PINK,
            COLOR_DEEP_PINK,
            COLOR_LIME,
            COLOR_INDIGO,
            COLOR_DEEP_ORANGE,
            COLOR_BROWN
        )

        /**
         * Built on first read and then cached; Kotlin's default lazy is synchronized, so
         * concurrent first reads get the same instance. Its value matches COLOR_TRANSPARENT, so
         * the two compare equal although they are separate objects.
         */
        val SELECTABLE_COLOR_INVALID by lazy { TPColor(0x00000000) }
        /**
         * Equal by value to COLOR_WHITE_C0, though created as a separate instance.
         */
        val DEFAULT_TAB_ICON_COLOR_SIDE_MENU by lazy { rgb(0xc0c0c0) }
        val DEFAULT_TAB_ICON_COLOR by lazy { rgb(0x909090) }


        //
        // Material Design    明→暗

        val MD_RED_50 = rgb(0xffebee)
        val MD_RED_100 = rgb(0xffcdd2)
        val MD_RED_200 = rgb(0xef9a9a)
        val MD_RED_300 = rgb(0xe57373)
        val MD_RED_400 = rgb(0xef5350)
        val MD_RED_500 = rgb(0xf44336)
        val MD_RED_600 = rgb(0xe53935)
        val MD_RED_700 = rgb(0xd32f2f)
        val MD_RED_800 = rgb(0xc62828)
        val MD_RED_900 = rgb(0xb71c1c)
        val MD_RED_A100 = rgb(0xff8a80)
        val MD_RED_A200 = rgb(0xff5252)
        val MD_RED_A400 = rgb(0xff1744)
        val MD_RED_A700 = rgb(0xd50000)

        /**
         * Like red, each family runs from 50 to 900 and then through the A100 to A700 accents;
         * brown, grey and blue grey further down stop at 900.
         */
        val MD_PINK_50 = rgb(0xfce4ec)
        val MD_PINK_100 = rgb(0xf8bbd0)
        val MD_PINK_200 = rgb(0xf48fb1)
        val MD_PINK_300 = rgb(0xf06292)
        val MD_PINK_400 = rgb(0xec407a)
        val MD_PINK_500 = rgb(0xe91e63)
        val MD_PINK_600 = rgb(0xd81b60)
        val MD_PINK_700 = rgb(0xc2185b)
        val MD_PINK_800 = rgb(0xad1457)
        val MD_PINK_900 = rgb(0x880e4f)
        val MD_PINK_A100 = rgb(0xff80ab)
        val MD_PINK_A200 = rgb(0xff4081)
        val MD_PINK_A400 = rgb(0xf50057)
        val MD_PINK_A700 = rgb(0xc51162)

        val MD_PURPLE_50 = rgb(0xf3e5f5)
        val MD_PURPLE_100 = rgb(0xe1bee7)
        val MD_PURPLE_200 = rgb(0xce93d8)
        val MD_PURPLE_300 = rgb(0xba68c8)
        val MD_PURPLE_400 = rgb(0xab47bc)
        val MD_PURPLE_500 = rgb(0x9c27b0)
        val MD_PURPLE_600 = rgb(0x8e24aa)
        val MD_PURPLE_700 = rgb(0x7b1fa2)
        val MD_PURPLE_800 = rgb(0x6a1b9a)
        val MD_PURPLE_900 = rgb(0x4a148c)
        val MD_PURPLE_A100 = rgb(0xea80fc)
        val MD_PURPLE_A200 = rgb(0xe040fb)
        val MD_PURPLE_A400 = rgb(0xd500f9)
        val MD_PURPLE_A700 = rgb(0xaa00ff)

        val MD_DEEP_PURPLE_50 = rgb(0xede7f6)
        val MD_DEEP_PURPLE_100 = rgb(0xd1c4e9)
        val MD_DEEP_PURPLE_200 = rgb(0xb39ddb)
        val MD_DEEP_PURPLE_300 = rgb(0x9575cd)
        val MD_DEEP_PURPLE_400 = rgb(0x7e57c2)
        val MD_DEEP_PURPLE_500 = rgb(0x673ab7)
        val MD_DEEP_PURPLE_600 = rgb(0x5e35b1)
        val MD_DEEP_PURPLE_700 = rgb(0x512da8)
        val MD_DEEP_PURPLE_800 = rgb(0x4527a0)
        val MD_DEEP_PURPLE_900 = rgb(0x311b92)
        val MD_DEEP_PURPLE_A100 = rgb(0xb388ff)
        val MD_DEEP_PURPLE_A200 = rgb(0x7c4dff)
        val MD_DEEP_PURPLE_A400 = rgb(0x651fff)
        val MD_DEEP_PURPLE_A700 = rgb(0x6200ea)

        val MD_INDIGO_50 = rgb(0xe8eaf6)
        val MD_INDIGO_100 = rgb(0xc5cae9)
        val MD_INDIGO_200 = rgb(0x9fa8da)
        val MD_INDIGO_300 = rgb(0x7986cb)
        val MD_INDIGO_400 = rgb(0x5c6bc0)
        val MD_INDIGO_500 = rgb(0x3f51b5)
        val MD_INDIGO_600 = rgb(0x3949ab)
        val MD_INDIGO_700 = rgb(0x303f9f)
        val MD_INDIGO_800 = rgb(0x283593)
        val MD_INDIGO_900 = rgb(0x1a237e)
        val MD_INDIGO_A100 = rgb(0x8c9eff)
        val MD_INDIGO_A200 = rgb(0x536dfe)
        val MD_INDIGO_A400 = rgb(0x3d5afe)
        val MD_INDIGO_A700 = rgb(0x304ffe)

        val MD_BLUE_50 = rgb(0xe3f2fd)
        val MD_BLUE_100 = rgb(0xbbdefb)
        val MD_BLUE_200 = rgb(0x90caf9)
        val MD_BLUE_300 = rgb(0x64b5f6)
        val MD_BLUE_400 = rgb(0x42a5f5)
        val MD_BLUE_500 = rgb(0x2196f3)
        val MD_BLUE_600 = rgb(0x1e88e5)
        val MD_BLUE_700 = rgb(0x1976d2)
        val MD_BLUE_800 = rgb(0x1565c0)
        val MD_BLUE_900 = rgb(0x0d47a1)
        val MD_BLUE_A100 = rgb(0x82b1ff)
        val MD_BLUE_A200 = rgb(0x448aff)
        val MD_BLUE_A400 = rgb(0x2979ff)
        val MD_BLUE_A700 = rgb(0x2962ff)

        val MD_LIGHT_BLUE_50 = rgb(0xe1f5fe)
        val MD_LIGHT_BLUE_100 = rgb(0xb3e5fc)
        val MD_LIGHT_BLUE_200 = rgb(0x81d4fa)
        val MD_LIGHT_BLUE_300 = rgb(0x4fc3f7)
        val MD_LIGHT_BLUE_400 = rgb(0x29b6f6)
        val MD_LIGHT_BLUE_500 = rgb(0x03a9f4)
        val MD_LIGHT_BLUE_600 = rgb(0x039be5)
        val MD_LIGHT_BLUE_700 = rgb(0x0288d1)
        val MD_LIGHT_BLUE_800 = rgb(0x0277bd)
        val MD_LIGHT_BLUE_900 = rgb(0x01579b)
        val MD_LIGHT_BLUE_A100 = rgb(0x80d8ff)
        val MD_LIGHT_BLUE_A200 = rgb(0x40c4ff)
        val MD_LIGHT_BLUE_A400 = rgb(0x00b0ff)
        val MD_LIGHT_BLUE_A700 = rgb(0x0091ea)

        /**
         * Kotlin hex literals ignore letter case, so these upper-case entries build the same kind
         * of values as the lower-case ones above.
         */
        val MD_CYAN_50 = rgb(0xE0F7FA)
        val MD_CYAN_100 = rgb(0xB2EBF2)
        val MD_CYAN_200 = rgb(0x80DEEA)
        val MD_CYAN_300 = rgb(0x4DD0E1)
        val MD_CYAN_400 = rgb(0x26C6DA)
        val MD_CYAN_500 = rgb(0x00BCD4)
        val MD_CYAN_600 = rgb(0x00ACC1)
        val MD_CYAN_700 = rgb(0x0097A7)
        val MD_CYAN_800 = rgb(0x00838F)
        val MD_CYAN_900 = rgb(0x006064)
        val MD_CYAN_A100 = rgb(0x84FFFF)
        val MD_CYAN_A200 = rgb(0x18FFFF)
        val MD_CYAN_A400 = rgb(0x00E5FF)
        val MD_CYAN_A700 = rgb(0x00B8D4)

        val MD_TEAL_50 = rgb(0xE0F2F1)
        val MD_TEAL_100 = rgb(0xB2DFDB)
        val MD_TEAL_200 = rgb(0x80CBC4)
        /**
         * Same value as SUBSCRIPTION_BUTTON, so the two compare equal.
         */
        val MD_TEAL_300 = rgb(0x4DB6AC)
        val MD_TEAL_400 = rgb(0x26A69A)
        val MD_TEAL_500 = rgb(0x009688)
        val MD_TEAL_600 = rgb(0x00897B)
        val MD_TEAL_700 = rgb(0x00796B)
        val MD_TEAL_800 = rgb(0x00695C)
        val MD_TEAL_900 = rgb(0x004D40)
        val MD_TEAL_A100 = rgb(0xA7FFEB)
        val MD_TEAL_A200 = rgb(0x64FFDA)
        val MD_TEAL_A400 = rgb(0x1DE9B6)
        val MD_TEAL_A700 = rgb(0x00BFA5)

        val MD_GREEN_50 = rgb(0xE8F5E9)
        val MD_GREEN_100 = rgb(0xC8E6C9)
        val MD_GREEN_200 = rgb(0xA5D6A7)
        val MD_GREEN_300 = rgb(0x81C784)
        val MD_GREEN_400 = rgb(0x66BB6A)
        val MD_GREEN_500 = rgb(0x4CAF50)
        val MD_GREEN_600 = rgb(0x43A047)
        val MD_GREEN_700 = rgb(0x388E3C)
        val MD_GREEN_800 = rgb(0x2E7D32)
        val MD_GREEN_900 = rgb(0x1B5E20)
        val MD_GREEN_A100 = rgb(0xB9F6CA)
        val MD_GREEN_A200 = rgb(0x69F0AE)
        val MD_GREEN_A400 = rgb(0x00E676)
        val MD_GREEN_A700 = rgb(0x00C853)

        val MD_LIGHT_GREEN_50 = rgb(0xF1F8E9)
        val MD_LIGHT_GREEN_100 = rgb(0xDCEDC8)
        val MD_LIGHT_GREEN_200 = rgb(0xC5E1A5)
        val MD_LIGHT_GREEN_300 = rgb(0xAED581)
        val MD_LIGHT_GREEN_400 = rgb(0x9CCC65)
        val MD_LIGHT_GREEN_500 = rgb(0x8BC34A)
        val MD_LIGHT_GREEN_600 = rgb(0x7CB342)
        val MD_LIGHT_GREEN_700 = rgb(0x689F38)
        val MD_LIGHT_GREEN_800 = rgb(0x558B2F)
        val MD_LIGHT_GREEN_900 = rgb(0x33691E)
        val MD_LIGHT_GREEN_A100 = rgb(0xCCFF90)
        val MD_LIGHT_GREEN_A200 = rgb(0xB2FF59)
        val MD_LIGHT_GREEN_A400 = rgb(0x76FF03)
        val MD_LIGHT_GREEN_A700 = rgb(0x64DD17)

        val MD_LIME_50 = rgb(0xF9FBE7)
        val MD_LIME_100 = rgb(0xF0F4C3)
        val MD_LIME_200 = rgb(0xE6EE9C)
        val MD_LIME_300 = rgb(0xDCE775)
        val MD_LIME_400 = rgb(0xD4E157)
        /**
         * Same value as COLOR_LIME, so the two compare equal; the 500 shades of indigo, deep
         * orange and brown pair up the same way with COLOR_INDIGO, COLOR_DEEP_ORANGE and
         * COLOR_BROWN.
         */
        val MD_LIME_500 = rgb(0xCDDC39)
        val MD_LIME_600 = rgb(0xC0CA33)
        val MD_LIME_700 = rgb(0xAFB42B)
        val MD_LIME_800 = rgb(0x9E9D24)
        val MD_LIME_900 = rgb(0x827717)
        val MD_LIME_A100 = rgb(0xF4FF81)
        val MD_LIME_A200 = rgb(0xEEFF41)
        val MD_LIME_A400 = rgb(0xC6FF00)
        val MD_LIME_A700 = rgb(0xAEEA00)

        val MD_YELLOW_50 = rgb(0xFFFDE7)
        val MD_YELLOW_100 = rgb(0xFFF9C4)
        val MD_YELLOW_200 = rgb(0xFFF59D)
        val MD_YELLOW_300 = rgb(0xFFF176)
        val MD_YELLOW_400 = rgb(0xFFEE58)
        val MD_YELLOW_500 = rgb(0xFFEB3B)
        val MD_YELLOW_600 = rgb(0xFDD835)
        val MD_YELLOW_700 = rgb(0xFBC02D)
        val MD_YELLOW_800 = rgb(0xF9A825)
        val MD_YELLOW_900 = rgb(0xF57F17)
        val MD_YELLOW_A100 = rgb(0xFFFF8D)
        val MD_YELLOW_A200 = rgb(0xFFFF00)
        val MD_YELLOW_A400 = rgb(0xFFEA00)
        val MD_YELLOW_A700 = rgb(0xFFD600)

        val MD_AMBER_50 = rgb(0xFFF8E1)
        val MD_AMBER_100 = rgb(0xFFECB3)
        val MD_AMBER_200 = rgb(0xFFE082)
        val MD_AMBER_300 = rgb(0xFFD54F)
        val MD_AMBER_400 = rgb(0xFFCA28)
        val MD_AMBER_500 = rgb(0xFFC107)
        val MD_AMBER_600 = rgb(0xFFB300)
        val MD_AMBER_700 = rgb(0xFFA000)
        val MD_AMBER_800 = rgb(0xFF8F00)
        val MD_AMBER_900 = rgb(0xFF6F00)
        val MD_AMBER_A100 = rgb(0xFFE57F)
        val MD_AMBER_A200 = rgb(0xFFD740)
        val MD_AMBER_A400 = rgb(0xFFC400)
        val MD_AMBER_A700 = rgb(0xFFAB00)

        val MD_ORANGE_50 = rgb(0xFFF3E0)
        val MD_ORANGE_100 = rgb(0xFFE0B2)
        val MD_ORANGE_200 = rgb(0xFFCC80)
        val MD_ORANGE_300 = rgb(0xFFB74D)
        val MD_ORANGE_400 = rgb(0xFFA726)
        val MD_ORANGE_500 = rgb(0xFF9800)
        val MD_ORANGE_600 = rgb(0xFB8C00)
        val MD_ORANGE_700 = rgb(0xF57C00)
        val MD_ORANGE_800 = rgb(0xEF6C00)
        val MD_ORANGE_900 = rgb(0xE65100)
        val MD_ORANGE_A100 = rgb(0xffd180)
        val MD_ORANGE_A200 = rgb(0xffab40)
        val MD_ORANGE_A400 = rgb(0xff9100)
        val MD_ORANGE_A700 = rgb(0xff6d00)

        val MD_DEEP_ORANGE_50 = rgb(0xFBE9E7)
        val MD_DEEP_ORANGE_100 = rgb(0xFFCCBC)
        val MD_DEEP_ORANGE_200 = rgb(0xFFAB91)
        val MD_DEEP_ORANGE_300 = rgb(0xFF8A65)
        val MD_DEEP_ORANGE_400 = rgb(0xFF7043)
        val MD_DEEP_ORANGE_500 = rgb(0xFF5722)
        val MD_DEEP_ORANGE_600 = rgb(0xF4511E)
        val MD_DEEP_ORANGE_700 = rgb(0xE64A19)
        val MD_DEEP_ORANGE_800 = rgb(0xD84315)
        val MD_DEEP_ORANGE_900 = rgb(0xBF360C)
        val MD_DEEP_ORANGE_A100 = rgb(0xff9e80)
        val MD_DEEP_ORANGE_A200 = rgb(0xff6e40)
        val MD_DEEP_ORANGE_A400 = rgb(0xff3d00)
        val MD_DEEP_ORANGE_A700 = rgb(0xdd2c00)

        /**
         * Brown, grey and blue grey end at 900 with no accent entries, so code that builds accent
         * names from a family name will find none here.
         */
        val MD_BROWN_50 = rgb(0xEFEBE9)
        val MD_BROWN_100 = rgb(0xD7CCC8)
        val MD_BROWN_200 = rgb(0xBCAAA4)
        val MD_BROWN_300 = rgb(0xA1887F)
        val MD_BROWN_400 = rgb(0x8D6E63)
        val MD_BROWN_500 = rgb(0x795548)
        val MD_BROWN_600 = rgb(0x6D4C41)
        val MD_BROWN_700 = rgb(0x5D4037)
        val MD_BROWN_800 = rgb(0x4E342E)
        val MD_BROWN_900 = rgb(0x3E2723)

        val MD_GREY_50 = rgb(0xfafafa)
        val MD_GREY_100 = rgb(0xf5f5f5)
        val MD_GREY_200 = rgb(0xeeeeee)
        /**
         * Same value as COLOR_WHITE_E0, so the two compare equal.
         */
        val MD_GREY_300 = rgb(0xe0e0e0)
        val MD_GREY_400 = rgb(0xbdbdbd)
        val MD_GREY_500 = rgb(0x9e9e9e)
        val MD_GREY_600 = rgb(0x757575)
        val MD_GREY_700 = rgb(0x616161)
        val MD_GREY_800 = rgb(0x424242)
        val MD_GREY_900 = rgb(0x212121)

        val MD_BLUE_GREY_50 = rgb(0xECEFF1)
        val MD_BLUE_GREY_100 = rgb(0xCFD8DC)
        val MD_BLUE_GREY_200 = rgb(0xB0BEC5)
        val MD_BLUE_GREY_300 = rgb(0x90A4AE)
        val MD_BLUE_GREY_400 = rgb(0x78909C)
        val MD_BLUE_GREY_500 = rgb(0x607D8B)
        val MD_BLUE_GREY_600 = rgb(0x546E7A)
        val MD_BLUE_GREY_700 = rgb(0x455A64)
        val MD_BLUE_GREY_800 = rgb(0x37474F)
        val MD_BLUE_GREY_900 = rgb(0x263238)

        /**
         * These equal COLOR_BLACK_00 and COLOR_WHITE_FF by value; rgb(0x000000) is opaque black,
         * not transparent, because rgb always sets the alpha byte.
         */
        val MD_BLACK_0 = rgb(0x000000)
        val MD_WHITE_0 = rgb(0xffffff)
    }
}
