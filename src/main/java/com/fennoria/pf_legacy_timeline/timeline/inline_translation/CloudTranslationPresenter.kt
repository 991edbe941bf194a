/*
 * Starts inline translation of one timeline item at a fixed list position, capped by a per-day
 * counter. Once the counter check passes, the configured provider type picks Google, DeepL or
 * both. Each delegate gets the fragment's coroutine target and a callback. A non-null result is
 * stored in the view model's map for that provider under the item id, and only that position is
 * re-rendered. It returns false only when the daily limit was already reached.
 */
package com.fennoria.pf_legacy_timeline.timeline.inline_translation

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.inline_translation.InlineTranslationCounter
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.TranslationTarget
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger

class CloudTranslationPresenter(
    private val f: LegacyTimelineFragment,
    private val target: TranslationTarget,
    private val position: Int
) {
    val logger: MyLogger by lazy { f.logger }

    private fun translateByDeepL(tpi: FennoRiaInterface) {
        val coroutineTarget = f.coroutineTarget
        DeepLCloudTranslationDelegate.doTranslateStatus(tpi, coroutineTarget, logger, target) {
            if (it != null) {
                f.viewModel.translatedTextByDeepLMap[target.id] = it
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
    }

    private fun translateByGoogle(tpi: FennoRiaInterface) {
        val coroutineTarget = f.coroutineTarget
        GoogleCloudTranslationDelegate.doTranslateStatus(tpi, coroutineTarget, logger, target) {
            if (it != null) {
                f.viewModel.translatedTextByGoogleCloudMap[target.id] = it
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
    }

    fun translateStatusWithCountLimitation(): Boolean {
        // Requires an attached activity; the !! throws NullPointerException otherwise, before the
        // counter is touched.
        val tpi = f.fennoRiaActivity!!
        val counter = InlineTranslationCounter(logger)
        if (counter.isExceededDailyLimit) {
            return false
        } else {
            // The count is taken before the provider is known, so an unrecognised type (the null
            // branch below) still uses up one of the day's translations and returns true.
            counter.countUpOfDay()
        }

        val type = CloudTranslationProviderType.fromString(TPConfig.cloudTranslationProviderType.value)
        when (type) {
            CloudTranslationProviderType.Google -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/G/${counter.countOfDay}")
                translateByGoogle(tpi)
            }
            CloudTranslationProviderType.DeepL -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/D/${counter.countOfDay}")
                translateByDeepL(tpi)
            }
            CloudTranslationProviderType.All -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/A/${counter.countOfDay}")
                // Both requests are started, and each writes to its own map, so neither result
                // overwrites the other.
                translateByGoogle(tpi)
                translateByDeepL(tpi)
            }
            null -> {}
        }
        return true
    }
}
