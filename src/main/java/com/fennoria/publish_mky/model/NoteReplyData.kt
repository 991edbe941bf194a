/*
 * Holds the reply, quote, channel, content-warning, sensitivity, visibility and local-only
 * settings of a note being composed, and moves them between three stores: Intent extras (read
 * only), the saved instance-state Bundle, and a Draft. Each store spells its keys differently, for
 * example IN_REPLY_TO_STATUS_ID in extras, InReplyToStatusId in instance state and
 * in_reply_to_status_id in drafts, so a save and its matching restore must be changed together.
 * onRestoreInstanceState keeps the current channel and reply values when their keys are missing,
 * so it is meant to run after loadFromExtras has filled them.
 */
package com.fennoria.publish_mky.model

import android.os.Bundle
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.publish_common.draft.Draft
import jp.quasatro.util.MyLog

class NoteReplyData {
    var inReplyToStatusId: String? = null
    var quoteId: String? = null
    var channelId: String? = null
    var channelName: String? = null
    var spoilerEnabled = false
    var spoilerText: String? = null
    var sensitive = false
    var visibility: MkyVisibilityType = MkyVisibilityType.Public
    var localOnly = false

    /**
     * These lists are set only from Intent extras; the instance-state and draft methods neither
     * save nor restore them.
     */
    var editAttachedFileUrls: List<String>? = null
    var editAttachedFileDescriptions: List<String>? = null

    /**
     * A quote target does not count here; only inReplyToStatusId decides.
     */
    val hasReplyTo: Boolean
        get() = inReplyToStatusId != null

    val hasChannelId: Boolean
        get() = channelId != null

    /**
     * Intentからの復帰
     */
    fun loadFromExtras(extras: Bundle, initialVisibility: MkyVisibilityType, defalutLocalOnly: Boolean) {

        // 編集時の添付ファイル情報
        editAttachedFileUrls = extras.getStringArray("EDIT_ATTACHED_FILE_URLS")?.toList()
        editAttachedFileDescriptions = extras.getStringArray("EDIT_ATTACHED_FILE_DESCRIPTIONS")?.toList()

        // チャンネル情報(なければnull)
        channelId = extras.getString("CHANNEL_ID")
        channelName = extras.getString("CHANNEL_NAME")

        // 返信先ステータスID（なければnull）
        inReplyToStatusId = extras.getString("IN_REPLY_TO_STATUS_ID")
        quoteId = extras.getString("QUOTE_ID")

        // Spoiler使用フラグ
        spoilerEnabled = extras.getBoolean("SPOILER_ENABLED")

        // スポイラー入力値
        spoilerText = extras.getString("SPOILER_TEXT")

        sensitive = extras.getBoolean("SENSITIVE")

        // When VISIBILITY is absent, the caller's initialVisibility is used. When it is present
        // but fromValueOrNull does not recognise it, the result is null and Public is chosen
        // instead.
        val visibilityValue = extras.getString("VISIBILITY")
                ?: run {
                    // なければデフォルト値にするよう引数から指定する
                    initialVisibility.rawValue
                }
        MyLog.dd("visibility[$visibilityValue]")
        visibility = MkyVisibilityType.fromValueOrNull(visibilityValue) ?: MkyVisibilityType.Public

        // Unlike the other flags, a missing LOCAL_ONLY falls back to the caller's default rather
        // than to false.
        localOnly = extras.getBoolean("LOCAL_ONLY", defalutLocalOnly)
    }

    /**
     * インスタンス状態の復帰
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // チャンネル情報(なければnull)
        channelId = savedInstanceState.getString("CHANNEL_ID", channelId)
        channelName = savedInstanceState.getString("CHANNEL_NAME", channelName)

        // 返信先ステータスID（なければnull）
        inReplyToStatusId = savedInstanceState.getString("InReplyToStatusId", inReplyToStatusId)
        // There is no fallback here, so a missing quoteId clears the field. This matches
        // onSaveInstanceState, which writes the key only when a quote is set.
        quoteId = savedInstanceState.getString("quoteId")

        // 警告フラグ
        spoilerEnabled = savedInstanceState.getBoolean("SpoilerEnabled")
        // 警告の文字列
        spoilerText = savedInstanceState.getString("SpoilerText")
        // 刺激フラグ
        sensitive = savedInstanceState.getBoolean("Sensitive")
        // 公開範囲
        val visibilityValue = savedInstanceState.getString("Visibility")
        MyLog.dd("visibility[$visibilityValue]")
        // A missing Visibility is passed on as an empty string rather than null.
        visibility = MkyVisibilityType.fromValue(visibilityValue ?: "")

        localOnly = savedInstanceState.getBoolean("LocalOnly")
    }

    /**
     * インスタンス状態の保存
     */
    fun onSaveInstanceState(outState: Bundle) {
        // チャンネル情報(なければnull)
        outState.putString("CHANNEL_ID", channelId)
        outState.putString("CHANNEL_NAME", channelName)

        outState.putString("InReplyToStatusId", inReplyToStatusId)
        quoteId?.also { outState.putString("quoteId", it) }
        // 警告フラグ
        outState.putBoolean("SpoilerEnabled", spoilerEnabled)
        // 警告の文字列
        outState.putString("SpoilerText", spoilerText)
        // 刺激フラグ
        outState.putBoolean("Sensitive", sensitive)
        // 公開範囲
        outState.putString("Visibility", visibility.rawValue)

        // ローカルだけに配信
        outState.putBoolean("LocalOnly", localOnly)
    }

    fun restoreFromDraft(draft: Draft) {
        // チャンネル情報(なければnull)
        channelId = draft.getString("CHANNEL_ID")
        channelName = draft.getString("CHANNEL_NAME")
        // 返信先のステータスID
        inReplyToStatusId = draft.getString("in_reply_to_status_id")
        MyLog.ii("draft: in_reply_to_status_id[$inReplyToStatusId]")
        quoteId = draft.getString("quoteId")
        MyLog.ii("draft: quoteId[$quoteId]")
        // スポイラー入力フラグ
        spoilerEnabled = draft.optBoolean("spoilerEnabled", false)
        // スポイラーの文字列
        spoilerText = draft.spoilerText
        // 刺激フラグ
        sensitive = draft.optBoolean("sensitive", false)
        // 公開設定
        visibility = MkyVisibilityType.fromValue(draft.visibilityValue ?: "")
        // ローカルだけに配信
        localOnly = draft.optBoolean("LocalOnly", false)
    }

    fun saveToDraft(draft: Draft) {
        // チャンネル情報(なければnull)
        draft.put("CHANNEL_ID", channelId)
        draft.put("CHANNEL_NAME", channelName)
        // 返信先ID(なければnull)
        draft.put("in_reply_to_status_id", inReplyToStatusId)
        // This key is written only when a quote is set; restoreFromDraft reads the same quoteId
        // key.
        quoteId?.also { draft.put("quoteId", it) }
        // ContentWarning有効/無効
        draft.put("spoilerEnabled", spoilerEnabled)
        // ContentWarningの文字列
        draft.spoilerText = spoilerText
        // 刺激フラグ
        draft.put("sensitive", sensitive)
        // visibilityの下書き保存
        draft.visibilityValue = visibility.rawValue
        // ローカルだけに配信
        draft.put("LocalOnly", localOnly)
    }
}
