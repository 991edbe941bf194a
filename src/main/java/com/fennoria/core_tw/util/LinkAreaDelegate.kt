/*
 * Decides whether a tweet shows a link preview area and which URL that area describes, for both
 * Twitter4J Status objects and v2 Tweet objects. The first-link helpers skip PDF, JSON and ZIP
 * links and twitter.com/i/web/status/ links, and the isEnableLinkArea variants call them after
 * ruling out media and quote tweets. toLinkComplementaryDataArray turns a v2 response into
 * Card-based preview data keyed by expanded URL. merge chooses between cached and freshly fetched
 * data, and getFirstLinkComplementaryData reads a status's preview from AppCacheTwitter's cache.
 */
package com.fennoria.core_tw.util

import com.fennoria.shared_core.util.Twitter4JUtil

import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.mediaurldispatcher.hasMediaUrl
import com.fennoria.domain.TweetWrap
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Card
import twitter4j.card
import twitter4j.JSONException
import twitter4j.LinkComplementaryData
import twitter4j.Status
import twitter4j.Tweet
import twitter4j.TweetsResponse
import twitter4j.TwitterException
import twitter4j.UrlEntity2

object LinkAreaDelegate : KoinComponent {
    /**
     * return@forEach only moves to the next entity, while the plain return leaves the function
     * with the first URL that passes; null means no entity passed.
     */
    fun getFirstLinkUrl(status: Status): String? {
        status.urlEntities.forEach { urlEntity ->
            val url = urlEntity.expandedURL
            if (url.contains(".+\\.(pdf|json|zip)$".toRegex(RegexOption.IGNORE_CASE))) return@forEach
            if (url.startsWith("https://twitter.com/i/web/status/")) return@forEach
            return url
        }
        return null
    }

    fun getFirstLinkUrlEntity(tweet: Tweet): UrlEntity2? {
        tweet.urls?.forEach { urlEntity ->
            val url = urlEntity.expandedUrl
            if (url.contains(".+\\.(pdf|json|zip)$".toRegex(RegexOption.IGNORE_CASE))) return@forEach
            if (url.startsWith("https://twitter.com/i/web/status/")) return@forEach
            // Unlike the Status version, v2 entities that carry a mediaKey are also skipped.
            if (urlEntity.mediaKey != null) return@forEach
            return urlEntity
        }
        return null
    }

    fun merge(
        curData: LinkComplementaryData?,
        newData: LinkComplementaryData
    ): LinkComplementaryData {
        // Order of preference: missing current data or card takes newData. A current card without
        // an image keeps itself only if it has a title and the new title is empty. A current card
        // with an image is replaced only by a new card that also has one.
        curData ?: return newData

        if (curData.card == null) {
            return newData
        }

        if (curData.card!!.imageUrl == null) {
            // 画像がない場合、タイトルがあり新データのタイトルが空なら curData を残す
            if (curData.card?.title?.isNotEmpty() == true && newData.card?.title?.isEmpty() == true) {
                return curData
            }

            return newData
        }

        if (newData.card?.imageUrl != null) {
            // 新規にアイコンが取れた場合
            // => 新データ採用
            return newData
        }

        // だめぽの場合は curData 優先とする
        return curData
    }

    @Throws(TwitterException::class)
    fun toLinkComplementaryDataArray(tweetsResponse: TweetsResponse): Map<String, LinkComplementaryData> {
        val map = HashMap<String, LinkComplementaryData>()
        // One timestamp is shared by every entry and fills both time fields of each
        // LinkComplementaryData.
        val currentTimeMillis = System.currentTimeMillis()
        try {
            tweetsResponse.tweets.forEach { tweet ->
                // 先頭のURLのみ処理
                val urlEntity = tweet.urls?.firstOrNull()

                if (urlEntity != null) {
                    // 画像は最大サイズのものとする
                    val image = urlEntity.images?.maxByOrNull { it.width }

                    val expandedUrl = urlEntity.expandedUrl
                    val card = Card(
                        expandedUrl,
                        image?.url,
                        image?.width ?: 0,
                        image?.height ?: 0,
                        urlEntity.title ?: ""
                    )

                    val cacheData = LinkComplementaryData(
                        card,
                        currentTimeMillis,
                        currentTimeMillis
                    )

                    // A later tweet with the same expanded URL overwrites the earlier entry.
                    map[urlEntity.expandedUrl] = cacheData
                }
            }
            return map
        } catch (e: JSONException) {
            // JSON failures are rethrown as TwitterException, the type declared by @Throws.
            throw TwitterException(e)
        }
    }

    fun isEnableLinkArea(status: Status, logger: MyLogger? = null): Boolean {
        if (logger != null && TkConfig.debugMode) {
            // デバッグ用
            val headingText = status.headingText()
            logger.dd { "[$headingText] mediaEntities[${status.mediaEntities.size}], urlEntities[${status.urlEntities.size}], quoteTweetId[${status.quotedStatusId}]" }
        }

        // Checks run in order: attached media, then media URLs the dispatcher recognizes, then
        // quote tweets, and only then a card or a usable first link.
        if (status.mediaEntities.isNotEmpty()) return false

        // The dispatcher is fetched from Koin on every call, with the given logger or a fresh
        // MyLogger as its parameter.
        val mediaUrlDispatcher: MediaUrlDispatcher by inject { parametersOf(logger ?: MyLogger("")) }
        if (mediaUrlDispatcher.hasMediaUrl(status)) return false

        // QTされたツイートはリンクエリアなし
        if (Twitter4JUtil.getQuoteTweetStatusId(status) != -1L) return false

        if (status.card != null) {
            // card が取れたら有効とする
            return true
        }

        return getFirstLinkUrl(status) != null
    }

    fun isEnableLinkAreaForV2(tweet: TweetWrap, logger: MyLogger? = null): Boolean {
        // Unlike isEnableLinkArea, this logging does not depend on TkConfig.debugMode.
        if (logger != null) {
            // デバッグ用
            val headingText = tweet.tweet.headingText()
            logger.dd { "[$headingText] mediaEntities[${tweet.tweet.mediaKeys?.size}], urlEntities[${tweet.tweet.urls?.size}], quoteTweetId[${tweet.tweet.quotedTweetId}]" }
        }

        if (tweet.medias?.isNotEmpty() == true) return false

        // QTされたツイートはリンクエリアなし
        if (tweet.tweet.quotedTweetId != null) return false

        return getFirstLinkUrlEntity(tweet.tweet) != null
    }

    fun getFirstLinkComplementaryData(status: Status): LinkComplementaryData? {
        val firstLinkUrl = getFirstLinkUrl(status) ?: return null
        // Null when the status has no qualifying link or the cache holds no entry for it.
        return AppCacheTwitter.sLinkComplementaryDataCache.get(firstLinkUrl)
    }
}
