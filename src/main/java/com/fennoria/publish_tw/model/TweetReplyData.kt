/*
 * Holds the reply target of a tweet being composed: a status id, a user id, a list of status ids
 * and an attachment URL. The values are loaded from intent extras, a draft or saved instance
 * state, and written back to drafts and instance state, each source using its own key names.
 * convertReplyToQuoteTweet turns a reply into a quote tweet: it moves the status id into the list,
 * resets both ids, puts the status URL in attachmentUrl and strips the leading mention from the
 * body. An id of -1 means unset.
 */
package com.fennoria.publish_tw.model

import android.os.Bundle
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.publish_common.draft.Draft
import jp.quasatro.util.MyLog

/**
 * 返信関係の情報
 */
class TweetReplyData {
    /**
     * Any negative value counts as no reply target for the account-switch presenter, which checks
     * `< 0`.
     */
    var inReplyToStatusId: Long = -1
    var inReplyToUserId: Long = -1
    /**
     * Never written to a draft, and restoreFromDraft clears it; it is kept only in instance state.
     */
    var inReplyToStatusIdList: LongArray? = null
    var attachmentUrl: String? = null

    fun loadFromExtras(extras: Bundle) {
        inReplyToStatusId = extras.getLong("IN_REPLY_TO_STATUS_ID", -1)
        inReplyToUserId = extras.getLong("IN_REPLY_TO_USER_ID", -1)
        inReplyToStatusIdList = extras.getLongArray("IN_REPLY_TO_STATUS_ID_LIST")
        attachmentUrl = extras.getString("ATTACHMENT_URL")
    }

    fun restoreFromDraft(draft: Draft) {
        // Draft keys are snake_case and differ from the instance-state keys, so the two stores are
        // not interchangeable.
        inReplyToUserId = draft.getLong("in_reply_to_user_id", -1)
        MyLog.i("draft: in_reply_to_user_id[$inReplyToUserId]")
        inReplyToStatusId = draft.getLong("in_reply_to_status_id", -1)
        MyLog.i("draft: in_reply_to_status_id[$inReplyToStatusId]")
        inReplyToStatusIdList = null
        attachmentUrl = draft.attachmentUrl
        MyLog.i("draft: attachmentUrl[$attachmentUrl]")
    }

    fun saveToDraft(draft: Draft) {
        draft.put("in_reply_to_user_id", inReplyToUserId)
        draft.put("in_reply_to_status_id", inReplyToStatusId)
        draft.put("attachment_url", attachmentUrl)
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("InReplyToStatusId", inReplyToStatusId)
        outState.putLong("InReplyToUserId", inReplyToUserId)
        outState.putString("AttachmentUrl", attachmentUrl)
        outState.putLongArray("InReplyToStatusIdList", inReplyToStatusIdList)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Missing long entries keep the current value, but a missing string or array becomes null.
        inReplyToStatusId = savedInstanceState.getLong("InReplyToStatusId", inReplyToStatusId)
        inReplyToUserId = savedInstanceState.getLong("InReplyToUserId", inReplyToUserId)
        attachmentUrl = savedInstanceState.getString("AttachmentUrl")
        inReplyToStatusIdList = savedInstanceState.getLongArray("InReplyToStatusIdList")
    }

    val hasReplyTo: Boolean
        get() {
            // True if any one of the three is set; after convertReplyToQuoteTweet both ids are -1
            // but the list is non-null, so it stays true.
            return inReplyToStatusId != (-1).toLong() || inReplyToStatusIdList != null || inReplyToUserId != (-1).toLong()
        }

    /**
     * 返信欄のツイートを参照リツイートに変換する
     *
     * @param bodyText 本文
     * @return 変換後の本文。変換に失敗した場合は null
     */
    fun convertReplyToQuoteTweet(bodyText: String): String? {
        val relateData = this
        MyLog.d("inReplyToStatusId[${relateData.inReplyToStatusId}]")

        // 返信元ステータスの取得
        val cache = TwitterDBCache
        // Only the in-memory status cache is consulted; on a miss this returns null and leaves
        // every field unchanged.
        val relateTweet = cache.sStatusCache.get(relateData.inReplyToStatusId) ?: run {
            MyLog.ee("キャッシュに Status が乗っていない[${relateData.inReplyToStatusId}]")
            return null
        }

        // 返信元ユーザーの取得
        val relateTweetUser = if (relateData.inReplyToUserId > 0) {
            cache.sUserCacheByUserId.get(relateData.inReplyToUserId)
        } else {
            relateTweet.getUser()
        }

        // This also returns before any field is written, so the fields change only after both the
        // status lookup and URL building succeed.
        val urlString = TwitterUrlUtil.makeStatusUrl(relateTweet, relateTweetUser) ?: run {
            MyLog.ee("URL生成失敗[" + relateData.inReplyToStatusId)
            return null
        }
        // The status id has to be copied into the list before it is reset to -1 on the next line.
        relateData.inReplyToStatusIdList = longArrayOf(relateData.inReplyToStatusId)
        relateData.inReplyToStatusId = -1
        relateData.inReplyToUserId = -1

        // Attachment の URL 部分に設定する
        relateData.attachmentUrl = urlString

        // 先頭の「@xxx」を削除
        val replyToScreenNameTag = "@" + relateTweetUser?.screenName

        var body = bodyText
        // Case-insensitive match, then trimmed. For screen name "abc", "@ABC hello" becomes
        // "hello"; "@abcd hello" names another user and stays.
        val nextChar = body.getOrNull(replyToScreenNameTag.length)
        val mentionEnds = nextChar == null ||
            !(nextChar in 'a'..'z' || nextChar in 'A'..'Z' || nextChar in '0'..'9' || nextChar == '_')
        if (body.startsWith(replyToScreenNameTag, ignoreCase = true) && mentionEnds) {
            body = body.substring(replyToScreenNameTag.length).trim()
        }
        MyLog.dd("convertedBody[$body]")
        // If there is no leading mention, the body is returned unchanged and not trimmed.
        return body
    }
}
