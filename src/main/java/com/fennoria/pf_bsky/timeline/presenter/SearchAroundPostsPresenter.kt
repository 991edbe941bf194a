/*
 * Finds a chosen post in a user's timeline and opens that timeline positioned at it.
 * gatherAroundSearchTarget collects candidate users from a post and pairs each with that post. For
 * a repost these are the original author and the reposter; otherwise only the author.
 * selectSearchAroundPostsUser shows a picker when more than one distinct account remains.
 * startSearch checks the network, then passes the post's cid, creation date and author did to
 * SearchAroundPostsLogic, whose found callback opens the user timeline. The list-based entry
 * points first return early if a job is already running.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.core_bsky.getCreatedAtAsDate
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.domain_bsky.getKey
import com.fennoria.domain_bsky.isRepost
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.shared_core.util.NetworkUtil
import java.util.Date
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class SearchAroundPostsPresenter(private val f: BsTimelineFragment) {
    private val logger: MyLogger = f.logger

    private fun checkCurrentJobRunning(): Boolean {
        return f.pagerFragmentViewModel.showToastIfCurrentJobRunning()
    }

    /**
     * Keeps users and statuses as parallel lists, where statuses[i] is the post that produced
     * users[i]. A user whose did is already present is skipped together with its status, so both
     * lists always stay the same length.
     */
    class AroundSearchTarget {
        val users : ArrayList<ActorDefsProfileViewBasic> = ArrayList()
        val statuses: ArrayList<FeedDefsFeedViewPost> = ArrayList()

        fun add(user: ActorDefsProfileViewBasic, status: FeedDefsFeedViewPost) {
            if (users.isNotEmpty()) {
                for (cur in users) {
                    if (cur.did == user.did) {
                        // userId重複
                        return
                    }
                }
            }
            users.add(user)
            statuses.add(status)
        }
    }

    fun gatherAroundSearchTarget(status: FeedDefsFeedViewPost): AroundSearchTarget {
        val result = AroundSearchTarget()
        // The original author is added before the reposter, so startSearch(target) picks the
        // author first. If the author and reposter share a did, only one entry remains.
        if (status.isRepost()) {
            // RTの場合：RT元/RT先ユーザを追加
            logger.dd { "分類: RP" }
            val repostedBy = status.reason!!.asReasonRepost?.by!!
            val repostedStatus = status.post.author!!
            logger.dd { "[@${repostedBy.handle}] or [@${repostedStatus.handle}]" }
            result.add(repostedStatus, status)
            result.add(repostedBy, status)
        } else {
            // RTでない場合： ツイート主単独
            logger.dd { "分類: 単独" }
            val author = status.post.author!!
            result.add(author, status)
        }
        return result
    }

    fun selectSearchAroundPostsUser(users: ArrayList<ActorDefsProfileViewBasic>, statuses: ArrayList<FeedDefsFeedViewPost>) {
        if (checkCurrentJobRunning()) return

        // Indexes into users and statuses are matched one to one, so unequal lengths are rejected
        // up front.
        if (users.size != statuses.size) {
            throw IllegalArgumentException("users.length!=statuses.length(${users.size},${statuses.size})")
        }

        // Keying by did drops duplicate accounts and keeps first-seen order. For example, [A, B,
        // A] becomes [A, B] and the dialog is shown, while [A, A] becomes one user and the dialog
        // is skipped.
        val userSet = LinkedHashMap<String, ActorDefsProfileViewBasic>()
        for (user in users) {
            userSet[user.did] = user
        }
        val uniqueUsers = userSet.values.toList()

        if (uniqueUsers.size == 1) {
            startSearch(users[0], statuses[0])
        } else {
            BsUserSelectDialog(f.tabAccountIdWIN.instanceName).show(f.activity, uniqueUsers) { selectedUser ->
                for (i in users.indices) {
                    if (selectedUser.did == users[i].did) {
                        startSearch(users[i], statuses[i])
                        break
                    }
                }
            }
        }
    }

    fun startSearch(target: AroundSearchTarget) {
        if (checkCurrentJobRunning()) return

        // An empty target is logged as an error and no search starts.
        if (target.users.isEmpty() || target.statuses.isEmpty()) {
            logger.ee("empty[${target.users}][${target.statuses}]")
            return
        }

        startSearch(target.users[0], target.statuses[0])
    }

    fun startSearch(
        user: ActorDefsProfileViewBasic,
        searchTargetStatus: FeedDefsFeedViewPost
    ) {
        logger.dd { "user[${user.handle}][${user.did}], targetStatus[${searchTargetStatus.getKey()}]" }

        if (!NetworkUtil.isNetworkAvailable()) {
            logger.ww("network unavailable")
            return
        }

        val createdAt = searchTargetStatus.post.getCreatedAtAsDate()
        // The cid and author did come from the post itself, while user may be the reposter, so the
        // two dids can differ.
        startSearch(user, searchTargetStatus.post.cid!!, createdAt, searchTargetStatus.post.author!!.did)
    }

    fun startSearch(user: ActorDefsProfileViewBasic, cid: String, date: Date?, authorDid: String) {
        SearchAroundPostsLogic(f, user, cid, date, { foundLatestPostId ->
            // found
            logger.dd { "foundPostId[$foundLatestPostId]" }

            // 同じユーザでなければ、IDの後ろに_(ユーザID)をつける
            var targetStatusKey = foundLatestPostId
            // When the opened timeline belongs to someone other than the post's author, "_" plus
            // the user's did is appended. For example, found id "x" for user "did:b" on a post by
            // "did:a" becomes "x_did:b".
            if (authorDid != user.did) {
                targetStatusKey += "_" + user.did
            }

            // タイムライン画面を開く
            // ポジションを指定して開く
            LaunchBsMainActivityPresenter(
                f.fennoRiaActivity!!,
                f.tabAccountIdWIN
            ).showUserTimelineIn(false, user.did, user.getScreenNameWIN(), false, targetStatusKey)

        }, {
            // 何もしない
        }).start()
    }
}
