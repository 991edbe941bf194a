/*
 * These are the query keys that toUrl writes; fromUrl matches the same strings as literals and
 * also accepts short aliases such as t, d and b.
 */
package com.fennoria.shared_core.theme

/**
 * テーマURLに設定するクエリパラメータ名
 */
enum class ThemeUrlParamName(val rawValue: String) {
    BG("bg"),
    MENTION_BG("mentionbg"),
    RT_BG("rtbg"),
    MY_MSG_BG("mymsgbg"),
    OTHER_MSG_BG("otmsgbg"),
    GRAD("grad"),
    TITLE("title"),
    DATE("date"),
    BODY("body"),
    MENTION("mention"),
    MY_TWEET("mytweet"),
    READ("read"),
    URL("url"),
    TAB("tab"),
    ACTION_BAR("actionbar"),
    STATUS_BAR("statusbar"),
    CW("cw"),
    MORE("more"),
}
