/*
 * Applies a locale code such as "ja_JP" to the process default locale and to the context's
 * resources, or goes back to the locale captured at startup. Call saveDefaultLocale first, because
 * the fallback depends on that saved value. The companion's currentLocale and currentLang record
 * the locale last applied. A null or empty code, or one without an underscore, falls back to the
 * startup locale.
 */
package com.fennoria.domain

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

import jp.quasatro.util.MyLogger

class LocaleConfig(
    private val logger: MyLogger,
) {
    fun applyLocale(context: Context, localeCode: String?) {
        if (localeCode == null || localeCode.isEmpty()) { // use default
            logger.d { "applyLocale: no locale[$localeCode]" }
            setDefaultLocale(context)
            return
        }

        // CountryCode(ISO3166-1形式) と_文字で区切るのがロケール記法 (ja_JP)
        val separatorPosition = localeCode.indexOf('_')
        if (separatorPosition == -1) {
            logger.d { "applyLocale: invalid locale[$localeCode]" }
            setDefaultLocale(context)
            return
        }

        // Split
        val language = localeCode.substring(0, separatorPosition)
        // Everything after the first underscore becomes the country, so "zh_TW_x" gives language
        // "zh" and country "TW_x".
        val country = localeCode.substring(separatorPosition + 1)

        logger.d { "applyLocale: set locale[$localeCode], language[$language], country[$country]" }

        // Set new locale
        setLocale(context, Locale(language, country))
    }

    companion object {

        var currentLang: String = ""
        /**
         * Reading this before any applyLocale call throws, because only setDefaultLocale and
         * setLocale assign it.
         */
        lateinit var currentLocale: Locale
        private var sDefaultLocale: Locale? = null // 起動時のOSデフォルト

        fun saveDefaultLocale() {
            sDefaultLocale = Locale.getDefault()
        }
    }

    private fun setDefaultLocale(context: Context) {
        val newLocale = Locale.getDefault()
        // If saveDefaultLocale never ran, sDefaultLocale is null, so setLocale returns at once and
        // leaves currentLocale unchanged.
        if (sDefaultLocale != null && sDefaultLocale == newLocale) {
            // デフォルトのままならなにもしない
            currentLocale = newLocale
            currentLang = currentLocale.language
            logger.d { "applyLocale: not set default locale, s[$sDefaultLocale], current[$newLocale]" }
        } else {
            // 起動時のロケールに戻す
            logger.d { "applyLocale: set default locale[$sDefaultLocale]" }
            setLocale(context, sDefaultLocale)
        }
    }

    private fun setLocale(context: Context, locale: Locale?) {
        if (locale == null) return
        currentLocale = locale
        currentLang = currentLocale.language
        Locale.setDefault(currentLocale)
        val config = Configuration()
        config.locale = currentLocale
        // The fresh Configuration carries only the locale, and resources then look up strings for
        // it.
        context.resources.updateConfiguration(config, null)
    }
}
