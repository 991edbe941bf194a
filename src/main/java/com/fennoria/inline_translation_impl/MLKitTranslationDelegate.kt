/*
 * Translates text on the device with ML Kit and shows the translation models already downloaded.
 * doTranslateStatus launches a coroutine that first starts a second job, which sends alternating
 * ".." and "..." placeholders to the callback every 500 ms. It then runs translateWithMLKit on
 * Dispatchers.Default. When that returns or throws, a shared flag stops the placeholder loop, the
 * job is joined, and the final text goes to the same callback.
 */
package com.fennoria.inline_translation_impl

import android.app.Activity
import android.content.Context
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.R
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationProviderType
import com.fennoria.domain.TranslationTarget
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import jp.quasatro.util.MyLogger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal object MLKitTranslationDelegate {

    /**
     * Turns the ML Kit task listeners into a suspending String result, with a new client for each
     * call.
     */
    private suspend fun translateWithMLKit(
        text: String,
        lang: String,
        currentLang: String,
        logger: MyLogger
    ): String = suspendCoroutine { cont ->
        logger.dd("start")
        val options = TranslatorOptions.Builder().setSourceLanguage(lang).setTargetLanguage(currentLang).build()
        val translator = Translation.getClient(options)
        translator.translate(text)
            .addOnSuccessListener {
                logger.dd("success: $it")
                cont.resume(it)
            }
            .addOnFailureListener {
                logger.ee("translate failed: text[$text], [$lang] -> [$currentLang]", it)
                val resultMessage = "translate failed : ${it.message}"
                // A failed translation resumes normally with this message, so it is shown as the
                // result and never reaches the catch in doTranslateStatus.
                cont.resume(resultMessage)
            }
            .addOnCompleteListener {
                logger.dd("complete")
                // The complete listener runs after success or failure, so the client is closed in
                // both cases.
                translator.close()
            }
    }

    fun doTranslateStatus(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onAfterTranslation: (TranslatedText) -> Unit
    ) {
        logger.dd("start, text[${target.text}]")
        coroutineTarget.launch {
            // blinking progress indicator while the translation runs
            var translating = true
            // For example, the callback may receive "..", "...", ".." before the real text
            // arrives.
            val indicatorJob = coroutineTarget.launch {
                var i = 0
                while (translating) {
                    logger.dd("translating...[$i]")
                    onAfterTranslation(TranslatedText(if (i % 2 == 0) ".." else "..."))
                    i++
                    delay(500)
                }
            }

            val result = try {
                val text = target.text
                logger.dd("target text[$text]")
                withContext(Dispatchers.Default) {
                    translateWithMLKit(text, target.lang.orEmpty(), LocaleConfig.currentLang, logger)
                }
            } catch (e: Throwable) {
                logger.ee(e)
                "(${context.getString(R.string.common_failed_message)})"
            } finally {
                // Runs whether the translation returned or threw. The loop only sees the flag at
                // its next check, up to 500 ms later.
                translating = false
            }
            // Waiting for the loop to end means no late placeholder can overwrite the final result
            // sent next.
            indicatorJob.join()
            onAfterTranslation(TranslatedText(result, TranslationProviderType.MLKit))
        }
    }

    /**
     * Lists the translation models downloaded to the device (their languages) in a dialog.
     */
    fun showAllTranslationModels(activity: Activity) {
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { models ->
                createIconAlertDialogBuilderFromIconProvider(activity).let { builder ->
                    builder.setTitle(R.string.translation_provider_name_mlkit)
                    // Shows one language code per line.
                    builder.setMessage(models.joinToString("\n") { it.language })
                    builder.setPositiveButton(R.string.common_ok)
                    builder.show()
                }
            }
    }
}
