/*
 * Each public method looks only at the first insertedCount rows after a pinned top row, keeps the
 * rows of one service's type, and counts those the filters let through. A post is mine when a
 * ScreenNameWIN built from its author's name and an instance is in the set given at construction.
 * Every method returns through logCount, which logs the result under target.
 */
package com.fennoria.periodic_job_impl

import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.isRepost
import jp.quasatro.util.MyLogger

/**
 * Counts the new posts of an auto-updated tab that are worth a notification: of the insertedCount
 * newest posts (a pinned post at the top is skipped), those not posted by one of my accounts,
 * without reposts when the tab hides them and without channel notes when the tab excludes them.
 */
class NotificationTargetChecker(
    private val logger: MyLogger,
    private val target: String,
    private val allMyScreenNameWIN: Set<ScreenNameWIN>,
) {

    /**
     * Example: ten rows with a pinned first row and insertedCount 3 give rows 1 to 3. A shorter
     * list yields fewer rows, and an empty one yields none, so the count is 0. take throws on a
     * negative insertedCount.
     */
    private fun newPosts(list: List<ListData>, insertedCount: Int): List<ListData> {
        val start = if (list.firstOrNull()?.pinnedTweet == true) 1 else 0
        return list.drop(start).take(insertedCount)
    }

    /**
     * An author without a name never counts as mine, so the post stays countable.
     */
    private fun isMine(screenName: String?, instanceName: InstanceName): Boolean {
        if (screenName == null) return false
        return ScreenNameWIN(ScreenName(screenName), instanceName) in allMyScreenNameWIN
    }

    /**
     * Returns count unchanged so each caller can log and return in one step, as in "[target]
     * notifiable[2/3]".
     */
    private fun logCount(count: Int, insertedCount: Int): Int {
        logger.dd { "[$target] notifiable[$count/$insertedCount]" }
        return count
    }

    /**
     * Rows of another type, or without a status, are not counted. Authors are always matched on
     * the twitter instance.
     */
    fun getNotifiableTweetsCount(list: List<ListData>, accountIdWIN: AccountIdWIN, insertedCount: Int, retweetDisabled: Boolean): Int {
        val count = newPosts(list, insertedCount).count { data ->
            val status = (data as? StatusListData)?.status ?: return@count false
            !(retweetDisabled && status.isRetweet) && !isMine(status.user?.screenName, InstanceName.twitter)
        }
        return logCount(count, insertedCount)
    }

    fun getNotifiableTootsCount(list: List<ListData>, accountIdWIN: AccountIdWIN, insertedCount: Int, retweetDisabled: Boolean): Int {
        val count = newPosts(list, insertedCount).count { data ->
            val status = (data as? MstStatusListData)?.status ?: return@count false
            val account = status.account
            // acct is "user@host" for a remote account, "user" for one of the tab's instance
            val instanceName = account?.acct?.substringAfter('@', "")?.takeIf { it.isNotEmpty() }
                ?.let { InstanceName(it) } ?: accountIdWIN.instanceName
            // Example: acct "bob@remote" checks bob on remote, while acct "bob" checks bob on the
            // tab account's instance. A boost counts unless retweets are disabled.
            !(retweetDisabled && status.reblog != null) && !isMine(account?.userName, instanceName)
        }
        return logCount(count, insertedCount)
    }

    fun getNotifiableNotesCount(
        list: List<ListData>,
        accountIdWIN: AccountIdWIN,
        insertedCount: Int,
        retweetDisabled: Boolean,
        excludeChannelNotes: Boolean
    ): Int {
        val count = newPosts(list, insertedCount).count { data ->
            val note = (data as? MkyNoteListData)?.note ?: return@count false
            val user = note.user
            // A null host means the user belongs to the tab account's own instance.
            val instanceName = user?.host?.let { InstanceName(it) } ?: accountIdWIN.instanceName
            // A renote that has text (a quote) is not pure, so it still counts when renotes are
            // hidden.
            val pureRenote = note.renote != null && note.text == null
            !(retweetDisabled && pureRenote) &&
                    !(excludeChannelNotes && note.channelId != null) &&
                    !isMine(user?.username, instanceName)
        }
        return logCount(count, insertedCount)
    }

    fun getNotifiableBsPostsCount(list: List<ListData>, accountIdWIN: AccountIdWIN, insertedCount: Int, retweetDisabled: Boolean): Int {
        val count = newPosts(list, insertedCount).count { data ->
            if (data !is BsStatusListData) return@count false
            // The post is read from the shared Bluesky cache by the row id; a row whose post isn't
            // cached is not counted.
            val post = BlueskyDBCache.sBsKeyToStatusCache.get(data.id) ?: return@count false
            !(retweetDisabled && post.isRepost()) && !isMine(post.post.author?.handle, InstanceName.bsky_social)
        }
        return logCount(count, insertedCount)
    }
}
