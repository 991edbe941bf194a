package com.fennoria.shared_core.theme

/**
 * テーマデザイン情報を管理するクラス
 */
data class ThemeUrlEntry(
    val themeId: String,
    val themeUrl: ThemeUrl,
)
