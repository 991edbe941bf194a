package com.fennoria.shared_core.util

import android.text.Html
import android.text.Spanned
import java.util.regex.Pattern
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

object TPHtmlUtil {
    fun fromHtml(s: String): Spanned {
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
    }

    fun fromHtmlCompat(content: String): Spanned {
        // Characters inside a tag are copied unchanged, so spaces between attributes are never
        // turned into &nbsp;.
        var inHtmlTag = false
        val sb = StringBuilder()
        for (c in content.toCharArray()) {
            if (inHtmlTag) {
                sb.append(c)
                if (c == '>') {
                    inHtmlTag = false
                }
            } else {
                when (c) {
                    // 半角スペースが連続しても表示時に半角1文字分にまとめられてしまうのへの対策
                    ' ' -> sb.append("&nbsp;")
                    '<' -> {
                        sb.append(c)
                        inHtmlTag = true
                    }
                    else -> sb.append(c)
                }
            }
        }
        val src = sb.toString()

        // Single &nbsp; are turned back into spaces, so only runs stay non-breaking: "a  b c"
        // becomes "a&nbsp;&nbsp;b c".
        return fromHtml(replaceSingleSpace(src.replace("\n", "<br>")))
    }

    fun fromHtmlCompatWithTrimTrailingWhitespace(note: String): CharSequence {
        return SharedUtil.trimTrailingWhitespace(fromHtmlCompat(note))
    }

    /**
     * すべての(連続ではない) &nbsp; を半角スペースに置換する
     *
     * @param text リプレース対象のテキスト
     * @return 置換後のテキスト。例外発生時は元のテキスト
     */
    fun replaceSingleSpace(text: String): String {
        return try {
            val p = Pattern.compile("(&nbsp;)+", Pattern.DOTALL)
            val m = p.matcher(text)
            // Matcher.appendReplacement takes a StringBuffer.
            val sb = StringBuffer()
            while (m.find()) {
                val group = m.group(0)
                if (group.length == "&nbsp;".length) { // 単発の&nbsp;のみ変換する
                    // 変換対象の場合は半角スペースとする
                    m.appendReplacement(sb, " ")
                } else {
                    // それ以外の場合は置換しない
                    m.appendReplacement(sb, group)
                }
            }
            m.appendTail(sb)
            sb.toString()
        } catch (e: Exception) {
            // 例外発生時は置換を行わない
            MyLog.e(e.message, e)
            text
        }
    }

    fun stripMastodonStyleTagsToView(note: String): String {
        val text = note
            // br を改行に変換する
            .replace("<br.*?>".toRegex(), "\n")
            // /pタグを空行に置き換える。残りのタグは stripTags で削除する。
            .replace("</p>".toRegex(), "\n\n")
        // Trailing newlines left by the last </p> are trimmed before the tags are stripped.
        return StringUtil.stripTags(SharedUtil.trimTrailingWhitespace(text).toString())
    }
}
