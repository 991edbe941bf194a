package jp.quasatro.util

/**
 * 文字列をコードポイント(サロゲートペアを1文字とした文字)単位で扱う。
 */
object CodePointUtil {

    /**
     * 文字列のコードポイントの配列。例: "a😀" → [0x61, 0x1F600]
     */
    @JvmStatic
    fun toCodePointArray(text: String): IntArray = text.codePoints().toArray()

    @JvmStatic
    fun toCodePoints(text: String): IntArray = toCodePointArray(text)

    /**
     * codePoints の begin 番目から、UTF-16 の文字数で end - begin 文字分に含まれるサロゲートペアの数。
     * UTF-16 のインデックスから、この数を引くとコードポイントのインデックスになる。
     * 例: "😀a@b" の "@"(UTF-16 で 3 文字目)まででは 1。
     */
    @JvmStatic
    fun codePointCount(codePoints: IntArray, begin: Int, end: Int): Int {
        var chars = 0
        var pairs = 0
        var i = begin
        while (i < codePoints.size && chars < end - begin) {
            val n = Character.charCount(codePoints[i])
            chars += n
            if (n == 2) {
                pairs++
            }
            i++
        }
        return pairs
    }
}
