/*
 * Turns a Twitter user's profile description into display text, either as plain text with short
 * links replaced by their expanded URLs or as HTML anchors for mentions, hashtags and links that
 * are appended to a TextView. extractCommonEntities gathers the mention, hashtag and URL spans
 * into CommonEntity records and sorts them by start, then end.
 * setDescriptionWithExpandedUrlsAndMentions walks that sorted list with a cursor, so its output
 * depends on that order. Neither path keeps state between calls; each works only on the strings of
 * the given User.
 */
package com.fennoria.core.util

import android.text.Html
import android.text.TextUtils
import android.widget.TextView

import c.j.TextEntityExtractor

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import twitter4j.URLEntity
import twitter4j.User

class ProfileUtil {
    /**
     * Holds the text shown for a link, the text it covers in the description, the link target, and
     * its span, where start is inclusive and end exclusive, as the substring calls below use it.
     */
    class CommonEntity(val displayText: String, val originalText: String, val linkUrl: String, val start: Int, val end: Int) {
        override fun toString(): String {
            return "CommonEntity(displayText='$displayText', originalText='$originalText', linkUrl='$linkUrl', start=$start, end=$end)"
        }
    }

    companion object {
        @JvmStatic
        fun getDescriptionWithExpandedUrls(user: User): String {
            var text: String = user.description

            val entities = user.descriptionURLEntities
            val sorted = ArrayList(entities.toList())
            if (sorted.size >= 2) {
                // Orders by start, then end, and on a full tie by displayURL in reverse, so
                // replacements run left to right and lengthAdjust can shift the later spans.
                sorted.sortWith(Comparator { e1: URLEntity, e2: URLEntity ->
                    if (e1.start > e2.start) {
                        return@Comparator 1
                    } else if (e1.start < e2.start) {
                        return@Comparator -1
                    }
                    if (e1.end > e2.end) {
                        return@Comparator 1
                    } else if (e1.end < e2.end) {
                        return@Comparator -1
                    }
                    e2.displayURL.compareTo(e1.displayURL)
                })
            }
            if (sorted.size >= 1) {
                // Entity offsets refer to the original description, so this running delta moves
                // each span to its place in the already edited text. For example, a 23-char url
                // replaced by a 40-char expandedURL moves an entity at start 50 to 67.
                var lengthAdjust = 0
                sorted.forEach {
                    val s = it.start + lengthAdjust
                    val e = it.end + lengthAdjust

                    // expanded url で置換
                    try {
                        // If the shifted offsets fall outside the text, the error is logged and
                        // the text is left as it was for this entity.
                        text = text.substring(0, s) + it.expandedURL + text.substring(e)
                    } catch (e: StringIndexOutOfBoundsException) {
                        MyLog.e(e)
                    }

                    // The delta comes from the length of url against expandedURL, not from the
                    // span width.
                    lengthAdjust += it.expandedURL.length - it.url.length
                }
            }
            return text
        }

        /**
         * A null description gives an empty list, and null or empty urlEntities just adds no
         * links. Mention and hashtag offsets are force-unwrapped, so a null index throws.
         */
        fun extractCommonEntities(description: String?, urlEntities: Array<URLEntity>?): ArrayList<CommonEntity> {
            description?.let { text ->
                val list = ArrayList<CommonEntity>()
                val extractor = TextEntityExtractor()

                // mention の切り出し
                val mentionEntities = extractor.mentions(text)
                if (mentionEntities != null && mentionEntities.isNotEmpty()) {
                    for (entity in mentionEntities) {
                        // entity.text holds the name without "@", so the display text adds it
                        // back.
                        val url = "https://twitter.com/" + entity.text // ex. "https://twitter.com/username"
                        val common = CommonEntity("@" + entity.text, "@" + entity.text, url, entity.startIndex!!, entity.endIndex!!)
                        MyLog.d("transformUrl:mention[$common]")
                        list.add(common)
                    }
                }

                // hashtag の切り出し
                val hashtags = extractor.hashtags(text)
                MyLog.d("transformUrl:hashtags[$hashtags]")
                if (hashtags != null && hashtags.isNotEmpty()) {
                    for (entity in hashtags) {
                        // The "#" is part of the encoded query, so the search matches the tag and
                        // not the bare word.
                        val url = "https://twitter.com/search?q=" + StringUtil.my_urlencode("#" + entity.text)
                        val common = CommonEntity("#" + entity.text, "#" + entity.text, url, entity.startIndex!!, entity.endIndex!!)
                        MyLog.d("transformUrl:hashtag[$common]")
                        list.add(common)
                    }
                }

                // url の切り出し
                if (urlEntities != null && urlEntities.isNotEmpty()) {
                    for (entity in urlEntities) {
                        // URL entities without a url are dropped. For the rest the displayURL is
                        // shown, the short url is kept as the original and the link points to
                        // expandedURL.
                        if (entity.url != null) {
                            val common = CommonEntity(entity.displayURL, entity.url, entity.expandedURL, entity.start, entity.end)
                            MyLog.d("transformUrl:url[$common]")
                            list.add(common)
                        }
                    }
                }

                if (list.size >= 2) {
                    // This uses the same order as the sort above; the HTML builder skips any
                    // entity that starts before the end of the one it last emitted.
                    list.sortWith(Comparator { e1: CommonEntity, e2: CommonEntity ->
                        if (e1.start > e2.start) {
                            return@Comparator 1
                        } else if (e1.start < e2.start) {
                            return@Comparator -1
                        }
                        if (e1.end > e2.end) {
                            return@Comparator 1
                        } else if (e1.end < e2.end) {
                            return@Comparator -1
                        }
                        e2.displayText.compareTo(e1.displayText)
                    })
                }
                return list
            }
            return ArrayList()
        }

        @JvmStatic
        fun setDescriptionWithExpandedUrlsAndMentions(textView: TextView, user: User) {
            var text: String = user.description

            val entities = extractCommonEntities(text, user.descriptionURLEntities)
            if (entities.size >= 1) {
                MyLog.d("transformUrl: sorted-- [$text]")
                val source = text
                val sb = StringBuilder()
                // pos is the end of the last emitted entity, and the text from pos up to the next
                // start is copied with HTML escaping.
                var pos = 0
                entities.forEach {
                    MyLog.d("transformUrl: [${it.start},${it.end}][${it.linkUrl}][${it.displayText}]")
                    val s = it.start
                    val e = it.end

                    // Spans that overlap an earlier one, are reversed or run past the text are
                    // skipped. For example, with [0,10] already emitted, [5,12] is dropped and its
                    // text stays inside the first link.
                    if (s < pos || e < s || e > source.length) {
                        MyLog.w("transformUrl: invalid range [$s,$e]")
                        return@forEach
                    }

                    // The link target is escaped, so quotes in a URL cannot end the href attribute
                    // early.
                    val beginLinkTag = "<a href=\"" + TextUtils.htmlEncode(it.linkUrl) + "\">"

                    // link tag で置換
                    sb.append(TextUtils.htmlEncode(source.substring(pos, s)))
                    sb.append(beginLinkTag)
                    sb.append(TextUtils.htmlEncode(it.displayText))
                    sb.append("</a>")
                    pos = e
                }
                // This appends the text after the last accepted entity, or the whole description
                // if every span was skipped.
                sb.append(TextUtils.htmlEncode(source.substring(pos)))
                text = sb.toString()
            } else {
                // With no entities the description is still escaped, so Html.fromHtml shows any
                // angle brackets or ampersands as literal text.
                text = TextUtils.htmlEncode(text)
            }

            textView.text = ""
            // Each line is parsed on its own and joined with real newlines, because a newline
            // inside HTML is not a line break. Trailing empty lines are dropped by dropLastWhile.
            val lines = text.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in lines.indices) {
                try {
                    if (i > 0) {
                        textView.append("\n")
                    }

                    // html text を分割して追加するとタグがあるときに破綻するが、
                    // 改行出力を優先する
                    textView.append(Html.fromHtml(lines[i]))
                } catch (e: Throwable) {
                    // A failure on one line is logged and the remaining lines are still appended.
                    MyLog.w(e)
                }
            }
        }
    }
}
