/*
 * Builds the timeline display settings screen and keeps the host activity's preview in step with
 * it. Font size and line spacing are not stored as preferences; they live in TPConfig. Each is
 * shown as an unkeyed entry that opens an up/down dialog, and each dialog step edits TPConfig,
 * saves it, then calls postUpdateSetting to reload config and redraw the preview. The other
 * entries are keyed checkbox and list preferences whose change listener is this fragment, so a
 * change reaches postUpdateSetting through onPreferenceChange after a short delay. The host must
 * be a ConfigActivity, because postUpdateSetting casts to it.
 */
package com.fennoria.config.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Handler
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import c.b.a.a.a.ActionIcons
import c.b.a.a.a.GeneralIcons
import com.fennoria.config.ConfigColor
import com.fennoria.config.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.domain.FontSize
import jp.quasatro.util.MyLog

/**
 * メイン設定「タイムライン表示関係」サブ設定フラグメント
 */
class ConfigSubFragment_TimelineDisplaySettings : ConfigFragmentBase(),
        Preference.OnPreferenceChangeListener {

    /**
     * The summary is the TPConfig value with a percent sign added, so a stored 110 reads "110%".
     */
    private fun getFontSizeSummary(): String {
        return TPConfig.fontSizeList.toString() + "%"
    }

    /**
     * Zero stands for the theme default and shows the theme_default text instead of a percentage;
     * any other value, such as 120, reads "120%".
     */
    private fun getLineSpacingSummary(): String {
        val lineSpacing: String
        if (TPConfig.lineSpacing == 0) {
            lineSpacing = getString(R.string.theme_default)
        } else {
            lineSpacing = "${TPConfig.lineSpacing}%"
        }
        return lineSpacing
    }

    /**
     * Sets the summary from the list's current value, then installs a listener that replaces any
     * listener set earlier on pref.
     */
    private fun mySetListPreferenceSummaryAndPreview(pref: ListPreference) {
        val value = pref.value
        mySetListPreferenceSummary(pref, value)

        // サマリを更新
        pref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(
                    preference: Preference,
                    newValue: Any
            ): Boolean {
                // Forwards to the fragment's own handler first, which schedules the config reload
                // and preview refresh, before the summary is rewritten.
                this@ConfigSubFragment_TimelineDisplaySettings.onPreferenceChange(preference, newValue)
                // ListPreference reports its new value as a String, and this cast relies on that.
                val newValueString = newValue as String
                mySetListPreferenceSummary(pref, newValueString)
                return true
            }
        }
    }

    /**
     * 設定を更新した後の処理
     */
    private fun postUpdateSetting() {
        // The order matters: TPConfig must be reloaded before FontSize reads fontSizeList from it,
        // and the preview is refreshed last so it sees both.
        MyLog.d("ConfigSubFragment_TimelineDisplaySettings.postUpdateSetting")

        // 設定再読み込み
        TPConfig.load(activity)
        FontSize.load(TPConfig.fontSizeList)

        // プレビュー更新
        (activity as ConfigActivity).updatePreviewUIForTimelineDisplaySettings()
    }

    private fun showFontSizeSettingDialog(pref: PreferenceScreen) {
        // If the fragment is no longer attached there is no activity, so no dialog is shown.
        val activity = activity ?: return
        CommonUpDownDialog.show(
                activity,
                R.string.config_font_size,
                object : CommonUpDownDialog.Callback {
                    override fun onZoomIn() {
                        updateFontSize(true)
                    }

                    override fun onZoomOut() {
                        updateFontSize(false)
                    }

                    override fun updateLegend(): String {
                        return getFontSizeSummary()
                    }

                    // Finds where the current size sits in FontSize.fontSizeList and moves one
                    // step. Zoom in moves toward the start of the list and zoom out toward the
                    // end, so the list order decides which way is larger. Example: with five sizes
                    // and an unmatched current value, the start index is 5 / 2 = 2, and zoom in
                    // picks index 1.
                    private fun updateFontSize(isIn: Boolean) {
                        // リスト中の現在の位置を調べる
                        var searchIndex = -1
                        val list = FontSize.fontSizeList
                        for (i in list.indices) {
                            if (list[i] == TPConfig.fontSizeList) {
                                searchIndex = i
                                break
                            }
                        }
                        if (searchIndex == -1) {
                            // 見つからない場合は真ん中を使う
                            searchIndex = FontSize.fontSizeList.size / 2
                        }

                        // 変更
                        if (isIn) {
                            searchIndex--
                        } else {
                            searchIndex++
                        }
                        // Clamps at both ends, so repeated presses at the first or last size keep
                        // that size rather than going out of range.
                        if (searchIndex < 0) {
                            searchIndex = 0
                        } else if (searchIndex >= FontSize.fontSizeList.size) {
                            searchIndex = FontSize.fontSizeList.size - 1
                        }
                        // The value is saved before postUpdateSetting runs, because
                        // postUpdateSetting reloads TPConfig from storage and would otherwise lose
                        // the change.
                        TPConfig.fontSizeList = FontSize.fontSizeList[searchIndex]

                        // 保存
                        TPConfig.save(activity)
                        postUpdateSetting()

                        // サマリも更新
                        pref.summary = getFontSizeSummary()
                    }
                })
    }

    private fun showLineSpacingSettingDialog(pref: PreferenceScreen) {
        val activity = activity ?: return
        CommonUpDownDialog.show(
                activity,
                R.string.config_line_spacing,
                object : CommonUpDownDialog.Callback {
                    override fun onZoomIn() {
                        updateLineSpacing(true)
                    }

                    override fun onZoomOut() {
                        updateLineSpacing(false)
                    }

                    override fun updateLegend(): String {
                        return getLineSpacingSummary()
                    }

                    // Unlike font size, zoom in moves toward the end of this list. Zero sits
                    // between 95 and 105 and stands for the default spacing. Example: 95 is at
                    // index 3; zoom in gives index 4, which stores 0, and the summary then shows
                    // the theme default text. At 150, zoom in stays at 150.
                    private fun updateLineSpacing(isIn: Boolean) {
                        // リスト中の現在の位置を調べる
                        val lineSpacingList = intArrayOf(80, 85, 90, 95, 0, 105, 110, 115, 120, 125, 130, 135, 140, 145, 150)
                        var currentIndex = -1
                        for (i in lineSpacingList.indices) {
                            if (lineSpacingList[i] == TPConfig.lineSpacing) {
                                // ユーザ設定のインデックス保持
                                currentIndex = i
                                break
                            }
                        }
                        // A stored value that is not in the list, such as 100, falls back to the
                        // index of 0, which here is 4, so the next step moves from the default
                        // spacing.
                        if (currentIndex == -1) {
                            // 該当項目なし

                            // 0("既定値"と等価)のインデックスを使う
                            for (i in lineSpacingList.indices) {
                                if (lineSpacingList[i] == 0) {
                                    currentIndex = i
                                    break
                                }
                            }
                            if (currentIndex == -1) {
                                throw IllegalStateException("entryValues に 0 がない")
                            }
                        }

                        // インデックス変更

                        if (isIn) {
                            currentIndex++
                        } else {
                            currentIndex--
                        }
                        if (currentIndex < 0) {
                            currentIndex = 0
                        } else if (currentIndex >= lineSpacingList.size) {
                            currentIndex = lineSpacingList.size - 1
                        }
                        // The spacing is saved before postUpdateSetting runs, because
                        // postUpdateSetting reloads TPConfig from storage.
                        TPConfig.lineSpacing = lineSpacingList[currentIndex]

                        // 保存
                        TPConfig.save(activity)
                        postUpdateSetting()

                        // サマリも更新
                        pref.summary = getLineSpacingSummary()
                    }
                })
    }

    /**
     * The lint suppression covers the SDK_INT check on the emoji icon below.
     */
    @SuppressLint("ObsoleteSdkInt")
    override fun addPreferenceContents(activity: Activity, root: PreferenceScreen) {
        // フォントサイズ設定表示用PreferenceScreen
        val pref = preferenceManager.createPreferenceScreen(activity)
        pref.setTitle(R.string.config_font_size)
        mySetIcon(pref, GeneralIcons.TEXT_WIDTH, ConfigColor.APP)

        // フォントサイズ設定ダイアログの表示
        pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                showFontSizeSettingDialog(pref)
                return true
            }
        }
        root.addPreference(pref)

        // フォントサイズは実体が別なので変更をキャッチして追従する
        root.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                // サマリを更新
                pref.summary = getFontSizeSummary()
                return true
            }
        }
        // サマリを更新
        pref.summary = getFontSizeSummary()

        // 行間設定表示用PreferenceScreen
        val pref2 = preferenceManager.createPreferenceScreen(activity)
        pref2.setTitle(R.string.config_line_spacing)
        mySetIcon(pref2, GeneralIcons.TEXT_HEIGHT, ConfigColor.APP)

        // 行間ダイアログの表示
        pref2.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                showLineSpacingSettingDialog(pref2)
                return true
            }
        }
        root.addPreference(pref2)

        // サマリを更新
        pref2.summary = getLineSpacingSummary()

        // UseRoundedThumbnail : プレビュー対象
        run {
            // The keyed checkboxes below all follow one pattern: the key names the stored boolean,
            // defaultValue applies when nothing is stored yet, and the listener set to this
            // schedules the preview refresh.
            val cb = CheckBoxPreference(activity)
            cb.key = "UseRoundedThumbnail"
            cb.setTitle(R.string.config_use_rounded_thumbnail)
            cb.setSummary(R.string.config_use_rounded_thumbnail_summary)
            mySetIcon(cb, ActionIcons.RECORD, ConfigColor.APP)
            cb.defaultValue = true
            root.addPreference(cb)

            // View 更新用
            cb.onPreferenceChangeListener = this
        }

        // ユーザアイコンサイズ設定 : プレビュー対象
        run {
            val lp = ListPreference(activity)
            lp.key = "ThumbSize"
            lp.setTitle(R.string.config_thumb_size)
            lp.setSummary(R.string.config_thumb_size_summary)
            val thumbEntries = arrayOf(
                    "24",
                    "24 (HighQuality)",
                    "36",
                    "36 (HighQuality)",
                    "48",
                    "48 (HighQuality)",
                    "60",
                    "60 (HighQuality)")
            // Values pair with entries by position. Each plain size stores itself, so "48" is both
            // an entry and the default value. Each HighQuality entry stores its own distinct
            // value.
            val thumbEntryValues = arrayOf("24", "2024", "36", "2036", "48", "3048", "60", "3060")
            lp.entries = thumbEntries
            lp.entryValues = thumbEntryValues
            lp.defaultValue = "48"
            mySetIcon(lp, ActionIcons.VCARD, ConfigColor.APP)
            root.addPreference(lp)

            // View 更新用
            lp.onPreferenceChangeListener = this
        }

        run {
            // 返信ユーザのアイコンを表示するかどうかの設定 : プレビュー対象
            val cb = CheckBoxPreference(activity)
            cb.key = "ShowReplyUserThumbnail"
            cb.setTitle(R.string.config_show_reply_user_thumbnail)
            cb.setSummary(R.string.config_show_reply_user_thumbnail_summary)
            mySetIcon(cb, ActionIcons.VCARD, ConfigColor.APP)
            cb.defaultValue = true
            root.addPreference(cb)

            // View 更新用
            cb.onPreferenceChangeListener = this
        }

        run {
            // ユーザ名を改行するかどうかの設定 : プレビュー対象
            val cb = CheckBoxPreference(activity)
            cb.key = "WrapNameLine"
            cb.setTitle(R.string.config_wrap_name_line)
            cb.setSummary(R.string.config_wrap_name_line_summary)
            mySetIcon(cb, ActionIcons.LIST, ConfigColor.APP)
            cb.defaultValue = true
            root.addPreference(cb)

            // View 更新用
            cb.onPreferenceChangeListener = this
        }

        // 添付画像のサムネイル表示設定 : プレビュー対象
        run {
            val lp = ListPreference(activity)
            lp.key = "PhotoSize"
            lp.setTitle(R.string.config_photo_size)
            lp.setSummary(R.string.config_photo_size_summary)
            val photoEntries = arrayOf(
                    getString(R.string.config_photo_size_hide),
                    "20%",
                    "30%",
                    "40%",
                    "50%")
            // "0" pairs with the hide label; the other values are the percentages shown.
            val photoValues = arrayOf("0", "20", "30", "40", "50")
            lp.entries = photoEntries
            lp.entryValues = photoValues
            lp.defaultValue = "50"
            mySetIcon(lp, ActionIcons.PICTURE, ConfigColor.APP)
            root.addPreference(lp)

            // View 更新用
            lp.onPreferenceChangeListener = this
        }

        // フォロー・フォロワー数の表示
        run {
            val cb = CheckBoxPreference(activity)
            cb.key = "ShowFollowCountOnTL"
            cb.setTitle(R.string.config_show_follow_count_on_timeline)
            cb.setSummary(R.string.config_show_follow_count_on_timeline_summary)
            mySetIcon(cb, ActionIcons.PROGRESS_2, ConfigColor.APP)
            cb.defaultValue = false
            root.addPreference(cb)

            // View 更新用
            cb.onPreferenceChangeListener = this
        }

        // クライアントアプリ名をツイートに表示するかどうかの設定
        run {
            val cb = CheckBoxPreference(activity)
            cb.key = "ShowSourceApp"
            cb.setTitle(R.string.config_show_source_app)
            cb.setSummary(R.string.config_show_source_app_summary)
            mySetIcon(cb, ActionIcons.PROGRESS_2, ConfigColor.APP)
            cb.defaultValue = true
            root.addPreference(cb)

            // View 更新用
            cb.onPreferenceChangeListener = this
        }

        // 画像URLをツイートに表示するかどうかの設定
        run {
            val cb = CheckBoxPreference(activity)
            cb.key = "ShowImageUrl"
            cb.setTitle(R.string.config_show_image_url)
            cb.setSummary(R.string.config_show_image_url_summary)
            mySetIcon(cb, ActionIcons.PICTURE, ConfigColor.APP)
            cb.defaultValue = false
            root.addPreference(cb)

            // View 更新用
            cb.onPreferenceChangeListener = this
        }

        // ツイートに相互フォロー表示するかどうかの設定
        run {
            val cb = CheckBoxPreference(activity)
            cb.key = "ShowMutualIcon"
            cb.setTitle(R.string.config_show_mutual_mark)
            cb.setSummary(R.string.config_show_mutual_mark_summary)
            mySetIcon(cb, GeneralIcons.REFRESH, ConfigColor.APP)
            cb.defaultValue = false
            root.addPreference(cb)

            // View 更新用
            cb.onPreferenceChangeListener = this
        }

        // Emojiサイズの設定
        run {
            val emojiSize = ListPreference(activity)
            emojiSize.key = "EmojiSize"
            emojiSize.setTitle(R.string.config_emoji_size)
            val emojiEntries = arrayOf(
                    "Device",
                    "Small",
                    "Medium",
                    "Large")
            // The displayed labels come from a resource array while the stored values are these
            // English strings. ListPreference pairs the two by index, so the resource array must
            // list the same four choices in the same order. The emojiEntries name holds the
            // values, not the entries.
            emojiSize.setEntries(R.array.config_emoji_size_entries)
            emojiSize.entryValues = emojiEntries
            emojiSize.defaultValue = "Medium"
            // setIcon is only called on ICE_CREAM_SANDWICH or later; on older versions the
            // preference has no icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                emojiSize.setIcon(R.drawable.twemoji_1f603)
            }
            root.addPreference(emojiSize)

            // サマリを更新
            mySetListPreferenceSummaryAndPreview(emojiSize)
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        MyLog.d("ConfigSubFragment_TimelineDisplaySettings.onPreferenceChange")

        // この時点ではまだ設定値が保存されていないため、遅延して処理を実行させる
        Handler().postDelayed({ postUpdateSetting() }, 100)
        return true
    }
}
