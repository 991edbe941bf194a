/*
 * Creates a new converter on each call and returns fromUrl's result, which throws for a non-main
 * theme name.
 */
package com.fennoria.shared_core.theme

import com.fennoria.domain.Theme
import jp.quasatro.util.MyLogger

/**
 * テーマURL ==> Theme 変換処理
 */
fun ThemeUrl.toTheme(logger: MyLogger): Theme {
    return ThemeUrlConverter(logger).fromUrl(this)
}
