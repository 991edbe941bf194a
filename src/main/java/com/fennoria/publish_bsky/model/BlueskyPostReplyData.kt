package com.fennoria.publish_bsky.model

import android.os.Bundle
import com.fennoria.core_bsky.BsSensitiveType
import com.fennoria.publish_common.draft.Draft

/**
 * The Bluesky compose screen's state beside the body: reply and quote targets (taken from the
 * intent's IN_REPLY_TO_POST_URI / QUOTE_URI), the self label, the languages (comma separated),
 * who may reply and whether quoting is turned off. Kept through saved instance state and drafts.
 */
class BlueskyPostReplyData {
    var inReplyToPostUri: String? = null
    var quoteUri: String? = null
    var sensitiveType: BsSensitiveType? = null
    var langs: String? = null
    var threadgateValue: ThreadgateValue = ThreadgateValue.everybody
    var disableQuote = false
    /** Bluesky has no content warning; the account switch to Mastodon/Misskey hands it on. */
    var spoilerEnabled = false

    val hasReplyTo: Boolean
        get() = inReplyToPostUri != null

    val hasQuote: Boolean
        get() = quoteUri != null

    /** The languages as a list; empty when none is chosen. */
    val langsAsStringList: List<String>
        get() = langs?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()

    fun loadFromExtras(extras: Bundle) {
        inReplyToPostUri = extras.getString("IN_REPLY_TO_POST_URI")
        quoteUri = extras.getString("QUOTE_URI")
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("InReplyToPostUri", inReplyToPostUri)
        outState.putString("QuoteUri", quoteUri)
        outState.putString("SensitiveLabel", sensitiveType?.rawValue)
        outState.putString("Langs", langs)
        outState.putString("ThreadgateType", threadgateValue.type.value)
        outState.putString("ThreadgateListUri", threadgateValue.listUri)
        outState.putString("ThreadgateListName", threadgateValue.listName)
        outState.putBoolean("DisableQuote", disableQuote)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        inReplyToPostUri = savedInstanceState.getString("InReplyToPostUri")
        quoteUri = savedInstanceState.getString("QuoteUri")
        sensitiveType = BsSensitiveType.fromString(savedInstanceState.getString("SensitiveLabel"))
        langs = savedInstanceState.getString("Langs")
        threadgateValue = threadgateValueOf(
            savedInstanceState.getString("ThreadgateType"),
            savedInstanceState.getString("ThreadgateListUri"),
            savedInstanceState.getString("ThreadgateListName"),
        )
        disableQuote = savedInstanceState.getBoolean("DisableQuote")
    }

    fun saveToDraft(draft: Draft) {
        draft.put("in_reply_to_post_uri", inReplyToPostUri)
        draft.put("quote_uri", quoteUri)
        draft.put("sensitive_label", sensitiveType?.rawValue)
        draft.put("langs", langs)
        draft.put("threadgate_type", threadgateValue.type.value)
        draft.put("threadgate_list_uri", threadgateValue.listUri)
        draft.put("threadgate_list_name", threadgateValue.listName)
        draft.put("disable_quote", disableQuote)
    }

    fun restoreFromDraft(draft: Draft) {
        inReplyToPostUri = draft.getString("in_reply_to_post_uri")
        quoteUri = draft.getString("quote_uri")
        sensitiveType = BsSensitiveType.fromString(draft.getString("sensitive_label"))
        langs = draft.getString("langs")
        threadgateValue = threadgateValueOf(
            draft.getString("threadgate_type"),
            draft.getString("threadgate_list_uri"),
            draft.getString("threadgate_list_name"),
        )
        disableQuote = draft.optBoolean("disable_quote", false)
    }

    /** A missing or unknown type is Everybody. */
    private fun threadgateValueOf(type: String?, listUri: String?, listName: String?): ThreadgateValue =
        ThreadgateValue(type?.let { ThreadgateType.fromValue(it) } ?: ThreadgateType.Everybody, listUri, listName)
}
