/*
 * Holds the recipient and the message being replied to for a direct-message reply, with -1 meaning
 * an id is absent. Values are read from launch extras, saved instance state or a draft, and
 * written back to state or a draft. Each route uses its own key names, so saved values are read
 * back only by the matching route.
 */
package com.fennoria.publish_common.model

import android.os.Bundle

import com.fennoria.publish_common.draft.Draft

import jp.quasatro.util.MyLog

/**
 * ダイレクトメッセージ返信用データ
 */
class MessageReplyData { // ダイレクトメッセージ返信
    // 一時的データの一時保存用
    var recipientScreenName: String? = null
    var replyToMessageId: Long = -1
    var recipientId: Long = -1

    fun loadFromExtras(extras: Bundle) {
        replyToMessageId = extras.getLong("REPLY_TO_MESSAGE_ID", -1)
        recipientScreenName = extras.getString("RECIPIENT_SCREEN_NAME")
        // A missing RECIPIENT_ID yields -1.
        recipientId = extras.getLong("RECIPIENT_ID", -1)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        replyToMessageId = savedInstanceState.getLong("ReplyToMessageId", replyToMessageId)
        // Unlike the two ids, which keep their current value when the key is missing, a missing
        // screen name resets the field to null.
        recipientScreenName = savedInstanceState.getString("RecipientScreenName")
        recipientId = savedInstanceState.getLong("RecipientId", recipientId)
    }

    fun restoreFromDraft(draft: Draft) {
        // A draft without a name gives an empty string here, not null.
        recipientScreenName = draft.getString("recipient_screen_name") ?: ""
        MyLog.i("draft: recipient_screen_name[" + recipientScreenName + "]")
        recipientId = draft.getLong("recipient_id", -1)
        MyLog.i("draft: recipient_id[" + recipientId + "]")
        replyToMessageId = draft.getLong("reply_to_message_id", -1)
        MyLog.i("draft: reply_to_message_id[" + replyToMessageId + "]")
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("ReplyToMessageId", replyToMessageId)
        outState.putString("RecipientScreenName", recipientScreenName)
        outState.putLong("RecipientId", recipientId)
    }

    fun saveToDraft(draft: Draft) {
        draft.put("recipient_screen_name", recipientScreenName)
        draft.put("recipient_id", recipientId)
        draft.put("reply_to_message_id", replyToMessageId)
    }
}
