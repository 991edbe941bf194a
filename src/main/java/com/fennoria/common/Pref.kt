package com.fennoria.common

import android.content.Intent

/**
 * 設定画面の選択肢の値。
 */
object Pref {

    /**
     * 言語設定の値(言語_国)。空文字列は端末の設定に従う。並びは配列リソース config_locale_names と揃える。
     */
    @JvmField
    val LOCALE_VALUES = arrayOf("", "en_US", "ja_JP")

    /**
     * 画像選択に使う Intent のアクション。並びは配列リソース config_gallery_actions と揃える。
     */
    @JvmField
    val GALLERY_ACTIONS = arrayOf(Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT)

    /**
     * 背景のグラデーションの段階(上端と下端の色の差)。256 はグラデーションなし。
     * 名前は SELECTABLE_GRAD_COLOR_NAMES の同じ位置にある。
     */
    @JvmField
    val SELECTABLE_GRAD_DIFF_LEVELS = intArrayOf(256, 8, 16, 32, -8, -16, -32)

    /**
     * グラデーションの段階の表示名。"None" は画面で「なし」の文言に置き換える。
     */
    @JvmField
    val SELECTABLE_GRAD_COLOR_NAMES = arrayOf("None", "Weak", "Normal", "Strong", "Weak (reverse)", "Normal (reverse)", "Strong (reverse)")
}
