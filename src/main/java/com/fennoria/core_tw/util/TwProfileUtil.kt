/*
 * Turns a user's profile description into displayable forms. extractCommonEntities merges mentions
 * and hashtags, which the twitter-text Extractor finds by scanning the text, with the
 * description's URL entities into one CommonEntity list sorted by position.
 * makeDescriptionWithExpandedUrlsAndMentions walks that list to build escaped HTML anchors and
 * converts the result, line by line, into a Spannable. getDescriptionWithExpandedUrls separately
 * rewrites each URL entity's span to its expanded URL as plain text. No state is shared between
 * calls.
 */
package com.fennoria.core_tw.util

import com.fennoria.shared_core.util.TwitterUrlUtil

import com.twitter.Extractor
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import jp.quasatro.util.MyLog
import twitter4j.URLEntity
import twitter4j.User

class TwProfileUtil {
    /**
     * One link span in the profile text, where start and end are character offsets into the
     * original text and end is used as exclusive by the substring calls below.
     */
    class CommonEntity(
        val displayText: String,
        val originalText: String,
        val linkUrl: String,
        val start: Int,
        val end: Int
    ) {
        override fun toString(): String {
            return "CommonEntity(displayText='$displayText', originalText='$originalText', linkUrl='$linkUrl', start=$start, end=$end)"
        }
    }

    companion object {

        /**
         * Returns an empty list for null text, and entities_orig may be null or empty. Overlapping
         * entities from the two sources are all kept and only sorted here; dropping overlaps is
         * left to the caller.
         */
        fun extractCommonEntities(profileText: String?, entities_orig: Array<URLEntity>?): ArrayList<CommonEntity> {
            profileText ?: return ArrayList<CommonEntity>()
            val commonEntities = ArrayList<CommonEntity>()

            // Extractorで取得される要素はtwitter4j.URLEntityではないので独自に領域情報も変換する
            val extractor = Extractor()
            extractor.extractMentionedScreennamesWithIndices(profileText)?.let { mentions ->
                for (mention in mentions) {
                    val url = "https://twitter.com/" + mention.value
                    val commonEntity = CommonEntity(
                        displayText = "@" + mention.value,
                        originalText = "@" + mention.value,
                        linkUrl = url,
                        start = mention.start!!,
                        end = mention.end!!
                    )
                    MyLog.d("transformUrl:mention[$commonEntity]")

                    commonEntities.add(commonEntity)
                }
            }
            extractor.extractHashtagsWithIndices(profileText).let { hashtags ->
                MyLog.d("transformUrl:hashtags[$hashtags]")

                if (hashtags != null && hashtags.size > 0) {
                    for (hashtag in hashtags) {
                        // A hashtag links to a search for the tag with its "#" prefix restored,
                        // using the URL built by TwitterUrlUtil.
                        val url = TwitterUrlUtil.createTwitterSearchUrl("#" + hashtag.value)
                        val commonEntity = CommonEntity(
                            displayText = "#" + hashtag.value,
                            originalText = "#" + hashtag.value,
                            linkUrl = url,
                            start = hashtag.start!!,
                            end = hashtag.end!!
                        )
                        MyLog.d("transformUrl:hashtag[$commonEntity]")

                        commonEntities.add(commonEntity)
                    }
                }
            }
            // entities_origはArray<URLEntity>
            if (entities_orig != null && entities_orig.isNotEmpty()) {
                for (entity in entities_orig) {
                    // URL entities without a short url are skipped. The rest show the API's
                    // display URL, link to the expanded URL, and keep the short url as
                    // originalText.
                    if (entity.url == null) continue
                    val displayURL = entity.displayURL
                    val originalText = entity.url
                    val linkUrl = entity.expandedURL
                    val start = entity.start
                    val end = entity.end
                    val commonEntity = CommonEntity(displayURL, originalText, linkUrl, start, end)
                    MyLog.d("transformUrl:url[$commonEntity]")

                    commonEntities.add(commonEntity)
                }
            }

            // 位置情報を元にソートしておく
            if (commonEntities.size >= 2) {
                // Orders entities by start ascending, then end ascending, then displayText
                // descending. For example, (5,10) sorts after (0,4), and for two hashtags both at
                // (0,4), "#b" comes before "#a". makeDescriptionWithExpandedUrlsAndMentions relies
                // on this order, because it skips any entity that starts before the previous one
                // ended.
                commonEntities.sortWith { lhs: CommonEntity, rhs: CommonEntity ->
                    // 開始位置が早いものが優先
                    if (lhs.start > rhs.start) {
                        return@sortWith 1
                    } else if (lhs.start < rhs.start) {
                        return@sortWith -1
                    }

                    // 開始位置が同じなら終了位置が早いものが優先
                    if (lhs.end > rhs.end) {
                        return@sortWith 1
                    } else if (lhs.end < rhs.end) {
                        return@sortWith -1
                    }

                    // 重複している場合は displayText の降順でソートする
                    rhs.displayText.compareTo(lhs.displayText)
                }
            }
            return commonEntities
        }

        @JvmStatic
        fun getDescriptionWithExpandedUrls(user: User): String {
            // Replaces each span in increasing start order, shifting later offsets by the
            // accumulated length change. For example, a 23-char url at 10..33 expanded to 30 chars
            // makes offset 7, so the next entity at 40..63 is cut at 47..70.
            var description = user.description
            val urlEntities =
                user.descriptionURLEntities
            val sortedUrlEntityList = ArrayList(
                listOf(*urlEntities)
            )
            if (sortedUrlEntityList.size >= 2) {
                // 位置情報を元にソートしておく
                sortedUrlEntityList.sortWith { lhs: URLEntity, rhs: URLEntity ->
                    // 開始位置が早いものが優先
                    if (lhs.start > rhs.start) return@sortWith 1 else if (lhs.start < rhs.start) return@sortWith -1
                    // 開始位置が同じなら終了位置が早いものが優先
                    if (lhs.end > rhs.end) return@sortWith 1 else if (lhs.end < rhs.end) return@sortWith -1
                    // 重複している場合は displayURL の降順でソートする
                    rhs.displayURL.compareTo(lhs.displayURL)
                }
            }
            var offset = 0
            for (entity in sortedUrlEntityList) {
                val start = entity.start + offset
                val end = entity.end + offset
                try {
                    description = description.substring(0, start) +
                            entity.expandedURL +
                            description.substring(end)
                } catch (e: StringIndexOutOfBoundsException) {
                    MyLog.e(e)
                }
                offset += entity.expandedURL.length - entity.url.length
            }
            return description
        }

        /**
         * Escapes every piece of text with htmlEncode, so description characters such as "<"
         * cannot become markup, and only the generated anchors are parsed as HTML.
         */
        fun makeDescriptionWithExpandedUrlsAndMentions(user: User): CharSequence {
            val originalDescription: String = user.description ?: ""
            val resultList = extractCommonEntities(originalDescription, user.descriptionURLEntities)
            // 各エンティティをリンクに差し替え
            val html = StringBuilder()
            var lastEnd = 0
            if (resultList.size >= 1) {
                MyLog.d("transformUrl: sorted-- [$originalDescription]")
                for (ce in resultList) {
                    MyLog.d("transformUrl: [" + ce.start + "," + ce.end + "][" + ce.linkUrl + "][" + ce.displayText + "]")
                    val start = ce.start
                    val end = ce.end
                    // Skips entities that overlap an earlier one, are inverted, or run past the
                    // text. With entities at 0..4 and 2..6, only the first becomes a link.
                    if (start < lastEnd || start > end || end > originalDescription.length) {
                        MyLog.e(StringIndexOutOfBoundsException("start=$start, end=$end, length=${originalDescription.length}"))
                        continue
                    }
                    html.append(TextUtils.htmlEncode(originalDescription.substring(lastEnd, start)))
                    html.append("<a href=\"").append(TextUtils.htmlEncode(ce.linkUrl)).append("\">")
                    html.append(TextUtils.htmlEncode(ce.displayText))
                    html.append("</a>")
                    lastEnd = end
                }
            }
            // Appends the text after the last accepted entity, or the whole escaped description
            // when there are no entities.
            html.append(TextUtils.htmlEncode(originalDescription.substring(lastEnd)))
            val description = html.toString()

            // 改行で分割してそれぞれfromHtmlで変換して連結する
            val spannableStringBuilder = SpannableStringBuilder()
            // Each line is converted separately and "\n" is re-added between lines, since fromHtml
            // would fold raw newlines into spaces. Trailing empty lines are dropped by
            // dropLastWhile.
            val descriptionList = description.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in descriptionList.indices) {
                // A line that fails to convert is logged and left out, while the remaining lines
                // are still appended.
                try {
                    if (i > 0) {
                        spannableStringBuilder.append("\n")
                    }
                    spannableStringBuilder.append(Html.fromHtml(descriptionList[i]))
                } catch (e: Throwable) {
                    MyLog.w(e)
                }
            }
            return spannableStringBuilder
        }
    }
}
