/*
 * Turns a tweet's raw text into styled text for a TextView. Hashtag and mention ranges get link or
 * colour spans, URL entities are replaced by their display text or deleted, and then emoji image
 * spans are applied. setTextWithSpans drives the whole process. Hashtag and mention spans are
 * placed by entity offsets before any URL edit changes the text length, and the builder shifts
 * existing spans when later edits happen. The URL helpers find their targets by string search
 * instead of offsets. The result depends on the TPConfig flags openUrlByTap, showImageUrl,
 * photoSizePercent and showTwitterEmoji, and on ThemeColor.urlColor.
 */
package com.fennoria.timeline_renderer.util

import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.widget.TextView

import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.domain.ThemeColor
import com.fennoria.emoji_api.EmojiHelperInterface
import com.fennoria.timeline_renderer_api.StatusFormatterInterface

import jp.quasatro.util.MyLog
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.StringUtil

import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.TweetEntity

class StatusFormatterImpl(@JvmField val emojiHelper: EmojiHelperInterface) : StatusFormatterInterface {

    private fun deleteEntityText(ssb: SpannableStringBuilder, entityText: String) {
        val statusText = ssb.toString()

        val start = statusText.indexOf(entityText)
        if (start < 0) {
            return
        }

        val end = start + entityText.length
        ssb.delete(start, end)
    }

    private fun setUrlSpanWithReplacement(ssb: SpannableStringBuilder, urlInText: String, expandedUrl: String, replacement: String) {
        val statusText = ssb.toString()

        var start: Int
        var patternLength: Int
        start = statusText.indexOf(urlInText)
        if (start != -1) {
            patternLength = urlInText.length
        } else {
            start = statusText.indexOf(replacement)
            patternLength = replacement.length
        }

        var end = start + patternLength

        try {
            ssb.replace(start, end, replacement) // t.co -> ドメイン に置換
            // End is recomputed because the replacement usually differs in length from the t.co
            // URL.
            end = start + replacement.length // 新しい end

            // URLタップ設定がONなら span をつける
            if (TPConfig.openUrlByTap) {
                val setSpan = URLSpan(expandedUrl)
                ssb.setSpan(setSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            ssb.setSpan(ForegroundColorSpan(ThemeColor.urlColor.value), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (e: IndexOutOfBoundsException) {
            MyLog.e("ssb[$statusText] urlInText[$urlInText] expandedUrl[$expandedUrl] replacement[$replacement]", e)
        }
    }

    /**
     * [entitys]から#hashtag, @mentionをリンクつきspanとして変換する
     */
    fun setHashtagOrMentionAsSpans(ssb: SpannableStringBuilder, entitys: Array<out TweetEntity>?) {
        // A null or empty entity array leaves the builder unchanged.
        if (entitys == null || entitys.isEmpty()) {
            return
        }

        for (entity in entitys) {
            // These offsets index the original text, so they are only valid while no URL
            // replacement has yet changed the text length.
            var start = entity.start
            var end = entity.end

            try {
                var text = ssb.subSequence(start, end).toString()
                val ss: CharacterStyle // リンクspan
                if (TPConfig.openUrlByTap) {
                    val url: String
                    // A full-width hash also counts as a hashtag. Anything else is treated as a
                    // mention and loses its first character, so "@alice" becomes "alice".
                    if (text.startsWith("#") || text.startsWith("\uff03")) {
                        // ハッシュタグ
                        url = TwitterUrlUtil.createTwitterSearchUrl(text)
                    } else {
                        // メンション
                        val screenName = text.substring(1) // 先頭の@を削除
                        url = TwitterUrlUtil.createTwitterUserUrl(screenName)
                    }
                    ss = URLSpan(url)
                } else {
                    // 色をつける
                    ss = ForegroundColorSpan(ThemeColor.urlColor.value)
                }
                ssb.setSpan(ss, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (e: StringIndexOutOfBoundsException) {
                MyLog.e(e)
            } catch (e: IndexOutOfBoundsException) {
                MyLog.e(e)
            }
        }
    }

    /**
     * 本文テキストを設定する
     * Twitter4JのEntity(url, hashtag, mention, media)と絵文字を適切にspan化する
     */
    override fun setTextWithSpans(
        textViewToSet: TextView?,
        originalText: String?,
        entitySupport: EntitySupport?,
        emojiImageGetter: Html.ImageGetter?,
        replaceHashtagEmoji: Boolean,
        logger: SplitTimeLogger?
    ) {
        // With no TextView or no text, nothing is set on the view.
        if (textViewToSet == null || originalText == null) {
            return
        }

        // All edits go to this copy of the text, and the TextView only receives it at the end.
        SpannableStringBuilder(originalText).let { ssb ->
            // update entities manually
            if (entitySupport != null) {
                setHashtagOrMentionAsSpans(ssb, entitySupport.hashtagEntities)
                setHashtagOrMentionAsSpans(ssb, entitySupport.userMentionEntities)

                val status = entitySupport as? Status
                // In this code, -1 means there is no quoted status, which is also the value used
                // when entitySupport is not a Status.
                val quotedStatusId = status?.quotedStatusId ?: -1L
                // For a Status without a quoted ID, only the first URL that points at a tweet
                // status page is removed. Clearing the flag keeps later status URLs as links.
                var checkQuoteUrl = (quotedStatusId == -1L) && (entitySupport is Status)
                for (url in entitySupport.urlEntities) {
                    val url1 = url.url // t.co
                    val url2 = url.displayURL // ドメイン
                    val url3 = url.expandedURL // 本当のURL

                    // 引用リツイートURLなら削除する
                    val tweetIdFromUrl = if (quotedStatusId != -1L) {
                        // Captures the numeric ID at the end of the expanded URL. For example,
                        // ".../status/123" with quotedStatusId 123 causes the t.co text to be
                        // deleted.
                        StringUtil.extractMatchString(
                            "https?://twitter.com/[^/]+/status/([0-9]+)$",
                            url3,
                            null
                        )
                    } else {
                        null
                    }
                    if (tweetIdFromUrl != null && tweetIdFromUrl == "" + quotedStatusId) {
                        deleteEntityText(ssb, url1)
                        continue
                    } else if (checkQuoteUrl && Regex("https?://twitter.com/[^/]+/status/([0-9]+)$").containsMatchIn(url3)) {
                        checkQuoteUrl = false
                        deleteEntityText(ssb, url1)
                        continue
                    }
                    setUrlSpanWithReplacement(ssb, url1, url3, url2)
                }
                for (media in entitySupport.mediaEntities) {
                    val url1 = media.url // t.co
                    val url2 = media.displayURL // ドメイン
                    // Media URLs are deleted from the text only when image URLs are hidden and
                    // photos are shown at a size above zero. Otherwise they are replaced by their
                    // display URL and linked to the HTTPS media URL.
                    if (!TPConfig.showImageUrl && TPConfig.photoSizePercent > 0) {
                        // 画像非表示の場合本文中の画像URLは消す
                        deleteEntityText(ssb, url1)
                    } else {
                        // 画像URLはキープ
                        val url3 = media.mediaURLHttps // 本当のURL

                        // ドメインに置換してからURLタップ化
                        setUrlSpanWithReplacement(ssb, url1, url3, url2)
                    }
                }
            }
            if (TPConfig.openUrlByTap) {
                // 手動で末尾にスペースを追加する
                ssb.append(" ")
                logger?.add("  body: append space for url tap")
            }
            // If emoji replacement fails, the error is logged and the TextView shows the text as
            // built so far.
            try {
                // ハッシュタグ絵文字、絵文字、色 設定
                if (replaceHashtagEmoji) {
                    // 先にハッシュタグ絵文字を処理してイメージ化しておく
                    emojiHelper.replaceHashtagEmojiToEmojiImageSpan(ssb, emojiImageGetter)
                    logger?.add("  body: replace hashtag emoji")
                }

                // 絵文字(最後にやる)
                if (TPConfig.showTwitterEmoji) {
                    emojiHelper.replaceEmojiToEmojiImageSpan(ssb, emojiImageGetter)
                    logger?.add("  body: replace emoji")
                }
                // The link colour applies to the URLSpan ranges set above.
                textViewToSet.setLinkTextColor(ThemeColor.urlColor.value)
                textViewToSet.text = ssb
                logger?.add("  body: set text")
            } catch (e: Throwable) {
                MyLog.w(e)
                textViewToSet.text = ssb
            }
        }
    }
}
