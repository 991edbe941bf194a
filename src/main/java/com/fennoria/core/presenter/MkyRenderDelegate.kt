/*
 * Turns Misskey note text and attachments into renderable form: it lays URLSpan links over web
 * URLs, hashtags and user mentions in a SpannableStringBuilder, and maps a note's files to
 * RenderMediaEntity items. The link pass rewrites the text it matches. The tag and mention passes
 * only attach spans and leave the text alone, so their match offsets stay valid. Mentions are
 * resolved through DBCache, so users missing from that cache get no link.
 */
package com.fennoria.core.presenter

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.URLSpan
import com.fennoria.db_api.DBCache
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.mst_core.MkyFileUtil
import com.fennoria.mst_core.guessRenderMediaType
import com.fennoria.shared_api.RenderMediaEntity
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern
import jp.quasatro.util.MyLog
import misskey4j.entity.Note

object MkyRenderDelegate {

    fun applyUrlSpanToLinks(ssb: SpannableStringBuilder) {
        // Matching runs over a snapshot taken before any replacement, so offsets refer to the
        // original text; removeLength is the running count of characters removed so far and maps
        // them into the edited builder.
        val matcher = WEB_URL.matcher(ssb.toString())
        var removeLength = 0
        while (matcher.find()) {
            val origStart = matcher.start()
            val origEnd = matcher.end()
            val origUrl = matcher.group()
            val start = origStart - removeLength
            val end = origEnd - removeLength

            var decodedUrl = decodeUrl(origUrl)

            // Decoding never lengthens the text. If the length is unchanged (nothing encoded, or
            // decodeUrl returned its input), the original is shown instead, cut to 80 characters
            // plus "..." when it has 80 or more: a 100-character URL shows as 83.
            if (decodedUrl.length == origUrl.length) {
                // デコードで長さが変わらなければ長いURLを短縮する
                decodedUrl = if (origUrl.length >= 80) {
                    "${origUrl.substring(0, 80)}..."
                } else {
                    origUrl
                }
            }

            // The span keeps origUrl as the link target while replace changes only the visible
            // text.
            ssb.setSpan(URLSpan(origUrl), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.replace(start, end, decodedUrl)

            // This can go negative: an 80-character URL becomes 83 characters, so the total drops
            // by 3 and later matches shift right by 3.
            removeLength += origUrl.length - decodedUrl.length
        }
    }

    fun applyUrlSpanToTags(
        ssb: SpannableStringBuilder,
        tags: List<String>?,
        host: String?,
        accountInstanceName: InstanceName
    ) {
        if (tags == null) return

        // Tag links use the note's host, or the account's own instance when the note has none.
        val hostMaybe = (host ?: accountInstanceName.rawValue)
        for (tag in tags) {
            // The tag is quoted so it matches literally, and case is ignored, so tag "kotlin" also
            // links "#Kotlin"; every occurrence gets a span.
            val matcher = Pattern.compile("#" + Pattern.quote(tag), Pattern.CASE_INSENSITIVE).matcher(ssb)
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()

                val url = "https://${hostMaybe}/tags/${tag}"
                ssb.setSpan(URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    fun applyUrlSpanToUserMentions(
        ssb: SpannableStringBuilder,
        mentionedUsers: List<String>?,
        accountInstanceName: InstanceName
    ) {
        if (mentionedUsers == null) return

        for (userId in mentionedUsers) {
            val userMaybe = DBCache.sMkyUserCacheByUserId.get(userId)
            MyLog.dd("mention: $userId, user[${userMaybe?.getScreenNameWithHost()}][${userMaybe?.url}]")

            // Mentioned users not found in the cache stay unlinked.
            if (userMaybe != null) {
                val regexp = StringBuilder()
                // Remote users are matched together with their host; for local users the lookahead
                // keeps "@name" from matching the start of "@name@otherhost".
                if (userMaybe.host != null) {
                    // 他サーバ
                    regexp.append("(@${userMaybe.getScreenNameWithHost()})")
                } else {
                    // 自サーバ
                    regexp.append("(@${userMaybe.getScreenName()})(?!@)")
                }

                val matcher = Pattern.compile(regexp.toString()).matcher(ssb)
                // The user's own url is preferred; otherwise a profile URL is built on the
                // account's instance.
                val url = userMaybe.url ?: "https://${accountInstanceName.rawValue}/@${userMaybe.getScreenNameWithHost()}"
                while (matcher.find()) {
                    val start = matcher.start(1)
                    val end = matcher.end(1)
                    ssb.setSpan(URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    private fun decodeUrl(encodedUrl: String): String {

        // Any failure, such as a malformed % escape, is logged and the input is returned
        // unchanged, which applyUrlSpanToLinks then treats as not decoded.
        try {
            return URLDecoder.decode(encodedUrl, StandardCharsets.UTF_8.toString())
        } catch (t: Throwable) {
            MyLog.ee(t)
        }
        return encodedUrl
    }

    /**
     * The scheme is case-insensitive; the URL ends at the first character outside word characters
     * and . - / @ : # ? = & ; % ~ +, so a space or parenthesis stops it.
     */
    private val WEB_URL = Pattern.compile("(?i:http|https)://(?i:[\\w.\\-/@:#?=&;%~+]+)")

    fun convertToRenderMediaEntities(note: Note, instanceName: InstanceName): List<RenderMediaEntity> {
        val files = note.files
        if (files.isEmpty()) {
            return listOf()
        }

        val result = mutableListOf<RenderMediaEntity>()
        for (file in files) {
            // Files without a preview or remote URL are skipped, so the result can be shorter than
            // note.files; the same URL fills both of the first two fields.
            val url = MkyFileUtil.getPreviewUrlOrRemoteUrl(file, instanceName) ?: continue
            result.add(
                RenderMediaEntity(
                    url,
                    url,
                    file.guessRenderMediaType(),
                    null,
                    file.comment,
                    file.blurhash,
                    file.sensitive
                )
            )
        }
        return result
    }
}
