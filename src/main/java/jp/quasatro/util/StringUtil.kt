/*
 * Collects string helpers: first-group regex extraction, substring between markers, URL finding,
 * UTF-8 URL encoding and decoding, HTML entity unescaping, tag stripping, MD5 hashing and bitrate
 * formatting. Every regex method except extractURLs compiles its pattern on each call. Most
 * methods answer null input with a default, null or an empty result instead of throwing.
 */
package jp.quasatro.util

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * 文字列処理。正規表現による抽出、URL エンコード・デコード、HTML 実体参照の復元など。
 */
object StringUtil {

    /**
     * \w is ASCII-only here, so a match stops at whitespace, quotes, angle brackets or non-ASCII
     * text. Trailing '.' or ')' after a URL in prose stays in the match.
     */
    private val urlPattern = Pattern.compile("""https?://[\w!?/+\-_~;.,*&@#$%()'\[\]=:]+""")

    /**
     * target 中で最初に regex に一致した部分の1番目のグループを返す。一致しなければ defaultValue を返す。
     * 例: extractMatchString("""\?(.*)$""", "a?x=1", null) → "x=1"
     */
    @JvmStatic
    @JvmOverloads
    fun extractMatchString(regex: String, target: String?, defaultValue: String? = null): String? {
        if (target == null) {
            return defaultValue
        }
        val matcher = Pattern.compile(regex).matcher(target)
        // The groupCount check keeps group(1) from throwing on patterns without a group. A group
        // that exists but did not take part returns null, not defaultValue.
        return if (matcher.find() && matcher.groupCount() >= 1) {
            matcher.group(1)
        } else {
            defaultValue
        }
    }

    @JvmStatic
    fun extractMatch(regex: String, target: String?, defaultValue: String?): String? {
        return extractMatchString(regex, target, defaultValue)
    }

    /**
     * target 中で regex に一致したすべての部分について、1番目のグループ(グループがなければ一致部分全体)を返す。
     */
    @JvmStatic
    fun extractMatchStrings(regex: String, target: String): Array<String> {
        val matcher = Pattern.compile(regex).matcher(target)
        val list = ArrayList<String>()
        while (matcher.find()) {
            // Takes the whole match when there is no group. A non-participating group 1 gives null
            // and is skipped, so the array can be shorter than the match count.
            val s = if (matcher.groupCount() >= 1) matcher.group(1) else matcher.group()
            if (s != null) {
                list.add(s)
            }
        }
        return list.toTypedArray()
    }

    /**
     * source 中の最初の start と、その後の最初の end に挟まれた部分を返す。見つからなければ defaultValue を返す。
     * 例: extractBetweenStringNotNull(":smile@example.com:", "@", ":", "") → "example.com"
     */
    @JvmStatic
    fun extractBetweenStringNotNull(source: String?, start: String, end: String, defaultValue: String): String {
        if (source == null) {
            return defaultValue
        }
        val startIndex = source.indexOf(start)
        if (startIndex < 0) {
            return defaultValue
        }
        val from = startIndex + start.length
        // Searches for end only after start, e.g. "a]b[c]" with "[" and "]" gives "c".
        val endIndex = source.indexOf(end, from)
        if (endIndex < 0) {
            return defaultValue
        }
        return source.substring(from, endIndex)
    }

    /**
     * 改行を含めて正規表現で置換する("." が改行にも一致する)。
     */
    @JvmStatic
    fun replaceAllIncludeLn(text: String, regex: String, replacement: String): String {
        // The replacement follows Matcher syntax: $1 refers to a group, and a literal $ or \ must
        // be escaped.
        return Pattern.compile(regex, Pattern.DOTALL).matcher(text).replaceAll(replacement)
    }

    /**
     * テキスト中の http/https の URL をすべて返す。
     */
    @JvmStatic
    fun extractURLs(text: String?): List<String> {
        if (text == null) {
            return emptyList()
        }
        val matcher = urlPattern.matcher(text)
        val list = ArrayList<String>()
        while (matcher.find()) {
            list.add(matcher.group())
        }
        return list
    }

    /**
     * UTF-8 で URL エンコードする。null は null のまま返す。
     */
    @JvmStatic
    fun urlEncode(s: String?): String? {
        s ?: return null
        return try {
            URLEncoder.encode(s, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            MyLog.e(e)
            null
        }
    }

    /**
     * UTF-8 で URL エンコードする。null は空文字列として扱う。
     */
    @JvmStatic
    fun urlEncodeNN(s: String?): String {
        // Null becomes "" before encoding, so the result is never null.
        return urlEncode(s ?: "") ?: ""
    }

    @JvmStatic
    fun my_urlencode(s: String?): String = urlEncodeNN(s)

    /**
     * UTF-8 で URL デコードする。null や不正な文字列の場合は null を返す。
     */
    @JvmStatic
    fun urlDecode(s: String?): String? {
        s ?: return null
        return try {
            // URLDecoder turns + into a space and throws on a bad escape such as "%zz", which the
            // catch turns into null.
            URLDecoder.decode(s, "UTF-8")
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
    }

    /**
     * HTML の特殊文字(&amp; &lt; &gt; &quot; &#39; &apos;)を元の文字に戻す。&amp; は最後に戻す。
     */
    @JvmStatic
    fun unescapeHtmlSpecialChars(s: String): String {
        // &amp; goes last so each entity is unescaped only once, e.g. "&amp;lt;" becomes "&lt;",
        // not "<".
        return s.replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
    }

    /**
     * HTML の特殊文字に加えて、&nbsp; と数値文字参照(&#12354; &#x3042;)を元の文字に戻す。
     */
    @JvmStatic
    fun unescapeHtml(s: String?): String? {
        s ?: return null
        // Hex digits are accepted even without x; in that case base-10 parsing fails and the
        // reference text is kept.
        val matcher = Pattern.compile("&#([xX]?)([0-9a-fA-F]+);").matcher(s.replace("&nbsp;", "\u00a0"))
        val sb = StringBuffer()
        while (matcher.find()) {
            val hex = matcher.group(1)!!.isNotEmpty()
            // toIntOrNull gives null on overflow, so oversized numbers also keep their original
            // text.
            val codePoint = matcher.group(2)!!.toIntOrNull(if (hex) 16 else 10)
            val replacement = if (codePoint != null && Character.isValidCodePoint(codePoint)) {
                // A decoded & is re-escaped so that the final pass yields a single & rather than a
                // new entity, e.g. "&#38;lt;" ends as "&lt;".
                String(Character.toChars(codePoint)).replace("&", "&amp;")
            } else {
                matcher.group()
            }
            // quoteReplacement keeps $ and \ literal in the replacement.
            matcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(sb)
        return unescapeHtmlSpecialChars(sb.toString())
    }

    /**
     * HTML タグを取り除く。
     */
    @JvmStatic
    fun stripTags(s: String): String {
        // Removes everything from < to the next >, without regard to quoting or comments.
        return s.replace(Regex("<[^>]*>"), "")
    }

    /**
     * UTF-8 のバイト列の MD5 を小文字の16進文字列で返す。
     */
    @JvmStatic
    fun md5(s: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, 32 characters in all.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * ビットレート(bps の数字文字列)を kbps 表記にする。数字でなければそのまま返す。
     * 例: "1234567" → "1,234kbps"
     */
    @JvmStatic
    fun formatBitrate(bitrate: String?): String {
        // Non-numeric input is returned as is; null returns the string "null" through toString.
        val bps = bitrate?.toLongOrNull() ?: return bitrate.toString()
        // Integer division drops the remainder, e.g. 1999 bps gives "1kbps".
        return (bps / 1000).toCommaSeparatedString + "kbps"
    }
}
