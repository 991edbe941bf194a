/*
 * Builds the styled body text of a status and puts it into a TextView. setTextWithSpans copies the
 * text into a SpannableStringBuilder and styles it in a fixed order. Hashtag and mention spans
 * come first, while entity offsets still match the original text. Quote and media URLs are then
 * deleted or replaced by display URLs, and an optional trailing space and a poll summary are
 * appended. Emoji replacement runs last, then the text is set. TPConfig and ThemeColor values are
 * read on every call, so settings changed between calls take effect on the next render.
 */
package com.fennoria.timeline_renderer_impl.util

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.widget.TextView
import com.fennoria.domain.FontSize
import com.fennoria.domain.ThemeColor
import com.fennoria.emoji_api.EmojiHelperInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_renderer_api.StatusFormatterInterface
import f.c.a.a.c.c_2
import jp.quasatro.util.MyLog
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.StringUtil
import twitter4j.EntitySupport
import twitter4j.JSONObject
import twitter4j.Poll
import twitter4j.Status
import twitter4j.TweetComplementaryData
import twitter4j.TweetEntity

class StatusFormatterImpl(@JvmField val emojiHelper: EmojiHelperInterface) : StatusFormatterInterface {
    private fun appendPollsAsText(context: Context, ssb: SpannableStringBuilder, complementary: TweetComplementaryData?) {
        // Without poll JSON nothing is appended; if Poll.parse returns null, nothing is appended
        // either.
        if (complementary?.pollJsonText != null) {
            val pollJson = complementary.pollJsonText
            val json = JSONObject(pollJson)
            val poll = Poll.parse(json)
            if (poll != null) {
                ssb.append("\n\n")

                //
                // 選択肢
                //
                for (option in poll.options) {
                    // The single space is a placeholder that the icon span draws over.
                    val iconStart = ssb.length
                    ssb.append(" ")

                    // アイコン
                    ssb.setIconicFontDrawableIcon(context, c_2.CHECK, ThemeColor.urlColor, FontSize.listDateSize * 1.8f, emojiHelper, iconStart)

                    // text
                    val optionLabelStart = ssb.length
                    // Only the label, with its leading space, is colored; the newline that follows
                    // stays unstyled.
                    ssb.append(" " + option.label)
                    ssb.setForegroundColorSpan(ThemeColor.urlColor, optionLabelStart, ssb.length)
                    ssb.append("\n")
                }

                //
                // まとめ
                //
                val votesTotal = poll.options.map { it.votes }.sum()
                val pollInfoStart = ssb.length
                val pollInfoText = "${votesTotal}票・" + TPDateTimeUtil.formatDateText(context, poll.endDatetime) + "まで\n"
                ssb.append(pollInfoText)
                // Both spans run from pollInfoStart to the current end, so they style only this
                // summary line.
                ssb.setAbsoluteSizeSpan(context, FontSize.listDateSize * 1.0f, pollInfoStart)
                ssb.setForegroundColorSpan(ThemeColor.dateTextColor, pollInfoStart)
            }
        }
    }

    private fun deleteEntityText(ssb: SpannableStringBuilder, urlInText: String) {
        val str = ssb.toString()
        // Only the first occurrence in the current text is removed; if the URL is absent, the text
        // is left unchanged.
        val index = str.indexOf(urlInText)
        if (index < 0) return

        // URLの部分を削除する
        ssb.delete(index, index + urlInText.length)
    }

    //
    // URL を Spannable String で置き換える
    //   urlInText => ssb 内のURL文字列
    //   expandedUrl  => 置き換えるURL
    //   replacement  => 置き換える文字列
    //
    // ※ t.co等の短縮URLも置き換えられている場合あり
    //
    private fun setUrlSpanWithReplacement(ssb: SpannableStringBuilder, urlInText: String, expandedUrl: String, replacement: String) {
        var start: Int
        var end: Int
        val str = ssb.toString()
        run {
            // The search is on a snapshot taken before the edit and finds only the first
            // occurrence.
            var index = str.indexOf(urlInText)
            if (index != -1) {
                start = index
                end = index + urlInText.length
            } else {
                // 既に置き換え済みの場合
                index = str.indexOf(replacement)
                // If neither string is found, start is -1, so replace throws and the catch below
                // logs the inputs instead of changing the text.
                start = index
                end = index + replacement.length
            }
        }
        // URLの部分をreplacementに置き換える
        try {
            ssb.replace(start, end, replacement)
            // end is recomputed because the replacement can differ in length from the matched
            // text; for example, a 23-character short URL replaced by a 15-character display URL
            // gives end = start + 15.
            end = start + replacement.length
            // set span
            if (TPConfig.openUrlByTap.value) {
                ssb.setSpan(URLSpan(expandedUrl), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The color is applied even when no URLSpan is attached, so URLs still look like links
            // when tap-to-open is off.
            ssb.setForegroundColorSpan(ThemeColor.urlColor, start, end)
        } catch (e: IndexOutOfBoundsException) {
            MyLog.e("ssb[$str] urlInText[$urlInText] expandedUrl[$expandedUrl] replacement[$replacement]", e)
        }
    }

    /**
     * Entity start and end are used as offsets into ssb, so this must run before any edit that
     * shifts the text.
     */
    fun setHashtagOrMentionAsSpans(ssb: SpannableStringBuilder, entitys: Array<TweetEntity>?) {
        if (entitys == null || entitys.isEmpty()) {
            return
        }
        for (entity in entitys) {
            val start = entity.start
            val end = entity.end
            try {
                val str = ssb.subSequence(start, end).toString()
                val span: CharacterStyle
                if (TPConfig.openUrlByTap.value) {
                    val url: String
                    // "#" ハッシュタグ
                    url = if (str.startsWith("#") || str.startsWith("＃")) {
                        TwitterUrlUtil.createTwitterSearchUrl(str)
                    } else { // "@" メンション
                        TwitterUrlUtil.createTwitterUserUrl(str.substring(1))
                    }
                    span = URLSpan(url)
                } else {
                    // With tap-to-open off, the entity only gets link coloring and is not
                    // clickable.
                    span = ForegroundColorSpan(ThemeColor.urlColor.value)
                }
                ssb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (e: StringIndexOutOfBoundsException) {
                MyLog.e(e)
            } catch (e: IndexOutOfBoundsException) {
                MyLog.e(e)
            }
        }
    }

    override fun setTextWithSpans(
        textView: TextView?,
        text: String?,
        entityList: EntitySupport?,
        complementary: TweetComplementaryData?,
        imageGetter: Html.ImageGetter?,
        isShowSpannedQuoteImage: Boolean,
        logger: SplitTimeLogger?
    ) {
        if (textView == null || text == null) {
            return
        }

        val ssb = SpannableStringBuilder(text)

        if (entityList != null) {
            setHashtagOrMentionAsSpans(ssb, entityList.hashtagEntities)
            setHashtagOrMentionAsSpans(ssb, entityList.userMentionEntities)

            // status本文を巡回し、URLをリプレースする
            val status = entityList as? Status
            // -1 serves as "no quote". It is also used when entityList is not a Status.
            var quoteStatusId = status?.quotedStatusId ?: -1L
            // Only a Status without a quoted status removes its first status URL.
            var removeFirstImageUrl = (status != null) && (quoteStatusId == -1L)
            // 本文中URLを検索
            val urlEntities = entityList.urlEntities
            for (i in urlEntities.indices) {
                val urlEntity = urlEntities[i]
                val urlEntityUrl = urlEntity.url
                val urlEntityDisplayUrl = urlEntity.displayURL
                val urlEntityExpandedUrl = urlEntity.expandedURL
                if (quoteStatusId != -1L) {
                    val extractedUrlString = StringUtil.extractMatchString("https?://twitter.com/[^/]+/status/([0-9]+)$", urlEntityExpandedUrl, null)
                    if (extractedUrlString != null && extractedUrlString == "" + quoteStatusId) {
                        // このleafノードの引用ツイートURLなので削除
                        deleteEntityText(ssb, urlEntityUrl)
                        continue
                    }
                }
                if (removeFirstImageUrl) {
                    // matches needs the whole expanded URL to be a status URL. Only the first
                    // match is removed, because the flag is cleared right after.
                    if ("https?://twitter.com/[^/]+/status/([0-9]+)$".toRegex().matches(urlEntityExpandedUrl)) {
                        // 最初のツイートURLなので削除
                        deleteEntityText(ssb, urlEntityUrl)
                        removeFirstImageUrl = false
                        continue
                    }
                }
                // Any URL not deleted above is shown as its display URL, and a tap opens the
                // expanded URL.
                setUrlSpanWithReplacement(ssb, urlEntityUrl, urlEntityExpandedUrl, urlEntityDisplayUrl)
            }

            // 画像URLを検索
            val mediaEntities = entityList.mediaEntities
            for (i in mediaEntities.indices) {
                val mediaEntity = mediaEntities[i]
                val urlEntityUrl = mediaEntity.url
                val urlEntityDisplayUrl = mediaEntity.displayURL
                // The image URL is hidden only when showImageUrl is off and images are shown at a
                // size above zero; otherwise it is replaced like any other URL but links to the
                // media's HTTPS URL.
                if (!TPConfig.showImageUrl.value && TPConfig.photoSizePercent.value > 0) {
                    // 画像を表示するので画像のURLは非表示にする
                    deleteEntityText(ssb, urlEntityUrl)
                } else {
                    // 画像のURLを可視化する
                    val urlEntityMediaUrlHttps = mediaEntity.mediaURLHttps
                    setUrlSpanWithReplacement(ssb, urlEntityUrl, urlEntityMediaUrlHttps, urlEntityDisplayUrl)
                }
            }
        }

        // ssbの末尾に \s を追加する。
        if (TPConfig.openUrlByTap.value) {
            ssb.append(" ")
            logger?.add("  body: append space for url tap")
        }

        // set poll
        val context = textView.context
        // The poll is appended after all URL edits, so its spans are not shifted by them.
        appendPollsAsText(context, ssb, complementary)
        // Any failure here is logged. In that case textView shows the text as built so far.
        try {
            //
            // replace emoji
            //
            if (isShowSpannedQuoteImage) {
                emojiHelper.replaceHashtagEmojiToEmojiImageSpan(ssb, imageGetter)
                logger?.add("  body: replace hashtag emoji")
            }
            if (TPConfig.showTwitterEmoji) {
                emojiHelper.replaceEmojiToEmojiImageSpan(ssb, imageGetter)
                logger?.add("  body: replace emoji")
            }
            // setLinkTextColor sets the color of the URLSpan text in this view.
            textView.setLinkTextColor(ThemeColor.urlColor.value)
            textView.text = ssb
            logger?.add("  body: set text")
        } catch (t: Throwable) {
            MyLog.w(t)
            // If an emoji step throws, ssb still holds whatever it had at that point.
            textView.text = ssb
        }
    }
}
