/*
 * Turns a Twitter user's profile description into display form. extractCommonEntities merges
 * mentions and hashtags from the twitter-text Extractor with the user's URL entities into
 * CommonEntity ranges sorted by position. setDescriptionWithExpandedUrlsAndMentions turns those
 * ranges into HTML anchors and writes the result into a TextView line by line.
 * getDescriptionWithExpandedUrls instead returns plain text with each short URL replaced by its
 * expanded URL.
 */
package com.fennoria.util

import android.text.Html
import android.text.TextUtils
import android.widget.TextView
import com.twitter.Extractor
import jp.quasatro.util.CodePointUtil
import jp.quasatro.util.LogUtil
import jp.quasatro.util.TextUtil
import twitter4a.URLEntity
import twitter4a.User
import java.util.Collections

class ProfileUtil {

    /**
     * One linkable span: displayText becomes the anchor text, linkUrl the href, and start/end the
     * range cut from the description.
     */
    class CommonEntity(val displayText: String, val originalText: String, val linkUrl: String, val start: Int, val end: Int) {
        override fun toString(): String {
            return "CommonEntity(displayText='$displayText', originalText='$originalText', linkUrl='$linkUrl', start=$start, end=$end)"
        }
    }

    companion object {


        /**
         * Returns an empty list for a null string; otherwise the list holds mentions, then
         * hashtags, then URL entities until the sort below.
         */
        fun extractCommonEntities(orgString: String?, descriptionUrlEntities: Array<URLEntity>?): ArrayList<CommonEntity> {
            if (orgString == null) {
                return ArrayList<CommonEntity>()
            }
            val codePoints = CodePointUtil.toCodePoints(orgString)

            // prepare working area
            val entities = ArrayList<CommonEntity>()

            // エクストラクタをインスタンス化
            val extractor = Extractor()

            // @mention 抽出
            val mentions = extractor.extractMentionedEntities(orgString)
            if (mentions.size > 0) {
                for (e in mentions) {
                    val url = "https://twitter.com/" + e.value

                    // start/end はもとの文字列での index値
                    val start = e.start!!
                    val end = e.end!!

                    // Both ends are shifted by the same codePointCount result for the prefix
                    // before start, so the span keeps the Extractor's length.
                    val codePoint = CodePointUtil.codePointCount(codePoints, 0, start)

                    val newEntity = CommonEntity(
                            "@" + e.value,
                            "@" + e.value,
                            url,
                            start - codePoint,
                            end - codePoint)

                    LogUtil.d("transformUrl:mention[$newEntity]")

                    entities.add(newEntity)
                }
            }

            // #hashtag 抽出
            val hashtags = extractor.extractHashtags(orgString)
            LogUtil.d("transformUrl:hashtags[$hashtags]")
            if (hashtags != null && hashtags.size > 0) {
                for (e in hashtags) {
                    // The # is URL-encoded with the tag so it becomes part of the query rather
                    // than starting a fragment.
                    val url = "https://twitter.com/search?q=" + TextUtil.urlEncode("#" + e.value)

                    // start/end はもとの文字列での index値
                    val start = e.start!!
                    val end = e.end!!

                    val codePoint = CodePointUtil.codePointCount(codePoints, 0, start)

                    val newEntity = CommonEntity(
                            "#" + e.value,
                            "#" + e.value,
                            url,
                            start - codePoint,
                            end - codePoint)

                    LogUtil.d("transformUrl:hashtag[$newEntity]")

                    entities.add(newEntity)
                }
            }

            // url 抽出
            if (descriptionUrlEntities != null && descriptionUrlEntities.isNotEmpty()) {
                // オリジナルの文字列からの url の start/end で処理する

                for (e in descriptionUrlEntities) {
                    // URL entities without a short url are skipped; the rest keep their range
                    // exactly as delivered, with no shift like the one applied to mentions.
                    if (e.url != null) {

                        val newEntity = CommonEntity(
                                e.displayURL,
                                e.url,
                                e.expandedURL,
                                e.start,
                                e.end)

                        LogUtil.d("transformUrl:url[$newEntity]")

                        entities.add(newEntity)
                    }
                }
            }

            // Orders by start, then end, with ties on both broken by displayText in reverse; e.g.
            // [0,4) comes first, then "#b" at [5,10) before "#a" at [5,10).
            if (entities.size >= 2) {
                // entities をソート
                Collections.sort(entities) { o1, o2 ->
                    if (o1.start > o2.start)
                        1
                    else if (o1.start < o2.start)
                        -1
                    else {
                        if (o1.end > o2.end) {
                            1
                        } else if (o1.end < o2.end) {
                            -1
                        } else {
                            o2.displayText.compareTo(o1.displayText)
                        }
                    }
                }
            }

            return entities
        }


        /**
         * Sorts the URL entities the same way, then replaces each range with its expandedURL from
         * first to last. Offsets refer to the original text, so diff adds how much earlier
         * replacements changed the length; e.g. a 16-character short URL replaced by a
         * 24-character one gives diff 8, and the next entity starting at 40 is cut at 48.
         */
        @JvmStatic
        fun getDescriptionWithExpandedUrls(user: User): String {

            // 展開済みURLへの置換後の文字列
            var descriptionForDisplay = user.getDescription()

            val entityAry = user.descriptionURLEntities
            val entityList = ArrayList(entityAry.asList())
            if (entityList.size >= 2) {
                // エンティティをソート (先頭から昇順にする)
                Collections.sort(entityList) { o1, o2 ->
                    if (o1.start > o2.start)
                        1
                    else if (o1.start < o2.start)
                        -1
                    else {
                        if (o1.end > o2.end) {
                            1
                        } else if (o1.end < o2.end) {
                            -1
                        } else {
                            o2.displayURL.compareTo(o1.displayURL)
                        }
                    }
                }
            }

            // プロフィールのURLを展開済みのURLに置換
            var diff = 0
            if (entityList.size > 0) {
                for (descriptionUrlEntity in entityList) {

                    // すでに置換えた分の差分を足す
                    val start = descriptionUrlEntity.start + diff
                    val end = descriptionUrlEntity.end + diff

                    // A range outside the current text throws, and that entity is logged and left
                    // unreplaced.
                    try {
                        descriptionForDisplay = descriptionForDisplay.substring(0, start) + descriptionUrlEntity.expandedURL + descriptionForDisplay.substring(end)
                    } catch (e: java.lang.StringIndexOutOfBoundsException) {
                        // 不正なURL
                        LogUtil.e(e)
                    }

                    // 差分加算
                    diff += descriptionUrlEntity.expandedURL.length - descriptionUrlEntity.url.length
                }
            }
            return descriptionForDisplay
        }

        /**
         * Each valid entity becomes an anchor and all other text is HTML-escaped, so markup typed
         * in the profile shows as literal text.
         */
        @JvmStatic
        fun setDescriptionWithExpandedUrlsAndMentions(profileDescriptionView: TextView, user: User) {

            // extract
            val entityList = extractCommonEntities(user.description, user.descriptionURLEntities)

            // 展開済みURLへの置換後の文字列
            var descriptionForDisplay = user.description
            if (entityList.size > 0) {
                LogUtil.d("transformUrl: sorted-- [$descriptionForDisplay]")

                val codePoints = CodePointUtil.toCodePoints(descriptionForDisplay)
                val sb = StringBuilder()
                var pos = 0
                for (e in entityList) {
                    LogUtil.d("transformUrl: [" + e.start + "," + e.end + "][" + e.linkUrl + "][" + e.displayText + "]")

                    // pos is the end of the last emitted entity; an overlapping, reversed or
                    // too-long range is skipped, e.g. after [0,5) an entity at [3,8) is dropped
                    // and its characters from 5 on come out as plain text.
                    if (e.start < pos || e.start > e.end || e.end > codePoints.size) {
                        // 不正なURL
                        LogUtil.d("transformUrl: invalid range [" + e.start + "," + e.end + "]")
                        continue
                    }

                    sb.append(TextUtils.htmlEncode(String(codePoints, pos, e.start - pos)))
                    sb.append("<a href=\"").append(TextUtils.htmlEncode(e.linkUrl)).append("\">")
                    sb.append(TextUtils.htmlEncode(e.displayText)).append("</a>")
                    pos = e.end
                }
                // Appends the escaped tail; when every entity was skipped, pos is still 0 and the
                // whole description is escaped.
                sb.append(TextUtils.htmlEncode(String(codePoints, pos, codePoints.size - pos)))
                descriptionForDisplay = sb.toString()
            } else if (descriptionForDisplay != null) {
                descriptionForDisplay = TextUtils.htmlEncode(descriptionForDisplay)
            }

            // Cleared because the lines below are appended onto whatever the view already holds.
            profileDescriptionView.text = ""
            if (descriptionForDisplay != null) {
                // Split because Html.fromHtml treats a raw newline as plain whitespace; trailing
                // empty pieces are dropped, so "a\nb\n\n" gives two lines.
                val lines = descriptionForDisplay.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (i in lines.indices) {
                    // A line that fails to convert is logged and left out, but its preceding
                    // newline is already appended and later lines still render.
                    try {
                        if (i > 0) {
                            profileDescriptionView.append("\n")
                        }
                        val line = lines[i]
                        profileDescriptionView.append(Html.fromHtml(line))
                    } catch (e: Throwable) {
                        LogUtil.w(e)
                    }

                }
            }
        }
    }

}
