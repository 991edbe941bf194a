/*
 * A translation result, or a progress/error message shown in its place, with the provider that
 * produced it.
 */
package com.fennoria.domain

data class TranslatedText(
    val text: String,
    val providerType: TranslationProviderType = TranslationProviderType.Unknown,
)
