/*
 * Holds the per-note compose options and moves them between three stores: the launch intent
 * extras, the activity's saved instance state Bundle and a Draft. The options are channel, reply
 * or quote target, visibility, local-only, the sensitive and spoiler flags, and the attachment
 * lists used when editing. Each store spells its keys differently: IN_REPLY_TO_STATUS_ID in
 * extras, InReplyToStatusId in the Bundle and in_reply_to_status_id in the draft. Because of this,
 * a save method and its matching restore method must change their keys together. Only
 * loadFromExtras fills the attachment lists.
 */
package com.fennoria.compose_mky.model

import android.os.Bundle

import com.fennoria.compose.draft.Draft
import com.fennoria.domain_fediverse.MkyVisibilityType

import jp.quasatro.util.MyLog

class NoteReplyData {
    var channelId: String? = null
    var channelName: String? = null
    var inReplyToStatusId: String? = null
    var quoteId: String? = null
    var visibility: MkyVisibilityType = MkyVisibilityType.Public
    var localOnly = false
    var sensitive = false
    var spoilerEnabled = false
    var spoilerText: String? = null
    var editAttachedFileUrls: List<String>? = null
    var editAttachedFileDescriptions: List<String>? = null

    val hasChannelId: Boolean
        get() = channelId != null

    val hasReplyTo: Boolean
        get() = inReplyToStatusId != null


    /**
     * Visibility is resolved in two steps. It takes the VISIBILITY extra, or initialVisibility
     * when that extra is absent. A string that fromValueOrNull does not recognise falls back to
     * Public. LOCAL_ONLY uses localOnlyDefault only when the extra is missing.
     */
    fun loadFromExtras(extras: Bundle, initialVisibility: MkyVisibilityType, localOnlyDefault: Boolean) {
        editAttachedFileUrls = extras.getStringArray("EDIT_ATTACHED_FILE_URLS")?.toList()
        editAttachedFileDescriptions = extras.getStringArray("EDIT_ATTACHED_FILE_DESCRIPTIONS")?.toList()

        channelId = extras.getString("CHANNEL_ID")
        channelName = extras.getString("CHANNEL_NAME")
        inReplyToStatusId = extras.getString("IN_REPLY_TO_STATUS_ID")
        quoteId = extras.getString("QUOTE_ID")
        spoilerEnabled = extras.getBoolean("SPOILER_ENABLED")
        spoilerText = extras.getString("SPOILER_TEXT")
        sensitive = extras.getBoolean("SENSITIVE")

        val visibilityValue = extras.getString("VISIBILITY") ?: initialVisibility.rawValue
        MyLog.dd("visibility[$visibilityValue]")
        val findVisibility = MkyVisibilityType.fromValueOrNull(visibilityValue)
        visibility = findVisibility ?: MkyVisibilityType.Public
        localOnly = extras.getBoolean("LOCAL_ONLY", localOnlyDefault)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The current value is passed as the default, so a missing or null saved entry keeps what
        // loadFromExtras set. The quoteId and the flags below behave differently and become null
        // or false instead.
        channelId = savedInstanceState.getString("CHANNEL_ID", channelId)
        channelName = savedInstanceState.getString("CHANNEL_NAME", channelName)
        inReplyToStatusId = savedInstanceState.getString("InReplyToStatusId", inReplyToStatusId)
        // This pairs with onSaveInstanceState, which writes quoteId only when it is non-null, so
        // an absent key restores as null.
        quoteId = savedInstanceState.getString("quoteId")
        spoilerEnabled = savedInstanceState.getBoolean("SpoilerEnabled")
        spoilerText = savedInstanceState.getString("SpoilerText")
        sensitive = savedInstanceState.getBoolean("Sensitive")
        val visibilityValue = savedInstanceState.getString("Visibility")
        MyLog.dd("visibility[$visibilityValue]")
        visibility = MkyVisibilityType.fromValue(visibilityValue ?: "")
        localOnly = savedInstanceState.getBoolean("LocalOnly")
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("CHANNEL_ID", channelId)
        outState.putString("CHANNEL_NAME", channelName)
        outState.putString("InReplyToStatusId", inReplyToStatusId)
        if (quoteId != null) {
            outState.putString("quoteId", quoteId)
        }
        outState.putBoolean("SpoilerEnabled", spoilerEnabled)
        outState.putString("SpoilerText", spoilerText)
        outState.putBoolean("Sensitive", sensitive)
        // Visibility is stored as its rawValue string, and onRestoreInstanceState parses it back
        // with fromValue.
        outState.putString("Visibility", visibility.rawValue)
        outState.putBoolean("LocalOnly", localOnly)
    }

    fun restoreFromDraft(draft: Draft) {
        this.channelId = draft.getString("CHANNEL_ID")
        this.channelName = draft.getString("CHANNEL_NAME")
        this.inReplyToStatusId = draft.getString("in_reply_to_status_id")
        MyLog.ii("draft: in_reply_to_status_id[$inReplyToStatusId]")
        this.quoteId = draft.getString("quoteId")
        MyLog.ii("draft: quoteId[$quoteId]")
        // Missing draft entries read as false, so a draft saved without these keys restores with
        // the flags off.
        this.spoilerEnabled = draft.optBoolean("spoilerEnabled", false)
        this.spoilerText = draft.spoilerText
        this.sensitive = draft.optBoolean("sensitive", false)
        this.visibility = MkyVisibilityType.fromValue(draft.visibilityValue ?: "")
        this.localOnly = draft.optBoolean("LocalOnly", false)
    }

    fun saveToDraft(draft: Draft) {
        draft.put("CHANNEL_ID", this.channelId) // maybe null
        draft.put("CHANNEL_NAME", this.channelName) // maybe null
        draft.put("in_reply_to_status_id", this.inReplyToStatusId) // maybe null
        if (this.quoteId != null) { // don't put null
            draft.put("quoteId", this.quoteId)
        }
        draft.put("spoilerEnabled", this.spoilerEnabled)
        // The spoilerText and visibility values go through dedicated Draft properties rather than
        // put, and restoreFromDraft reads them back the same way.
        draft.spoilerText = this.spoilerText // maybe null
        draft.put("sensitive", this.sensitive)
        draft.visibilityValue = this.visibility.rawValue
        draft.put("LocalOnly", this.localOnly)
    }
}
