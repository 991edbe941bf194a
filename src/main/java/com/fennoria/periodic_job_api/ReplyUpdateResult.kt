package com.fennoria.periodic_job_api

import com.fennoria.domain.AccountIdWIN
import mastodon4j.api.entity.Notification
import misskey4j.entity.Note
import twitter4j.Status

/**
 * Result of one reply tab update: for each fetched account, its newest reply, or null when there
 * was none. elapsed is the time the update took in milliseconds.
 */
class ReplyUpdateResult(val elapsed: Long) {
    val accountIdToLatestTweetMap = HashMap<AccountIdWIN, Status?>()
    val accountIdToLatestMstNotificationMap = HashMap<AccountIdWIN, Notification?>()
    val accountIdToLatestMkyNoteMap = HashMap<AccountIdWIN, Note?>()
}
