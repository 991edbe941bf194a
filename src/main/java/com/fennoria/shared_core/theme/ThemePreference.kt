/*
 * Keeps each theme's design as a theme URL in one shared-preferences entry, stored as a JSON array
 * of {themeId, themeUrl} objects. Both load and save go through loadAll. load finds the entry
 * whose id equals the theme's raw name, then copies the decoded values into the caller's Theme.
 * save reads the whole list, replaces that theme's entry and writes the list back with saveAll.
 * The companion holds the fixed list of selectable main themes and the name arrays built from it.
 */
package com.fennoria.shared_core.theme

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId
import com.fennoria.domain.ThemeName
import jp.quasatro.util.MyLogger
import org.json.JSONArray
import org.json.JSONObject

/*
    テーマデザイン情報のプリファレンス管理クラス
*/
class ThemePreference(
    private val logger: MyLogger
) {
    companion object {
        const val KEY_THEME_DESIGN_URLS = "theme_design_urls"
        const val KEY_THEME_DESIGN_URLS_MIGRATION_DONE = "theme_design_urls_migration_done"

        // 選択可能なメインテーマID
        private val MAIN_THEME_ARRAY: Array<ThemeId> by lazy {
            // This order sets the order of PREF_MAIN_THEME_NAMES and PREF_DARK_THEME_NAMES, and it
            // also limits which theme names ThemeUrlConverter.fromUrl accepts.
            arrayOf(
                ThemeId.Light,
                ThemeId.Dark,
                ThemeId.ResearchGreen,
                ThemeId.Sakura,
                ThemeId.CoralPink,
                ThemeId.CafeLatte,
                ThemeId.Mammoth,
                ThemeId.Tai,
                ThemeId.Paris,
                ThemeId.Green,
                ThemeId.Char,
            )
        }

        // 特殊なダークテーマ
        val DARK_THEME_NAME_SAME_AS_MAIN_THEME = ThemeName("SameAsMainTheme")

        // 頻繁に参照するpref値のリストをあらかじめ作っておく
        val PREF_MAIN_THEME_NAMES: Array<ThemeName> by lazy {
            // fromUrl matches the URL's theme parameter against this array and rejects any name
            // not in it.
            MAIN_THEME_ARRAY.map { it.themeName }.toTypedArray()
        }
        val PREF_DARK_THEME_NAMES: Array<ThemeName> by lazy {
            // The sentinel always comes first, followed only by themes whose isLightTheme is
            // false, in MAIN_THEME_ARRAY order.
            mutableListOf(DARK_THEME_NAME_SAME_AS_MAIN_THEME).apply {
                addAll(MAIN_THEME_ARRAY.filter { !it.isLightTheme }.map { it.themeName })
            }.toTypedArray()
        }
    }

    /**
     * JSON変換
     */
    private fun convertToJson(themeUrlList: List<ThemeUrlEntry>): String {
        val jv = JSONArray()
        // List order is kept in the array, so the order produced by save is the order the entries
        // are stored in.
        themeUrlList.forEach { themeUrl ->
            val jo = JSONObject().apply {
                put("themeId", themeUrl.themeId)
                put("themeUrl", themeUrl.themeUrl)
            }
            jv.put(jo)
        }
        return jv.toString()
    }

    private fun loadAll(): List<ThemeUrlEntry> {
        // If the key is missing the result is an empty list, so load only logs "not found" and
        // save starts from an empty list.
        val jsonStr = PrefUtil.getSharedPreferences().getString(KEY_THEME_DESIGN_URLS, null)
            ?: return emptyList()

        // Malformed JSON, or an element without themeId or themeUrl, throws JSONException here,
        // and it reaches the callers of load and save uncaught.
        val jv = JSONArray(jsonStr)
        return (0 until jv.length()).map { i ->
            jv.getJSONObject(i).run {
                ThemeUrlEntry(
                    themeId = getString("themeId"),
                    themeUrl = ThemeUrl(getString("themeUrl")),
                )
            }
        }.apply {
            // apply returns the list unchanged, so this block only logs.
            logger.dd {
                "loadAll: ${joinToString { it.themeId }}"
            }
        }
    }

    /**
     * 指定テーマのテーマデザイン情報をprefから読み込む（未保存ならデフォルト値のまま）
     *
     * @param theme ロード先のテーマ
     */
    fun load(theme: Theme) {
        val themeUrlEntryList = loadAll()
        // The first entry whose id matches wins, and save keeps at most one entry per id.
        themeUrlEntryList.forEach { (id, url) ->
            if (theme.id.themeName.rawValue == id) {
                // fromUrl builds a new Theme, and copyTo writes its values into the caller's
                // instance so the caller's object stays the one in use. An unknown theme name in
                // the URL throws IllegalStateException from fromUrl.
                val themeTmp = url.toTheme(logger)
                themeTmp.copyTo(theme)
                logger.dd { "load: ${theme.id.themeName.rawValue}" }
                return
            }
        }
        // With no stored entry, the theme passed in is left exactly as it was.
        logger.ww("load: theme not found: ${theme.id.themeName.rawValue}")
    }

    /**
     * 指定テーマのテーマデザイン情報をprefに保存する。
     *
     * @param theme 保存元のテーマ
     */
    fun save(theme: Theme) {
        // This is a read-modify-write: the whole list is read, changed and rewritten on every
        // save.
        val themeUrlEntryList = loadAll().toMutableList()
        val themeUrlStr = theme.toThemeUrl(logger)

        val newId = theme.id.themeName.rawValue
        themeUrlEntryList.run {
            // removeIf then add moves the updated entry to the end. For example, [Light, Dark]
            // after saving Light becomes [Dark, Light].
            removeIf { (id, _) -> id == newId }
            add(ThemeUrlEntry(newId, ThemeUrl(themeUrlStr)))
            logger.dd { "save: 更新後のID: ${joinToString { it.themeId }}" }
        }
        saveAll(themeUrlEntryList)
    }

    /**
     * Replaces the stored list as a whole with the given one; it doesn't merge with what is
     * already stored.
     */
    fun saveAll(themeUrlList: List<ThemeUrlEntry>) {
        // commit = true writes synchronously, so a loadAll right after this sees the new list.
        PrefUtil.getSharedPreferences().edit(commit = true) {
            putString(
                KEY_THEME_DESIGN_URLS,
                convertToJson(themeUrlList)
            )
        }
    }
}
