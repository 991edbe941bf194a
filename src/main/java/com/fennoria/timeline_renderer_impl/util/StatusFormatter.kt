/*
 * Turns a tweet's raw text into styled text for a TextView. Hashtags and mentions get link or
 * color spans. Short URLs are replaced by their display text and linked. URLs for quoted tweets,
 * bare web-twitter links and shown media are removed. Two entry points share the private helpers:
 * one reads twitter4j entities and one reads a TweetWrap's entity lists. Each runs the same steps
 * in order: hashtag and mention spans, URL edits, the caller's callback, a trailing space, emoji
 * image replacement, and finally setting the text.
 */
package com.fennoria.timeline_renderer_impl.util

import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.widget.TextView
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.domain.Theme
import com.fennoria.domain.TweetWrap
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.TweetEntity

class StatusFormatter(private val logger: MyLogger, private val emojiHelper: EmojiHelper, private val theme: Theme) {
    // 不要な文字列を削除
    private fun deleteEntityText(ssb: SpannableStringBuilder, url: String) {
        // Searches the current text instead of using entity offsets, because earlier deletions and
        // replacements may have moved the URL. Only the first occurrence is removed, and a URL
        // that is absent leaves the text unchanged.
        val indexOfEntityText = ssb.toString().indexOf(url)
        if (indexOfEntityText < 0) {
            return
        }
        ssb.delete(indexOfEntityText, indexOfEntityText + url.length)
    }

    //
    //  ハッシュタグ/メンションにSpan適用
    //
    private fun setHashtagOrMentionAsSpansIn(
        ssb: SpannableStringBuilder,
        entityCollection: Collection<out TweetEntity>?
    ) {
        if (entityCollection == null || entityCollection.isEmpty()) return
        // Entity offsets index the unedited text, so both callers run this before any URL edit;
        // spans set here then move with later edits. An entity whose range is out of bounds is
        // logged and skipped, and the remaining entities are still processed.
        for (ent in entityCollection) {
            val start = ent.start
            val end = ent.end

            try {
                val htText = ssb.subSequence(start, end).toString()
                val urlSpan = if (TPConfig.openUrlByTap.value) {
                    // Both the ASCII and the full-width hash sign count as hashtags. Anything else
                    // is treated as a mention, e.g. "@abc" gives the user name "abc".
                    val uri = if (htText.startsWith("#") || htText.startsWith("＃")) {
                        TwitterUrlUtil.createTwitterSearchUrl(htText)
                    } else {
                        // @を除去
                        val userScreenName = htText.substring(1)
                        TwitterUrlUtil.createTwitterUserUrl(userScreenName)
                    }
                    URLSpan(uri)
                } else {
                    // Without tap-to-open, the entity is only colored with the theme's URL color.
                    ForegroundColorSpan(theme.urlColor.value)
                }
                ssb.setSpan(urlSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (e: StringIndexOutOfBoundsException) {
                MyLog.e(e)
            } catch (e: IndexOutOfBoundsException) {
                MyLog.e(e)
            }
        }
    }

    //
    //  短縮URL→長いURLに置換
    //
    private fun setUrlSpanWithReplacement(ssb: SpannableStringBuilder, urlInText: String, expandedURL: String, replacement: String) {
        val ssbText = ssb.toString()
        // Looks for the short URL first, then for the replacement text, so text that already shows
        // the display form still gets its spans. If neither is found, start is -1 and the replace
        // throws, which the catch below logs with all four strings.
        val originalStart = ssbText.indexOf(urlInText)
        val start = if (originalStart != -1) {
            originalStart
        } else {
            ssbText.indexOf(replacement)
        }
        val strToBeReplaced = if (originalStart != -1) urlInText else replacement
        val end = start + strToBeReplaced.length
        try {
            ssb.replace(start, end, replacement)
            // Spans cover the inserted text, e.g. replacing a 23-char short URL at offset 5 with
            // 15-char display text spans offsets 5 to 20.
            val overwrittenEnd = start + replacement.length
            if (TPConfig.openUrlByTap.value) {
                ssb.setSpan(URLSpan(expandedURL), start, overwrittenEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            ssb.setForegroundColorSpan(theme.urlColor, start, overwrittenEnd)
        } catch (e: IndexOutOfBoundsException) {
            val msg = "ssb[$ssbText] urlInText[$urlInText] expandedUrl[$expandedURL] replacement[$replacement]"
            MyLog.e(msg, e)
        }
    }

    //
    //  ハッシュタグ/メンションにSpan適用
    //
    fun setHashtagOrMentionAsSpans(ssb: SpannableStringBuilder, entitys: Array<out TweetEntity>?) {
        // Converts the array to a list for the shared helper; a null array does nothing.
        setHashtagOrMentionAsSpansIn(ssb, entitys?.asList())
    }

    fun setTextWithSpans(
        tv: TextView?,
        inputText: String?,
        entitySupport: EntitySupport?,
        imageGetter: Html.ImageGetter?,
        replaceHashtagEmojiToEmojiImageSpan: Boolean,
        logger: SplitTimeLogger?,
        func: ((SpannableStringBuilder) -> Unit)? = null
    ) {
        if (tv == null || inputText == null) {
            return
        }
        val ssb = SpannableStringBuilder(inputText)
        if (entitySupport != null) {
            // ハッシュタグ/メンションにSpan適用
            setHashtagOrMentionAsSpans(ssb, entitySupport.getHashtagEntities())
            setHashtagOrMentionAsSpans(ssb, entitySupport.getUserMentionEntities())
            val entityList = entitySupport.getURLEntities()

            // 引用ツイートを含むか
            var foundQuotedTweetURLEntity = entitySupport !is Status
            val quotedTweetId: Long = if (entitySupport is Status) {
                entitySupport.quotedStatusId
            } else {
                -1
            }
            // The code treats -1 as meaning no quoted tweet.
            if (quotedTweetId != -1L) {
                foundQuotedTweetURLEntity = true
            }

            // 短縮URL→長いURLに置換
            for (urlEntity in entityList) {
                val url = urlEntity.url
                val urlInText = urlEntity.displayURL
                val expandedURL = urlEntity.expandedURL

                // 引用ツイートがあるか
                var quotedTweetIdInUrl: String? = null
                if (quotedTweetId != -1L) {
                    // The id is extracted only when a quoted id exists. E.g. an expanded status
                    // URL whose extracted id is "123", with a quoted id of 123, has its URL text
                    // deleted.
                    quotedTweetIdInUrl = TwitterUrlUtil.extractStatusIdFromStatusUrl(expandedURL)
                }
                if (quotedTweetIdInUrl != null && quotedTweetIdInUrl == quotedTweetId.toString()) {
                    // 引用ツイートを含むので、URL文字列は削除しておく
                    deleteEntityText(ssb, url)
                } else if (!foundQuotedTweetURLEntity && TwitterUrlUtil.isStatusUrl(expandedURL)) {
                    // 最初にみつかった投稿URLを本文に含むツイートとみなして、URL文字列は削除しておく
                    deleteEntityText(ssb, url)
                    // Setting the flag limits this deletion to the first status URL; later status
                    // URLs fall through to the branches below.
                    foundQuotedTweetURLEntity = true
                } else {
                    // twitter
                    if (AppStartupInfo.WEB_TWITTER_LINK_URL_REGEX.matches(expandedURL)) {
                        // web twitter リンク
                        val before = if (urlEntity.start >= 1) {
                            // Reads the original inputText, not the edited builder, because
                            // urlEntity.start refers to the unedited text. An entity at offset 0
                            // gets an empty prefix, so a matching link there is always deleted.
                            inputText.substring(0, urlEntity.start)
                        } else {
                            ""
                        }
                        // ↑省略とURLの区切り文字は半角空白で決め打ち
                        if (!before.endsWith("… ")) {
                            // 直前が「… 」ではないのでURL部分を消す = URLは残さない
                            deleteEntityText(ssb, url)
                            continue
                        }
                        MyLog.dd("直前が[… ]なのでURLを残す([$inputText])")
                    }
                    // Span設定＆テキスト置換実施
                    setUrlSpanWithReplacement(ssb, url, expandedURL, urlInText)
                }
            }

            val mediaEntityList = entitySupport.getMediaEntities()
            for (mediaEntity in mediaEntityList) {
                val url = mediaEntity.url
                val urlInText = mediaEntity.displayURL
                if (!TPConfig.showImageUrl.value && TPConfig.multiPhotoSizePercent.value > 0) {
                    // 画像表示する場合はURLは表示しない
                    deleteEntityText(ssb, url)
                    continue
                }
                // Evaluates to mediaURLHttps in every case.
                val mediaUrl = when (val expandedURL = mediaEntity.mediaURLHttps) {
                    else -> expandedURL
                }

                // Span設定＆テキスト置換実施
                setUrlSpanWithReplacement(ssb, url, mediaUrl, urlInText)
            }
            // 引用ツイートを表示など
            func?.invoke(ssb)
        }

        // This runs after all entity edits and the callback, so the space falls outside every span
        // set so far. In this method the callback runs only when entity data was given.
        if (TPConfig.openUrlByTap.value) {
            // SPAN_EXCLUSIVE_EXCLUSIVE なので最後にもSPANをつける
            ssb.append(" ")
            logger?.add("  body: append space for url tap")
        }

        // Any failure in emoji replacement or in setting the text is logged; the TextView then
        // shows the text as built so far.
        try {
            // 絵文字修正
            if (replaceHashtagEmojiToEmojiImageSpan) {
                // When requested, hashtag emoji replacement runs before the general emoji
                // replacement.
                emojiHelper.replaceHashtagEmojiToEmojiImageSpan(ssb, imageGetter)
                logger?.add("  body: replace hashtag emoji")
            }
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(ssb, emojiHelper, imageGetter)
            logger?.add("  body: replace emoji")

            // Setup & Set text
            tv.setLinkTextColor(theme.urlColor.value)
            tv.text = ssb
            logger?.add("  body: set text")
        } catch (e: Throwable) {
            MyLog.w(e)
            tv.text = ssb
        }
    }

    /**
     * Follows the same pipeline as setTextWithSpans, but reads the TweetWrap's entity lists, which
     * may be null. Unlike setTextWithSpans, it has no first-status-URL rule, checks media through
     * each URL entity's mediaKey, and always invokes the callback.
     */
    fun setTextWithSpansForTweet(
        tv: TextView?,
        inputText: String?,
        tweetWrap: TweetWrap,
        imageGetter: Html.ImageGetter?,
        replaceHashtagEmojiToEmojiImageSpan: Boolean,
        logger: SplitTimeLogger?,
        func: ((SpannableStringBuilder) -> Unit)? = null
    ) {
        if (tv == null || inputText == null) {
            return
        }
        val ssb = SpannableStringBuilder(inputText)
        val tweet = tweetWrap.tweet
        run {
            // ハッシュタグ/メンションにSpan適用
            setHashtagOrMentionAsSpansIn(ssb, tweet.hashtags)
            setHashtagOrMentionAsSpansIn(ssb, tweet.mentions)

            // 引用ツイートを含むか
            val quotedTweetId = tweet.quotedTweetId ?: -1L

            // 短縮URL→長いURLに置換
            val urlEntities = tweet.urls
            if (urlEntities != null) {
                for (urlEntity in urlEntities) {
                    val url = urlEntity.url
                    val urlInText = urlEntity.displayUrl
                    val expandedURL = urlEntity.expandedUrl

                    // 引用ツイートがあるか
                    var quotedTweetIdInUrl: String? = null
                    if (quotedTweetId != -1L) {
                        quotedTweetIdInUrl = TwitterUrlUtil.extractStatusIdFromStatusUrl(expandedURL)
                    }
                    if (quotedTweetIdInUrl != null && quotedTweetIdInUrl == quotedTweetId.toString()) {
                        // 引用ツイートを含むので、URL文字列は削除しておく
                        deleteEntityText(ssb, url)
                        continue
                    }

                    // twitter
                    if (AppStartupInfo.WEB_TWITTER_LINK_URL_REGEX.matches(expandedURL)) {
                        // web twitter リンク
                        val before = if (urlEntity.start >= 1) {
                            inputText.substring(0, urlEntity.start)
                        } else {
                            ""
                        }
                        // ↑省略とURLの区切り文字は半角空白で決め打ち
                        if (!before.endsWith("… ")) {
                            // 直前が「… 」ではないのでURL部分を消す = URLは残さない
                            deleteEntityText(ssb, url)
                            continue
                        }
                        MyLog.dd("直前が[… ]なのでURLを残す([$inputText])")
                    }

                    // 画像添付メディアは本文中に含めない
                    if (urlEntity.mediaKey != null) {
                        if (!TPConfig.showImageUrl.value && TPConfig.multiPhotoSizePercent.value > 0) {
                            // 画像表示する場合はURLは表示しない
                            deleteEntityText(ssb, url)
                            continue
                        }
                    }
                    // Span設定＆テキスト置換実施
                    setUrlSpanWithReplacement(ssb, url, expandedURL, urlInText)
                }
            }
        }
        // 引用ツイートを表示など
        func?.invoke(ssb)

        if (TPConfig.openUrlByTap.value) {
            // SPAN_EXCLUSIVE_EXCLUSIVE なので最後にもSPANをつける
            ssb.append(" ")
            logger?.add("  body: append space for url tap")
        }
        try {
            // 絵文字修正
            if (replaceHashtagEmojiToEmojiImageSpan) {
                emojiHelper.replaceHashtagEmojiToEmojiImageSpan(ssb, imageGetter)
                logger?.add("  body: replace hashtag emoji")
            }
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(ssb, emojiHelper, imageGetter)
            logger?.add("  body: replace emoji")

            // Setup & Set text
            tv.setLinkTextColor(theme.urlColor.value)
            tv.text = ssb
            logger?.add("  body: set text")
        } catch (e: Throwable) {
            MyLog.w(e)
            tv.text = ssb
        }
    }
}
