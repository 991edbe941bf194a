/*
 * Holds the reply, quote, edit, content-warning, sensitivity and visibility settings of a post
 * being composed, and moves them between launch extras, saved instance state and drafts.
 * loadFromExtras sets the starting values, onSaveInstanceState and onRestoreInstanceState
 * round-trip through a Bundle, and saveToDraft and restoreFromDraft round-trip through a Draft.
 * Each store uses its own key names, so each save and restore pair must agree. The edit attachment
 * URLs and descriptions are read only from extras and are never saved to state or drafts.
 */
package com.fennoria.publish_mst.model

import android.os.Bundle
import com.fennoria.publish_common.draft.Draft
import jp.quasatro.util.MyLog
import mastodon4j.api.entity.Status

class TootReplyData {
    var editStatusId: String? = null

    var inReplyToStatusId: String? = null

    val hasReplyTo: Boolean
        get() = inReplyToStatusId != null

    var quoteId: String? = null

    var sensitive = false
    var spoilerEnabled = false
    var spoilerText: String? = null
    /**
     * Stays Public until one of the load or restore methods sets it.
     */
    var visibility = Status.Visibility.Public
    // 編集時属性
    var editAttachedFileUrls: List<String>? = null
    var editAttachedFileDescriptions: List<String>? = null

    fun loadFromExtras(extras: Bundle, initialVisibility: Status.Visibility) {
        // リプライ先など状態を復元

        // 編集対象ID(optional)
        editStatusId = extras.getString("EDIT_STATUS_ID")
        // 編集時URL情報(optional)
        editAttachedFileUrls = extras.getStringArray("EDIT_ATTACHED_FILE_URLS")?.toList()
        // 編集時Description情報(optional)
        editAttachedFileDescriptions =
            extras.getStringArray("EDIT_ATTACHED_FILE_DESCRIPTIONS")?.toList()

        // リプライ先など
        inReplyToStatusId = extras.getString("IN_REPLY_TO_STATUS_ID")
        quoteId = extras.getString("QUOTE_ID")

        // CW
        spoilerEnabled = extras.getBoolean("SPOILER_ENABLED")
        spoilerText = extras.getString("SPOILER_TEXT")

        // Sensitive
        sensitive = extras.getBoolean("SENSITIVE")

        // 公開範囲
        val visibilityStr = extras.getString("VISIBILITY") ?: initialVisibility.value
        MyLog.dd("visibility[$visibilityStr]")
        visibility =
            Status.Visibility.fromString(visibilityStr)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Passing the current value as the default keeps it when the key is missing. By contrast,
        // quoteId, the spoiler fields and sensitive are reset to null or false when their keys are
        // absent.
        editStatusId = savedInstanceState.getString("editStatusId", editStatusId)

        inReplyToStatusId = savedInstanceState.getString("InReplyToStatusId", inReplyToStatusId)

        quoteId = savedInstanceState.getString("quoteId")

        spoilerEnabled = savedInstanceState.getBoolean("SpoilerEnabled")
        spoilerText = savedInstanceState.getString("SpoilerText")
        sensitive = savedInstanceState.getBoolean("Sensitive")

        // 公開範囲
        savedInstanceState.getString("Visibility").let {
            MyLog.dd("visibility[$it]")
            visibility = Status.Visibility.fromString(it ?: "")
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("editStatusId", editStatusId)

        outState.putString("InReplyToStatusId", inReplyToStatusId)

        // Written only when non-null, and a missing key restores as null.
        quoteId?.let {
            outState.putString("quoteId", it)
        }

        outState.putBoolean("SpoilerEnabled", spoilerEnabled)
        outState.putString("SpoilerText", spoilerText)
        outState.putBoolean("Sensitive", sensitive)

        // 公開範囲
        outState.putString("Visibility", visibility.value)
    }

    fun restoreFromDraft(draft: Draft) {
        // 下書き復元
        editStatusId = draft.getString("editStatusId")

        inReplyToStatusId = draft.getString("in_reply_to_status_id")
        MyLog.ii("draft: editStatusId[$editStatusId], in_reply_to_status_id[$inReplyToStatusId]")

        quoteId = draft.getString("quoteId")
        MyLog.ii("draft: quoteId[$quoteId]")

        // Falls back to false when the draft has no such key.
        spoilerEnabled = draft.optBoolean("spoilerEnabled", false)
        spoilerText = draft.spoilerText
        sensitive = draft.optBoolean("sensitive", false)

        // 公開範囲
        val visibilityA = draft.visibilityValue
        visibility = Status.Visibility.fromString(visibilityA ?: "")
    }

    fun saveToDraft(draft: Draft) {
        // These key names must match the ones read in restoreFromDraft.
        draft.put("editStatusId", editStatusId)

        draft.put("in_reply_to_status_id", inReplyToStatusId)

        quoteId?.let {
            draft.put("quoteId", it)
        }

        draft.put("spoilerEnabled", spoilerEnabled)
        draft.spoilerText = spoilerText
        draft.put("sensitive", sensitive)

        // 公開範囲
        draft.visibilityValue = visibility.value
    }

}
