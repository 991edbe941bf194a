/*
 * Converts between a Theme and a URL whose query string carries a theme name and colors given as
 * six hex digits. fromUrl reads the query parameters and requires the theme name to be one of the
 * main themes. It starts from that theme's default colors and then overrides only the parameters
 * that are present and valid. toUrl writes the name, the background settings, the gradient level
 * and every text and UI color. The two methods must agree on key names and on the signed-hex
 * gradient format for a theme to survive a round trip.
 */
package com.fennoria.shared_core.theme

import android.graphics.Color
import android.net.Uri
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeName
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

/**
 * テーマURL <=> Theme 変換処理
 */
class ThemeUrlConverter(
    private val logger: MyLogger,
) {
    /**
     * Only exactly six lowercase hex digits are accepted. "ff8800" becomes "#ff8800", while
     * "FF8800" or "fff" give null, so the caller keeps the default color.
     */
    private fun decodeDesignColorNumber(colorNumber: String?): String? =
        if (colorNumber != null && colorNumber.matches("^[0-9a-f]{6}$".toRegex())) {
            "#$colorNumber"
        } else null

    /**
     * Color.parseColor on "#rrggbb" gives an opaque ARGB int.
     */
    private fun decodeDesignColorNumberAsColor(colorNumber: String?): TPColor? =
        decodeDesignColorNumber(colorNumber)?.let { TPColor(Color.parseColor(it)) }

    /**
     * ThemeUrlからThemeクラスを生成
     *
     * url: パラメータ文字列付きのURL
     */
    fun fromUrl(url: ThemeUrl): Theme {
        val uri = Uri.parse(url.rawValue)
        val host = uri.host

        val params = TkUtil.getParamsFromUrl(url.rawValue)
        logger.dd { "load theme from url: [$host][$url]" }
        params.forEach {
            logger.dd { " [${it.key}=${it.value}]" }
        }

        // If the theme parameter is missing or matches no main theme name, the loop ends without
        // returning and control reaches the throw below.
        val themeNameStr = params["theme"]
        logger.dd { "themeName[$themeNameStr]" }
        if (themeNameStr != null) {
            ThemePreference.PREF_MAIN_THEME_NAMES.forEach { name ->
                if (name.rawValue == themeNameStr) {
                    val theme = Theme()
                    theme.setIdByThemeName(ThemeName(themeNameStr))
                    // Defaults are loaded first so that any color missing from the URL keeps the
                    // theme's built-in value.
                    ThemeLoader.loadDefaultThemeColors(theme.id, theme)

                    var color: TPColor?

                    val bgStr = params["bg"]
                    // If bg is absent, customBg keeps whatever the defaults set.
                    if (bgStr != null) {
                        // 全面背景カスタマイズの有無については、bg=0ならfalse、それ以外ならtrueとする
                        theme.customBg = (bgStr != "0")
                        // Any value other than "0" turns customization on, even one that isn't
                        // valid hex. For example, bg=zz sets customBg true but leaves bgColor at
                        // its default.
                        if (theme.customBg) {
                            // 背景カスタマイズあり
                            color = decodeDesignColorNumberAsColor(bgStr)
                            if (color != null) theme.bgColor = color
                            color = decodeDesignColorNumberAsColor(params["mentionbg"])
                            if (color != null) theme.bgMentionColor = color
                            color = decodeDesignColorNumberAsColor(params["rtbg"])
                            if (color != null) theme.bgRtColor = color
                            color = decodeDesignColorNumberAsColor(params[ThemeUrlParamName.MY_MSG_BG.rawValue])
                            if (color != null) theme.bgMyMessageColor = color
                            color = decodeDesignColorNumberAsColor(params[ThemeUrlParamName.OTHER_MSG_BG.rawValue])
                            if (color != null) theme.bgOtherMessageColor = color
                        }
                    }

                    // 256 means no gradient customization; toUrl writes grad only when the level
                    // differs from 256.
                    theme.bgGradDiffLevel = 256
                    // The short key g wins, and grad is read only when g is absent.
                    val gradKey = if (!params.containsKey("g")) {
                        "grad"
                    } else {
                        "g"
                    }
                    params[gradKey]?.run {
                        // The value is read as signed hex: "-1a" gives -26 and "ff" gives 255. An
                        // out-of-range value such as "1ff" (511) is ignored, so the level stays
                        // 256, and so is a non-hex or empty value.
                        val diffLevel = this.toIntOrNull(16)  // 16進数から変換
                        if (diffLevel != null && -255 <= diffLevel && diffLevel <= 255) {
                            theme.bgGradDiffLevel = diffLevel
                        }
                    }

                    // Each color has a long key followed by short aliases, and later keys
                    // overwrite earlier ones. So with both title and t present, t's value wins;
                    // for mentions the order is mention, reply, r.
                    color = decodeDesignColorNumberAsColor(params["title"])
                    if (color != null) theme.titleTextColor = color
                    color = decodeDesignColorNumberAsColor(params["t"])
                    if (color != null) theme.titleTextColor = color
                    color = decodeDesignColorNumberAsColor(params["date"])
                    if (color != null) theme.dateTextColor = color
                    color = decodeDesignColorNumberAsColor(params["d"])
                    if (color != null) theme.dateTextColor = color
                    color = decodeDesignColorNumberAsColor(params["body"])
                    if (color != null) theme.bodyTextColor = color
                    color = decodeDesignColorNumberAsColor(params["b"])
                    if (color != null) theme.bodyTextColor = color
                    color = decodeDesignColorNumberAsColor(params["mention"])
                    if (color != null) theme.mentionTextColor = color
                    color = decodeDesignColorNumberAsColor(params["reply"])
                    if (color != null) theme.mentionTextColor = color
                    color = decodeDesignColorNumberAsColor(params["r"])
                    if (color != null) theme.mentionTextColor = color
                    color = decodeDesignColorNumberAsColor(params["mytweet"])
                    if (color != null) theme.mytweetTextColor = color
                    color = decodeDesignColorNumberAsColor(params["my"])
                    if (color != null) theme.mytweetTextColor = color
                    color = decodeDesignColorNumberAsColor(params["m"])
                    if (color != null) theme.mytweetTextColor = color
                    color = decodeDesignColorNumberAsColor(params["read"])
                    if (color != null) theme.readTextColor = color
                    color = decodeDesignColorNumberAsColor(params["re"])
                    if (color != null) theme.readTextColor = color
                    color = decodeDesignColorNumberAsColor(params["url"])
                    if (color != null) theme.urlColor = color
                    color = decodeDesignColorNumberAsColor(params["u"])
                    if (color != null) theme.urlColor = color
                    color = decodeDesignColorNumberAsColor(params["tab"])
                    if (color != null) theme.tabColor = color
                    color = decodeDesignColorNumberAsColor(params["actionbar"])
                    if (color != null) theme.actionBarColor = color
                    color = decodeDesignColorNumberAsColor(params["statusbar"])
                    if (color != null) theme.statusBarColor = color
                    color = decodeDesignColorNumberAsColor(params["cw"])
                    if (color != null) theme.cwButtonBgColor = color
                    color = decodeDesignColorNumberAsColor(params["more"])
                    if (color != null) theme.moreButtonBgColor = color

                    return theme
                }
            }
        }

        // The message includes the raw parameter, which is printed as "null" when the theme key
        // was absent.
        throw IllegalStateException("インポート先のテーマが見つかりませんでした[${themeNameStr}]")
    }

    /**
     * ThemeクラスからThemeUrlを生成する
     */
    fun toUrl(theme: Theme): ThemeUrl {
        val urlStr = StringBuilder()
        // Parameters follow as a query string that starts with "?theme=", and every later
        // parameter is appended with "&".
        urlStr.append("https://app.example/d/")

        // theme
        urlStr.append("?theme=${theme.id.themeName.rawValue}")

        // カスタマイズパラメータ
        // 背景カスタマイズ
        if (theme.customBg) {
            // fromUrl reads back only values of six lowercase hex digits, so a round trip depends
            // on hex producing exactly that form.
            urlStr.append("&${ThemeUrlParamName.BG.rawValue}=${SharedUtil.hex(theme.bgColor)}")
            urlStr.append("&${ThemeUrlParamName.MENTION_BG.rawValue}=${SharedUtil.hex(theme.bgMentionColor)}")
            urlStr.append("&${ThemeUrlParamName.RT_BG.rawValue}=${SharedUtil.hex(theme.bgRtColor)}")
            urlStr.append("&${ThemeUrlParamName.MY_MSG_BG.rawValue}=${SharedUtil.hex(theme.bgMyMessageColor)}")
            urlStr.append("&${ThemeUrlParamName.OTHER_MSG_BG.rawValue}=${SharedUtil.hex(theme.bgOtherMessageColor)}")
        } else {
            // fromUrl reads "bg=0" as customBg = false and then skips all the background colors.
            urlStr.append("&bg=0") // カスタマイズしない場合は、「bg=0」だけ指定
        }
        // 勾配（256以外ならカスタマイズあり）
        if (theme.bgGradDiffLevel != 256) {
            // The sign comes first, then the absolute value as at least two lowercase hex digits:
            // -26 gives "-1a", 5 gives "05" and 255 gives "ff". fromUrl reverses this.
            val diffLevel = run {
                val str = if (theme.bgGradDiffLevel < 0) "-" else ""
                val abs = String.format("%02x", kotlin.math.abs(theme.bgGradDiffLevel))
                str + abs
            }
            urlStr.append("&grad=$diffLevel")
        }
        // 文字色
        urlStr.append("&${ThemeUrlParamName.TITLE.rawValue}=${SharedUtil.hex(theme.titleTextColor)}")
        urlStr.append("&${ThemeUrlParamName.DATE.rawValue}=${SharedUtil.hex(theme.dateTextColor)}")
        urlStr.append("&${ThemeUrlParamName.BODY.rawValue}=${SharedUtil.hex(theme.bodyTextColor)}")
        urlStr.append("&${ThemeUrlParamName.MENTION.rawValue}=${SharedUtil.hex(theme.mentionTextColor)}")
        urlStr.append("&${ThemeUrlParamName.MY_TWEET.rawValue}=${SharedUtil.hex(theme.mytweetTextColor)}")
        urlStr.append("&${ThemeUrlParamName.READ.rawValue}=${SharedUtil.hex(theme.readTextColor)}")
        urlStr.append("&${ThemeUrlParamName.URL.rawValue}=${SharedUtil.hex(theme.urlColor)}")
        // UIパーツ色
        urlStr.append("&${ThemeUrlParamName.TAB.rawValue}=${SharedUtil.hex(theme.tabColor)}")
        urlStr.append("&${ThemeUrlParamName.ACTION_BAR.rawValue}=${SharedUtil.hex(theme.actionBarColor)}")
        urlStr.append("&${ThemeUrlParamName.STATUS_BAR.rawValue}=${SharedUtil.hex(theme.statusBarColor)}")
        urlStr.append("&${ThemeUrlParamName.CW.rawValue}=${SharedUtil.hex(theme.cwButtonBgColor)}")
        urlStr.append("&${ThemeUrlParamName.MORE.rawValue}=${SharedUtil.hex(theme.moreButtonBgColor)}")

        return ThemeUrl(urlStr.toString())
    }
}
