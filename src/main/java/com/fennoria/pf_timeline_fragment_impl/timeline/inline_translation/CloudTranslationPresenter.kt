/*
 * Starts inline translation of one timeline item, subject to a daily limit.
 * translateStatusWithCountLimitation checks and increments InlineTranslationCounter, and logs an
 * analytics event tagged with the provider and the day's count. It then dispatches to one or both
 * provider delegates according to TPConfig.cloudTranslationProviderType. Each delegate callback
 * stores its text in a view model map keyed by target.id and refreshes only the row at position,
 * so progress and result texts both redraw that row.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.inline_translation

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.inline_translation.InlineTranslationCounter
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationTarget
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger

class CloudTranslationPresenter(
    private val f: TimelineFragment,
    private val target: TranslationTarget,
    private val position: Int,
) {
    val logger: MyLogger by lazy { f.logger }
    private fun translateByDeepL(tpi: FennoRiaInterface) {
        DeepLCloudTranslationDelegate.doTranslateStatus(tpi, f.coroutineTarget, logger, target) {
            val translatedText: TranslatedText? = it
            if (translatedText != null) {
                // 翻訳結果を表示
                f.viewModel.translatedTextByDeepLMap[target.id] = translatedText
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
    }

    private fun translateByGoogle(tpi: FennoRiaInterface) {
        GoogleCloudTranslationDelegate.doTranslateStatus(tpi, f.coroutineTarget, logger, target) {
            val translatedText: TranslatedText? = it
            if (translatedText != null) {
                // 翻訳結果を表示
                f.viewModel.translatedTextByGoogleCloudMap[target.id] = translatedText
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
    }

    /**
     * Returns false only when the daily limit is already exceeded; the counter is incremented
     * before dispatch, so a translation that later fails still counts.
     */
    fun translateStatusWithCountLimitation(): Boolean {
        val tpi: FennoRiaInterface = f.fennoRiaActivity!!

        val counter = InlineTranslationCounter(logger)

        // 回数チェック
        if (counter.isExceededDailyLimit()) {
            return false
        }
        counter.countUpOfDay()

        // 実行
        return when (CloudTranslationProviderType.fromString(TPConfig.cloudTranslationProviderType.value)) {
            CloudTranslationProviderType.Google -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem(
                    "/translate/G/${counter.countOfDay}"
                )
                translateByGoogle(tpi)
                true
            }

            CloudTranslationProviderType.DeepL -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem(
                    "/translate/D/${counter.countOfDay}"
                )
                translateByDeepL(tpi)
                true
            }

            // All runs both providers at once, each writing its own map, while counting as a
            // single use.
            CloudTranslationProviderType.All -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem(
                    "/translate/A/${counter.countOfDay}"
                )
                translateByGoogle(tpi)
                translateByDeepL(tpi)
                true
            }

            else -> true
        }
    }
}
