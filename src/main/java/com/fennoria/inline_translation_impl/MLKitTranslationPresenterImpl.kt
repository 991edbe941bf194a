/*
 * Translates one item with ML Kit: the item's language is the source and the app's current
 * language is the target. It first checks that ML Kit supports both languages. It then asks ML Kit
 * which translation models are already downloaded, and either translates right away through
 * MLKitTranslationDelegate or asks the user to confirm a model download first. While a download
 * runs, a side coroutine posts a cycling "downloading" text every 500 ms until the download task
 * completes. Every progress, result and error text goes through showTranslatedText to the
 * onTranslated callback.
 */
package com.fennoria.inline_translation_impl

import android.content.Context
import android.widget.Toast
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationTarget
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.core.R
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.MLKitTranslationPresenter
import com.fennoria.shared_core.MyTrafficStats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Shows ML Kit inline translation for one timeline item, and downloads the language models first
 * after the user confirms. Each result (or progress text) goes to onTranslated, which shows it in the
 * item's row.
 */
class MLKitTranslationPresenterImpl(
        private val context: Context,
        private val coroutineTarget: CoroutineTarget,
        val logger: MyLogger,
        private val target: TranslationTarget,
        private val onTranslated: (TranslatedText) -> Unit
) : MLKitTranslationPresenter, KoinComponent {
    /**
     * Resolved lazily through Koin and used only in startTranslate to log the translation as a
     * selected item.
     */
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    /**
     * Runs onOk only from the positive button; the cancel button has no action attached, so
     * nothing else happens on that path.
     */
    private fun showConfirmDialog(messageId: Int, onOk: () -> Unit) {
        createIconAlertDialogBuilderFromIconProvider(context).let { builder ->
            builder.setMessage(messageId)
            builder.setPositiveButton(R.string.common_ok, onOk)
            builder.setNegativeButton(R.string.common_cancel)
            builder.show()
        }
    }

    /**
     * Suspends until downloadModelIfNeeded finishes and returns true on success or false on
     * failure. It also joins the progress coroutine, so no "downloading" text is posted after the
     * caller shows its own result.
     */
    private suspend fun startDownload(
            sourceLanguage: String?,
            targetLanguage: String,
            translator: Translator,
            coroutineTarget: CoroutineTarget,
            context: Context
    ): Boolean {
        // Shared by the progress loop and the complete listener. The loop sees the change at its
        // next check, which can be up to 500 ms after the download ends.
        var isDownloading = true
        val appInterface = context.applicationContext as AppBaseInterface
        val trafficStats = appInterface.myTrafficStats as MyTrafficStats
        // The second value of the pair is the baseline, so the logged KB counts only traffic since
        // this point; a rise of 512,000 bytes, for example, logs 500KB.
        val initialTrafficBytes = trafficStats.getCurrentAppTrafficTxRxBytes().second
        val coroutine = coroutineTarget.launch {
            var idx = 0
            while (isDownloading) {
                val trafficBytesKB = (trafficStats.getCurrentAppTrafficTxRxBytes().second - initialTrafficBytes) / 1024
                logger.dd("downloading...[$idx] [${trafficBytesKB}KB]")
                // idx % 3 + 1 cycles the dots: idx 0 shows "downloading.", idx 1 shows
                // "downloading..", idx 2 shows "downloading...", and idx 3 goes back to one dot.
                showTranslatedText(TranslatedText("downloading" + ".".repeat(idx % 3 + 1)))
                delay(500)
                idx++
            }
        }
        // Turns the ML Kit Task into a suspending call; either the success listener or the failure
        // listener resumes it, once.
        val result = suspendCoroutine<Boolean> { cont ->
            translator.downloadModelIfNeeded()
                    .addOnSuccessListener {
                        cont.resume(true)
                    }
                    .addOnFailureListener { e ->
                        // Model couldn’t be downloaded or other internal error.
                        logger.ee("cannot download model[$sourceLanguage][$targetLanguage]", e)
                        cont.resume(false)
                    }.addOnCompleteListener {
                        // Download finished.
                        logger.dd("complete")
                        isDownloading = false
                        // The translator passed in is closed here on both success and failure, so
                        // callers must not reuse it afterwards.
                        translator.close()
                    }
        }
        coroutine.join()
        return result
    }

    private fun showTranslatedText(translatedText: TranslatedText) {
        onTranslated(translatedText)
    }

    /**
     * Passes the translation itself to MLKitTranslationDelegate; a null result leaves the row
     * unchanged.
     */
    private fun startTranslate(context: Context) {
        firebaseAnalytics.selectItem("/translationByMLKit/")
        MLKitTranslationDelegate.doTranslateStatus(context, coroutineTarget, logger, target) { result ->
            if (result != null) {
                showTranslatedText(result)
            }
        }
    }

    override fun translateStatus() {
        val sourceLanguage = target.lang
        val targetLanguage = LocaleConfig.currentLang

        // Both codes must be in ML Kit's language list; if either is missing, a toast is shown and
        // the method returns before any client is created.
        val allLanguages = TranslateLanguage.getAllLanguages()
        if (!allLanguages.contains(sourceLanguage)) {
            val mes = "source language is not supported: $sourceLanguage"
            logger.ee(mes)
            Toast.makeText(context, mes, Toast.LENGTH_SHORT).show()
            return
        }
        if (!allLanguages.contains(targetLanguage)) {
            val mes = "target language is not supported: $targetLanguage"
            logger.ee(mes)
            Toast.makeText(context, mes, Toast.LENGTH_SHORT).show()
            return
        }

        val options: TranslatorOptions =
            TranslatorOptions.Builder()
                .setSourceLanguage(sourceLanguage)
                .setTargetLanguage(targetLanguage)
                .build()
        val translator = Translation.getClient(options)
        logger.dd("対象言語確認OK: [$sourceLanguage] -> [$targetLanguage]")

        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener { modelSet ->
                    val fmt = modelSet.map { it.language }.toSet()
                    logger.dd("models: ${modelSet.size}: $fmt")
                    // Both models must already be present: with source "ja", target "en" and only
                    // "en" downloaded, the user is asked to confirm a download.
                    if (fmt.contains(sourceLanguage) && fmt.contains(targetLanguage)) {
                        translator.close()
                        startTranslate(context)
                    } else {
                        logger.dd("言語モデルがないのでダウンロード確認[$sourceLanguage] [$targetLanguage]")
                        translator.close()
                        // The first client was closed just above, so a fresh client with the same
                        // options is handed to startDownload, which closes it when the download
                        // finishes.
                        showConfirmDialog(R.string.download_translation_ml_data_confirm_message) {
                            // Launched in coroutineTarget because startDownload suspends until the
                            // download ends.
                            coroutineTarget.launch {
                                // ダウンロード実行
                                val result = startDownload(sourceLanguage, targetLanguage, Translation.getClient(options), coroutineTarget, context)
                                if (result) {
                                    startTranslate(context)
                                } else {
                                    showTranslatedText(TranslatedText("cannot download model"))
                                }
                            }
                        }
                    }
                }
                .addOnFailureListener {
                    logger.ee("cannot get models", it)
                    showTranslatedText(TranslatedText("cannot get models"))
                    // No download is attempted on this path, so translator is closed here.
                    translator.close()
                }
    }

}
