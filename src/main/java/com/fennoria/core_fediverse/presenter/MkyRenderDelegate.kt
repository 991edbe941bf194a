/*
 * Turns plain note text into clickable text and converts note attachments for display, all by
 * editing a caller-owned SpannableStringBuilder in place. Links, hashtags and user mentions each
 * have their own method. The links method rewrites the visible text, while the tag and mention
 * methods only attach URLSpans by position, so applying links first means the tag and mention
 * searches run on the final text. Attachments are converted separately from a Note's files into
 * RenderMediaEntity values.
 */
package com.fennoria.core_fediverse.presenter

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.URLSpan
import com.fennoria.core_fediverse.MkyFileUtil
import com.fennoria.core_fediverse.guessRenderMediaType
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.shared_api.RenderMediaEntity
import jp.quasatro.util.MyLog
import misskey4j.entity.Note
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

object MkyRenderDelegate {
    /**
     * URL のデコード
     */
    private fun decodeUrl(url: String): String {
        // Percent-escapes are decoded as UTF-8 so a link can be shown in readable form.
        return try {
            URLDecoder.decode(url, StandardCharsets.UTF_8.toString())
        } catch (e: Throwable) {
            // A malformed escape makes decoding throw; the error is logged and the untouched URL
            // is shown instead.
            MyLog.ee(e)
            return url
        }
    }

    /**
     * URL 形式の文字列を探して URLSpan を設定する
     *
     */
    fun applyUrlSpanToLinks(ssb: SpannableStringBuilder) {
        // The matcher scans a snapshot of the text, so its offsets refer to the original positions
        // even after earlier matches have been replaced.
        val matcher = WEB_URL.matcher(ssb.toString())
        var cutLength = 0
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            val link = matcher.group()

            // 表示するテキストを設定する
            var displayText = decodeUrl(link)
            // Equal length means decoding changed nothing, so only then is the link shortened. A
            // 100-character link becomes its first 80 characters plus "...", 83 in all. A link
            // that did decode is shown whole.
            if (displayText.length == link.length) {
                if (link.length >= 80) {
                    displayText = link.substring(0, 80)
                    displayText += "..."
                } else {
                    displayText = link
                }
            }

            // The span keeps the full raw URL as its target while the visible text may be decoded
            // or shortened.
            ssb.setSpan(
                URLSpan(link),
                start - cutLength,
                end - cutLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Snapshot offsets are shifted by cutLength to find the same link in the edited
            // builder.
            ssb.replace(start - cutLength, end - cutLength, displayText)

            // For the 100-to-83 example this adds 17. A link of exactly 80 characters grows to 83,
            // so cutLength becomes negative and later offsets move right.
            cutLength += link.length - displayText.length
        }
    }

    /**
     * タグテキストを探して URLSpan を設定する
     *
     */
    fun applyUrlSpanToTags(
        ssb: SpannableStringBuilder,
        hashtags: List<String>?,
        host: String?,
        accountInstanceName: InstanceName,
    ) {
        // ハッシュタグ
        //   https://misskey.io/tags/[tag]
        if (hashtags != null) {
            // The note's own host takes priority; only local notes fall back to the viewing
            // account's instance.
            val instance = host ?: accountInstanceName.rawValue

            for (tag in hashtags) {
                // 特殊文字が含まれている可能性を考慮してエスケープする
                val pattern = "#" + Pattern.quote(tag)
                // The matcher reads the builder directly; adding spans does not change the text,
                // so offsets stay valid while it runs.
                val matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(ssb)

                // タグ部分に URLSpan を設定する
                while (matcher.find()) {
                    val tagStart = matcher.start()
                    val tagEnd = matcher.end()
                    // The link uses the tag as given in the list, not the casing that appears in
                    // the text.
                    val link = "https://$instance/tags/$tag"
                    ssb.setSpan(
                        URLSpan(link),
                        tagStart,
                        tagEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
    }

    /**
     * ユーザーメンションテキストを探して URLSpan を設定する
     *
     */
    fun applyUrlSpanToUserMentions(
        ssb: SpannableStringBuilder,
        userInfoIds: List<String>?,
        accountInstanceName: InstanceName,
    ) {
        // ユーザー
        if (userInfoIds == null) return

        // userInfoIds からキャッシュ上の User を取得して screen_name を組み立てる
        // 注意: 先頭の 30 件のみ処理する
        var count = 0
        for (userInfoId in userInfoIds) {
            if (count < 30) {
                count++
            } else {
                break
            }

            // Only users already in the in-memory cache can be linked; ids with no cache entry are
            // skipped.
            val user = FediverseDBCache.sMkyUserCacheByUserId[userInfoId]
            val screenName = if (user != null) {
                getScreenNameWithHost(user)
            } else {
                null
            }

            val userUrl = user?.url
            MyLog.dd("mention: $userInfoId, user[$screenName][$userUrl]")
            if (user != null) {

                val pattern = if (user.host != null) {
                    // hostがついている場合
                    "(@" + getScreenNameWithHost(user) + ")"
                } else {
                    // 通常の場合
                    "(@" + getScreenName(user) + ")(?!@)"
                }
                val matcher = Pattern.compile(pattern).matcher(ssb)
                // Without a profile URL from the server, a link is built on the account's instance
                // using the name with host.
                val mentionUrl = user.url ?: ("https://" + accountInstanceName.rawValue + "/@" + getScreenNameWithHost(user))

                // メンション部分にURLSpanを設定する
                while (matcher.find()) {
                    // Group 1 holds only the mention, so the lookahead never widens the span.
                    val startUserId = matcher.start(1)
                    val endUserId = matcher.end(1)
                    ssb.setSpan(
                        URLSpan(mentionUrl),
                        startUserId,
                        endUserId,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
    }

    /**
     * File[] を RenderMediaEntity[] に変換する
     */
    fun convertToRenderMediaEntities(note: Note, instanceName: InstanceName): List<RenderMediaEntity> {
        // Files
        return if (note.files.isNotEmpty()) {
            val list = mutableListOf<RenderMediaEntity>()
            for (file in note.files) {
                // プレビューURL(なければリモートURL)があれば使う
                val link = MkyFileUtil.getPreviewUrlOrRemoteUrl(file, instanceName) ?: continue
                // The same URL serves as both the full image and the thumbnail.
                list += RenderMediaEntity(
                    url = link,
                    thumbnailUrl = link,
                    type = file.guessRenderMediaType(),
                    size = null,
                    extAltText = file.comment,
                    blurhash = file.blurhash,
                    sensitive = file.sensitive,
                )
            }
            list
        } else {
            listOf()
        }
    }

    /**
     * The scheme is matched without regard to case, and the URL runs until the first character
     * outside the listed set, such as a space.
     */
    private val WEB_URL = Pattern.compile("(?i:http|https)://(?i:[\\w.\\-/@:#?=&;%~+()]+)")
}
