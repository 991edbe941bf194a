package com.fennoria.core.inline_translation

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.core.R
import com.fennoria.domain.FontSize
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.Theme
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationProviderType
import com.fennoria.shared_core.util.appendWith

/**
 * The in-app translation of a post: a "translate" link in the row's text carries
 * translationUrl, and a tap on it asks for the translation instead of opening the link.
 */
object InlineTranslationDelegate {
    const val translationUrl = "action://translate/"

    fun isTranslationUrl(url: String): Boolean {
        // Anchored with ^, so only URLs starting with the prefix match.
        return url.contains("^$translationUrl".toRegex())
    }

    /**
     * Appends the post's translations (ML Kit, Google, DeepL) under its text, each with its
     * provider; with none, a link to translate it (translationUrl and the post's id) when its
     * language is not the user's.
     */
    fun addTranslationLinkOrTranslatedText(
        ssb: SpannableStringBuilder,
        theme: Theme,
        language: String?,
        id: Long,
        translatedTextByMLKit: TranslatedText?,
        translatedTextByGoogleCloud: TranslatedText?,
        translatedTextByDeepL: TranslatedText?,
        context: Context,
    ) {
        val translatedTexts = listOfNotNull(translatedTextByMLKit, translatedTextByGoogleCloud, translatedTextByDeepL)
        if (translatedTexts.isEmpty()) {
            if (language != LocaleConfig.currentLang) {
                ssb.append("\n")
                ssb.appendWith(context.getString(R.string.translate)).url(translationUrl + id)
                    .absoluteSize(context, FontSize.listDateSize)
            }
            return
        }
        translatedTexts.forEach { translatedText ->
            ssb.append("\n" + translatedText.text)
            // the progress dots have no provider yet
            val provider = when (translatedText.providerType) {
                TranslationProviderType.MLKit -> context.getString(R.string.translation_provider_name_mlkit)
                TranslationProviderType.Unknown -> null
                else -> translatedText.providerType.name
            }
            if (provider != null) {
                ssb.appendWith("\n" + context.getString(R.string.translated_by) + " " + provider)
                    .absoluteSize(context, FontSize.listDateSize)
                    .foregroundColor(theme.dateTextColor)
            }
        }
    }
}
