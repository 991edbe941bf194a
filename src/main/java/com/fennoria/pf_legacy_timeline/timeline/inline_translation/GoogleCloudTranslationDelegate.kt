/*
 * Translates a status text with Google's cloud translation service while feeding placeholder
 * progress text to a callback. doTranslateStatus launches a coroutine that starts a sibling loop
 * pushing dash strings, then on the network context fetches the API key once into mApiKey and
 * calls translateWithCloudTranslation. Any thrown error becomes a parenthesized failure message.
 * The finally block stops the loop, and the coroutine joins it before sending the final
 * TranslatedText tagged with the Google provider, so that result is always the last callback.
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
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import twitter4j.JSONObject
import java.io.InputStreamReader

object GoogleCloudTranslationDelegate {
    /**
     * Cached across calls and requested only while still null; translateWithCloudTranslation
     * receives it as a form parameter.
     */
    private var mApiKey: String? = null

    fun doTranslateStatus(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onAfterTranslation: (TranslatedText) -> Unit,
    ) {
        logger.dd("start, text[${target.text}]")

        coroutineTarget.launch {
            // 「翻訳中…」表示用にアニメーション
            var animate = true
            val animationJob = coroutineTarget.launch {
                // Each tick's text comes from count modulo 3, so counts 0, 1, 2, 3 show "-", "--",
                // "-->", "-" again, one every 300 ms.
                var count = 0
                // The flag is checked only after each delay, so the join after translation can
                // wait up to one 300 ms tick.
                while (animate) {
                    logger.dd("translating...[$count]")
                    val str = when (count % 3) {
                        0 -> "-"
                        1 -> "--"
                        else -> "-->"
                    }
                    onAfterTranslation.invoke(TranslatedText(str))
                    delay(300)
                    count += 1
                }
            }

            // Holds either the translated text, an "(error:code)" string for a non-success HTTP
            // status, or the failure message below.
            val translatedText = try {
                val targetText = target.text
                logger.dd("target text[$targetText]")

                // HTTPアクセスなのでNetworkContextに切り替え
                CoroutineUtil.withNetworkContext {
                    // APIキーが必要なのでなければリクエスト
                    if (mApiKey == null) {
                        logger.dd("request api key")

                        val apiKeyProvider = CloudTranslationAPIKeyProvider()
                        mApiKey = apiKeyProvider.requestApiKey(context, CloudTranslationProviderType.Google)
                    }

                    // If requestApiKey produced null, this throws and the catch turns it into the
                    // failure message.
                    val apiKey = mApiKey!!
                    logger.dd("apiKey[${apiKey.length}]")

                    translateWithCloudTranslation(
                        context,
                        targetText,
                        target.lang.orEmpty(),
                        LocaleConfig.currentLang,
                        apiKey,
                        logger,
                    )
                }
            } catch (th: Throwable) {
                // Network errors, JSON parsing errors and null assertions all end here, so the
                // caller never sees an exception.
                logger.ee(th)
                "(" + context.getString(R.string.common_failed_message) + ")"
            } finally {
                // 「翻訳中…」表示アニメーション終了
                animate = false
            }

            // アニメーション終了完了まで待機
            animationJob.join()

            // finish, 完了待ち状態解除
            onAfterTranslation.invoke(TranslatedText(translatedText, TranslationProviderType.Google))
        }
    }

    private fun translateWithCloudTranslation(
        context: Context,
        targetText: String,
        srcLang: String,
        dstLang: String,
        apiKey: String,
        logger: MyLogger
    ): String {
        val client: OkHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
        // When target.lang is null, source is sent as an empty string.
        val formBody = FormBody.Builder()
            .add("key", apiKey)
            .add("q", targetText)
            .add("source", srcLang)
            .add("target", dstLang)
            .build()
        val request: Request = Request.Builder()
            .url("https://translation.googleapis.com/language/translate/v2")
            .post(formBody)
            .build()
        val response = client.newCall(request).execute()
        // A non-success status is returned as display text such as "(error:403)" instead of being
        // thrown.
        if (!response.isSuccessful) {
            response.close()
            return "(error:" + response.code + ")"
        }

        response.body!!.byteStream().use { inputStream ->
            val content = InputStreamReader(inputStream, Charsets.UTF_8).buffered().use { it.readText() }
            // A non-JSON body is only logged here; the JSONObject constructor below then throws,
            // and doTranslateStatus catches it.
            if (!content.startsWith("{")) {
                // おそらくエラーメッセージが返ってきている
                logger.ee("invalid response:[$content]")
            } else {
                // 正常レスポンス
                if (TkConfig.debugMode) {
                    logger.dd("response:[$content]")
                }
            }

            val json = JSONObject(content)
            val data = json.getJSONObject("data")
            val translations = data.getJSONArray("translations")
            // Only the first entry of the translations array is used.
            return translations.getJSONObject(0).getString("translatedText")
        }
    }
}
