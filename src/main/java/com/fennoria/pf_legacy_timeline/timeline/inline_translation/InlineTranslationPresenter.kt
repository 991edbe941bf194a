/*
 * Decides, for one timeline item, whether its text is translated by the cloud translator, by
 * on-device ML Kit, or by both, and then drives the chosen presenter. translateStatus is the main
 * entry point. It checks account and edition entitlement first, then config switches, and for
 * unsubscribed editions a per-day trial counter, before calling CloudTranslationPresenter or the
 * ML Kit presenter. When the cloud call reports that its count limit is used up, ML Kit takes
 * over. The other public entry point instead hands the text to an external translation flow when
 * the cloud is not available. Shared state lives in the owning fragment, its view model and the
 * TPConfig values.
 */
package com.fennoria.pf_legacy_timeline.timeline.inline_translation

import com.fennoria.core.R
import com.fennoria.core.bottomsheet.GeneralBottomSheetDialogFragment
import com.fennoria.core.inline_translation.InlineTranslationTrialCounter
import com.fennoria.core.usecase.TranslateUseCase
import com.fennoria.domain.TranslationTarget
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_api.MLKitTranslationPresenter
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps no per-item state; every translateStatus call builds fresh presenters for its target and
 * position.
 */
class InlineTranslationPresenter(private val timelineFragment: LegacyTimelineFragment) : KoinComponent {
    /**
     * Read from the fragment on first access and reused after that.
     */
    val logger: MyLogger by lazy { timelineFragment.logger }
    private val activityProvider: ActivityProvider by inject()

    private fun cloudTranslationOrMlKitTranslation(
        cloudTranslationPresenter: CloudTranslationPresenter,
        mlKitTranslationPresenter: MLKitTranslationPresenter,
        useMLKitTranslationAfterCloudTranslation: Boolean
    ) {
        // The Boolean decides the route. True means the cloud call went ahead, so ML Kit also runs
        // only when the flag is set. False means the limit was hit, so ML Kit runs instead and the
        // flag is ignored. ML Kit therefore runs in every case except a cloud success with the
        // flag off.
        if (cloudTranslationPresenter.translateStatusWithCountLimitation()) {
            logger.dd { "クラウド翻訳完了" }
            // クラウド翻訳が無事に実行できれば ML Kit 翻訳も実行する
            if (useMLKitTranslationAfterCloudTranslation) {
                logger.dd { "ローカル翻訳設定が ON なので MLKit 翻訳も行う" }
                mlKitTranslationPresenter.translateStatus()
            }
        } else {
            logger.dd { "上限超過しているので ML Kit で翻訳を行う" }
            mlKitTranslationPresenter.translateStatus()
        }
    }

    /**
     * Returns true for the special dev accounts whatever their edition, false when the fragment
     * has no activity, and otherwise true only for the two subscribed editions. The unsubscribed
     * editions and any other edition log a warning and fall through to false.
     */
    private fun isCloudTranslationAvailableCondition(): Boolean {
        // 課金チェック
        if (timelineFragment.accountProvider.mainAccountId.isQuasatroOrFennoRiaAccount()) {
            logger.dd { "devuser アカウントは特別にクラウド翻訳を許可する" }
        } else {
            val fennoRiaActivity = timelineFragment.fennoRiaActivity
                ?: return false
            when (fennoRiaActivity.fennoRiaEdition) {
                FennoRiaEdition.FreeWithSubscription -> {
                    logger.dd { "無料＋課金中 なのでクラウド翻訳許可" }
                    return true
                }
                FennoRiaEdition.PremiumWithSubscription -> {
                    logger.dd { "有料＋課金中 なのでクラウド翻訳許可" }
                    return true
                }
                FennoRiaEdition.FreeNoSubscription -> {
                    logger.ww("無料＋無課金 なのでクラウド翻訳不可")
                }
                FennoRiaEdition.PremiumNoSubscription -> {
                    logger.ww("有料＋無課金 なのでクラウド翻訳不可")
                }
                else -> {
                    logger.ww("許可されないエディション[${fennoRiaActivity.fennoRiaEdition}]なのでクラウド翻訳不可")
                }
            }
            return false
        }
        return true
    }

    /**
     * processAfterDialog is wired as the dismiss listener, so the translation runs after the user
     * closes the sheet rather than at once. The message receives the daily limit and the limit +
     * 1, for example 3 and 4 for a limit of 3. The trailing lambda is the config action, which
     * opens translation settings.
     */
    private fun showTrialNoticeDialog(limitCountOfDay: Long, processAfterDialog: () -> Unit) {
        // With no activity nothing is shown and processAfterDialog never runs, so this request is
        // not translated at all.
        val activity = timelineFragment.fennoRiaActivity ?: return
        GeneralBottomSheetDialogFragment.show(
            timelineFragment,
            R.drawable.ic_g_translate_4285f4_36dp,
            title = activity.getString(com.fennoria.public_resource.R.string.inline_translation_trial_guide),
            message = activity.getString(
                com.fennoria.public_resource.R.string.inline_translation_trial_guide_message,
                limitCountOfDay,
                limitCountOfDay + 1
            ),
            markwon = true,
            configLabel = timelineFragment.getString(com.fennoria.public_resource.R.string.config_translation_settings_category),
            configNeedsUnlock = true,
            onDismissListener = processAfterDialog
        ) {
            // コンフィグ画面を開く
            val intent = activityProvider.createConfigActivityIntent(
                timelineFragment.requireContext(),
                ConfigMode.TRANSLATION
            )
            timelineFragment.translationConfigLauncher.launch(intent)
        }
    }

    private fun tryCloudTranslationOrMlKitTranslation(
        cloudTranslationPresenter: CloudTranslationPresenter,
        mlKitTranslationPresenter: MLKitTranslationPresenter
    ) {
        val trialCounter = InlineTranslationTrialCounter(logger)
        val limitCountOfDay = trialCounter.limitCountOfDay
        val countOfDay = trialCounter.countOfDay
        // countOfDay == 0 is checked first so the first use of the day always shows the notice,
        // even though it is also under the limit. With a limit of 3, count 0 shows the dialog and
        // then counts up to 1. Later calls count up and go straight to the cloud while
        // isExceededDailyLimit stays false, and after that only ML Kit runs.
        when {
            countOfDay == 0 -> {
                logger.dd { "本日の初回お試しなのでダイアログ表示[$countOfDay/$limitCountOfDay]" }
                showTrialNoticeDialog(limitCountOfDay) {
                    logger.dd { "お試し回数を更新" }
                    // The trial is counted before the cloud call, so it is spent even if the cloud
                    // then reports its own limit and falls back to ML Kit.
                    trialCounter.countUpOfDay()
                    // クラウド翻訳実行
                    logger.dd { "クラウド翻訳開始" }
                    // Trial paths pass true, so ML Kit also runs after a cloud success whatever
                    // useMLKitTranslationAfterCloudTranslation says.
                    cloudTranslationOrMlKitTranslation(
                        cloudTranslationPresenter,
                        mlKitTranslationPresenter,
                        true
                    )
                }
            }
            !trialCounter.isExceededDailyLimit -> {
                logger.dd { "「日別のインライン翻訳のお試し実行回数上限を超えていない」のでインライン翻訳を実行[$countOfDay/$limitCountOfDay]" }
                // お試し回数更新＋クラウド翻訳実行
                logger.dd { "お試し回数を更新" }
                trialCounter.countUpOfDay()
                logger.dd { "クラウド翻訳開始" }
                cloudTranslationOrMlKitTranslation(
                    cloudTranslationPresenter,
                    mlKitTranslationPresenter,
                    true
                )
            }
            else -> {
                // お試し回数を超えているのでMLKit
                logger.dd { "回数超過なので MLKit 翻訳を実行する[$countOfDay/$limitCountOfDay]" }
                mlKitTranslationPresenter.translateStatus()
            }
        }
    }

    fun translateStatus(translationTarget: TranslationTarget, position: Int) {
        // Both presenters are lazy, so only the ones a branch reads through value get built. ML
        // Kit-only branches never construct CloudTranslationPresenter, while cloud branches
        // construct both because they pass both on.
        val cloudTranslationPresenter = lazy { CloudTranslationPresenter(timelineFragment, translationTarget, position) }
        val mlKitTranslationPresenter = lazy {
            timelineFragment.activityProvider.createMLKitTranslationPresenter(
                timelineFragment.requireContext(),
                timelineFragment.coroutineTarget,
                logger,
                translationTarget
            ) { translatedText ->
                // 翻訳結果を保存して該当行を再描画する
                timelineFragment.viewModel.translatedTextByMLKitMap[translationTarget.id] = translatedText
                // The result is stored under the target id, while the redraw uses the position
                // captured when translateStatus was called.
                timelineFragment.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
        if (isCloudTranslationAvailableCondition()) {
            // Entitled users still get only ML Kit when the cloud translation switch is off.
            if (TPConfig.useCloudTranslation.value) {
                logger.dd { "クラウド翻訳実行可能" }
                cloudTranslationOrMlKitTranslation(
                    cloudTranslationPresenter.value,
                    mlKitTranslationPresenter.value,
                    TPConfig.useMLKitTranslationAfterCloudTranslation.value
                )
            } else {
                logger.dd { "クラウド翻訳OFFなので ML Kit で翻訳を行う" }
                mlKitTranslationPresenter.value.translateStatus()
            }
        } else {
            // Kindle 版 or 無課金
            val fennoRiaActivity = timelineFragment.fennoRiaActivity
            // A null activity makes the subject null, which lands in the else branch with the
            // unlisted editions, so ML Kit runs.
            when (fennoRiaActivity?.fennoRiaEdition) {
                FennoRiaEdition.FreeNoSubscription,
                FennoRiaEdition.PremiumNoSubscription,
                -> {
                    // 無料＋無課金、有料＋無課金
                    // お試し設定が ON ならお試し回数を確認する
                    if (TPConfig.useCloudTranslationTrial.value) {
                        logger.dd { "無料＋無課金、有料＋無課金 でお試し設定ONなのでお試し可能" }
                        // The trial is offered only to the two unsubscribed editions, and only
                        // while useCloudTranslationTrial is on.
                        tryCloudTranslationOrMlKitTranslation(
                            cloudTranslationPresenter.value,
                            mlKitTranslationPresenter.value
                        )
                    } else {
                        logger.dd { "無料＋無課金、有料＋無課金 でお試し設定OFFなので ML Kit で翻訳を行う" }
                        mlKitTranslationPresenter.value.translateStatus()
                    }
                }
                else -> {
                    // Kindle 版 or エディション不明
                    logger.dd { "Kindle 版またはエディション不明なので ML Kit で翻訳を行う" }
                    mlKitTranslationPresenter.value.translateStatus()
                }
            }
        }
    }

    /**
     * When the cloud is unavailable, this entry point does not fall back to ML Kit or touch the
     * trial counter. It passes the raw text to TranslateUseCase's confirm flow with the fragment's
     * Google translate launcher instead. When the cloud is available, translateStatus repeats the
     * entitlement check.
     */
    fun translateStatusOrAppTranslationWithConfirm(translationTarget: TranslationTarget, position: Int) {
        if (isCloudTranslationAvailableCondition()) {
            logger.dd { "クラウド翻訳が利用できる" }
            translateStatus(translationTarget, position)
        } else {
            logger.dd { "クラウド翻訳が利用できないのでアプリで翻訳する" }
            TranslateUseCase(timelineFragment, timelineFragment.googleTranslateLauncher).translateWithConfirm(translationTarget.text)
        }
    }
}
