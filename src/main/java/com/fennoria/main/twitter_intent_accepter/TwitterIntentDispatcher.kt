/*
 * Sorts a Twitter web or intent URI into a Result by testing the path in a fixed order: intent
 * prefixes, the share page, redirects, segment counts, and then regexes over the whole URL string.
 * Redirect links are unwrapped by reading their url query parameter and dispatching that URI
 * again. Single-segment and hashbang URLs go through asUserTimelineOrFailure, which rejects
 * reserved site pages. The only state is a logger, so each call depends only on its argument.
 * Anything left unmatched becomes a Failure that quotes the URL.
 */
package com.fennoria.main.twitter_intent_accepter

import android.net.Uri
import com.fennoria.domain.ScreenName
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil

class TwitterIntentDispatcher {
    private val logger = MyLogger("")

    fun dispatch(
        uri: Uri
    ): Result {
        // Android returns a null path for opaque URIs such as mailto links.
        val path = uri.path
        if (path == null) {
            return Result.Failure("path is null")
        }
        // The full string is kept because hashbang URLs carry their target in the fragment, which
        // the path does not contain.
        val url = uri.toString()
        logger.dd { "url[$url], path[$path]" }
        return when {
            path.startsWith("/intent/tweet") -> {
                // https://twitter.com/intent/tweet/{screenName}?text=hogehog
                // などツイート作成
                Result.Tweet
            }
            path.startsWith("/intent/retweet") -> {
                // リツイート送信
                Result.Retweet
            }
            // Both the favorite and the like intent map to the same Like result.
            path.startsWith("/intent/favorite") -> {
                // お気に入り送信
                Result.Like
            }
            path.startsWith("/intent/like") -> {
                // お気に入り送信
                Result.Like
            }
            path.startsWith("/intent/user") -> {
                // ユーザプロフィール表示
                // uri=intent/user?screen_name={screenName}
                // uri=intent/user?user_id={userId}
                Result.User
            }
            // This is an exact match, so a path like /share/x falls through to the segment checks.
            path == "/share" -> {
                // 共有
                Result.Share
            }
            path == "/i/redirect" -> {
                // uri=/i/redirect?url=https%3A%2F%2Ftwitter.com%2Fimages%2Fspinner.gif
                // uri=/i/redirect?url=https%3A%2F%2Ftwitter.com%2F{screenName}%2Fstatuses%2F{statusId}
                val redirectUrl = uri.getQueryParameter("url")
                logger.dd { " => redirect[$redirectUrl]" }
                // getQueryParameter returns the decoded value. The inner URL is dispatched the
                // same way, so nested redirects are followed, and a missing parameter fails.
                if (redirectUrl != null) {
                    val redirectUri = Uri.parse(redirectUrl)
                    dispatch(redirectUri)
                } else {
                    Result.Failure("invalid url")
                }
            }
            else -> {
                val pathSegments = uri.pathSegments
                pathSegments.forEach {
                    logger.dd { "segment [$it]" }
                }
                if (pathSegments.size == 1) {
                    val firstPath = pathSegments[0]
                    return if ("search" == firstPath) {
                        // 検索
                        val queryString = uri.getQueryParameter("q")
                        if (queryString != null) {
                            Result.Search(queryString)
                        } else {
                            asUserTimelineOrFailure(firstPath)
                        }
                    } else {
                        // ユーザタイムライン
                        // https://twitter.com/{screenName}
                        asUserTimelineOrFailure(firstPath)
                    }
                }
                // If none of these three patterns match, a three-segment path falls through to the
                // regex checks. Status and lists are tested first, so /i/status/5 yields screen
                // name "i".
                if (pathSegments.size == 3) {
                    val firstPath = pathSegments[0]
                    val secondPath = pathSegments[1]
                    if (secondPath == "status" || secondPath == "statuses") {
                        // ステータス（ツイート）
                        // https://twitter.com/{screenName}/statuses/{statusId}
                        // https://twitter.com/{screenName}/status/{statusId}
                        return Result.Status(ScreenName(firstPath), pathSegments[2])
                    } else if (secondPath == "lists") {
                        // リスト
                        // https://twitter.com/{screenName}/lists/{listSlug}
                        return Result.List(ScreenName(firstPath), pathSegments[2])
                    } else if (firstPath == "i" && (
                                secondPath == "moments" || secondPath == "events"
                                )
                    ) {
                        // https://twitter.com/i/moments/738379820375314432
                        // https://twitter.com/i/events/983101528164716546
                        return Result.OtherTwitterUrl
                    }
                }
                // Matches exactly i/web/status/{statusId}, and the status id comes from the fourth
                // segment.
                if (pathSegments.size == 4 && pathSegments[0] == "i" && pathSegments[1] == "web" && pathSegments[2] == "status") {
                    // https://mobile.twitter.com/i/web/status/{statusId}
                    // をステータスとして扱う
                    val userName = pathSegments[1]
                    return Result.Status(ScreenName(userName), pathSegments[3])
                }
                val targetUserId = StringUtil.extractMatchString("://twitter\\.com/#\\!/([^/]+)$", url, null)
                if (targetUserId != null) {
                    asUserTimelineOrFailure(targetUserId)
                } else {
                    // The first pattern cannot match here because [^/]+ stops at the slash after
                    // search. Example: #!/search/foo%20bar is captured and then URL-decoded.
                    val searchWord = StringUtil.extractMatchString("://twitter\\.com/#\\!/search/([^/]+)$", url, null)
                    if (searchWord != null) {
                        val queryString = StringUtil.urlDecode(searchWord)!!
                        Result.Search(queryString)
                    } else {
                        if (Regex("^https?://(mobile\\.)?twitter\\.com/.*/(photo|video)/[0-9]$").matches(url)) {
                            // 画像リンク URL
                            // https://mobile.twitter.com/{screenName}/status/{statusId}/photo/1
                            //  を
                            // https://mobile.twitter.com/{screenName}/status/{statusId}
                            // に読み替える
                            val userName = pathSegments[0]
                            Result.Status(ScreenName(userName), pathSegments[2])
                        } else {
                            // not supported yet
                            Result.Failure("not supported yet...\n[$url]")
                        }
                    }
                }
            }
        }
    }

    private fun asUserTimelineOrFailure(screenName: String): Result {
        // These first path segments are site pages rather than accounts, so they are rejected
        // instead of becoming a timeline.
        return if (screenName in arrayOf("about", "help", "tos", "privacy", "download", "jobs", "following", "followers", "favorites", "search")) {
            // 対応外URL
            Result.Failure("サポート外のURL")
        } else {
            // ユーザタイムライン
            // (１)https://twitter.com/{screenName}
            // (２)https://twitter.com/#!/{screenName}
            Result.UserTimeline(ScreenName(screenName))
        }
    }
}
