/*
 * Forwards regex group extraction to StringUtil.extractMatchString and cache-key hashing to
 * StringUtil.md5. All five extraction methods are aliases with identical arguments and results.
 */
package jp.quasatro.util

/**
 * 正規表現による抽出。処理は StringUtil が行う。
 */
object RegexUtil {

    /**
     * target 中で最初に regex に一致した部分の1番目のグループ。一致しなければ defaultValue。
     */
    @JvmStatic
    fun extractFirstGroup(regex: String, target: String?, defaultValue: String?): String? {
        // Returns defaultValue for a null target, for no match, or for a pattern without groups,
        // e.g. "id=(\d+)" on "a?id=42" gives "42".
        return StringUtil.extractMatchString(regex, target, defaultValue)
    }

    @JvmStatic
    fun findFirstGroup(regex: String, target: String?, defaultValue: String?): String? {
        return StringUtil.extractMatchString(regex, target, defaultValue)
    }

    @JvmStatic
    fun getMatched(regex: String, target: String?, defaultValue: String?): String? {
        return StringUtil.extractMatchString(regex, target, defaultValue)
    }

    @JvmStatic
    fun match(regex: String, target: String?, defaultValue: String?): String? {
        return StringUtil.extractMatchString(regex, target, defaultValue)
    }

    @JvmStatic
    fun matchGroup(regex: String, target: String?, defaultValue: String?): String? {
        return StringUtil.extractMatchString(regex, target, defaultValue)
    }

    /**
     * URL などからキャッシュファイル名に使えるキー(MD5 の16進文字列)を作る。
     */
    @JvmStatic
    fun toCacheKey(s: String): String = StringUtil.md5(s)
}
