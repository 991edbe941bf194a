/*
 * Translates a status text with the DeepL HTTP API while showing a cycling progress indicator.
 * doTranslateStatus launches a coroutine that starts an indicator coroutine, then on the network
 * context fetches the API key once, caches it in mApiKey and calls translateWithDeepLAPI. Progress
 * texts and the final result or failure text all go through onAfterTranslation. The shared
 * translating flag ends the indicator loop once the request finishes, and joining the indicator
 * job before delivery keeps the result as the last callback.
 */
package com.fennoria.pf_legacy_timeline.timeline.inline_translation

import android.content.Context
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.R
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationProviderType
import com.fennoria.domain.TranslationTarget
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import java.util.Locale
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.Request
import twitter4j.JSONObject

internal object DeepLCloudTranslationDelegate {
    /**
     * Stays null until a key fetch succeeds, so a failed fetch is retried on the next translation;
     * once set it is reused for every later call.
     */
    var mApiKey: String? = null
    fun doTranslateStatus(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onAfterTranslation: (translatedText: TranslatedText) -> Unit,
    ) {
        logger.dd("start, text[${target.text}]")


        coroutineTarget.launch {
            // 翻訳中表示
            var translating = true
            val indicatorJob = coroutineTarget.launch {
                var count = 0
                while (translating) {
                    logger.dd("translating...[$count]")
                    // count % 3 cycles the text: count 0 gives "-", 1 gives "--", 2 gives "-->",
                    // and 3 goes back to "-", one step every 300 ms.
                    onAfterTranslation(TranslatedText(when (count % 3) {
                        0 -> "-"
                        1 -> "--"
                        else -> "-->"
                    }))
                    delay(300)
                    count++
                }
            }

            // Any Throwable from the key download, the request or JSON parsing becomes the
            // localized failure message in parentheses; finally clears translating on both paths
            // so the indicator stops.
            val translatedString = try {
                // 翻訳対象テキストの取得
                val text = target.text
                logger.dd("target text[$text]")
                CoroutineUtil.withNetworkContext {
                    // APIキーの取得
                    if (mApiKey == null) {
                        logger.dd("request api key")
                        mApiKey = CloudTranslationAPIKeyProvider().requestApiKey(
                            context, CloudTranslationProviderType.DeepL
                        )
                    }
                    val apiKey = mApiKey!!
                    logger.dd("apiKey[${apiKey.length}]")

                    // 翻訳の取得
                    translateWithDeepLAPI(context, text, target.lang.orEmpty(), LocaleConfig.currentLang, apiKey, logger)
                }
            } catch (e: Throwable) {
                logger.ee(e)
                // failed
                "(${context.getString(R.string.common_failed_message)})"
            } finally {
                // 翻訳中表示を消す
                translating = false
            }

            indicatorJob.join()

            // 翻訳結果を表示
            onAfterTranslation(TranslatedText(translatedString, TranslationProviderType.DeepL))
        }
    }

    private fun translateWithDeepLAPI(
        context: Context,
        text: String,
        sourceLang: String,
        targetLang: String,
        apiKey: String,
        logger: MyLogger,
    ): String {
        val client = context.asMainOkHttpClientProvider().provideOkHttpClient

        // source_langは対応言語の場合のみ指定する(それ以外は自動判定)
        val sourceLangUpper = sourceLang.uppercase(Locale.US)
        val targetLangUpper = targetLang.uppercase(Locale.US)
        logger.dd("source[${sourceLangUpper}], target[${targetLangUpper}]")
        val requestBody = FormBody.Builder()
            .add("auth_key", apiKey)
            .add("text", text)
            .add("target_lang", targetLangUpper)
            .apply {
                // source_lang is sent only for this fixed set of codes: for example "ja" becomes
                // "JA" and is sent, while an empty or unlisted code is left out so the service
                // detects the language itself.
                when (sourceLangUpper) {
                    "BG", "CS", "DA", "DE", "EL", "EN", "ES", "ET", "FI", "FR", "HU", "IT", "JA", "LT", "LV", "NL", "PL", "PT", "RO", "RU", "SK", "SL", "SV", "ZH" -> {
                        add("source_lang", sourceLangUpper)
                    }
                }
            }
            .build()
        val response = client.newCall(
            Request.Builder()
                .url("https://api.deepl.com/v2/translate")
                .post(requestBody)
                .build()
        ).execute()
        if (response.isSuccessful) {
            // 成功
            val responseBody = response.body!!
            val responseString = responseBody.byteStream().use { stream ->
                stream.bufferedReader().use { it.readText() }
            }

            if (!responseString.startsWith("{")) {
                logger.ee("invalid response:[$responseString]")
            } else if (TkConfig.debugMode) {
                logger.dd("response:[$responseString]")
            }
            // Returns the text of the first entry in translations; a non-JSON body, a missing key
            // or an empty array throws, and the caller turns that into the failure message.
            val jsonObject = JSONObject(responseString)
            val translationsArray = jsonObject.getJSONArray("translations")
            val translation = translationsArray.getJSONObject(0)
            return translation.getString("text")
        } else {
            // For example, HTTP 403 returns "(error:403)", which the caller shows like a
            // translation.
            response.body?.close()
            return "(error:${response.code})"
        }
    }
}
