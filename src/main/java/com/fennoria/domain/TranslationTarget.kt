/*
 * A post to translate: its id (the key of the translated-text maps), its text and the language the
 * service reported for it, if any.
 */
package com.fennoria.domain

data class TranslationTarget(
    val id: Long,
    val text: String,
    val lang: String?,
)
