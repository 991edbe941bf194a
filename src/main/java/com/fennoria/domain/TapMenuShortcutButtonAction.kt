/*
 * Lists shortcut button actions, each with an integer code. toString yields the code and fromInt
 * restores the entry from it, so the codes are what gets stored.
 */
package com.fennoria.domain

/**
 * ショートカットアクションボタンの種別
 * ユーザーリスト系アクションは含まれません
 * アイテム追加時は末尾に追加する事(過去の連番を詰めるアイテムへの変更をしない)
 */
enum class TapMenuShortcutButtonAction(val rawValue: Int) {
    NONE(0),
    REPLY(1),
    RETWEET(2),
    FAVORITE(3),
    CONVERSATION(4),
    OPEN_BROWSER(5),
    TWICCA_PLUGIN(6),
    COPY(7),
    SHARE_TWEET(8),
    TRANSLATE(9),
    SEARCH_AROUND_TWEETS(10),
    OPEN_OFFICIAL_APP(11),
    BOOKMARK(12),
    EMOJI_REACTION(13),
    /**
     * BLANK and QUOTE use 100 and 101, apart from the consecutive run 0–13.
     */
    BLANK(100), // 空白ボタン
    QUOTE(101), // 引用ツイート
    INVALID(-1),
    ;

    override fun toString(): String = rawValue.toString()

    companion object {
        // Any code without a matching entry, such as 14, returns NONE.
        fun fromInt(value: Int): TapMenuShortcutButtonAction {
            val findResult = values().find { it.rawValue == value }
            return findResult?: NONE
        }
    }
}
