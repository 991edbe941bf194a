/*
 * Holds the reply target of a tweet being composed, where -1 and null mean unset. The values come
 * from intent extras, survive instance-state save and restore, and are written to and read back
 * from drafts. convertReplyToQuoteTweet turns a reply into a quote tweet: it looks up the status
 * and user in DBCache, moves the status id into the id list, clears both single ids and stores the
 * status link as the attachment URL. Neither instance state nor drafts carry
 * inReplyToStatusIdList.
 */
package com.fennoria.compose.model

import android.os.Bundle
import com.fennoria.compose.draft.Draft
import com.fennoria.db_api.DBCache
import com.fennoria.shared_core.util.TwitterUrlUtil
import jp.quasatro.util.MyLog

class TweetReplyData {

    var inReplyToStatusId = -1L
    var inReplyToStatusIdList: LongArray? = null
    var inReplyToUserId = -1L

    var attachmentUrl: String? = null

    /**
     * True when any of the three targets is set; an attachmentUrl on its own does not count.
     */
    val hasReplyTo: Boolean
        get() = inReplyToStatusId != -1L || inReplyToStatusIdList != null || inReplyToUserId != -1L

    /**
     * Returns null and leaves every field unchanged when the status is not cached or no URL can be
     * built; otherwise it rewrites the fields below and returns the body with a leading mention of
     * the user removed.
     */
    fun convertReplyToQuoteTweet(bodyText: String): String? {
        var convertedBody = bodyText
        MyLog.d("inReplyToStatusId[$inReplyToStatusId]")
        val status = DBCache.sStatusCache.get(inReplyToStatusId)
        if (status == null) {
            MyLog.ee("キャッシュに Status が乗っていない[$inReplyToStatusId]")
            return null
        }

        // A positive stored user id selects the cached user, which may be null; otherwise the
        // status's own user is used.
        val user = if (inReplyToUserId > 0L) {
            DBCache.sUserCacheByUserId.get(inReplyToUserId)
        } else {
            status.user
        }

        // ツイートURLを生成して#QT
        val qtUrl = TwitterUrlUtil.makeStatusUrl(status, user)
        if (qtUrl == null) {
            MyLog.ee("URL生成失敗[$inReplyToStatusId")
            return null
        }
        // Must come after the lookups above, because the status id is read before it is cleared to
        // -1.
        this.inReplyToStatusIdList = longArrayOf(inReplyToStatusId)
        this.inReplyToStatusId = -1
        this.inReplyToUserId = -1
        this.attachmentUrl = qtUrl

        val startWithMention = "@" + user?.screenName
        // The mention counts only if the next character cannot extend a screen name: with user
        // "abc", "@abc hi" becomes "hi", while "@abcd hi" is kept unchanged.
        val nextChar = convertedBody.getOrNull(startWithMention.length)
        val mentionEnds = nextChar == null ||
            !(nextChar in 'a'..'z' || nextChar in 'A'..'Z' || nextChar in '0'..'9' || nextChar == '_')
        if (convertedBody.startsWith(startWithMention, /*ignoreCase=*/true) && mentionEnds) {
            // 投稿文の先頭にメンションがある場合は削除
            convertedBody = convertedBody.substring(startWithMention.length).trim()
        }
        MyLog.dd("convertedBody[$convertedBody]")
        return convertedBody
    }

    // ------ inReplyToStatusId
    fun loadFromExtras(extras: Bundle) {
        // Missing keys give -1 or null, so this replaces every field, including any list set
        // earlier.
        inReplyToStatusId = extras.getLong("IN_REPLY_TO_STATUS_ID", -1)
        inReplyToUserId = extras.getLong("IN_REPLY_TO_USER_ID", -1)
        inReplyToStatusIdList = extras.getLongArray("IN_REPLY_TO_STATUS_ID_LIST")
        // 付加URL
        attachmentUrl = extras.getString("ATTACHMENT_URL")
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Missing id keys keep the current values, but a missing AttachmentUrl sets it to null.
        inReplyToStatusId = savedInstanceState.getLong("InReplyToStatusId", inReplyToStatusId)
        inReplyToUserId = savedInstanceState.getLong("InReplyToUserId", inReplyToUserId)
        attachmentUrl = savedInstanceState.getString("AttachmentUrl")
    }

    fun onSaveInstanceState(outState: Bundle) {
        // 返信先の永続化
        outState.putLong("InReplyToStatusId", inReplyToStatusId)
        outState.putLong("InReplyToUserId", inReplyToUserId)
        outState.putString("AttachmentUrl", attachmentUrl)
    }

    fun restoreFromDraft(draft: Draft) {
        inReplyToUserId = draft.getLong("in_reply_to_user_id", -1)
        MyLog.i("draft: in_reply_to_user_id[$inReplyToUserId]")
        inReplyToStatusId = draft.getLong("in_reply_to_status_id", -1)
        MyLog.i("draft: in_reply_to_status_id[$inReplyToStatusId]")

        // Drafts hold no id list, so any list from an earlier conversion is dropped.
        inReplyToStatusIdList = null

        attachmentUrl = draft.attachmentUrl
        MyLog.i("draft: attachmentUrl[$attachmentUrl]")
    }

    /**
     * Writes the keys that restoreFromDraft reads back; the attachment is read there through
     * draft.attachmentUrl.
     */
    fun saveToDraft(draft: Draft) {
        // save inReplyToUserId
        draft.put("in_reply_to_user_id", inReplyToUserId)

        // save inReplyToStatusId
        draft.put("in_reply_to_status_id", inReplyToStatusId)

        // save attachmentUrl
        draft.put("attachment_url", attachmentUrl)
    }
}
