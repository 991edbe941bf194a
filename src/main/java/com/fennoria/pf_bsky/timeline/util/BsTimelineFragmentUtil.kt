/*
 * Decides whether a Bluesky reply should be hidden under a pane's reply settings, and turns a
 * tapped URL into an in-app screen. isHideByRepliesFilter first skips cases that are never hidden,
 * then hands the follow state and like count to isHideByRepliesFilterIn. openUrl tests the URL
 * against profile, post, raw at URI and feed patterns in that order, loads the target through a
 * repository, and opens it with LaunchBsMainActivityPresenter. Any URL that matches none of these
 * goes to the external browser. Exceptions are logged and passed to the view model.
 */
package com.fennoria.pf_bsky.timeline.util

import android.net.Uri
import com.fennoria.core_bsky.BskyConst
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.repository.BsFileFeedGeneratorRepository
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.core_bsky.repository.BsUserDetailedRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneParam
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.UserWrap
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.pf_core.PagerFragmentImpl
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

object BsTimelineFragmentUtil {
    /**
     * The follow rule is checked first and hides the post whatever its likes. The like threshold
     * follows: 0 means no limit, and a positive value hides posts below it. For example, a
     * threshold of 5 hides a post with 3 likes but keeps one with 5. A negative threshold matches
     * no branch, so the post is kept.
     */
    fun isHideByRepliesFilterIn(
        hideByNoFollowingReply: Boolean,
        filterByLikesCount: Int,
        hasFollowing: Boolean,
        likesCount: Int
    ): Boolean {
        when {
            hideByNoFollowingReply -> {
                // フォローしていない人の返信は非表示
                if (!hasFollowing) {
                    return true
                }
            }
        }
        when {
            filterByLikesCount == 0 -> // いいねは制限しない
                return false
            filterByLikesCount > 0 && likesCount < filterByLikesCount -> {
                // いいね数が設定値未満
                return true
            }
        }
        return false
    }

    /**
     * The follow state comes from the author of view, while the like count comes from status.post.
     */
    fun isHideByRepliesFilter(
        status: FeedDefsFeedViewPost,
        view: FeedDefsPostView?,
        param: PaneParam,
        myAccountId: AccountId,
    ): Boolean {
        // null判定1 (view)
        if (view == null) {
            // With no view there is nothing to judge, so the post stays visible.
            return false
        }
        // 自分の投稿は非表示判定しない / 自分のポストへの返信は非表示判定しない
        if (status.post.author?.did == myAccountId.rawValue) {
            return false
        }
        if (view.author?.did == myAccountId.rawValue) {
            return false
        }
        // セルフリプライは非表示判定しない
        if (view.author?.did == status.post.author?.did) {
            return false
        }
        // A missing like count counts as 0, so any positive threshold hides such a post.
        return isHideByRepliesFilterIn(
            param.hideRepliesByUnfollowed,
            param.hideRepliesByLikeCount,
            view.author?.viewer?.following != null,
            status.post.likeCount ?: 0
        )
    }

    suspend fun openUrl(fragment: PagerFragmentImpl, url: String) {
        // with(fragment) brings tabAccountIdWIN, pagerFragmentViewModel and fennoRiaActivity into
        // scope for every branch.
        with (fragment) {
            val logger = fragment.logger
            logger.dd { "url: [$url]" }
            try {
                val uri = Uri.parse(url)
                when {
                    // matches requires the whole string to fit, so the matchEntire calls inside
                    // each branch cannot return null.
                    BskyConst.profileUrlRegex.matches(url) -> {
                        val k = BskyConst.profileUrlRegex.matchEntire(url)!!
                        val list = k.groupValues
                        // groupValues[0] is the whole match, so index 1 is the first capture
                        // group.
                        val screenName = list[1]
                        val user = BsUserDetailedRepository(
                            tabAccountIdWIN,
                            logger,
                            screenName
                        ).loadAsync(false)
                        // The profile is loaded without a progress dialog, and showUser opens it
                        // with its timeline.
                        showUser(user.toUserWrap, true, fragment)
                    }
                    BskyConst.postUrlRegex.matches(url) -> {
                        val k = BskyConst.postUrlRegex.matchEntire(url)!!
                        val list = k.groupValues
                        val screenName = list[1]
                        val postId = list[2]
                        val v = pagerFragmentViewModel.progressDialog(
                            "Loading user...",
                        ) { progress ->
                            val user = BsUserDetailedRepository(
                                tabAccountIdWIN,
                                logger,
                                screenName
                            ).loadAsync(false)
                            val postUri = "at://${user.did}/app.bsky.feed.post/$postId"
                            logger.dd { "postUri: [$postUri]" }
                            progress("Loading post...")
                            BsGetPostRepository(
                                pagerFragmentViewModel.tabAccountIdWIN,
                                logger
                            ).loadFromCacheOrAPI(postUri)
                        }
                        // A null result from the dialog block is shown as a load failure instead
                        // of opening a conversation.
                        if (v == null) {
                            pagerFragmentViewModel.showSnackbarOrToast("Failed to load post")
                        } else {
                            LaunchBsMainActivityPresenter(
                                fennoRiaActivity!!,
                                tabAccountIdWIN,
                            )
                                .showConversation(v)
                        }
                    }
                    // A raw at URI goes to the post loader unchanged, with no handle lookup.
                    url.startsWith("at://") -> {
                        val v = pagerFragmentViewModel.progressDialog(
                            "Loading...",
                        ) {
                            BsGetPostRepository(
                                pagerFragmentViewModel.tabAccountIdWIN,
                                logger
                            ).loadFromCacheOrAPI(url)
                        }
                        if (v == null) {
                            pagerFragmentViewModel.showSnackbarOrToast("Failed to load post")
                        } else {
                            LaunchBsMainActivityPresenter(
                                fennoRiaActivity!!,
                                tabAccountIdWIN,
                            )
                                .showConversation(v)
                        }
                    }
                    BskyConst.feedUrlRegex.matches(url) -> {
                        logger.dd { "may be feed url: [$uri]" }
                        val k = BskyConst.feedUrlRegex.matchEntire(url)!!
                        val list = k.groupValues
                        val screenName = list[1]
                        val recordKey = list[2]
                        // Unlike the post branch, the feed URI uses the screen name from the URL
                        // directly, with no DID lookup.
                        val feedUri = "at://$screenName/app.bsky.feed.generator/$recordKey"
                        logger.dd { "feedUri: [$feedUri]" }
                        val response = pagerFragmentViewModel.progressDialog(
                            "Loading feed...",
                        ) {
                            BsFileFeedGeneratorRepository(
                                tabAccountIdWIN,
                                logger,
                                feedUri
                            ).loadAsync(false)
                        }
                        val view = response.view
                        if (view == null) {
                            pagerFragmentViewModel.showSnackbarOrToast("Failed to load feed")
                            // This return leaves openUrl completely, so no browser fallback
                            // follows a failed feed load.
                            return
                        }
                        logger.dd { "feed: [${view.did}] [${view.uri}] [${view.displayName}]" }
                        LaunchBsMainActivityPresenter(
                            fennoRiaActivity!!,
                            tabAccountIdWIN,
                        )
                            .showFeed(view)
                    }
                    else -> {
                        // If the activity is null, nothing opens.
                        fennoRiaActivity?.openExternalBrowser(url)
                    }
                }
            } catch (e: Exception) {
                // Errors from parsing, loading or launching all end here and are shown to the user
                // through handleException.
                logger.ee(e)
                pagerFragmentViewModel.handleException(e)
            }
        }
    }

    fun showUser(user: UserWrap, openTimeline: Boolean, f: PagerFragmentImpl) {
        // The user is cached under its screen name before the timeline is launched, and the
        // ScreenNameWIN below always uses the bsky_social instance name.
        BlueskyDBCache.sScreenNameToUserWrapCache.put(user.screenName, user)
        LaunchBsMainActivityPresenter(
            f.fennoRiaActivity!!,
            f.tabAccountIdWIN
        )
            .showUserTimeline(user.id, ScreenNameWIN.of(user.screenName, InstanceName.bsky_social.rawValue),  openTimeline)
    }
}
