/*
 * Lists translation providers by integer code; it has no fromInt or toString override.
 */
package com.fennoria.domain

enum class TranslationProviderType(val rawValue:Int) {
    // 番号設定不可
    Google(0),
    DeepL(1),
    MLKit(2),
    Unknown(3),
}
